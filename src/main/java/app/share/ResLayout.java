package app.share;

import jp.gr.java_conf.yamato.android.zenvirex.R;

/**
 * Layouts of the file chooser and the shared dialogs.
 */
public class ResLayout {
    public static int defaultLayout = R.layout.file_chooser;
    public static int nodeItemLayout = R.layout.file_chooser_item;
    public static int fileInfoLayout = R.layout.file_info;
    public static int driveInfoLayout = R.layout.drive_info;
    public static int singleInputLayout = R.layout.single_input;
    public static int filterInputLayout = R.layout.filter_input;
    public static int editTextDialog = R.layout.edit_text_dialog;
    public static int checkBoxDialog = R.layout.check_box_dialog;
}
