package app.share;

import jp.gr.java_conf.yamato.android.zenvirex.R;

/**
 * Row icons of the file chooser.
 */
public class IconRes {
    public static int missingIcon = R.drawable.ic_missing;
    public static int fileIcon = R.drawable.ic_file;
    public static int fileSelectedIcon = R.drawable.ic_file_selected;
    public static int folderIcon = R.drawable.ic_folder;
    public static int folderSelectedIcon = R.drawable.ic_folder_selected;
    public static int expandedFolderIcon = R.drawable.ic_folder_open;
    public static int expandedFolderSelectedIcon = R.drawable.ic_folder_open_selected;
}
