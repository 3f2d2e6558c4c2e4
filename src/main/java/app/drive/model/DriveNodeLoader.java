/*
 * Loads drive file rows through a cursor loader and turns each result into a tree of DriveNode
 * objects for an IndentedNodeAdapter. load records the adapter and parent name under the loader
 * id, builds a selection from account, space and an optional name suffix, and starts the loader
 * with a DriveLoaderCallbacks listener. When rows arrive, the callbacks build a new tree, copy the
 * inactive marks from the adapter's previous root by alias, and swap the new root in. The two
 * id-keyed maps let createEditor and callers find the adapter and parent of a loader until
 * destroyLoader drops both entries.
 */
package app.drive.model;

import android.database.Cursor;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dialog.DialogHost;
import app.filedialog.FileChooserDialog;
import app.query.SqlHelper;
import app.query.loader.CursorLoaderManager;
import app.query.loader.LoaderListener;
import app.util.UnitFormatter;
import file.walk.FileNode;
import jp.gr.java_conf.yamato.android.uilib.adapter.IndentedNodeAdapter;
import jp.gr.java_conf.yamato.android.uilib.adapter.TreeNodeAdapter;
import jp.gr.java_conf.yamato.utils.node.MapNode;
import jp.gr.java_conf.yamato.utils.node.Node;
import jp.gr.java_conf.yamato.utils.node.NodeBase;
import jp.gr.java_conf.yamato.utils.node.Visitor;
import jp.gr.java_conf.yamato.utils.node.VisitorException;

public class DriveNodeLoader extends CursorLoaderManager{

    private final DialogHost host;
    /**
     * Adapter handed to load for each loader id; a second load with the same id replaces the
     * entry.
     */
    private final Map<Integer, IndentedNodeAdapter> adapterByRequest;
    /**
     * Parent name given to load for each loader id, possibly null; createEditor reuses it as the
     * dialog's extension filter.
     */
    private final Map<Integer, String> parentByRequest;

    public DriveNodeLoader(FragmentActivity activity, DialogHost host) {
        super(activity);
        this.host = host;
        this.adapterByRequest = new HashMap<>();
        this.parentByRequest = new HashMap<>();
    }

    public void load(int adapterId, IndentedNodeAdapter adapter, String accountName, String spaceName, String parentName)
    {
        adapterByRequest.put(adapterId, adapter);
        parentByRequest.put(adapterId, parentName);
        SqlHelper.SqlBuilder qb = buildQuery(accountName, spaceName, parentName);
        String[] projection = DriveContract.Columns.projection;
        LoaderListener listener = new DriveLoaderCallbacks(adapter, accountName, spaceName, projection);
        // Rows are requested sorted by applicationFlagInt, then mimeType, then name; buildTree
        // collects them into a LinkedHashMap, so sibling order follows the order fillFromCursor
        // inserts them in.
        initLoader(adapterId, DriveContract.contentUri, projection, qb.getSql(), qb.getArgs(), "applicationFlagInt asc, mimeType asc, name asc", null, listener);
    }

    /**
     * Joins an account match and a spaces match with and; a non-empty parentName adds a group that
     * keeps folder rows or rows whose name ends in a dot plus parentName. For parentName "txt" the
     * name pattern is %.txt, so a.txt and every folder pass while a.doc does not. build() runs
     * here so load can read getSql and getArgs.
     */
    private SqlHelper.SqlBuilder buildQuery(String accountName, String spaceName, String parentName) {
        SqlHelper.SqlBuilder qb = new SqlHelper.SqlBuilder();
        SqlHelper.appendLike(qb, "account", new String[] {accountName}, null, null, null);
        qb.appendIfNotFirst("and");
        SqlHelper.appendLike(qb, "spaces", new String[] {spaceName}, null, null, null);
        // A null or empty parentName leaves only the account and space conditions, so every row of
        // that space loads.
        if(parentName != null && parentName.length() > 0) {
            String lastPart = "%." + parentName;
            qb.appendIfNotFirst("and");
            qb.append("(");
            // Folders stay in the result so that matching files still have a folder to hang under
            // in buildTree.
            SqlHelper.appendLike(qb, "mimeType", new String[]{"application/vnd.google-apps.folder"},null, null,null);
            qb.appendIfNotFirst("or");
            SqlHelper.appendLike(qb, "name", new String[]{lastPart}, null, null, null);
            qb.append(")");
        }
        qb.build();
        return qb;
    }

