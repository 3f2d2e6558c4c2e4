/*
 * Declares asynchronous operations on remote files, each reporting back through a callback with a
 * file id and an int result, plus listener types for progress and bundle replies. ProgressUpdater
 * turns progress events into status text on a RetainedExecutionFragment. It adds up the amounts
 * from status 0 events and shows the running total with a unit, and it shows finished or failed
 * text for 1 or -1.
 */
package app.drive.model;

import android.os.Bundle;

import app.share.AppResources;
import app.task.fragment.RetainedExecutionFragment;
import app.util.UnitFormatter;

public interface RemoteOperations {
    interface ProgressListener {
        /**
         *
         * @param status -1, 0 (data transferred) or 1
         * @param data amount transferred, used when status is 0
         */
        void onProgress(int status, int data);
    }

    interface StringIntCallback {
        void onValue(String fileId, int result);
    }

    interface BundleCallback {
        void onResponse(Bundle result, int status);
    }

    /**
     * Each operation reports its result through callback with a file id and an int result.
     */
    void createFolder(String parentId, String name, StringIntCallback callback);

    void rename(String fileId, String name, StringIntCallback callback);

    void copyFile(String parentId, String name, String sourceFileId, StringIntCallback callback);

    /**
     * Takes both the current parent and the new parent of the file.
     */
    void moveFile(String fileId, String parentId, String nextParentId, StringIntCallback callback);

    void setTrashed(String fileId, boolean trashed, StringIntCallback callback);

    void sync(String fileId, int level, StringIntCallback callback);

    void delete(String fileId, StringIntCallback callback);

    class ProgressUpdater implements ProgressListener {
        private final RetainedExecutionFragment statusView;
        private final String message;
        /**
         * Running total of every status 0 amount since construction; nothing resets it, so each
         * transfer needs its own updater.
         */
        private int data = 0;

        public ProgressUpdater(RetainedExecutionFragment statusView, String message) {
            this.statusView = statusView;
            this.message = message;
        }

        @Override
        public void onProgress(int status, int data) {
            switch(status) {
                case 1:
                    statusView.updateMessage(statusView.getString(AppResources.transferFinished));
                    break;
                case -1:
                    statusView.updateMessage(statusView.getString(AppResources.transferFailed));
                    break;
                case 0:
                    // Two events of 600 and 700 leave a total of 1300, which is formatted with
                    // base 1024 and the unit names "", KiB and MiB.
                    this.data += data;
                    String str = message + ":  " + UnitFormatter.formatWithUnit(this.data, 1024., 1., 1, new String[] {"", "KiB", "MiB"}, null);
                    statusView.updateMessage(str);
                    break;
                // Other status values leave the shown message unchanged.
                default: // Do nothing
                    break;
            }
        }
    }
}
