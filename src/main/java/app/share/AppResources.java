package app.share;

import jp.gr.java_conf.yamato.android.zenvirex.R;

/**
 * String resources of the shared dialogs and task fragments, with the task fragments' result
 * dialog: its title, its success and failure messages, and its OK label.
 */
public class AppResources {
    public static int okLabel = R.string._ok_;
    public static int cancelLabel = R.string._cancel_;
    public static int neutralLabel = R.string.label_neutral;
    public static int selectLabel = R.string.label_select;
    public static int doneLabel = R.string.label_done;
    public static int positiveButton = R.string._ok_;
    public static int negativeButton = R.string._cancel_;

    public static int confirmTitle = R.string.title_confirm;
    public static int infoTitle = R.string.title_info;
    public static int dialogTitle = R.string.app_name;
    public static int editTitle = R.string.title_rename;
    public static int newFolderTitle = R.string.title_new_folder;
    public static int newDriveFolderTitle = R.string.title_new_drive_folder;
    public static int progressTitle = R.string.app_name;

    public static int openItem = R.string.item_open;
    public static int shareItem = R.string.item_share;
    public static int newFolderItem = R.string.item_new_folder;
    public static int createFolderItem = R.string.item_new_folder;
    public static int renameItem = R.string.item_rename;
    public static int deleteItem = R.string.title_delete;
    public static int removeLinkItem = R.string.item_trash;
    public static int copyItem = R.string.item_copy;
    public static int moveItem = R.string.item_move;
    public static int pasteItem = R.string.item_paste;
    public static int detailsItem = R.string.item_details;

    public static int overwritePrefix = R.string.message_overwrite;
    public static int driveOverwritePrefix = R.string.message_overwrite;
    public static int nameExists = R.string.message_name_exists;
    public static int targetExists = R.string.message_name_exists;
    public static int deleteFileMessage = R.string.message_delete_file;
    public static int deleteFolderMessage = R.string.message_delete_folder;
    public static int removeLinkMessage = R.string.message_trash;
    public static int installMessage = R.string.message_install;
    public static int retryMessage = R.string.message_retry;
    public static int operationFailed = R.string._failed_;
    public static int notReady = R.string.message_not_ready;
    public static int progressMessage = R.string.message_progress;
    public static int transferFinished = R.string.message_transfer_finished;
    public static int transferFailed = R.string._failed_;

    public static int folderTypeLabel = R.string.label_folder;
    public static int fileTypeLabel = R.string.label_file;
    public static int driveFolderTypeLabel = R.string.label_folder;
    public static int defaultFolderName = R.string.label_new_folder;

    public static int resultTitle = R.string.app_name;
    public static int resultSuccessMessage = R.string.message_success;
    public static int resultFailureMessage = R.string._failed_;
    public static int resultOkLabel = R.string._ok_;
}