    /**
     * Dropping the adapter and parent entries makes getAdapter and getParentId return null for
     * this id afterward.
     */
    @Override
    public void destroyLoader(int id)
    {
        super.destroyLoader(id);
        adapterByRequest.remove(id);
        parentByRequest.remove(id);
    }

    public String getParentId(int adapterId)
    {
        return parentByRequest.get(adapterId);
    }

    public IndentedNodeAdapter getAdapter(int adapterId)
    {
        return adapterByRequest.get(adapterId);
    }

    /**
     * Builds a chooser over the adapter already filled by the loader for adapterId; mode goes
     * straight to FileChooserDialog. An unknown id throws IllegalArgumentException, while a null
     * or empty parent just skips the extension filter.
     */
    public FileChooserDialog createEditor(int adapterId, int mode)
    {
        IndentedNodeAdapter adapter  = adapterByRequest.get(adapterId);
        String parentId = parentByRequest.get(adapterId);
        if(adapter == null) {
            throw new IllegalArgumentException("invalid id " + adapterId);
        }
        FileChooserDialog dialog = new FileChooserDialog(getContext(), host, mode, (FileNode)null);
        dialog.setAdapter(adapter);
        if(parentId != null && parentId.length() > 0) {
            dialog.setExtensions(true, parentId);
        }
        return dialog;
    }

    /**
     * Rebuilds the adapter's tree on each finished load and clears it on reset; accountName and
     * spaceName name the new root and decide which space entries become nodes.
     */
    public static final class DriveLoaderCallbacks implements LoaderListener
    {
        private final String[] fields;
        private final TreeNodeAdapter adapter;
        private final String accountName;
        private final String spaceName;

        public DriveLoaderCallbacks(TreeNodeAdapter adapter, String accountName, String spaceName,
                                    String[] fields)
        {
            this.adapter = adapter;
            this.accountName = accountName;
            this.spaceName = spaceName;
            this.fields = fields;
        }

        @Override
        public void onLoadFinished(CursorLoader loader, Cursor data) {
            // The previous tree, null on the first load, is the source of the inactive marks
            // copied onto the rebuilt tree.
            FileNode root = (FileNode)adapter.getRoot();
            NodeBase restored = buildTree(data);
            // carry the marked state of the old tree over to the new one
            if(root != null) {
                CollectIdsVisitor collector = new CollectIdsVisitor();
                RetainIdsVisitor retainer = new RetainIdsVisitor();
                try {
                    root.accept(collector);
                    retainer.ids = collector.ids;
                    restored.accept(retainer);
                }catch (VisitorException vx) {
                    vx.printStackTrace();
                }
            }
            adapter.replaceRoot(restored);
        }

        /**
         * Gathers the alias of every inactive FileNode, walking depth-first; a node that is not a
         * FileNode ends the walk for its whole subtree.
         */
        private static class CollectIdsVisitor implements Visitor
        {
            Set<String> ids = new HashSet<>();

            @Override
            public void visit(Node n) {
                if(!(n instanceof FileNode)) {
                    return;
                }
                FileNode fn = (FileNode)n;
                if(n.isInactive()) {
                    ids.add(fn.getAlias());
                }
                for(Node child : n) {
                    child.accept(this);
                }
            }
        }

        /**
         * Deactivates each FileNode whose alias is in ids; ids starts null and must be set before
         * accept, as onLoadFinished does. Since buildTree activates every folder, this pass is
         * what turns a folder marked inactive in the old tree inactive again.
         */
        private static class RetainIdsVisitor implements Visitor
        {
            private Set<String> ids = null;

