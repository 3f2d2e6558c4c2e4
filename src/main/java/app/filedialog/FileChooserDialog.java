/*
 * Shows a file tree, either local files or a remote drive tree, as an indented list in an alert
 * dialog, and lets the user pick files or folders, type a name to save under, or act on an item
 * from a long-press menu. Setters configure mode, filters, flags and callbacks before the dialog
 * is built; the builder hooks call prepareBuilder, and the prepare hooks inflate the content view
 * and, on show, take over the button clicks so handlers can keep the dialog open. Item clicks
 * update selectedNode and the path and name fields through updatePathFor, while the buttons route
 * by dialogMode and by the root's kind (local or drive) to the matching callback. Drive actions go
 * through the RemoteOperations accessor, and selection requests made before the list exists are
 * parked, replayed once the view is built, then retried by polling.
 */
package app.filedialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.dialog.DialogHost;
import app.dialog.DialogPresenter;
import app.drive.model.DriveNode;
import app.drive.model.Labeled;
import app.drive.model.RemoteOperations;
import app.share.AppResources;
import app.share.CacheDirs;
import app.share.FileShareHelper;
import app.share.IconRes;
import app.share.ResId;
import app.share.ResLayout;
import app.util.FileUtils;
import app.util.UnitFormatter;
import file.walk.ExtensionFilter;
import file.walk.FileNode;
import file.walk.FilterSpec;
import file.walk.GeneralFile;
import file.walk.PathFinder;
import jp.gr.java_conf.yamato.android.uilib.adapter.IndentedNodeAdapter;
import jp.gr.java_conf.yamato.android.uilib.adapter.TreeNodeAdapter;
import jp.gr.java_conf.yamato.utils.node.Node;
import jp.gr.java_conf.yamato.utils.node.NodeBase;
import jp.gr.java_conf.yamato.utils.node.SelectingVisitor;
import jp.gr.java_conf.yamato.utils.node.Visitor;
import jp.gr.java_conf.yamato.utils.node.VisitorException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One instance builds one dialog: create throws on a second call, and prepareBuilder sets shown,
 * after which the configuration setters throw.
 */
