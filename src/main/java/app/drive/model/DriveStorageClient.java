/*
 * Connects to a remote storage service and relays its callbacks to the client handler for sign-in
 * state, file commands and streamed transfers. File commands put their arguments as extras on an
 * action Intent and go through sendCommand, which reads the file id and status from the reply
 * Bundle and posts them to the caller. Uploads and downloads allow one task of each kind at a
 * time. The task is the stream callback the service answers with a pair of pipe descriptors; it
 * copies the data on the executor while computing an MD5, and later compares a hash given to
 * acceptData against it. A transfer ends through finish or deliverBundle, and notifyComplete lets
 * the caller's callback run at most once.
 */
package app.drive.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.storage.client.BooleanCallback;
import app.storage.client.InputStreamHandler;
import app.storage.client.OutputStreamHandler;
import app.storage.client.StorageServiceConnection;
import app.storage.ipc.IBundleCallback;
import app.storage.ipc.IGoogleSignInCallback;
import app.storage.ipc.IStatusCallback;
import app.storage.ipc.IStorageService;
import app.storage.ipc.IStreamCallback;
import app.util.UnitFormatter;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Relies on remoteService, handler and executor from the base connection. Requests made while
 * remoteService is null are answered with -2147418112 on the handler instead of reaching the
 * service.
 */