            @Override
            public void visit(Node n) {
                if(!(n instanceof FileNode)) {
                    return;
                }
                FileNode fn = (FileNode)n;
                if(ids.contains(fn.getAlias())) {
                    fn.deactivate();
                }
                for(Node child : n) {
                    child.accept(this);
                }
            }
        }

        /**
         * Reads all rows into fileById, makes one DriveNode per parent and matching space of each
         * row, then links the nodes in a second pass so a child may precede its folder in the
         * rows. A file listed under two parents in the space becomes two nodes, one under each
         * folder.
         */
        private DriveNode buildTree(Cursor data) {
            DriveNode restored = DriveNode.create(accountName, spaceName);
            Map<String, DriveFile> fileById = new LinkedHashMap<>();
            DriveFile.fillFromCursor(fileById, data, fields);
            // No rows yields the bare account and space root with no children.
            if (fileById.size() == 0) {
                return restored;
            }
            Map<String, DriveNode> foldersById = new LinkedHashMap<>();
            List<DriveNode> foundNodes = new ArrayList<>();

            for (String id : fileById.keySet()) {
                DriveFile model = fileById.get(id);
                String errorMessage = null;
                if (model == null) {
                    errorMessage = "model null";
                } else {
                    if (model.trashed) {
                        continue;
                    }
                    // Rows with this applicationFlags bit are left out of the tree entirely.
                    if(UnitFormatter.hasFlags(model.applicationFlags, 268435456)) {
                        continue;
                    }
                    // This applicationFlags bit alone decides folder; mimeType is not consulted
                    // here.
                    boolean folder = UnitFormatter.hasFlags(model.applicationFlags, 536870912);
                    List<String> parents = DriveFields.splitFieldList(model.parents);
                    List<String> spaces = DriveFields.splitFieldNames(model.spaces);
                    // Missing parents or spaces data drops the row and is logged below.
                    if (parents == null || spaces == null) {
                        errorMessage = "createGDFileNode: parents or spaces null at file" + model.fileId;
                    } else {
                        for (String pid : parents) {
                            for (String sp : spaces) {
                                if (!spaceName.equals(sp)) {
                                    continue;
                                }
                                DriveNode nodeModel = new DriveNode(model, pid, sp, folder);
                                String nodeKeyPath = nodeModel.getAlias();
                                // Only directories go into foldersById, so only they can receive
                                // children in the linking pass; each is activated when created.
                                if (nodeModel.isDirectory()) {
                                    nodeModel.activate();
                                    foldersById.put(nodeKeyPath, nodeModel);
                                }
                                foundNodes.add(nodeModel);
                            }
                        }
                        // Rows handled here skip the log below, which runs only when errorMessage
                        // was set.
                        continue;
                    }
                }
                Log.e("GDCursors", errorMessage);
            }

            // nodes without a loaded parent folder hang under the root, if they share one parent
            String rootParent = null;
            for (DriveNode nodeModel : foundNodes) {
                String nodeKeyPath = nodeModel.getAlias();
                String parentKeyPath = nodeModel.getParentPath();
                MapNode<String> parentNode = foldersById.get(parentKeyPath);
                if (parentNode != null) {
                    parentNode.put(nodeKeyPath, nodeModel);
                } else {
                    // The first orphan fixes rootParent. Example: orphans with parent paths P, P,
                    // Q in that order put both P children under the root and log Q, which then
                    // stays out of the tree.
                    if (rootParent == null) {
                        rootParent = parentKeyPath;
                    }
                    if (!parentKeyPath.equals(rootParent)) {
                        Log.e("GDCursors", "createGDFileNode: multiple root found");
                    } else {
                        restored.put(nodeKeyPath, nodeModel);
                    }
                }
            }
            return restored;
        }

        /**
         * Clearing the root also means the next onLoadFinished finds no old tree and carries no
         * marks over.
         */
        @Override
        public void onLoaderReset(CursorLoader loader) {
            adapter.replaceRoot(null);
        }
    }
}
