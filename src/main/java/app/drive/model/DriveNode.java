/*
 * Wraps a DriveFile as a node in a tree of children keyed by fileId, and serves it to the
 * file-walk code through the FileNode interface. Paths are built from names along the parent chain
 * and cached; addChild and removeChild clear the cache on the subtree they move. A folder reports
 * the total length of its descendants and the latest modification time found in its subtree, and
 * the root created by create has the path "/".
 */
package app.drive.model;

import androidx.annotation.NonNull;

import file.walk.FileNode;
import file.walk.FilterSpec;
import file.walk.PathFinder;
import jp.gr.java_conf.yamato.utils.node.MapNode;
import jp.gr.java_conf.yamato.utils.node.Node;

/**
 *
 * GoogleDrive内のファイル(ノード)
 *
 */
public class DriveNode extends MapNode<String> implements FileNode {

    private final DriveFile file;
    /**
     * Stored only for getParentPath; getPath derives the path from parent nodes instead. The root
     * built by create has null here.
     */
    private final String parentPath;
    /**
     * Built lazily by getPath. addChild and removeChild reset it on the child they move and on
     * that child's descendants.
     */
    private String cachedPath;
    /**
     * Fixed at construction from the mime type, so a node never changes between file and folder.
     */
    private final boolean folder;
    /**
     * Reported to callers through isHidden.
     */
    private final boolean readOnly;
    /**
     * Selection flag read by isSelected and written by setSelected2, starting false.
     */
    private boolean selected2;

    public DriveNode(final DriveFile file, final String parentPath, final String space, final boolean readOnly){
        this.file = file;
        this.parentPath = parentPath;
        this.cachedPath = null;
        this.folder = "application/vnd.google-apps.folder".equals(file.mimeType);
        this.readOnly = readOnly;
        this.selected2 = false;
    }

    /**
     * GoogleDriveのルートフォルダを作る
     */
    public static DriveNode create(final String account, final String space){
        final DriveFile f = DriveFile.createRoot(account);
        return new DriveNode(f, null, space, false);
    }

    public String getMimeType() {
        return file.mimeType;
    }

    @Override
    public String getAlias() {
        // The fileId is also the key under which a parent stores this node.
        return file.fileId;
    }

    public String getParentPath(){
        return parentPath;
    }
    @Override
    public FileNode getParentFileNode() {
        // Assumes any parent is a FileNode; the root returns null.
        return (FileNode) getParent();
    }

    @Override
    public String getParentPathOrEmpty() {
        // Assumes a parent is set. On the root, getParentFileNode returns null and this throws.
        return getParentFileNode().getPath();
    }

    public Labeled getLabeled() {
        // Labels the node by its fileId, not by its display name.
        return new Labeled(){
            @Override
            public String getLabel() {
                return file.fileId;
            }
        };
    }

    public boolean isSelected(){
        return selected2;
    }
    public void setSelected2(boolean selected){
        this.selected2 = selected;
    }

    @Override
    public char getSeparatorChar() {
        return '/';
    }

    /**
     * 絶対パスを取得する。
     * 結果は{@link #cachedPath}にキャッシュされる。
     */
    @Override
    public String getPath() {
        // Example: the root gives "/", a child named "a" gives "/a", and its child "b" gives
        // "/a/b". The check against "/" avoids "//a", and the second p.getPath() call returns the
        // cached value.
        if (cachedPath == null) {
            final DriveNode p = (DriveNode) getParent();
            if (p != null) {
                cachedPath = "/".equals(p.getPath()) ? "/" + file.name : p.getPath() + "/" + file.name;
            } else {
                cachedPath = "/";
            }
        }
        return cachedPath;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public long lastModified() {
        // For folders this recurses through the subtree and keeps the largest time. Example: a
        // folder at 100 with children at 150 and 120 reports 150.
        long last = file.modifiedTime;
        if (folder){
            for(Node node : this){
                final FileNode child = (FileNode)node;
                final long modified = child.lastModified();
                if ( modified > last) last = modified;
            }
        }
        return last;
    }

    @Override
    public boolean isDirectory() {
        return folder;
    }

    @Override
    public boolean isHidden() {
        return readOnly;
    }


    @Override
    public boolean mkdir() {
        throw new UnsupportedOperationException();
    }

    /**
     * このノードを起点にパスを辿り、該当するノードを返す。
     */
    @Override
    public FileNode findChild(final String regex, final boolean doJoin) {
        // Matches regex against the path below this node, using '/' as the separator; any failure
        // is printed and rethrown.
        final PathFinder finder = new PathFinder(regex, getSeparatorChar(), doJoin);
        try {
            finder.visit(this);
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        return finder.getResult();
    }

    @Override
    public String getName() {
        return file.name;
    }

    @Override
    public boolean addChild(FileNode child) {
        // A child that already has a parent is rejected, so each node hangs under one parent.
        if ( child.getParent() != null ) {
            throw new IllegalStateException("multiple parents not approved");
        }
        DriveNode d = (DriveNode)child;

        // 初回のgetPathが実行されるまで絶対パスは更新されないから問題ない
        d.clearCachedPath();

        // Keyed by fileId, the same key removeChild uses.
        put(d.file.fileId, child);
        return true;
    }

    /**
     * Recursive, so every descendant rebuilds its path on its next getPath call.
     */
    private void clearCachedPath() {
        cachedPath = null;
        for (Node node : this) {
            ((DriveNode) node).clearCachedPath();
        }
    }

    @Override
    public boolean delete() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeChild(FileNode child) {

        // Clears the child's cached path before unlinking it, and reports true when removal by
        // fileId returned an entry.
        DriveNode d = (DriveNode)child;

        // 初回のgetPathが実行されるまで絶対パスは更新されないから問題ない
        d.clearCachedPath();

        return removeChild(d.file.fileId) != null;
    }

    @Override
    public long length() {
        // A folder's own size field is ignored and its descendants' lengths are summed
        // recursively. Example: files of 10 and 20 in a subfolder give 30 for both folders.
        if (folder){
            long size = 0;
            for(Node node : this){
                final FileNode child = (FileNode) node;
                size += child.length();
            }
            return size;
        }
        return file.size;
    }

    @Override
    public int getKind(){
        return 16;
    }

    @NonNull
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void traverse(int level, FilterSpec spec) {

    }

    @Override
    public void expand(int level) {

    }
}
