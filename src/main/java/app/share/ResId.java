package app.share;

import jp.gr.java_conf.yamato.android.zenvirex.R;

/**
 * View ids in the layouts of {@link ResLayout}.
 */
public class ResId {
    public static int pathScroll = R.id.pathScroll;
    public static int pathGroup = R.id.pathGroup;
    public static int pathText = R.id.pathText;
    public static int nameEdit = R.id.nameEdit;
    public static int extensionLabel = R.id.extensionLabel;
    public static int extensionSpinner = R.id.extensionSpinner;
    public static int fileList = R.id.fileList;
    public static int locationButton = R.id.locationButton;
    public static int nameValue = R.id.nameValue;
    public static int typeValue = R.id.typeValue;
    public static int pathValue = R.id.pathValue;
    public static int sizeValue = R.id.sizeValue;
    public static int dateValue = R.id.dateValue;
    public static int aliasValue = R.id.aliasValue;
    public static int nameInput = R.id.nameInput;
    public static int check = R.id.check;
}
