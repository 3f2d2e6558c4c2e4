/*
 * Adds CSV backup upload and restore to the drive picker fragment it extends. requestBackup and
 * requestDownload check the requested mode against pickMode. They then start a transfer on
 * driveConnection with a stream handler, a progress updater and a callback whose response is
 * queued for the picker listener. The handlers run CardTableExporter or CardTableImporter on a
 * shared cached thread pool and report completion through a BooleanCallback. The pool is shut down
 * and dropped in onDestroy, so transfers must start before then.
 */
package app.zenvirex.cardlist;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.backup.BackupFileUtils;
import app.cards.csv.CardTableExporter;
import app.cards.csv.CardTableImporter;
import app.data.result.OutputStreamResult;
import app.data.result.StreamResult;
import app.drive.model.DrivePickerFragment;
import app.drive.model.RemoteOperations;
import app.storage.client.BooleanCallback;
import app.storage.client.InputStreamHandler;
import app.storage.client.OutputStreamHandler;
import jp.gr.java_conf.yamato.android.zenvirex.R;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.loader.CardLoader;

public class GoogleDriveConnectionFragment extends DrivePickerFragment {

    /**
     * Shared by every handler this fragment creates. Because the pool is cached, concurrent
     * transfers each get a thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public void requestBackup(final int mode, String parentId, String newFileId, String newFileName, String mimeType) {
        // A request for a mode other than the current pickMode is refused with a toast, and no
        // transfer starts.
        if (mode != pickMode) {
            Toast.makeText(getContext(), R.string.uilib_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("AppGDConnectionFragment", "requestBackup: parentId, newFileId, newFileName , mimeType = " + parentId + ", " + newFileId+ ", " + newFileName + ", " + mimeType);
        // The response is not delivered directly. It is queued on pendingQueue for the listener,
        // and the upload result carries the requested mode back with it.
        final RemoteOperations.BundleCallback callback = wrapBundleCallback(new RemoteOperations.BundleCallback() {
            @Override
            public void onResponse(final Bundle bundle, final int result) {
                pendingQueue.enqueue(listener, new CallbackQueue.QueuedAction() {
                    @Override
                    public void run(PickerCallbacks listener) {
                        listener.onUploadResult(mode, bundle, result);
                    }
                });
            }
        });
        // The export runs on the executor and streams CSV into the upload; six hours is given
        // as the transfer limit.
        driveConnection.startUpload(parentId, newFileId, newFileName, mimeType,
                new CsvExportHandler(requireContext(), executor), 6 * DateUtils.HOUR_IN_MILLIS,
                new RemoteOperations.ProgressUpdater(this, getString(R.string.uilib_transmitting)),
                callback);
    }

    public void requestDownload(final int mode, String fileId) {
        if (mode != pickMode) {
            Toast.makeText(getContext(), R.string.uilib_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("AppGDConnectionFragment", "requestDownload: fileId = " + fileId);
        final RemoteOperations.BundleCallback callback = wrapBundleCallback(new RemoteOperations.BundleCallback() {
            @Override
            public void onResponse(final Bundle bundle, final int result) {
                pendingQueue.enqueue(listener, new CallbackQueue.QueuedAction() {
                    @Override
                    public void run(PickerCallbacks listener) {
                        listener.onDownloadResult(mode, bundle, result, null);
                    }
                });
            }
        });
        // Downloads stream into a CsvImportHandler under the same six-hour limit. The result is
        // queued just like the upload's, with null as the last argument.
        driveConnection.startDownload(fileId, new CsvImportHandler(requireContext(), executor),
                6 * DateUtils.HOUR_IN_MILLIS, new RemoteOperations.ProgressUpdater(this, getString(R.string.uilib_receiving)),
                callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pool from accepting new tasks, while running imports or exports are left to
        // finish.
        executor.shutdown();
        executor = null;
    }

    /**
     * Writes a downloaded CSV stream into the card table through the content provider.
     */
    static public class CsvImportHandler implements InputStreamHandler {

        final ExecutorService executor;
        final CardTableImporter importer;

        CsvImportHandler(Context context, ExecutorService executor) {
            this.executor = executor;
            // Uses the backup charset and a comma separator, the same as the export, so
            // exported files can be imported back.
            this.importer = new CardTableImporter(null, BackupFileUtils.UTF8, ',');
            importer.setTarget(context.getContentResolver(), CardProvider.CONTENT_URI,
                    CardProvider.CONTENT_URI.getAuthority());
            // The table is cleared before rows are imported, so a restore replaces all cards
            // rather than merging. '!' is set as the importer's comment character.
            importer.setClearFirst(true);
            importer.setCommentChar('!');
        }

        @Override
        public void read(final BooleanCallback callback, final InputStream inputStream) {
            Log.d("AppGDConnectionFragment", "startOutput: start");
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        importer.run(new StreamResult(inputStream));
                        Log.d("AppGDConnectionFragment", "run: release now");
                        callback.onResult(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        callback.onResult(true);
                    }
                }
            });
        }
    }

    static public class CsvExportHandler implements OutputStreamHandler {

        final ExecutorService executor;
        final CardTableExporter exporter;

        CsvExportHandler(Context context, ExecutorService executor) {
            this.executor = executor;
            this.exporter = new CardTableExporter(null, null,
                    BackupFileUtils.UTF8, ',');
            exporter.setSource(context.getContentResolver(), CardProvider.CONTENT_URI,
                    CardProvider.CONTENT_URI.getAuthority());
            // Exports every row, since the selection is null, using the columns of query 100 in
            // ascending id order.
            exporter.setQuery(CardLoader.columnsFor(100), null, null, "_id asc");
        }

        @Override
        public void write(final BooleanCallback callback, final OutputStream outputStream) {
            Log.d("AppGDConnectionFragment", "startOutput: start");
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        exporter.run(new OutputStreamResult(outputStream));
                        Log.d("AppGDConnectionFragment", "run: release now");
                        callback.onResult(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        callback.onResult(true);
                    }
                }
            });
        }
    }
}