public class FileChooserDialog extends BaseDialog{
    /**
     * Every constructor ends in setup, so a new instance starts in selectFile mode with in-place
     * expansion (EXPAND) until setMode changes it.
     */
    public FileChooserDialog(Context context, DialogHost parent, int titleRes, FileNode rootNode) {
        super(context, titleRes);
        setup(parent, rootNode);
    }
    public FileChooserDialog(Context context, DialogHost parent, int titleRes, GeneralFile rootNode) {
        super(context, titleRes);
        setup(parent, rootNode);
    }
    /**
     * Wraps the plain File in a GeneralFile set to show its full path, then stores it as the root
     * like the other constructors.
     */
    public FileChooserDialog(Context context, DialogHost parent, int titleRes, File root) {
        super(context, titleRes);
        initFromFile(parent, root);
    }
    /**
     * Receives the checked nodes from the positive button in local selectFile, newFile and
     * selectNode modes; in selectNode mode it can get several nodes, folders included.
     */
    public interface NodesCallback {void onNodesChosen(FileNode[] nodes);}
    public interface ViewCallback{ void onViewCreated(View view); }
    /**
     * Called by validateSaveTarget with the folder node and the built file name; every call in
     * this class passes false for fromField.
     */
    public interface NameCallback {void onNameChosen(FileNode parent, String filename, boolean fromField);}
    /**
     * For drive saves: path is the alias of the folder to save into; alias is null when the name
     * is new, otherwise the alias of the node being replaced.
     */
    public interface RenameCallback {void onRenameChosen(String path, String alias, String name, String mimeType);}
    /**
     * Drive counterpart of NodesCallback, receiving the Labeled value of each checked DriveNode.
     */
    public interface ItemsCallback {void onItemsChosen(Labeled[] selected);}
    /**
     * When set, replaces the default viewer for OPEN_FILE on local files.
     */
    public interface FileOpenCallback {void onFileOpened(File file);}
    /**
     * When set, receives the file for the SHARE_FILE menu item instead of the default share.
     */
    public interface FileSaveCallback {void onFileSaved(File file);}
    /**
     * A null path is ignored. The matcher compares each node's alias with the path, so this is
     * meant for drive trees, where aliases identify nodes; it retries up to POLL_MAX_ATTEMPTS
     * times.
     */
    public void selectPathNow(final String path){
        if( path==null ) return;
        selectNodeWhenReady(new PathFinder.Matcher() {
            @Override
            public boolean matches(FileNode node) {
                return path.equals(node.getAlias());
            }
        }, POLL_MAX_ATTEMPTS);
    }
    /**
     * Does nothing until createContentView has set listView. While a drive root change is being
     * restored, the path replaces the remembered one so the restore task selects it; otherwise it
     * waits 200 ms, then tries to select it.
     */
    public void selectPathLater(final String path){
        if( listView==null ) return;
        // while the adapter root is being replaced, the path is picked up by the restore task
        if( restoringSelection ) pendingRestorePathGd=path;
        else listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectPathNow(path);
            }
        }, 200 );
    }
    /**
     * Reads the single-choice checked position, so while multi-select is on this returns null;
     * before the view exists it returns null too.
     */
    public FileNode getSelectedNode(){
        if( listView==null) return null;
        int pos = listView.getCheckedItemPosition();
        return pos>=0 ? (FileNode)nodeAdapter.getItem(pos) : null;
    }
    /**
     * Layout inflated by createContentView; it must contain every view id listed in Layout plus
     * ResId.locationButton.
     */
    private int layoutId = DEFAULT_LAYOUT;
    private static final int DEFAULT_LAYOUT=ResLayout.defaultLayout;
    /**
     * Compared with the root's getKind(); any other kind takes the default branch in the button
     * handlers and menus, so the positive button just dismisses and long-press shows nothing.
     */
    private static final int KIND_LOCAL=1;
    private static final int KIND_DRIVE=16;
    /**
     * Label for the third button used in newFile and saveExFile modes; 0 falls back to
     * AppResources.neutralLabel.
     */
    public void setAlternateButtonRes(int alternateRes){ this.alternateResId=alternateRes; }
    private FileNode rootNode;
    /**
     * The plain callbacks serve the positive button, and the Alt versions serve the negative
     * button in newFile and saveExFile modes.
     */
    private NodesCallback selectCallback= null;
    private NodesCallback selectCallbackAlt=null;
    private NameCallback saveCallback=null;
    private NameCallback saveCallbackAlt=null;
    private FileOpenCallback openCallback=null;
    private FileSaveCallback saveFileCallback=null;
    private RenameCallback renameCallback=null;
    private RenameCallback renameCallbackAlt=null;
    private ItemsCallback itemsCallback=null;
    private ItemsCallback itemsCallbackAlt=null;
    /**
     * Only one of these two is set, by whichever prepare hook runs; currentDialog and the button
     * getters choose between them with isUseAppCompat.
     */
    private AlertDialog nativeDialog=null;
    private androidx.appcompat.app.AlertDialog compatDialog=null;
    /**
     * Needed for every drive action (sync, rename, delete, trash, create folder, copy, move);
     * those methods throw IllegalStateException when it is null.
     */
    private RemoteOperations accessor=null;
    private DialogHost parentHost;
    /**
     * Last item clicked or long-pressed; submitRename casts it to DriveNode, so drive saves
     * require a drive item to have been picked.
     */
    private FileNode selectedNode;
    /**
     * Remembers the last folder expanded or clicked, so that a second click in a row on an
     * expanded folder collapses it.
     */
    private FileNode lastClicked;
    private int actionType ;
    /**
     * SelectionFlags used by long-press on files; longPressOps is used for folders.
     */
    private int selectionOps=0;
    private int longPressOps=0;
    private int scrollMode=0;
    private FilterSpec fileFilter=null;
    /**
     * Full mode value; only the low 16 bits, read through dialogMode, select the behaviour.
     */
    private int mode;
    private int primaryResId=0;
    private int cancelResId=0;
    private int alternateResId=0;
    private String authority;
    private boolean hasTextInput;
    /**
     * Overwrite confirmation for the positive button; checkExistingOnCancel does the same for the
     * negative button in saveExFile mode.
     */
    private boolean checkExistingOnSave=true;
    private boolean checkExistingOnCancel=true;
    private boolean multiSelect;
    /**
     * True only when the FilterSpec carries an extension filter; it turns on the extension spinner
     * and the splitting and joining of extensions in names.
     */
    private boolean hasFilters;
    /**
     * Set by prepareBuilder; from then on the setters that shape the view throw
     * IllegalStateException.
     */
    private boolean shown;
    private ViewGroup pathGroup;
    private TextView pathView;
    private EditText nameView;
    private Spinner filterSpinner;
    private TextView filterLabel;
    /**
     * Alias of the drive item to reselect after the adapter root changes; the restore task
     * consumes it and sets it back to null.
     */
    private String pendingRestorePathGd=null;
    /**
     * View ids looked up in the inflated layout by createContentView.
     */
    private static final class Layout{
        private static final int pathScroll=ResId.pathScroll , pathGroup=ResId.pathGroup , pathText=ResId.pathText, files=ResId.fileList, filterLabel =ResId.extensionLabel ,nameEdit=ResId.nameEdit, spinner =ResId.extensionSpinner;
    }
    private void initFromFile(DialogHost base, File root) {
        GeneralFile node = new GeneralFile(root);
        node.setShowFullPath(true);
        setup(base, node );
    }
    /**
     * Only stores state; nothing is loaded until createContentView runs, where the root's first
     * level is read if no adapter was supplied.
     */
    private void setup(DialogHost base, FileNode root){
        parentHost =base;
        mode = DialogType.selectFile;
        actionType=ActionType.EXPAND;
        rootNode=root;
    }
    /**
     * Mode values passed to setMode. selectFile and newFile pick a file, selectNode picks one or
     * many items, and the two save modes show the path and name fields.
     */
    public static final class DialogType{
        public static final int selectFile =10;
        public static final int newFile =11;
        public static final int selectNode =20;
        public static final int saveFile=30;
        public static final int saveExFile=31;
        /**
         * Mask applied by dialogMode; bits above it are carried in mode but ignored.
         */
        public static final int modeFlag=0xFFFF;
        private DialogType(){}
    }
    /**
     * EXPAND opens a folder in place inside the tree; NAVIGATE makes the clicked folder the new
     * adapter root.
     */
    public static final class ActionType{
        public static final int EXPAND=0;
        public static final int NAVIGATE=100;
        private ActionType(){}
    }
    /**
     * Bit flags combined with OR and tested with UnitFormatter.hasFlags; they decide which entries
     * the long-press menus offer.
     */
    public static final class SelectionFlags{
        public static final int OPEN_FILE=1;
        public static final int SHARE_FILE=1<<4;
        public static final int CREATE_FOLDER=1<<17;
        public static final int RENAME_ITEM=1<<20;
        public static final int REMOVE_ITEM=1<<22;
        public static final int DELETE_ITEM=1<<23;
        public static final int PASTE_ITEM=1<<24;
        public static final int ITEM_INFO=1<<28;
    }
    /**
     * Only these two values change the path scroll view; any other value leaves its scroll bar and
     * fading edge as inflated.
     */
    public static final class ScrollMode{
        public static final int HORIZONTAL_FADE=1;
        public static final int HORIZONTAL=2;
        private ScrollMode(){}
    }
    /**
     * Example: a mode of 0x1001E (65566) gives 0x001E, which is 30, saveFile.
     */
    private int dialogMode() {
        return mode & DialogType.modeFlag;
    }
    /**
     * Runs from whichever builder hook is used, so it sees the final configuration. A resource id
     * of 0 means "use the default label". The third button gets the alternate label in newFile and
     * saveExFile, the select label in selectNode, and 0 otherwise. pendingAction is created here,
     * so it stays null until the dialog is being built.
     */
    private void prepareBuilder(){
        shown=true;
        multiSelect=false;
        int btnPositive = primaryResId !=0 ? primaryResId : AppResources.okLabel;
        int btnCancel = cancelResId !=0? cancelResId : AppResources.cancelLabel ;
        int btnAlternate  = alternateResId !=0? alternateResId : AppResources.neutralLabel;
        int btn3;
        switch (dialogMode()){
            case DialogType.newFile:
            case DialogType.saveExFile:
                btn3 = btnAlternate;
                break;
            case DialogType.selectNode:
                btn3=AppResources.selectLabel;
                break;
            default:
                btn3 = 0;
                break;
        }
        super.setButtons(btnPositive, btnCancel, btn3, buttonClickListener );
        pendingAction=new PendingActionHolder();
    }
    @Override
    public Dialog create() {
        if( factoryUsed) throw new IllegalStateException( "factory makes dialog only one" );
        factoryUsed =true;
        return super.create();
    }
    @Override
    protected AlertDialog.Builder createFrameworkBuilder(int themeResId) {
        prepareBuilder();
        return new AlertDialog.Builder(getContext(),themeResId);
    }
    @Override
    protected androidx.appcompat.app.AlertDialog.Builder createAppCompatBuilder(int themeResId) {
        prepareBuilder();
        return new androidx.appcompat.app.AlertDialog.Builder(getContext(), themeResId);
    }
    /**
     * Folders are always accepted so they stay navigable; files pass only when matchExtension
     * finds one of the given extensions, and null is rejected.
     */
    public static class ExtensionFileFilter extends FilterSpec.ExtensionFileFilter implements FileFilter {
        public ExtensionFileFilter(String... extensions) { super(true, extensions); }
        @Override public boolean accept(File file) {
            if (file == null) return false;
            if (file.isDirectory()) return true;
            String name = file.getName();
            return matchExtension(name) >= 0;
        }
    }
    /**
     * The name is written into the name field the next time a folder is selected in a save mode,
     * then cleared, so it is used once.
     */
    public
    void setPendingName(String name){
        pendingName = name;
    }
    public
    void setExtensionFilter(String... extensions){
        setFilter(new FilterSpec(new ExtensionFileFilter( extensions )));
    }
    public
    void setExtensions(boolean extended, String... extensions){
        setFilter(extended ? new FilterSpec(131072, extensions) : new FilterSpec(65536, extensions));
    }
    private PendingActionHolder pendingAction=null;
    private String pendingName;
    // state 1: copy, state 2: move of the remembered node
    private static class PendingActionHolder {
        int state;
        FileNode node ;
        PendingActionHolder(){ state=0; node=null; }
    }

    /**
     * True during the 100 ms after a drive root change, while the earlier selection is being
     * restored; selectPathLater uses it to hand its path to that restore task.
     */
    private boolean restoringSelection=false;
    /**
     * Stores the path's last segment (split with the root's separator) as pendingName, so a folder
     * selected in a save mode fills in the name, then looks for the path under the current root.
     */
    private boolean selectByPath( String path ){
        FileNode node = currentNode();
        if( node == null )
            return false;
        pendingName= FileUtils.lastSegment( path, node.getSeparatorChar() );
        return addAndSelect( node,new PathFinder( path,false) );
    }
    /**
     * Multi-select: true when any checked item is a file. Single choice: true only when the
     * checked item is a file. Folders alone never count.
     */
    private boolean hasSelectedFile() {
        if (multiSelect) {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                if (!checked.valueAt(i)) continue;
                Node n = nodeAdapter.getItem(checked.keyAt(i));
                if (n instanceof FileNode && !((FileNode) n).isDirectory()) {
                    return true;
                }
            }
            return false;
        } else {
            int pos = listView.getCheckedItemPosition();
            if (pos == ListView.INVALID_POSITION) return false;
            Node n = nodeAdapter.getItem(pos);
            if (n instanceof FileNode) {
                return !((FileNode) n).isDirectory();
            }
            return false;
        }
    }

    /**
     * Together these allow up to about 10 seconds of polling (100 attempts, 100 ms apart) for a
     * node to show up in the list.
     */
    private static final int POLL_MAX_ATTEMPTS =100;
    private static final int POLL_INTERVAL_MS =100;
    /**
     * Matcher parked by selectNodeWhenReady before the list exists; createContentView replays it
     * only when no path is also parked.
     */
    private PathFinder.Matcher selectorHolder =null;
    private boolean selectByPredicate( PathFinder.Matcher selector){
        // Returns false when there is no root yet, which makes the caller try again later.
        FileNode root =currentNode();
        if( root==null ) return false;
        return addAndSelect(root, new PathFinder( selector ));
    }
    // retries until the list shows the node or the attempts run out
    private void selectNodeWhenReady(final PathFinder.Matcher selector, final int maxRetry) {
        if( listReady ) {
            if( selectByPredicate( selector)) return;
            if (maxRetry > 0) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectNodeWhenReady( selector, maxRetry -1);
                    }
                }, POLL_INTERVAL_MS );
            }
        } else {
            selectorHolder = selector;
        }
    }
    /**
     * Path parked by selectPathWhenReady until createContentView sets listReady; a later call
     * replaces it, and it takes priority over selectorHolder.
     */
    private String pendingSelectPath;
    /**
     * Set in createContentView right after the adapter is attached; the select methods park their
     * requests until then.
     */
    private boolean listReady;
    /**
     * Same polling as selectNodeWhenReady, but it searches by path through selectByPath instead of
     * by a matcher.
     */
    private void selectPathWhenReady(final String path, final int count) {
        if( listReady==false){
            pendingSelectPath=path;
            return;
        }
        if( selectByPath(path) )return;
        if (count > 0){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    selectPathWhenReady(path, count -1);
                }
            };
            listView.postDelayed(r, POLL_INTERVAL_MS);
        }
    }

    /**
     * Uses the canonical path so it can match the tree's paths; if that fails, the error is
     * printed and nothing is selected.
     */
    public void selectFileNow(File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch( IOException e ){
            e.printStackTrace();
            return;
        }
        selectPathWithRetry(path);
    }

    public void selectPathWithRetry(String absolutePath) {
        selectPathWhenReady(absolutePath, POLL_MAX_ATTEMPTS);
    }
    private ViewCallback viewCreatedListener = null;
    /**
     * The tree is only updated when node.delete() returns true and the node has a parent; the
     * refresh of the selection then resets the path and buttons for whatever is still checked.
     */
    private void deleteFile(FileNode node) {
        FileNode parent =node.getParentFileNode();
        if( node.delete()==false || parent==null)return;
        parent.removeChild(node);
        nodeAdapter.refresh();
        refreshSelection();
    }
    /**
     * Only the negative button's save path in saveExFile mode reads this flag.
     */
    public void setOverwriteCheckFlag(boolean check) {
        checkExistingOnCancel = check;
    }
    /**
     * Supplied through setAdapter or built in createContentView; its root, not rootNode, is the
     * current root once it exists.
     */
    private IndentedNodeAdapter nodeAdapter;
    public
    void setAdapter( IndentedNodeAdapter adapter ){
        nodeAdapter = adapter;
        adapter.setListener(new TreeNodeAdapter.RootChangeListener() {
            @Override
            public void onRootChanged(Node newRoot, Node oldRoot) {
                if (currentNodeKind() != KIND_DRIVE) return;
                if (listView == null) return;
                int checked = listView.getCheckedItemPosition();
                if (checked >= 0) {
                    DriveNode gdNode = (DriveNode) nodeAdapter.getItem(checked);
                    if (gdNode != null) {
                        pendingRestorePathGd = gdNode.getAlias();
                    }
                }
                listView.clearChoices();

                restoringSelection = true;
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingRestorePathGd != null) {
                            selectPathNow(pendingRestorePathGd);
                            pendingRestorePathGd= null;
                        }
                        restoringSelection = false;
                    }
                }, 100);
            }
        } );
    }
    /**
     * Non-FileNode items get 0. Items that no longer exist get the missing icon. A deactivated
     * folder (one whose children were loaded and which is shown open) gets the expanded icons, and
     * each icon has a selected variant.
     */
    private static final IndentedNodeAdapter.IconProvider iconResolver = new IndentedNodeAdapter.IconProvider() {
        @Override
        public int getIcon(Node node, boolean selected) {
            FileNode fileNode = node instanceof FileNode ? (FileNode) node : null;
            if( fileNode==null) return 0;
            if( fileNode.exists() == false ) return IconRes.missingIcon;
            if( fileNode.isDirectory() ) return fileNode.isInactive() ? (selected ? IconRes.expandedFolderSelectedIcon : IconRes.expandedFolderIcon) : ( selected ? IconRes.folderSelectedIcon : IconRes.folderIcon);
            else return selected?  IconRes.fileSelectedIcon : IconRes.fileIcon;
        }
    };
    /**
     * Indent mode 1 and the shared icon provider; the adapter shows the root's loaded subtree as a
     * flat indented list.
     */
    public static
    IndentedNodeAdapter createAdapter(Context context, FileNode root ){
        IndentedNodeAdapter adapter = new IndentedNodeAdapter(context, ResLayout.nodeItemLayout, root);
        adapter.setIndentMode( 1);
        adapter.setIconProvider( iconResolver);
        return adapter;
    }
    /**
     * Updates the path fields first, then acts on folders only; drive items are synced before any
     * expansion. In EXPAND mode, clicking a collapsed (active) folder loads one level and marks it
     * expanded; clicking it again right away re-activates it to collapse it. A click on a
     * different expanded folder in between only remembers that folder, and the root never
     * collapses. In multi-select, folder clicks are unchecked again so that they only open or
     * close.
     */
    private final AdapterView.OnItemClickListener directoryClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            updatePathFor(position);
            Node node = nodeAdapter.getItem(position);
            selectedNode = node instanceof FileNode? (FileNode)node : null;
            if (selectedNode == null) return;
            if( selectedNode instanceof DriveNode ) ensureExpanded((DriveNode) selectedNode);
            switch (actionType) {
                case ActionType.NAVIGATE: {
                    if (selectedNode.isDirectory()) openAsRoot(selectedNode);
                    break;
                }
                case ActionType.EXPAND: {
                    if (selectedNode.isDirectory()) {
                        if (selectedNode.isActive()) {
                            loadChildren(selectedNode);
                            selectedNode.deactivate();
                            lastClicked =selectedNode;
                        }else if ( selectedNode !=currentNode() ){
                            if( selectedNode == lastClicked){
                                selectedNode.activate();
                            } else{
                                lastClicked = selectedNode;
                            }
                        }
                        if( multiSelect) listView.setItemChecked(position, false);
                        nodeAdapter.refresh();
                    }
                    break;
                }
                default: {
                    new IllegalStateException();
                }
            }
        }
    };
    /**
     * Marks the folder expanded before it becomes the adapter root; for drive roots the adapter's
     * root listener then restores the checked item.
     */
    private void openAsRoot(FileNode dir) {
        loadChildren(dir);
        dir.deactivate();
        nodeAdapter.replaceRoot(dir);
        refreshSelection();
    }
    /**
     * Keys of SparseBooleanArray are in ascending order, so this returns the lowest checked
     * position, or INVALID_POSITION when none is checked; it is used in multiple-choice mode.
     */
    private int checkedPosition() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if( checked.valueAt(i)) return checked.keyAt(i);
        }
        return ListView.INVALID_POSITION;
    }
    /**
     * Returning false for non-file items leaves the long press unconsumed. Otherwise the item is
     * checked and shown in the path fields first, then folders get the menu built from
     * longPressOps and files the one built from selectionOps.
     */
    final private AdapterView.OnItemLongClickListener itemLongClickListener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            Node node = nodeAdapter.getItem(position);
            if( !(node instanceof FileNode)) {
                selectedNode = null;
                return false;
            }
            listView.setItemChecked(position, true);
            updatePathFor(position);
            selectedNode = (FileNode) node;
            if( selectedNode.isDirectory())
                return showItemMenu( selectedNode,longPressOps);
            else return handleLongClick( selectedNode);
        }
    };

    /**
     * With exactly one flag on a local root, OPEN_FILE alone opens the file straight away, through
     * openCallback or the system viewer, without a menu. Example: selectionOps 1 has a bitCount of
     * 1 and opens at once; 1|(1<<28) has a bitCount of 2 and shows the menu. The result is false
     * only when the menu would be empty.
     */
    private boolean handleLongClick(FileNode node) {
        if( Integer.bitCount(selectionOps)==1 && currentNodeKind() == KIND_LOCAL){
            if (UnitFormatter.hasFlags( selectionOps, SelectionFlags.OPEN_FILE )){
                if( openCallback!=null )
                    openCallback.onFileOpened( new File( node.getPath() ));
                else FileShareHelper.viewFile( getContext(), authority, new File( node.getPath()));
                return true;
            }
            return buildFileMenu((GeneralFile) node,selectionOps);
        }
        return showItemMenu(node,selectionOps);
    }
    /**
     * Handles the positive button per mode and root kind; drive roots use the items and rename
     * callbacks as their select and save targets, and a missing callback simply dismisses.
     */
    private boolean handlePositive( boolean direct) {
        // direct is true only from the button's own click listener; only then can the overwrite
        // confirmation run and keep the dialog open.
        boolean dismiss=true;
        switch (dialogMode()){
            case DialogType.selectFile:
            case DialogType.newFile:
                // A missing callback dismisses the dialog without reporting anything, which is
                // also what happens for a root that is neither local nor drive.
                if( currentNodeKind() == KIND_LOCAL) dismiss= selectCallback==null? true : invokeSelectCallback(selectCallback);
                else if( currentNodeKind() == KIND_DRIVE) dismiss = itemsCallback==null? true : invokeItemsCallback(itemsCallback);
                break;
            case DialogType.selectNode:
                if( currentNodeKind() == KIND_LOCAL) dismiss= selectCallback==null? true : collectSelected(selectCallback);
                else if( currentNodeKind() == KIND_DRIVE) dismiss= itemsCallback==null? true : collectSelectedItems(itemsCallback);
                break;
            case DialogType.saveFile:
            case DialogType.saveExFile:
                if( currentNodeKind() == KIND_LOCAL) dismiss= saveCallback==null? true : validateSaveTarget(saveCallback,direct && checkExistingOnSave);
                else if( currentNodeKind() == KIND_DRIVE) dismiss= renameCallback==null? true : submitRename(renameCallback,false, direct && checkExistingOnSave);
                break;
            default: dismiss=true;break;
        }
        return dismiss;
    }
    /**
     * Only reached through the listeners installed for newFile, selectNode and saveExFile, or
     * through the default builder listener; other modes return false.
     */
    private boolean handleNegative( boolean direct) {
        Button negative=getNegativeButton();
        boolean dismiss=true;
        switch (dialogMode()){
            case DialogType.newFile:
                if( currentNodeKind() == KIND_LOCAL){
                    dismiss= selectCallbackAlt==null? true : invokeSelectCallback(selectCallbackAlt);
                }else if( currentNodeKind() == KIND_DRIVE){
                    dismiss= itemsCallbackAlt==null? true : invokeItemsCallback(itemsCallbackAlt);
                }
                break;
            case DialogType.selectNode:
                // toggles between single and multiple choice
                if( !multiSelect){
                    multiSelect =true;
                    setSelectionRecursive(true);
                    if( negative!=null)negative.setText(AppResources.doneLabel);
                    listView.setItemChecked(listView.getCheckedItemPosition(), false);
                    listView.post(new Runnable() {
                       @Override
                       public void run() {
                           listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                       }
                    });
                }else{
                    // Turning it off unchecks every row first, so no checked items are carried
                    // into single-choice mode.
                    multiSelect =false;
                    setSelectionRecursive(false);
                    if( negative!=null)negative.setText(AppResources.selectLabel);
                    for ( int i=0; i<listView.getCount(); i++ ) {
                        listView.setItemChecked(i, false);
                    }
                    listView.post(new Runnable() {
                       @Override
                       public void run() {
                           listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                       }
                    });
                }
                // The toggle must never close the dialog.
                dismiss=false;
                break;
            case DialogType.saveExFile:
                if( currentNodeKind() == KIND_LOCAL){
                    dismiss= saveCallbackAlt==null? true : validateSaveTarget(saveCallbackAlt, direct && checkExistingOnCancel );
                }else
                if( currentNodeKind() == KIND_DRIVE){
                    dismiss = renameCallbackAlt==null? true : submitRename(renameCallbackAlt, false, direct && checkExistingOnCancel);
                }
                break;
            default :
                dismiss = false;
                break;
        }
        return dismiss;
    }
    /**
     * These bit and mode setters are read while the view and menus are built, so they are locked
     * once prepareBuilder has run.
     */
    public
    void addSelectionOps(int flag){
        if( shown )
            throw new IllegalStateException( "must be called before dialog shown" );
        selectionOps|=flag;
    }
    public
    void setSelectionOps(int flags){
        if( shown )
            throw new IllegalStateException( "must be called before dialog shown" );
        selectionOps=flags;
    }
    public
    void addLongPressOps(int flag){
        if( shown )
            throw new IllegalStateException( "must be called before dialog shown" );
        longPressOps |= flag;
    }
    public
    void setScrollMode( int mode){
        if( shown )
            throw new IllegalStateException( "must be called before dialog shown" );
        scrollMode = mode;
    }
    /**
     * An invalid or out-of-range position clears the choices. Otherwise the item is checked, and
     * the posted task invalidates the views once, then scrolls when no layout is pending, trying
     * again every 100 ms for up to 31 runs (about 3 s). updatePathFor runs in both cases, so the
     * fields are cleared for an invalid position.
     */
    private void selectPosition(final int position ) {
        if(position== ListView.INVALID_POSITION || position>=nodeAdapter.getCount()){
            listView.clearChoices();
        }else{
            listView.setItemChecked( position, true);
            // waits for the layout pass before scrolling to the item
            listView.post(new Runnable() {
                int attempts = 0;
                @Override
                public void run() {
                    attempts++;
                    if (attempts == 1) {
                        listView.invalidateViews();
                    }
                    if (!listView.isLayoutRequested()) {
                        listView.setSelection( position);
                    }
                    else if (attempts <= 30) {
                        listView.postDelayed(this, 100);
                    }
                }
            });
        }
        updatePathFor( position);
    }
    /**
     * Casts every adapter item to FileNode and compares each one with the node; every match posts
     * a check of its row and a smooth scroll to it, and selectedNode is set in the posted task.
     */
    private void scrollToNode( @NonNull FileNode node){
        for (int i = 0; i < nodeAdapter.getCount(); i++) {
            final FileNode n = (FileNode) nodeAdapter.getItem(i);
            if( n.equals(node)){
                final int index=i;
                listView.post( new Runnable() {
                    @Override
                    public void run() {
                        listView.setItemChecked( index,true );
                        selectedNode=n;
                        updatePathFor( index );
                    }
                } );
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition( index );
                    }
                });
            }
        }
    }
   /**
    * The finder walks the tree; a VisitorException or a missing result returns false, so the
    * polling callers try again. The adapter refresh comes before the scroll so that nodes loaded
    * during the walk have rows.
    */
   private boolean addAndSelect(final FileNode tree, PathFinder finder){
        try{
            tree.accept( finder );
        }catch( VisitorException e){
            e.printStackTrace();
            return false;
        }
        FileNode node = finder.getResult();
        if( node == null ) return false;
        if( nodeAdapter!=null )nodeAdapter.refresh();
        scrollToNode( node );
        return true;
    }

    public
    void setAccessor( RemoteOperations accessor ) { this.accessor=accessor; }
    /**
     * Authority passed to FileShareHelper when a file is viewed or shared without a callback.
     */
    public void setAuthority(String authStr) { authority = authStr; }
    /**
     * Must run before show, because createContentView builds the spinner from the extension filter
     * and loadChildren reads fileFilter.
     */
    public void setFilter(FilterSpec filter) {
        if (shown) {
            throw new IllegalStateException("must be called before dialog shown");
        }
        this.fileFilter = filter;
        this.hasFilters = filter.getExtensionFilter() != null;
    }
    /**
     * Returns null until a prepare hook has stored a dialog, and also when that dialog has no such
     * button; the setters below then do nothing.
     */
    private Button getPositiveButton(){
        Button positive=null;
        if( isUseAppCompat()) {
            if( compatDialog!=null) positive = compatDialog.getButton( DialogInterface.BUTTON_POSITIVE );
        }else{
            if( nativeDialog!=null) positive = nativeDialog.getButton( DialogInterface.BUTTON_POSITIVE );
        }
        return positive;
    }
    private void setPositiveEnabled(boolean enable){
        Button positive=getPositiveButton();
        if( positive!=null) positive.setEnabled(enable);
    }
    private Button getNegativeButton(){
        Button negative=null;
        if( isUseAppCompat()) {
            if( compatDialog!=null) negative = compatDialog.getButton( DialogInterface.BUTTON_NEGATIVE );
        }else{
            if( nativeDialog!=null) negative = nativeDialog.getButton( DialogInterface.BUTTON_NEGATIVE );
        }
        return negative;
    }
    private void setNegativeEnabled(boolean enable){
        Button negative=getNegativeButton();
        if( negative!=null) negative.setEnabled( enable);
    }
    private Dialog currentDialog(){
        return isUseAppCompat() ? compatDialog : nativeDialog;
    }
    @SuppressLint("InflateParams")
    private View createContentView(LayoutInflater inflater) {
        ViewGroup rootView = (ViewGroup) inflater.inflate( layoutId, null);
        pathGroup =rootView.findViewById( Layout.pathGroup );
        pathView =rootView.findViewById( Layout.pathText );
        nameView =rootView.findViewById( Layout.nameEdit );
        filterSpinner =rootView.findViewById( Layout.spinner );
        filterLabel =rootView.findViewById( Layout.filterLabel );
        listView =rootView.findViewById( Layout.files );
        HorizontalScrollView horizontalView = rootView.findViewById( Layout.pathScroll );
        pathGroup.setVisibility( View.GONE);
        pathView.setText( "" );
        nameView.setText( "" );
        nameView.addTextChangedListener( nameWatcher);
        nameView.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String src = source.toString();
                return src.contains(File.separator) ? src.replace(File.separator, "") : source;
            }
        }});
        filterSpinner.setVisibility( View.GONE );
        filterLabel.setVisibility( View.GONE );
        listView.setDivider(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if( hasFilters){
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, fileFilter.getExtensionFilter().getExtensions() );
            filterSpinner.setAdapter( spinnerAdapter);
        }
        switch ( scrollMode ){
            case ScrollMode.HORIZONTAL:
                horizontalView.setHorizontalScrollBarEnabled( false);
                horizontalView.setHorizontalFadingEdgeEnabled( false);
                break;
            case ScrollMode.HORIZONTAL_FADE:
                horizontalView.setHorizontalScrollBarEnabled( false);
                horizontalView.setHorizontalFadingEdgeEnabled( true);
                break;
            default:break;
        }
        // If no adapter was supplied, the root's first level is loaded and the root is marked
        // expanded before the adapter is built.
        if( nodeAdapter == null && rootNode!=null) {
            loadChildren( rootNode);
            rootNode.deactivate();
            nodeAdapter=createAdapter(getContext(),rootNode);
        }
        listView.setAdapter( nodeAdapter );
        listView.setOnItemClickListener( directoryClickListener );
        listView.setOnItemLongClickListener( itemLongClickListener );
        listReady=true;
        if( viewCreatedListener != null ) viewCreatedListener.onViewCreated(rootView);
        if( pendingSelectPath !=null ){
            selectPathWhenReady( pendingSelectPath, POLL_MAX_ATTEMPTS );
            pendingSelectPath =null;
        }else if( selectorHolder !=null){
            selectNodeWhenReady( selectorHolder, POLL_MAX_ATTEMPTS );
            selectorHolder =null;
        }
        Button locationButton=rootView.findViewById( ResId.locationButton );
        locationButton.setOnClickListener( browseClickListener);
        return rootView;
    }
    /**
     * An empty name, or one with a separator, is rejected with a toast; so is a failed mkdir. On
     * success the new folder is added as a child, so it shows without reloading the parent.
     */
    private void createEntry(FileNode node, String filename) {
        if (filename.length() == 0 || filename.contains(File.separator)) {
            Toast.makeText(getContext(), "I'm sorry, but I can't...", Toast.LENGTH_SHORT).show();
            return;
        }
        FileNode folder = new GeneralFile(node.getPath(), filename);
        if (folder.mkdir()) {
            node.addChild(folder);
            nodeAdapter.refresh();
            refreshSelection();
        } else {
            Toast.makeText(getContext(), "I'm sorry, but I can't...", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The negative button follows selection and text only in newFile and saveExFile, the modes
     * where setMode sets hasTextInput.
     */
    private void updateNegativeForText(boolean hasFolder){
        if( hasTextInput==false) return;
        setNegativeEnabled(hasFolder);
    }
    /**
     * Keeps the path field, name field and buttons in step with the checked row. An invalid or
     * out-of-range position clears both fields, turns the positive button off and hides the path
     * group; a non-file item clears them without hiding it.
     */
    private void updatePathFor(int position) {
        if (position == ListView.INVALID_POSITION || position >= nodeAdapter.getCount()) {
            pathView.setText("");
            nameView.setText("");
            setPositiveEnabled(false);
            updateNegativeForText(false);
            pathGroup.setVisibility(View.GONE);
            return;
        }

        Node node = nodeAdapter.getItem(position);
        if (!(node instanceof FileNode)) {
            pathView.setText("");
            nameView.setText("");
            setPositiveEnabled(false);
            updateNegativeForText(false);
            return;
        }

        FileNode fileNode = (FileNode) node;

        // In save modes the positive button is not set here: setNameText changes the name field,
        // and nameWatcher enables the button when the text is not empty.
        switch (dialogMode()) {
            case DialogType.selectFile:
            case DialogType.newFile:
                pathGroup.setVisibility(View.GONE);
                if (fileNode.isDirectory()) {
                    setPositiveEnabled(false);
                    updateNegativeForText(false);
                } else {
                    setPositiveEnabled(true);
                    updateNegativeForText(true);
                }
                break;
            case DialogType.selectNode:
                pathGroup.setVisibility(View.GONE);
                // In multi-select the button follows whether any checked item is a file, not just
                // the clicked one.
                boolean canPick = multiSelect ? hasSelectedFile() : !fileNode.isDirectory();
                setPositiveEnabled(canPick);
                break;
            case DialogType.saveFile:
            case DialogType.saveExFile:
                pathGroup.setVisibility(View.VISIBLE);
                // Show filter UI only when filters are enabled
                if (hasFilters) {
                    filterSpinner.setVisibility(View.VISIBLE);
                    filterLabel.setVisibility(View.VISIBLE);
                } else {
                    filterSpinner.setVisibility(View.GONE);
                    filterLabel.setVisibility(View.GONE);
                }
                if (fileNode.isDirectory()) {
                    // A separator is appended unless the path is the filesystem root, for example
                    // "/sdcard" becomes "/sdcard/" while "/" stays "/".
                    String folderPath = fileNode.getPath();
                    String separator = File.separator;
                    if (!separator.equals(folderPath)) folderPath += separator;
                    pathView.setText(folderPath);

                    // pendingName is used once, for the first folder selected after setPendingName
                    // or selectByPath.
                    if (pendingName != null) {
                        setNameText(pendingName);
                        pendingName = null;
                    }
                } else {
                    // A file's parent folder fills the path field, so saving over the file keeps
                    // its folder; this assumes the selected file has a parent node.
                    String parentPath = fileNode.getParentFileNode().getPath();
                    String separator = File.separator;
                    if (!separator.equals(parentPath)) parentPath += separator;
                    pathView.setText(parentPath);
                    setNameText(fileNode.getName());
                }
                break;
        }
    }

    /**
     * With filters, a matching extension is split off: the field shows the rest of the name, the
     * cursor goes to its end, and the spinner moves to that extension. A name with no known
     * extension is shown whole, and the spinner selection is set to -1.
     */
    private void setNameText(String filename) {
        if (hasFilters) {
            ExtensionFilter extFilter = fileFilter.getExtensionFilter();
            int extIndex = extFilter.indexOfExtension(filename);
            if (extIndex >= 0) {
                String nameWithoutExt = extFilter.stripExtension(extIndex, filename);
                nameView.setText(nameWithoutExt);
                nameView.setSelection(nameWithoutExt.length());
                filterSpinner.setSelection(extIndex);
            } else {
                nameView.setText(filename);
                nameView.setSelection(filename.length());
                filterSpinner.setSelection(-1);
            }
        } else {
            nameView.setText(filename);
            nameView.setSelection(filename.length());
        }
    }
    /**
     * Joins the field with the spinner's item, for example "notes" and "txt" give "notes.txt";
     * with no filter, or no spinner item selected, the field is returned as typed.
     */
    private String buildFileName() {
        if (hasFilters) {
            Object selectedFilter = filterSpinner.getSelectedItem();
            if (selectedFilter != null) {
                String name=nameView.getText().toString();
                return name +"." + selectedFilter.toString();
            }
        }
        return nameView.getText().toString();
    }
    /**
     * Installed on the button after show, which replaces the dialog's own dismiss on click, so the
     * dialog closes only when the handler returns true (it stays open, for example, while an
     * overwrite confirmation is up).
     */
    private final View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean dismiss =handlePositive( true );
            if( dismiss ) currentDialog().dismiss();
        }
    };
    private final View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean dismiss=handleNegative( true );
            if( dismiss ) currentDialog().dismiss();
        }
    };
    /**
     * In save modes an empty name turns the positive button off; in newFile and saveExFile the
     * negative button follows it as well.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            int type = dialogMode();
            if( type==DialogType.saveFile || type==DialogType.saveExFile){
                boolean enabled =charSequence.length()==0 ? false : true;
                setPositiveEnabled( enabled);
                updateNegativeForText( enabled);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) { }
    };
    /**
     * Used by the edit and new-folder subdialogs so that their OK button is off while the input is
     * empty.
     */
    private static class ConfirmButtonWatcher implements TextWatcher {
        final DialogPresenter presenter;
        ConfirmButtonWatcher(DialogPresenter presenter) {
            this.presenter = presenter;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            presenter.setButtonEnabled(DialogInterface.BUTTON_POSITIVE, s.length() > 0);
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    /**
     * The message is the prefix, a blank line, the file name and its modification time in the
     * locale's date-time format; only the OK button runs doOnConfirm.
     */
    private DialogPresenter createOverwriteConfirm(final String filename, long timestamp, final Runnable doOnConfirm) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(getString(AppResources.overwritePrefix)).append("\n\n");
        messageBuilder.append(filename).append('\n');
        messageBuilder.append(" [ ").append( SimpleDateFormat.getDateTimeInstance().format( new Date(timestamp))).append(" ]");
        MessageDialog dialog = new MessageDialog(getContext(),getString(AppResources.confirmTitle), messageBuilder.toString());
        dialog.setUseAppCompat(this.isUseAppCompat());
        dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dlg, int which) { if (which == DialogInterface.BUTTON_POSITIVE) doOnConfirm.run(); }
        });
        return new DialogPresenter(parentHost, dialog);
    }
    /**
     * The cast follows the root's kind, so a local tree must hold GeneralFile items and a drive
     * tree DriveNode items. An unknown kind returns true, so the long press counts as handled
     * although no menu shows.
     */
    private boolean showItemMenu(FileNode node , int ops) {
        switch ( currentNodeKind()) {
            case KIND_LOCAL:
                return buildFileMenu( (GeneralFile) node ,ops);
            case KIND_DRIVE:
                return buildGdMenu( (DriveNode) node, ops);
            default: return true;
        }
    }
    /**
     * 0 when there is no root yet, which matches neither KIND_LOCAL nor KIND_DRIVE.
     */
    private int currentNodeKind(){
        FileNode node = currentNode();
        return node!=null? node.getKind() : 0;
    }
    /**
     * OPEN_FILE and SHARE_FILE throw here, so the flags used with a drive tree must leave them
     * out. Rename, delete, remove, copy and details are hidden for the drive root; move is offered
     * only for files, and paste only on folders once a copy or move has been remembered. An empty
     * menu returns false.
     */
    private boolean buildGdMenu( final DriveNode fileNode , int ops) {
        List<ListDialog.ListItem> items = new ArrayList<>();
        if (UnitFormatter.hasFlags( ops, SelectionFlags.OPEN_FILE)){
            throw new IllegalArgumentException( "not supported" );
        }
        if (UnitFormatter.hasFlags( ops, SelectionFlags.SHARE_FILE)){
            throw new IllegalArgumentException( "not supported" );
        }
        if (UnitFormatter.hasFlags( ops, SelectionFlags.CREATE_FOLDER)){
            items.add(new ListDialog.ListItem( getString(AppResources.createFolderItem)) {
                @Override
                protected void run() { showNewDriveFolderDialog(fileNode);}
            });
        }
        if (UnitFormatter.hasFlags( ops, SelectionFlags.RENAME_ITEM) && !fileNode.isRoot() ){
            items.add(new ListDialog.ListItem( getString( AppResources.renameItem) ) {
                @Override
                protected void run() {
                    showEditDialog(fileNode);
                }
            });
        }
        if( UnitFormatter.hasFlags( ops, SelectionFlags.DELETE_ITEM) && !fileNode.isRoot() ) {
            items.add(new ListDialog.ListItem( getString( AppResources.deleteItem)) {
                @Override
                protected void run() {
                    confirmDeleteItem(fileNode);
                }
            });
        }
        if( UnitFormatter.hasFlags( ops, SelectionFlags.REMOVE_ITEM) && !fileNode.isRoot() ) {
            items.add(new ListDialog.ListItem( getString( AppResources.removeLinkItem)) {
                @Override
                protected void run() {
                    confirmRemoveLink(fileNode);
                }
            });
        }
        if( UnitFormatter.hasFlags( ops, SelectionFlags.PASTE_ITEM) && !fileNode.isRoot()){
            items.add(new ListDialog.ListItem( getString( AppResources.copyItem)) {
                @Override
                protected void run() {
                    if( pendingAction!=null) {
                        pendingAction.state=1;
                        pendingAction.node = fileNode;
                    }
                }
            });
        }
        if( UnitFormatter.hasFlags( ops, SelectionFlags.PASTE_ITEM) && !fileNode.isDirectory() ){
            items.add(new ListDialog.ListItem( getString( AppResources.moveItem)) {
                @Override
                protected void run() {
                    if( pendingAction!=null) {
                        pendingAction.state=2;
                        pendingAction.node= fileNode;
                    }
                }
            });
        }
        // pendingAction is set in prepareBuilder, so this menu must only be built after the
        // dialog was created.
        if( UnitFormatter.hasFlags( ops, SelectionFlags.PASTE_ITEM) && pendingAction.state !=0 && fileNode.isDirectory() ){
            items.add(new ListDialog.ListItem( getString( AppResources.pasteItem)) {
                @Override
                protected void run() {
                    pasteNode( fileNode);
                }
            });
        }
        if( UnitFormatter.hasFlags( ops, SelectionFlags.ITEM_INFO) && !fileNode.isRoot()){
            items.add(new ListDialog.ListItem( getString( AppResources.detailsItem)) {
                @Override
                protected void run() {
                    showDetailsDialog(fileNode);
                }
            });
        }
        ListDialog.ListItem[] array= items.toArray( new ListDialog.ListItem[items.size()]);
        if( array.length > 0){
            BaseDialog menu = new ListDialog(getContext(), 0 , array);
            menu.setUseAppCompat(isUseAppCompat() );
            new DialogPresenter(parentHost, menu).show();
            return true;
        }else return false;
    }
    /**
     * Drive details: files show their MIME type and a formatted size, while folders show the
     * folder type label and an empty size.
     */
    private void showDetailsDialog(final FileNode fileNode) {
        final MessageDialog dialog = new MessageDialog(getContext(), AppResources.infoTitle, 0);
        dialog.setUseAppCompat(isUseAppCompat());
        dialog.setButtons( AppResources.okLabel, 0, 0, null);
        dialog.setLayout(ResLayout.driveInfoLayout, new MessageDialog.ViewInflatedListener() {
            @Override
            public void onInflated(View view) {
                TextView aliasView = view.findViewById(ResId.aliasValue);
                TextView nameView = view.findViewById(ResId.nameValue);
                TextView typeView = view.findViewById(ResId.typeValue);
                TextView sizeView = view.findViewById(ResId.sizeValue);
                TextView lastModView = view.findViewById(ResId.dateValue);

                aliasView.setText(fileNode.getAlias());
                nameView.setText(fileNode.getName());
                if (fileNode.isDirectory()) {
                    typeView.setText(AppResources.driveFolderTypeLabel);
                } else {
                    typeView.setText(((DriveNode) fileNode).getMimeType());
                }
                sizeView.setText( fileNode.isDirectory() ? "" : UnitFormatter.formatWithUnit( fileNode.length(), 1024.0, 1.0,
                        1, new String[]{ "Byte", "KB","MB", "GB" }, null ));
                lastModView.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(fileNode.lastModified())));
            }
        });
        DialogPresenter presenter = new DialogPresenter(parentHost,dialog);
        presenter.show();
    }
    /**
     * Local details: path shows the parent path, and size is formatted for folders as well as for
     * files.
     */
    private void showInfoDialog(final FileNode fileNode) {
        final MessageDialog dialog = new MessageDialog(getContext(), AppResources.infoTitle, 0);
        dialog.setUseAppCompat(isUseAppCompat());
        dialog.setButtons( AppResources.okLabel, 0, 0, null);
        dialog.setLayout(ResLayout.fileInfoLayout, new MessageDialog.ViewInflatedListener() {
            @Override
            public void onInflated(View view) {
                TextView nameView = view.findViewById(ResId.nameValue);
                TextView typeView = view.findViewById(ResId.typeValue);
                TextView pathView = view.findViewById(ResId.pathValue);
                TextView sizeView = view.findViewById(ResId.sizeValue);
                TextView lastModView = view.findViewById(ResId.dateValue);

                nameView.setText(fileNode.getName());
                typeView.setText(fileNode.isDirectory() ? AppResources.folderTypeLabel : AppResources.fileTypeLabel);
                pathView.setText(fileNode.getParentPathOrEmpty());
                sizeView.setText( UnitFormatter.formatWithUnit( fileNode.length(), 1024.0, 1.0,
                        1, new String[]{ "Byte", "KB","MB", "GB" }, null ));
                lastModView.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(fileNode.lastModified())));
            }
        });
        DialogPresenter presenter = new DialogPresenter(parentHost,dialog);
        presenter.show();
    }
    /**
     * No rename here; new folder appears only on folders, and share goes to saveFileCallback when
     * one is set, otherwise to FileShareHelper with the authority. Returns false when no flag adds
     * an item.
     */
    private boolean buildFileMenu(final GeneralFile file , int ops) {
        List<ListDialog.ListItem> items = new ArrayList<>();
        if (UnitFormatter.hasFlags( ops, SelectionFlags.OPEN_FILE)){
            items.add(new ListDialog.ListItem(getString( AppResources.openItem)) {
                @Override
                protected void run() {
                    if( openCallback!=null){
                        openCallback.onFileOpened( new File(file.getPath()));
                    }else FileShareHelper.viewFile(getContext(), authority, new File(file.getPath()));
                }
            });
        }
        if (UnitFormatter.hasFlags( ops, SelectionFlags.SHARE_FILE)){
            items.add(new ListDialog.ListItem( getString( AppResources.shareItem)) {
                @Override
                protected void run() {
                    if( saveFileCallback!=null) saveFileCallback.onFileSaved ( new File(file.getPath()));
                    else FileShareHelper.shareFiles( getContext(),authority, new File[]{ new File(file.getPath()) },null, null );
                }
            });
        }
        if (UnitFormatter.hasFlags( ops, SelectionFlags.CREATE_FOLDER) && file.isDirectory() ){
            items.add(new ListDialog.ListItem( getString( AppResources.newFolderItem)){
                @Override
                protected void run() {
                    showNewFolderDialog(file);
                }
            });
        }
        if (UnitFormatter.hasFlags( ops, SelectionFlags.DELETE_ITEM)){
            items.add(new ListDialog.ListItem( getString( AppResources.deleteItem)){
                @Override
                protected void run() {
                    confirmDeleteFile( file);
                }
            });
        }
        if (UnitFormatter.hasFlags( ops, SelectionFlags.ITEM_INFO)){
            items.add(new ListDialog.ListItem( getString( AppResources.detailsItem)){
                @Override
                protected void run() {
                    showInfoDialog( file);
                }
            });
        }
        ListDialog.ListItem[] array= items.toArray( new ListDialog.ListItem[items.size()]);
        if( array.length> 0) {
            BaseDialog menu = new ListDialog(getContext(), 0 , array);
            menu.setUseAppCompat( isUseAppCompat() );
            new DialogPresenter(parentHost, menu).show();
            return true;
        }else return false;
    }
    /**
     * The name is read from the dialog at click time because the field exists only after
     * inflation; the same input filter as the main name field drops separators.
     */
    private void showNewFolderDialog(final FileNode selectedNode) {
        final MessageDialog dialog = new MessageDialog(getContext(), AppResources.newFolderTitle, 0);
        dialog.setUseAppCompat(isUseAppCompat());
        dialog.setLayout(ResLayout.singleInputLayout, new MessageDialog.ViewInflatedListener() {
            @Override
            public void onInflated(View view) {
                EditText nameField = view.findViewById(ResId.nameInput);
                nameField.setFilters(new InputFilter[]{new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        String src = source.toString();
                        return src.contains(File.separator) ? src.replace(File.separator, "") : source;
                    }
                }});
            }
        });
        dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EditText nameField = ((Dialog) dialog).findViewById(ResId.nameInput);
                    String folderName = nameField.getText().toString();
                    createEntry(selectedNode, folderName);
                }
            }
        });
        new DialogPresenter(parentHost,dialog).show();
    }
    /**
     * Collects DriveNode items whose name equals the given name exactly; any other node type never
     * matches. The callers check hasCollected to find name clashes under a folder.
     */
    private static class NameVisitor extends SelectingVisitor {
        final String expectedName;
        NameVisitor(String filename) {
            super( 21);
            expectedName = filename;
        }
        @Override
        protected boolean matches(Node node) {
            if (node instanceof DriveNode) {
                String name = ((DriveNode) node).getName();
                return name.equals(expectedName);
            }
            return false;
        }
    }
    /**
     * Every call here passes false for allowEmptyName, so noChange means the built name equals the
     * selected node's name. The target folder is the node itself for a folder, otherwise its
     * parent, falling back to the root. Outcomes: an unchanged name reports the node itself; a
     * name not found under the folder reports null alias with a MIME type guessed from the name; a
     * name found reports that node. When checkOnOk holds, a confirmation is shown instead and
     * false keeps the dialog open until OK, which reports and dismisses.
     */
    private boolean submitRename(final RenameCallback callback, boolean allowEmptyName, boolean checkOnOk) {
        final DriveNode node =(DriveNode)selectedNode;
        boolean isDir=node.isDirectory();
        final String filename= buildFileName();
        String oldName= node.getName();
        boolean noChange= allowEmptyName && isDir? filename.length()==0 : filename.equals(oldName);
        FileNode parent = isDir ? node : node.getParentFileNode();
        if (parent == null) {
            parent = currentNode();
            if( parent ==null) throw new IllegalStateException("root null");
        }
        final String path = parent.getAlias();
        DialogPresenter confirm;
        if (noChange) {
            if (!checkOnOk) {
                callback.onRenameChosen(path, node.getAlias(), node.getName(), node.getMimeType());
                return true;
            }
            confirm = createDriveOverwriteConfirm(node.getName(), node.lastModified(), new Runnable() {
                @Override
                public void run() {
                    callback.onRenameChosen(path, node.getAlias(), node.getName(), node.getMimeType());
                    currentDialog().dismiss();
                }
            });
        } else {
            SelectingVisitor visitor = new NameVisitor(filename);
            try {
                parent.accept(visitor);
            } catch (VisitorException e) {
                e.printStackTrace();
            }
            if (!visitor.hasCollected()) {
                String mimeType = FileShareHelper.getMimeTypeFromName( filename, '/');
                callback.onRenameChosen( path, null, filename, mimeType);
                return true;
            }
            final DriveNode target = (DriveNode) visitor.getCollected().get(0);
            if (!checkOnOk) {
                callback.onRenameChosen(path, target.getAlias(), target.getName(), target.getMimeType());
                return true;
            }
            confirm = createDriveOverwriteConfirm(target.getName(), target.lastModified(), new Runnable() {
                @Override
                public void run() {
                    callback.onRenameChosen(path, target.getAlias(), target.getName(), target.getMimeType());
                    currentDialog().dismiss();
                }
            });
        }
        confirm.show();
        return false;
    }

    /**
     * Same layout as createOverwriteConfirm, with the drive prefix text.
     */
    private DialogPresenter createDriveOverwriteConfirm(final String filename, long timestamp, final Runnable doOnConfirm) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(getString(AppResources.driveOverwritePrefix)).append("\n\n");
        messageBuilder.append(filename).append('\n');
        messageBuilder.append(" [ ").append( SimpleDateFormat.getDateTimeInstance().format( new Date(timestamp))).append(" ]");
        MessageDialog dialog = new MessageDialog(getContext(), getString(AppResources.confirmTitle), messageBuilder.toString());
        dialog.setUseAppCompat(this.isUseAppCompat());
        dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dlg, int which) { if (which == DialogInterface.BUTTON_POSITIVE) doOnConfirm.run(); }
        });
        return new DialogPresenter(parentHost,dialog);
    }
    /**
     * Files get the extension-aware layout when filters exist, where the name is edited without
     * its extension and the spinner picks one; everything else gets the plain field with the full
     * name. The soft keyboard is requested as always visible.
     */
    private void showEditDialog(final FileNode node) {
        final MessageDialog dialog = new MessageDialog(getContext(), AppResources.editTitle, 0);
        final DialogPresenter presenter = new DialogPresenter(parentHost, dialog);
        presenter.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        final String currentName = node.getName();
        dialog.setUseAppCompat(isUseAppCompat());

        if (!node.isDirectory() && hasFilters) {
            dialog.setLayout(ResLayout.filterInputLayout, new MessageDialog.ViewInflatedListener() {
                @Override
                public void onInflated(View view) {
                    ExtensionFilter extFilter = fileFilter.getExtensionFilter();
                    int extIndex = extFilter.indexOfExtension(currentName);
                    String nameWithoutExt = extFilter.stripExtension(extIndex, currentName);

                    EditText nameEdit = view.findViewById(ResId.nameEdit);
                    nameEdit.setText(nameWithoutExt);
                    nameEdit.setSelectAllOnFocus(true);
                    nameEdit.requestFocus();
                    nameEdit.setFilters(new InputFilter[]{new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            String src = source.toString();
                            return src.contains(File.separator) ? src.replace(File.separator, "") : source;
                        }
                    }});
                    nameEdit.addTextChangedListener(new ConfirmButtonWatcher(presenter));

                    Spinner spinner = view.findViewById(ResId.extensionSpinner);
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, fileFilter.getExtensionFilter().getExtensions());
                    spinner.setAdapter(spinnerAdapter);
                    spinner.setSelection(extIndex);
                }
            });
            // The spinner item is appended with a dot, as in buildFileName; nothing is appended
            // when the spinner has no selection.
            dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        EditText nameEdit = ((Dialog) dlg).findViewById(ResId.nameEdit);
                        Spinner spinner = ((Dialog) dlg).findViewById(ResId.extensionSpinner);
                        Object selectedFilter = spinner.getSelectedItem();
                        String name;
                        if (selectedFilter != null) {
                            name = nameEdit.getText().toString();
                                name+= "." + selectedFilter.toString();
                        } else {
                            name = nameEdit.getText().toString();
                        }
                        final String finalName = name;
                        // the rename starts once the edit dialog is gone
                        ((Dialog) dlg).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                renameNode((DriveNode)node, finalName);
                            }
                        });
                    }
                }
            });
        } else {
            dialog.setLayout(ResLayout.singleInputLayout, new MessageDialog.ViewInflatedListener() {
                @Override
                public void onInflated(View view) {
                    EditText nameField = view.findViewById(ResId.nameInput);
                    nameField.setText(currentName);
                    nameField.setSelectAllOnFocus(true);
                    nameField.requestFocus();
                    nameField.setFilters(new InputFilter[]{new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            String src = source.toString();
                            return src.contains(File.separator) ? src.replace(File.separator, "") : source;
                        }
                    }});
                    nameField.addTextChangedListener(new ConfirmButtonWatcher(presenter));
                }
            });
            dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        EditText nameField = ((Dialog) dlg).findViewById(ResId.nameInput);
                        final String name = nameField.getText().toString();
                        ((Dialog) dlg).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                renameNode((DriveNode)node, name);
                            }
                        });
                    }
                }
            });
        }
        presenter.show();
    }
    /**
     * The default folder name is pre-filled and fully selected so typing replaces it; creation is
     * deferred to the dismiss listener, as in the rename dialog.
     */
    private void showNewDriveFolderDialog(final FileNode node) {
        final MessageDialog dialog = new MessageDialog(getContext(), AppResources.newDriveFolderTitle, 0);
        final DialogPresenter presenter = new DialogPresenter(parentHost,dialog);
        presenter.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final CharSequence defaultName = getString(AppResources.defaultFolderName);
        dialog.setUseAppCompat(isUseAppCompat());
        dialog.setLayout(ResLayout.singleInputLayout, new MessageDialog.ViewInflatedListener() {
            @Override
            public void onInflated(View view) {
                EditText nameField = view.findViewById(ResId.nameInput);
                nameField.setText(defaultName);
                nameField.setSelectAllOnFocus(true);
                nameField.requestFocus();
                nameField.setFilters(new InputFilter[]{new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        String src = source.toString();
                        return src.contains(File.separator) ? src.replace(File.separator, "") : source;
                    }
                }});
                nameField.addTextChangedListener(new ConfirmButtonWatcher(presenter));
            }
        });
        dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EditText nameField = ((Dialog) dialog).findViewById(ResId.nameInput);
                    final String name = nameField.getText().toString();
                    DialogInterface.OnDismissListener r = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            createFolder((DriveNode)node, name);
                        }
                    };
                    ( (Dialog)dialog ).setOnDismissListener( r);
                }
            }
        });
        presenter.show();
    }
    /**
     * Rejects an empty name or one with a separator, and rejects a name that already exists under
     * the parent. The parent lookup assumes a non-root node, and buildGdMenu offers rename only
     * for those. The rename is requested from the accessor by the node's alias.
     */
    final void renameNode(DriveNode node, String newName) {
        if (accessor == null) throw new IllegalStateException("GDAccessor null");
        if (newName.length() == 0 || newName.contains(File.separator)) {
            Toast.makeText(getContext(), "I'm sorry, but I can't...", Toast.LENGTH_SHORT).show();
            return;
        }
        NodeBase parent = (DriveNode) node.getParentFileNode();
        SelectingVisitor visitor = new NameVisitor(newName);
        try {
            parent.accept(visitor);
        } catch (VisitorException e) {
            e.printStackTrace();
        }
        if (visitor.hasCollected() ) {
            Toast.makeText(getContext(), AppResources.nameExists, Toast.LENGTH_LONG).show();
            return;
        }
        accessor.rename( node.getAlias(), newName, null);
    }
    /**
     * Local deletion happens synchronously in deleteFile on confirm; the message differs for
     * folders and files.
     */
    private void confirmDeleteFile(final FileNode selectedNode) {
        // Folders and files use different messages, each formatted with the item name.
        final String filename = selectedNode.getName();
        final int dialogMessage = selectedNode.isDirectory() ? AppResources.deleteFolderMessage : AppResources.deleteFileMessage;
        final MessageDialog dialog = new MessageDialog(getContext(), getString(AppResources.confirmTitle), getFormattedString(dialogMessage, filename));
        dialog.setUseAppCompat(isUseAppCompat());
        dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) deleteFile(selectedNode);
            }
        });
        DialogPresenter presenter = new DialogPresenter(parentHost,dialog);
        presenter.show();
    }
    /**
     * Asks the accessor to delete the remote item identified by its alias; this method does not
     * touch the local tree.
     */
    final void deleteNode(FileNode node) {
        if( accessor==null ) throw new IllegalStateException( "GDAccessor null" );
        accessor.delete( node.getAlias(), null );
    }
    /**
     * The deletion waits for the confirmation dialog's dismissal, just as rename and create do.
     */
    private void confirmDeleteItem(final FileNode selectedNode) {
        final String filename = selectedNode.getName();
        final int dialogMessage = selectedNode.isDirectory() ? AppResources.deleteFolderMessage : AppResources.deleteFileMessage;
        String delMessage = getString(dialogMessage) + "\n\n" + "  - " + filename;
        final MessageDialog dialog = new MessageDialog(getContext(), getString(AppResources.confirmTitle), delMessage);
        dialog.setUseAppCompat(isUseAppCompat());
        dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ((Dialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            deleteNode( selectedNode);
                        }
                    });
                }
            }
        });
        DialogPresenter presenter = new DialogPresenter(parentHost,dialog);
        presenter.show();
    }
    /**
     * Unlike confirmDeleteItem, this leads to removeNode, which asks the accessor to set the item
     * as trashed instead of deleting it.
     */
    private void confirmRemoveLink(final FileNode selectedNode) {
        final String filename = selectedNode.getName();
        final int dialogMessage = AppResources.removeLinkMessage;
        String delMessage = getString(dialogMessage) + "\n\n" + "  - " + filename;
        final MessageDialog dialog = new MessageDialog(getContext(), getString(AppResources.confirmTitle), delMessage);
        dialog.setUseAppCompat(isUseAppCompat());
        dialog.setButtons(AppResources.okLabel, 0, AppResources.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ((Dialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            removeNode( selectedNode);
                        }
                    });
                }
            }
        });
        DialogPresenter presenter = new DialogPresenter(parentHost,dialog);
        presenter.show();
    }
    final void removeNode(FileNode node) {
        if (accessor == null) throw new IllegalStateException("GDAccessor null");
        accessor.setTrashed( node.getAlias(), true, null);
    }
    final private View.OnClickListener browseClickListener = new View.OnClickListener(){
        @Override public void onClick(View view) {
            useCurrentLocation();
        }
    };
    /**
     * Looks for the memo cache folder under a local root and selects its row. Nothing happens when
     * the cache folder is unavailable or the root is not a GeneralFile. The refresh after
     * findChild makes any nodes loaded by it visible. When several rows match, the last one wins;
     * when none is found, a toast appears and selectPosition clears the selection.
     */
    private void useCurrentLocation() {
        File locationFile = CacheDirs.getMemoCacheDir(getContext());
        if( locationFile==null) return;
        FileNode node = currentNode();
        if( !( node instanceof GeneralFile )) return;
        GeneralFile current= (GeneralFile)node;
        GeneralFile result = null ;
        try {
            result = (GeneralFile)current.findChild( locationFile.getCanonicalPath(), false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        nodeAdapter.refresh();
        int position = ListView.INVALID_POSITION;
        if( result!=null ){
            for( int i=0; i<nodeAdapter.getCount(); i++){
                Object child = nodeAdapter.getItem(i);
                if (child instanceof GeneralFile && child.equals(result) ) position=i;
            }
        }else {
            Toast.makeText(getContext(), "null", Toast.LENGTH_SHORT).show();
        }
        selectPosition( position);
    }
    /**
     * The parent is the node itself for a folder, otherwise its parent; an existing child with the
     * same name stops the request with a toast.
     */
    final void createFolder(DriveNode node,String newName) {
        if( accessor==null ) throw new IllegalStateException( "GDAccessor null" );
        if (newName.length() == 0 || newName.contains(File.separator)) {
            Toast.makeText(getContext(), "I'm sorry, but I can't...", Toast.LENGTH_SHORT).show();
            return;
        }
        DriveNode parent = node.isDirectory() ? node : (DriveNode) node.getParentFileNode();
        SelectingVisitor visitor = new NameVisitor(newName);
        try {
            parent.accept(visitor);
        } catch (VisitorException  e) {
            e.printStackTrace();
        }
        if (visitor.hasCollected() ) {
            Toast.makeText(getContext(), AppResources.targetExists, Toast.LENGTH_LONG).show();
            return;
        }
        accessor.createFolder(parent.getAlias(),newName,null);
    }
    /**
     * Pastes the remembered node into the given folder: state 1 copies via upload, state 2 moves
     * via download, and either resets the holder on success.
     */
    private void pasteNode(final DriveNode node) {
        // Nothing happens before prepareBuilder has created the holder.
        if( pendingAction == null ) return;
        DriveNode src=(DriveNode) pendingAction.node;
        final String filename=src.getName();
        SelectingVisitor visitor = new NameVisitor(filename);
        try {
            node.accept(visitor);
        } catch (VisitorException e) {
            e.printStackTrace();
        }
        // The copy or move starts only when no item with the same name is in the target and the
        // source's parent path differs from the target's alias. In every other case it falls
        // through to the name-exists toast and keeps the remembered node, so paste can be tried on
        // another folder.
        if (! visitor.hasCollected() ) {
            String srcPath;
            String dstPath;
            switch( pendingAction.state){
                case 1:
                    srcPath =src.getParentPath();
                    dstPath =node.getAlias();
                    if( !srcPath.equals( dstPath) ){
                        accessor.copyFile( dstPath, src.getName(), src.getAlias(), null );
                        pendingAction.state=0;
                        pendingAction.node=null;
                        return;
                    }
                    break;
                case 2:
                    srcPath =src.getParentPath();
                    dstPath =node.getAlias();
                    if( !srcPath.equals( dstPath) ){
                        accessor.moveFile( src.getAlias(),srcPath,dstPath,null);
                        pendingAction.state=0;
                        pendingAction.node=null;
                        return;
                    }
                    break;
                default: throw new IllegalStateException("no state");
            }
        }
        Toast.makeText(getContext(), AppResources.nameExists, Toast.LENGTH_LONG).show();
    }
    /**
     * Default listener given to the builder. The handlers' result is ignored here and direct is
     * false, so no overwrite confirmation runs on this path. After show it still serves the
     * negative and third buttons in modes where the negative button is not taken over.
     */
    private final DialogInterface.OnClickListener buttonClickListener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, final int which) {
            switch( which ){
                case DialogInterface.BUTTON_POSITIVE:
                    handlePositive(false);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    handleNegative(false);
                    break;
                default:break;
            }
        }
    };
    /**
     * folderPath is the text updatePathFor wrote, so a folder must have been selected first; a
     * parent that cannot be found as a folder throws. An empty name or one with a separator gets a
     * toast and keeps the dialog open. No existing file calls back and dismisses. An existing file
     * with checkOnOk shows a confirmation and returns false until OK, which calls back and
     * dismisses. Without the check, it calls back at once.
     */
    private boolean validateSaveTarget(final NameCallback callback, boolean checkOnOk) {
        final String folderPath=pathView.getText().toString();
        final String extFilename= buildFileName();
        final FileNode root = currentNode();
        if( root==null) throw new IllegalStateException( "root null" );
        final FileNode parent =root.findChild( folderPath, true );
        if( parent==null || parent.isDirectory()==false) throw new IllegalStateException( "no parent");
        FileNode node =null;
        node = parent.findChild( folderPath+File.separator+extFilename, true );
        boolean cancel =false;
        if( extFilename.length()==0) cancel =true;
        else if( extFilename.length()==0 || extFilename.contains(File.separator)) cancel = true;
        if( cancel ){
            Toast.makeText(getContext(), "I'm sorry, but I can't...", Toast.LENGTH_SHORT).show();
            return false;
        }else if(node==null){
            callback.onNameChosen(parent, extFilename, false);
            return true;
        }else if( checkOnOk){
            DialogPresenter confirm = createOverwriteConfirm(node.getName(), node.lastModified(), new Runnable() {
                @Override
                public void run() {
                    callback.onNameChosen(parent, extFilename , false );
                    currentDialog().dismiss();
                }
            });
            confirm.show();
            return false;
        }else{
            callback.onNameChosen(parent, extFilename, false);
            return true;
        }
    }
    /**
     * With nothing checked, or a checked item that is not a FileNode, the dialog still dismisses,
     * without calling back.
     */
    private boolean invokeSelectCallback(NodesCallback callback) {
        int pos= listView.getCheckedItemPosition();
        if( pos == ListView.INVALID_POSITION ) return true;
        Node node = nodeAdapter.getItem( pos);
        if( node instanceof FileNode)
            callback.onNodesChosen( new FileNode[]{( FileNode)node});
        return true;
    }
    /**
     * Same rules as invokeSelectCallback, but only DriveNode items are reported, as their Labeled
     * values.
     */
    private boolean invokeItemsCallback(ItemsCallback callback) {
        int pos= listView.getCheckedItemPosition();
        if( pos == ListView.INVALID_POSITION ) return true;
        Node node = nodeAdapter.getItem( pos);
        if( node instanceof DriveNode)
            callback.onItemsChosen( new Labeled[]{( (DriveNode)node).getLabeled()});
        return true;
    }
    /**
     * Reports every checked FileNode, folders included, in position order; with none it calls
     * nothing but still dismisses.
     */
    private boolean collectSelected(NodesCallback callback) {
        List<FileNode> nodes = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int j = 0; j < checked.size(); j++) {
            if (checked.valueAt(j)) {
                int i = checked.keyAt(j);
                Node node = nodeAdapter.getItem(i);
                if( node instanceof FileNode)
                    nodes.add( ( FileNode )node );
            }
        }
        int count = nodes.size();
        if (count > 0) {
            FileNode[] dirs = nodes.toArray(new FileNode[count]);
            callback.onNodesChosen(dirs);
        }
        return true;
    }
    /**
     * Drive version of collectSelected, reporting the Labeled value of each checked DriveNode.
     */
    private boolean collectSelectedItems(ItemsCallback callback) {
        List<Labeled> labels = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int j = 0; j < checked.size(); j++) {
            if (checked.valueAt(j)) {
                int i = checked.keyAt(j);
                Node node = nodeAdapter.getItem(i);
                if( node instanceof DriveNode)
                    labels.add( ( (DriveNode )node).getLabeled() );
            }
        }
        int count = labels.size();
        if (count > 0) {
            Labeled[] items = labels.toArray(new Labeled[count]);
            callback.onItemsChosen(items);
        }
        return true;
    }
    /**
     * Multi-select has no single checked position, so the lowest checked row drives the fields
     * instead.
     */
    private void refreshSelection() {
        updatePathFor( multiSelect ? checkedPosition() : listView.getCheckedItemPosition() );
    }
    private ListView listView;
    private boolean factoryUsed =false;
    /**
     * Walks the whole subtree and changes only GeneralFile folders. Turning on: an included and
     * unvisited folder loses its included mark and gets flag 1 as a marker, expanded folders are
     * marked excluded and others selected. Turning off undoes the excluded and selected marks and
     * restores the included mark only where flag 1 was set, then clears the flag. Drive nodes are
     * not marked.
     */
    private void setSelectionRecursive( final boolean on) {
        Node root = currentNode( );
        if( root == null ) return ;
        try{
            root.accept(new Visitor() {
                @Override
                public void visit(Node node) {
                    if (node instanceof GeneralFile){
                        GeneralFile file=(GeneralFile)node;
                        if(on == true) {
                            if (file.isDirectory()) {
                                if( file.isIncluded() && !file.isVisited() ){
                                    file.setIncluded(false );
                                    file.addFlags( 1 );
                                }
                                if (file.isInactive()) file.setExcluded(true);
                                else file.setSelected(true);
                            }
                        }else{
                            if (file.isDirectory()) {
                                file.setExcluded(false);
                                file.setSelected(false);
                                if (file.hasFlag( 1 )) {
                                    file.setIncluded(true);
                                    file.clearFlags( 1 );
                                }
                            }
                        }
                    }
                    Iterator<Node> children = node.iterator();
                    while( children.hasNext()) children.next().accept(this);
                }
            });
        }catch (VisitorException e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads one level of children through the current filter, so a filter set before show decides
     * which files appear.
     */
    private void loadChildren( FileNode node ){
        node.traverse(1, fileFilter);
    }
    /**
     * Runs on each show: traverses the root with -1 and the filter, refreshes the list, clears the
     * choices and resets the fields and buttons to the empty state.
     */
    private void clearSelection( ) {
        FileNode root = currentNode(  );
        if( root==null ) return;
        root.traverse(-1,fileFilter);
        nodeAdapter.refresh();
        listView.clearChoices();
        refreshSelection();
    }
    /**
     * Syncs a clicked folder, or a file's parent, once; setSelected2 marks it so later clicks skip
     * the remote sync. The accessor must be set before a drive tree is clicked.
     */
    private void ensureExpanded( DriveNode node ){
        if( accessor==null ) throw new IllegalStateException( "GDAccessor null" );
        DriveNode current =node.isDirectory()? node : (DriveNode) node.getParentFileNode();
        if( current==null ) { return; }
        if( !current.isSelected() ) {
            accessor.sync(current.getAlias(), 1, null);
            current.setSelected2(true);
        }
    }
    /**
     * The adapter root comes first because NAVIGATE replaces it; rootNode only matters before the
     * adapter exists.
     */
    private FileNode currentNode(){
        if( nodeAdapter!=null ) return (FileNode)nodeAdapter.getRoot();
        else if( rootNode!=null ) return rootNode;
        else return null;
    }
    @Override
    protected void onPrepareFrameworkDialog(final AlertDialog dialog) {
        super.onPrepareFrameworkDialog(dialog);
        dialog.setView( createContentView( dialog.getLayoutInflater()) );
        nativeDialog=dialog;
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setOnClickListener(positiveClickListener);
                }
                switch (dialogMode()) {
                    case DialogType.newFile:
                    case DialogType.selectNode:
                    case DialogType.saveExFile:
                        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (negative != null) {
                            negative.setOnClickListener(negativeClickListener);
                        }
                        break;
                    default: break;
                }
                clearSelection();
            }
        });
    }

    @Override
    protected void onPrepareAlertDialog(final androidx.appcompat.app.AlertDialog alertDialog) {
        super.onPrepareAlertDialog(alertDialog);
        alertDialog.setView( createContentView( alertDialog.getLayoutInflater()) );
        compatDialog=alertDialog;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setOnClickListener(positiveClickListener);
                }
                switch (dialogMode()) {
                    case DialogType.newFile:
                    case DialogType.selectNode:
                    case DialogType.saveExFile:
                        Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (negative != null) {
                            negative.setOnClickListener(negativeClickListener);
                        }
                        break;
                    default: break;
                }
                clearSelection();
            }
        });
    }

    /**
     * newFile and saveExFile have a second, text-dependent action, so hasTextInput lets
     * updateNegativeForText and nameWatcher turn the negative button on and off.
     */
    public void setMode(int mode){
        if( shown )
            throw new IllegalStateException("must be called before dialog shown" );
        this.mode =mode;
        int type = dialogMode();
        hasTextInput = type==DialogType.newFile || type==DialogType.saveExFile;
    }
    /**
     * Read when the positive button is pressed, so this may be set at any time before then.
     */
    public void setSelectCallback(NodesCallback callback ) {
        selectCallback=callback;
    }
    public
    void setOpenCallback( FileOpenCallback callback ){
        openCallback=callback;
    }
    public
    void setSaveCallback( NameCallback callback ) {
        saveCallback=callback;
    }
    public
    void setSaveAltCallback( NameCallback callback ){
        saveCallbackAlt=callback;
    }
    public
    void setItemsCallback(ItemsCallback callback ) {
        itemsCallback=callback;
    }
    public
    void setRenameCallback( RenameCallback callback ) {
        renameCallback=callback;
    }
}