public class DriveStorageClient extends StorageServiceConnection implements
        RemoteOperations {

    /**
     * Holds the single upload in progress. It is set under the lock in startUpload and cleared by
     * the task's completion wrapper or by cancelTransfers; it is volatile because the wrapper runs
     * on the handler.
     */
    private volatile UploadTask uploadTask;
    private volatile DownloadTask downloadTask;
    /**
     * A null value means signed out. It is only set after a successful sign-in result has been
     * posted to the handler, and it is cleared on sign-out or unbinding.
     */
    private volatile GoogleSignInAccount account = null;

    public DriveStorageClient(Context context, int minVersion) {
        super(context, minVersion);
    }

    /**
     * These four hooks are empty for subclasses to override; each is called from a Runnable posted
     * to handler.
     */
    protected void onSignedIn(int requestCode, GoogleSignInAccount account) {
    }

    protected void onSignInFailed(int requestCode) {
    }

    protected void onSignedOut(int requestCode) {
    }

    protected void onSignOutFailed(int requestCode) {
    }

    /**
     * <p>
     *     The result is delivered to {@link #onSignedIn} or
     *     {@link #onSignInFailed} through the client handler.
     * </p>
     */
    public void signIn() {
        // Returns silently when unbound or already signed in, so no hook fires in either case;
        // repeated calls are therefore harmless.
        if (remoteService == null) return;

        if (isSignedIn()) return;

        try {
            // The result comes back through the service, and is reposted to handler so that the
            // account field and the hooks are only touched from the handler's thread.
            remoteService.registerSignInCallback(new IGoogleSignInCallback.GoogleSignInCallbackStub() {
                @Override
                public void onSignInResult(final int requestCode,
                                           final GoogleSignInAccount account) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Success needs both a non-negative request code and an account; for
                            // example, a code of -1 or a null account both lead to onSignInFailed.
                            if (requestCode >= 0 && account != null) {
                                setAccount(account);
                                // The account is stored before the hook runs, so isSignedIn()
                                // already returns true inside onSignedIn.
                                onSignedIn(requestCode, account);
                            } else {
                                onSignInFailed(requestCode);
                            }
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            // A failed registration is only logged, and neither hook is called.
            e.printStackTrace();
        }
    }

    public void signOut() {
        if (remoteService == null) return;

        if (!isSignedIn()) return;

        try {
            remoteService.registerStatusCallback(new IStatusCallback.StatusCallbackStub() {
                @Override
                public void onStatusChanged(final int requestCode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the account first means isSignedIn() is already false
                            // inside onSignedOut; a negative code leaves the account in place.
                            if (requestCode >= 0) {
                                clearAccount();
                                onSignedOut(requestCode);
                            } else {
                                onSignOutFailed(requestCode);
                            }
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onInformationReceived(Bundle extras) {
        super.onInformationReceived(extras);

        // Every delivery of service information triggers a sign-in attempt, which signIn's guards
        // turn into a no-op once signed in.
        signIn();
    }

    @Override
    protected void onUnbound(int resultCode) {
        super.onUnbound(resultCode);

        // Losing the binding drops the account, so the next onInformationReceived signs in again.
        clearAccount();
    }

    public String getAccountId() {
        // Signed out gives an empty string, not null.
        if (account == null) return "";

        return account.getEmail();
    }

    public boolean isSignedIn() {
        return account != null;
    }

    private void setAccount(GoogleSignInAccount account) {
        // Callers pass a non-null account (checked in signIn's callback), so equals is safe to
        // call; an equal account keeps the stored instance.
        if (!account.equals(this.account)) {
            this.account = account;
        }
    }

    private void clearAccount() {
        this.account = null;
    }

    /**
     * Delivers every outcome through notifyResult on the handler: -2147418112 with a null value
     * when unbound, -2146435072 when the call throws, otherwise the service's reply.
     */
    private void sendCommand(Intent intent, final StringIntCallback callback) {
        if (remoteService == null) {
            notifyResult(callback, null, -2147418112);
            return;
        }

        try {
            remoteService.queryBundle(intent, new IBundleCallback.BundleCallbackStub() {
                @Override
                public void deliverBundle(Bundle result) {
                    // Reads the value and status from the reply under fixed keys; a key missing
                    // from the bundle gives null or 0.
                    String value = result.getString("BUNDLE_FILE_ID");
                    int resultCode = result.getInt("BUNDLE_STATUS");

                    notifyResult(callback, value, resultCode);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            notifyResult(callback, null, -2146435072);
        }
    }

    /**
     * Passes the task itself as the stream callback, so the service answers through its
     * receiveFiles, deliverBundle and status methods.
     */
    private void sendUploadIntent(String parentId, String fileId, String fileName,
            String mimeType, UploadTask task, BundleCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_UPLOAD");
        intent.putExtra("extra_parent_id", parentId);
        intent.putExtra("extra_file_id", fileId);
        intent.putExtra("extra_file_name", fileName);
        intent.putExtra("extra_mime_type", mimeType);

        try {
            remoteService.readStream(intent, task);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed call ends the task at once. finish reports the code to the wrapped
            // callback, which also frees the upload slot.
            task.finish(-2146435072);
        }
    }

    private void sendDownloadIntent(String fileId, DownloadTask task,
            BundleCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_DOWNLOAD");
        intent.putExtra("extra_file_id", fileId);

        try {
            remoteService.readStream(intent, task);
        } catch (RemoteException e) {
            e.printStackTrace();
            task.finish(-2146435072);
        }
    }

    private void notifyCallback(final BundleCallback callback,
            final Bundle result, final int resultCode) {
        // A null callback means the caller wants no report; otherwise the report is posted so it
        // runs on the handler's thread.
        if (callback == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result, resultCode);
            }
        });
    }

    private void notifyResult(final StringIntCallback callback,
            final String value, final int resultCode) {
        if (callback == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onValue(value, resultCode);
            }
        });
    }

    /**
     * Sends data from the caller's OutputStreamHandler to the service. Because openInput gives
     * null, receiveFiles falls back to openInputBox and reads through a local pipe, then writes
     * into sockets[1].
     */
    public static class UploadTask extends AbstractTransfer {

        final InputStream mStream;
        final OutputStreamHandler mInputBox;

        UploadTask(Handler handler, IStorageService remoteService,
                ExecutorService executor, OutputStreamHandler box,
                long timeoutMs, ProgressListener listener,
                BundleCallback callback) {
            super(handler, remoteService, executor, true, timeoutMs,
                    listener, callback);

            this.mStream = null;
            this.mInputBox = box;
        }

        @Override
        InputStream openInput(ParcelFileDescriptor[] sockets) {
            // mStream is set to null in the constructor, and this null is what makes receiveFiles
            // use the input box.
            return mStream;
        }

        @Override
        InputStreamHandler openOutputBox() throws IOException {
            // Not reached on the upload path, because openOutput always returns a stream.
            throw new IOException("no use output stream box");
        }

        @Override
        OutputStream openOutput(ParcelFileDescriptor[] sockets)
                throws IOException {
            // Only the write end sockets[1] is used, so the local descriptor for the read end is
            // closed here; the auto-close stream closes sockets[1] when the copy closes it.
            sockets[0].close();
            return new ParcelFileDescriptor.AutoCloseOutputStream(sockets[1]);
        }

        @Override
        OutputStreamHandler openInputBox() {
            return mInputBox;
        }
    }

    /**
     * Mirror of UploadTask. It reads the service's data from sockets[0] and, since openOutput
     * gives null, passes it into the caller's InputStreamHandler through a local pipe.
     */
    public static class DownloadTask extends AbstractTransfer {

        final OutputStream mStream;
        final InputStreamHandler mOutputBox;

        DownloadTask(Handler handler, IStorageService remoteService,
                ExecutorService executor, InputStreamHandler box,
                long timeoutMs, ProgressListener listener,
                BundleCallback callback) {
            super(handler, remoteService, executor, true, timeoutMs,
                    listener, callback);

            this.mStream = null;
            this.mOutputBox = box;
        }

        @Override
        InputStream openInput(ParcelFileDescriptor[] sockets)
                throws IOException  {
            // Only the read end is used, so the write-end descriptor is closed; the auto-close
            // stream closes sockets[0] with the input.
            sockets[1].close();
            return new ParcelFileDescriptor.AutoCloseInputStream(sockets[0]);
        }

        @Override
        InputStreamHandler openOutputBox() {
            return mOutputBox;
        }

        @Override
        OutputStream openOutput(ParcelFileDescriptor[] sockets) {
            return mStream;
        }

        @Override
        OutputStreamHandler openInputBox() throws IOException {
            // Not reached on the download path, because openInput always returns a stream.
            throw new IOException("no use output stream box");
        }
    }

    /*
     * Copies a stream through the service's pipe while computing its MD5,
     * so that the received hash can be checked against it.
     */
    abstract public static class AbstractTransfer
            extends IStreamCallback.StreamCallbackStub implements BooleanCallback {

        private final Handler handler;
        private final IStorageService api;
        private final ExecutorService executor;
        private final long timeoutMs;
        private final ProgressListener progressListener;
        private final BundleCallback callback;
        /**
         * The sleeping timeout runnable; notifyComplete cancels it, which interrupts the sleep.
         */
        private volatile FutureTask<Void> timeoutTask;

        /**
         * Request code from receiveFiles. It stays -1 until files arrive, so finish only calls
         * setStatusLevel after the service has handed over a pipe.
         */
        private volatile int statusLevel = -1;
        /**
         * failed is set by copy errors, by a finish during the copy, or by an interrupted wait;
         * completed lets notifyComplete post only once.
         */
        private volatile boolean failed = false, completed = false;
        /**
         * MD5 of every byte read. It is written by the copy thread before hashReady is released,
         * and the latch makes it visible to acceptData; it stays null if MD5 could not be
         * obtained.
         */
        private byte[] checksum = null;
        private final CountDownLatch hashReady = new CountDownLatch(1);
        private volatile boolean cancelled = false;
        /**
         * Released by onResult(false), by finish, or at construction when async is false.
         */
        private final CountDownLatch ready = new CountDownLatch(1);
        /**
         * Set by finish; the copy loop checks it before each read.
         */
        private volatile boolean finished = false;

        AbstractTransfer(Handler handler, IStorageService remoteService,
                ExecutorService executor, boolean async, long timeoutMs,
                ProgressListener listener, BundleCallback callback) {
            super();
            this.handler = handler;
            this.api = remoteService;
            this.executor = executor;
            this.timeoutMs = timeoutMs;
            this.progressListener = listener;
            this.callback = callback;

            // Both subclasses pass async true, so ready stays closed until onResult or finish. The
            // timeout clock starts here, before the service has even answered.
            onCreated(async);
        }

        private void onCreated(boolean async) {
            if (!async) {
                ready.countDown();
            }
            scheduleTimeout();
        }

        @Override
        public boolean receiveFiles(int requestCode, ParcelFileDescriptor[] fds) {
            // The code is recorded even when a descriptor is missing, so a later finish still
            // reports it through setStatusLevel.
            this.statusLevel = requestCode;
            // Rejects a missing pipe end without starting a copy.
            if (fds == null || fds[0] == null || fds[1] == null) {
                return false;
            }

            // The copy runs on the executor, so this callback returns as soon as the copy is
            // queued.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    MessageDigest digester = null;
                    // Reads in chunks of up to 1 MiB. For example, a 2.5 MiB stream needs at least
                    // three reads of data before the -1, and each read adds exactly r bytes to the
                    // digest.
                    final byte[] buf = new byte[1024 * 1024];
                    InputStream in = null;
                    OutputStream out = null;
                    boolean piped = false;
                    int r;

                    try {
                        digester = MessageDigest.getInstance("MD5");
                        // A null input means the caller's box produces the data. The box gets this
                        // transfer and the write end of a 1 MiB in-process pipe, and the loop
                        // reads the other end.
                        if ((in = openInput(fds)) == null) {
                            OutputStreamHandler box = openInputBox();
                            if (box != null) {
                                PipedOutputStream pipe = new PipedOutputStream();
                                in = new PipedInputStream(pipe, 1024 * 1024);
                                box.write(AbstractTransfer.this, pipe);
                            } else {
                                throw new IOException("no input stream");
                            }
                        }
                        // A null output means the caller's box consumes the data; the loop writes
                        // into the pipe and the box reads the connected PipedInputStream.
                        if ((out = openOutput(fds)) == null) {
                            InputStreamHandler box = openOutputBox();
                            if (box != null) {
                                PipedOutputStream pipe = new PipedOutputStream();
                                out = pipe;
                                PipedInputStream source = new PipedInputStream(pipe, 1024 * 1024);
                                box.read(AbstractTransfer.this, source);
                                // Marks the output as the box pipe, so write errors there mark
                                // the transfer failed instead of ending the copy.
                                piped = true;
                            } else {
                                throw new IOException("no output stream");
                            }
                        }

                        while (true) {
                            // Cancel or timeout stop the copy between chunks. The transfer is
                            // marked failed and the listener gets (-1, -1).
                            if (finished) {
                                failed = true;
                                if (progressListener != null) {
                                    progressListener.onProgress(-1, -1);
                                }
                                break;
                            }
                            // End of input gives the listener (1, -1), since r is -1 here.
                            if ((r = in.read(buf)) < 0) {
                                if (progressListener != null) {
                                    progressListener.onProgress(1, r);
                                }
                                break;
                            }
                            // Reads of zero bytes neither update the digest nor report progress.
                            if (r > 0) {
                                digester.update(buf, 0, r);
                                // a failing pipe to the box must not abort the hashing, but the
                                // data is lost, so the transfer fails
                                if (piped) {
                                    try {
                                        out.write(buf, 0, r);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                } else {
                                    // A write error on the service pipe leaves through the outer
                                    // catch, ending the copy and marking it failed.
                                    out.write(buf, 0, r);
                                }
                                if (progressListener != null) {
                                    progressListener.onProgress(0, r);
                                }
                            }
                        }
                    } catch (IOException | NoSuchAlgorithmException e) {
                        // Any I/O error, or MD5 being unavailable, ends the copy as failed. In the
                        // MD5 case digester stays null, so checksum is null and acceptData returns
                        // false.
                        e.printStackTrace();
                        failed = true;
                    } finally {
                        // Both streams are closed on every path, which signals end of data to the
                        // other side of each pipe; a close error also counts as failure.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                        // Done in finally, so hashReady is released on every path and acceptData
                        // cannot wait forever once the copy ends.
                        checksum = (digester == null)? null : digester.digest();
                        hashReady.countDown();
                    }
                }
            };

            // Wrapping the Runnable in a FutureTask keeps any exception thrown out of run inside
            // the task, not on the executor thread.
            FutureTask<Integer> base = new FutureTask<>(task, requestCode);
            executor.execute(base);

            return true;
        }

        public void cancel() {
            finish(-1073741824);
        }

        /**
         * Stops the timer, then posts the callback at most once. A later deliverBundle, timeout or
         * cancel after the first report posts nothing.
         */
        void notifyComplete(final Bundle result, final int resultCode) {
            cancelTimeout();
            synchronized (this) {
                if (!completed) {
                    completed = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResponse(result, resultCode);
                            }
                        }
                    });
                }
            }
        }

        abstract InputStream openInput(ParcelFileDescriptor[] sockets)
                throws IOException;

        abstract InputStreamHandler openOutputBox() throws IOException;

        abstract OutputStream openOutput(ParcelFileDescriptor[] sockets)
                throws IOException;

        abstract OutputStreamHandler openInputBox() throws IOException;

        void cancelTimeout() {
            if (timeoutTask != null) {
                // cancel(true) interrupts a sleeping timeout runnable, which then returns from its
                // catch without calling finish; a runnable that has not started never runs.
                timeoutTask.cancel(true);
            }
            timeoutTask = null;
        }

        /**
         * Occupies an executor thread for the whole sleep. For example, with timeoutMs 30000 the
         * transfer is finished with -2113929216 thirty seconds after construction, unless
         * cancelTimeout ran first.
         */
        void scheduleTimeout() {
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeoutMs);
                        finish(-2113929216);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            timeoutTask = new FutureTask<>(timeout, null);
            executor.execute(timeoutTask);
        }

        /**
         * The flags and latches come first, so the copy loop stops and any acceptData waiter wakes
         * before the report is posted. A repeated call posts nothing new but does call
         * setStatusLevel again.
         */
        void finish(final int resultCode) {
            finished = true;
            hashReady.countDown();
            ready.countDown();
            notifyComplete(null, resultCode);

            if (statusLevel >= 0) {
                try {
                    api.setStatusLevel(statusLevel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onResult(boolean cancelled) {
            this.cancelled = cancelled;
            if (cancelled) {
                finish(-2130706432);
            } else {
                ready.countDown();
            }
        }

        /**
         * The service's final report. The status is mapped to a code starting from
         * Integer.MIN_VALUE, and the file-id read has no effect on the result.
         */
        @Override
        public void deliverBundle(Bundle result) {
            result.getString("BUNDLE_FILE_ID");
            int state = result.getInt("BUNDLE_STATUS");

            int code = Integer.MIN_VALUE;
            // Code becomes 0 only when hasFlags finds no Integer.MIN_VALUE flag and the copy did
            // not fail. With that flag, the two further flags choose -2146435072 or -2145386496;
            // otherwise the code stays Integer.MIN_VALUE.
            if (UnitFormatter.hasFlags(state, Integer.MIN_VALUE)) {
                if (UnitFormatter.hasFlags(state, 16777216)) {
                    code = -2146435072;
                } else if (UnitFormatter.hasFlags(state, 67108864)) {
                    code = -2145386496;
                }
            } else if (!failed) {
                code = 0;
            }

            // A transfer already ended by finish has reported its own code, so the service's
            // bundle is dropped.
            if (!finished) {
                notifyComplete(result, code);
            }
        }

        @Override
        public boolean acceptData(byte[] subject) {
            try {
                hashReady.await();
                ready.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                failed = true;
                return false;
            }

            // A cancel or finish that arrives before the comparison turns the answer into false.
            if (finished || cancelled) {
                failed = true;
            }

            return !failed && checksum != null
                    && subject != null && Arrays.equals(checksum, subject);
        }
    }

    @Override
    public void copyFile(String parentId, String name, String sourceFileId,
            StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_COPY_FILE");
        intent.putExtra("extra_parent_id", parentId);
        intent.putExtra("extra_file_name", name);
        intent.putExtra("extra_source_file_id", sourceFileId);

        // Like every command here, the reply reaches the callback on the handler as a value and a
        // status code.
        sendCommand(intent, callback);
    }

    @Override
    public void createFolder(String parentId, String name, StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_CREATE_FOLDER");
        intent.putExtra("extra_parent_id", parentId);
        intent.putExtra("extra_file_name", name);

        sendCommand(intent, callback);
    }

    @Override
    public void rename(String fileId, String name, StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_RENAME_FILE");
        intent.putExtra("extra_file_id", fileId);
        intent.putExtra("extra_file_name", name);

        sendCommand(intent, callback);
    }

    @Override
    public void setTrashed(String fileId, boolean trashed, StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_TRASH_FILE");
        intent.putExtra("extra_file_id", fileId);
        intent.putExtra("extra_trash", trashed);

        sendCommand(intent, callback);
    }

    @Override
    public void delete(String fileId, StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_DELETE_FILE");
        intent.putExtra("extra_file_id", fileId);

        sendCommand(intent, callback);
    }

    @Override
    public void moveFile(String fileId, String parentId, String nextParentId,
            StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_MOVE_PARENT");
        intent.putExtra("extra_file_id", fileId);
        intent.putExtra("extra_parent_id", parentId);
        intent.putExtra("extra_next_parent_id", nextParentId);

        sendCommand(intent, callback);
    }

    @Override
    public void sync(String fileId, int level, StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_SYNC_DRIVE");
        // The sync type is fixed at 16; only the file id and level come from the caller.
        intent.putExtra("extra_sync_type", 16);
        intent.putExtra("extra_file_id", fileId);
        intent.putExtra("extra_sync_level", level);

        sendCommand(intent, callback);
    }

    public void callSql(int command, Bundle args, StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_CALL_SQL");
        intent.putExtra("extra_sql_command", command);
        // The caller's bundle travels as a single nested extra alongside the command number.
        intent.putExtra("extra_sql_args", args);

        sendCommand(intent, callback);
    }

    /**
     * cancel posts the final report through finish. Clearing the fields at once lets a new
     * transfer start before that report runs, and the wrapper's identity check then leaves the new
     * task in place.
     */
    public void cancelTransfers() {
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    public void cleanUp(StringIntCallback callback) {
        Intent intent = new Intent(
                "com.example.android.storageservice.ACTION_GD_CLEAN_UP");
        // The space id is fixed, so only this one space is cleaned.
        intent.putExtra("extra_space_id", "drive");

        sendCommand(intent, callback);
    }

    /**
     * Returns the task as a BooleanCallback so the caller can confirm or cancel through onResult
     * and verify the hash through acceptData. It returns null after posting -2147418112 when
     * unbound, and throws IllegalStateException while the previous upload still holds the slot.
     */
    public BooleanCallback startUpload(final String parentId,
            String fileId, String fileName,
            String mimeType, OutputStreamHandler box, long timeoutMs,
            final ProgressListener progressListener, final BundleCallback callback) {
        if (remoteService == null) {
            notifyCallback(callback, null, -2147418112);
            return null;
        }

        synchronized (this) {
            if (uploadTask != null) {
                throw new IllegalStateException("upload thread not consumed yet");
            }

            // The one-element array lets the wrapper callback refer to the task created in the
            // same expression.
            final UploadTask[] task = new UploadTask[1];
            uploadTask = task[0] = new UploadTask(handler, remoteService, executor,
                    box, timeoutMs, progressListener,
                    new BundleCallback() {
                        @Override
                        public void onResponse(Bundle result, int resultCode) {
                            if (callback != null) callback.onResponse(result, resultCode);
                            // The field is cleared only after the caller's callback has run, so
                            // startUpload cannot be called again from inside that callback; and
                            // only while it still holds this task, not one started after a cancel.
                            if (uploadTask == task[0]) uploadTask = null;
                        }
                    });
        }

        // The request is sent outside the lock, so a slow service call does not block other
        // threads waiting on this client.
        sendUploadIntent(parentId, fileId, fileName, mimeType, uploadTask,
                callback);

        return uploadTask;
    }

    /**
     * Works like startUpload, with its own slot, so one upload and one download can run at the
     * same time.
     */
    public BooleanCallback startDownload(String fileId,
            InputStreamHandler box, long timeoutMs,
            final ProgressListener progressListener, final BundleCallback callback) {
        if (remoteService == null) {
            notifyCallback(callback, null, -2147418112);
            return null;
        }

        synchronized (this) {
            if (downloadTask != null) {
                throw new IllegalStateException("download thread not consumed yet");
            }

            final DownloadTask[] task = new DownloadTask[1];
            downloadTask = task[0] = new DownloadTask(handler, remoteService, executor,
                    box, timeoutMs, progressListener,
                    new BundleCallback() {
                        @Override
                        public void onResponse(Bundle result, int resultCode) {
                            if (callback != null) callback.onResponse(result, resultCode);
                            // Clears the slot after reporting, allowing the next startDownload,
                            // unless a download started after a cancel holds it.
                            if (downloadTask == task[0]) downloadTask = null;
                        }
                    });
        }

        // A failed request ends the task through finish, which reports the error and frees the
        // download slot.
        sendDownloadIntent(fileId, downloadTask, callback);

        return downloadTask;
    }
}
