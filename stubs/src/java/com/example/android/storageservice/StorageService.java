// Stand-in for the separate storage app: the service the app binds to reach Google Drive. It
// answers IStorageService's binder calls, signs in a stand-in account and works on the stand-in
// Drive: the rows of DriveProvider and the files of contentDir.
package com.example.android.storageservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class StorageService extends Service {
    public static final String PACKAGE = "com.example.android.storageservice";
    public static final String ACTION_BIND = PACKAGE + ".ACTION_BIND";
    /** The e-mail of the stand-in account, and the account column of its rows. */
    public static final String ACCOUNT = "drive.user@example.com";

    private static final String GD = PACKAGE + ".ACTION_GD_";
    private static final String DESCRIPTOR = "example.devapp.android.storageservice.";
    private static final int FIRST = IBinder.FIRST_CALL_TRANSACTION;
    private static final String TABLE = DriveProvider.TABLE;
    private static final String FOLDER = DriveProvider.FOLDER;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private DriveProvider.Database database;
    private File contentDir;

    @Override
    public void onCreate() {
        super.onCreate();
        database = new DriveProvider.Database(this);
        contentDir = new File(getFilesDir(), "storageservice-drive");
        contentDir.mkdirs();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Every call is one-way: it is read here, done on a thread of its own, and answered through
     * the callback binder sent with it.
     */
    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(final int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code < FIRST + 2 || code > FIRST + 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR + "IStorageService");
            if (code == FIRST + 6) {
                // setStatusLevel: the client gives back the level of a transfer it gave up; the
                // transfer ends on this side at its closed pipe.
                data.readInt();
                return true;
            }
            final Intent request = code >= FIRST + 4 && data.readInt() != 0
                    ? Intent.CREATOR.createFromParcel(data) : null;
            final IBinder callback = data.readStrongBinder();
            executor.execute(() -> {
                if (code == FIRST + 2) {
                    signIn(callback);
                } else if (code == FIRST + 3) {
                    // registerStatusCallback is the sign-out; nothing is kept of the sign-in.
                    Parcel status = request("IStatusCallback");
                    status.writeInt(0);
                    send(callback, FIRST, status);
                } else if (code == FIRST + 4) {
                    deliver(callback, "IBundleCallback", FIRST, command(request));
                } else if ((GD + "UPLOAD").equals(request.getAction())) {
                    deliver(callback, "IStreamCallback", FIRST + 2, upload(request, callback));
                } else {
                    deliver(callback, "IStreamCallback", FIRST + 2, download(request, callback));
                }
            });
            return true;
        }
    };

    private void signIn(IBinder callback) {
        Parcel data = request("IGoogleSignInCallback");
        try {
            // play-services-base 17.0.0 has no public builder taking an e-mail; zaa(String) is its
            // public factory from the account's JSON form, the form the account's zac() writes.
            GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject()
                    .put("email", ACCOUNT)
                    .put("obfuscatedIdentifier", ACCOUNT)
                    .put("expirationTime", "253402300799")
                    .put("grantedScopes", new JSONArray())
                    .toString());
            data.writeInt(0);
            data.writeInt(1);
            account.writeToParcel(data, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            data.writeInt(-1);
            data.writeInt(0);
        }
        send(callback, FIRST, data);
    }

    /**
     * ACTION_INFORMATION and the ACTION_GD_ commands. The answer holds BUNDLE_FILE_ID, the file
     * acted on or made, and BUNDLE_STATUS, negative when it could not be done.
     */
    private Bundle command(Intent request) {
        if ((PACKAGE + ".ACTION_INFORMATION").equals(request.getAction())) {
            Bundle information = new Bundle();
            information.putInt("BUNDLE_SERVICE_VERSION_NO", 1);
            return information;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        String id = request.getStringExtra("extra_file_id");
        String parent = request.getStringExtra("extra_parent_id");
        String name = request.getStringExtra("extra_file_name");
        ContentValues values = new ContentValues();
        int status = -1;
        switch (request.getAction()) {
            case GD + "SYNC_DRIVE":
                // The list is the Drive itself, so it is in step already; its readers reload.
                status = isFolder(db, id) ? 0 : -1;
                break;
            case GD + "CLEAN_UP":
                // Empties the space's trash.
                status = 0;
                try (Cursor c = db.query(TABLE, new String[]{"fileId"}, "trashed = 1 AND spaces = ?",
                        new String[]{request.getStringExtra("extra_space_id")}, null, null, null)) {
                    while (c.moveToNext()) {
                        status += delete(db, c.getString(0));
                    }
                }
                break;
            case GD + "CALL_SQL":
                // The one command the stand-in knows: 1 compacts its database.
                if (request.getIntExtra("extra_sql_command", 0) == 1) {
                    db.execSQL("VACUUM");
                    status = 0;
                }
                break;
            case GD + "CREATE_FOLDER":
                if (isFolder(db, parent)) {
                    id = newId();
                    insert(db, id, parent, name, FOLDER, "", 0);
                    status = 0;
                }
                break;
            case GD + "RENAME_FILE":
                values.put("name", name);
                values.put("modifiedTimeLong", System.currentTimeMillis());
                status = db.update(TABLE, values, "fileId = ?", new String[]{id}) == 1 ? 0 : -1;
                break;
            case GD + "TRASH_FILE": {
                boolean trash = request.getBooleanExtra("extra_trash", true);
                values.put("trashed", trash);
                values.put("explicitlyTrashed", trash);
                values.put("trashedTimeLong", trash ? System.currentTimeMillis() : 0);
                status = db.update(TABLE, values, "fileId = ?", new String[]{id}) == 1 ? 0 : -1;
                break;
            }
            case GD + "DELETE_FILE":
                status = delete(db, id) > 0 ? 0 : -1;
                break;
            case GD + "MOVE_PARENT": {
                String next = request.getStringExtra("extra_next_parent_id");
                if (isFolder(db, next)) {
                    values.put("parents", next);
                    status = db.update(TABLE, values, "fileId = ? AND parents = ?",
                            new String[]{id, parent}) == 1 ? 0 : -1;
                }
                break;
            }
            case GD + "COPY_FILE": {
                String source = request.getStringExtra("extra_source_file_id");
                try (Cursor c = db.query(TABLE, new String[]{"mimeType", "md5Checksum", "sizeLong"},
                        "fileId = ? AND mimeType <> ?", new String[]{source, FOLDER}, null, null, null)) {
                    if (c.moveToFirst() && isFolder(db, parent)) {
                        id = newId();
                        Files.copy(file(source).toPath(), file(id).toPath());
                        insert(db, id, parent, name, c.getString(0), c.getString(1), c.getLong(2));
                        status = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        if (status >= 0) {
            getContentResolver().notifyChange(DriveProvider.CONTENT_URI, null);
        }
        return result(id, status);
    }

    /**
     * Puts a file under a folder: into extra_file_id when that is given, else into a new file.
     * The bytes come through a pipe the client writes; the file is kept only when the client
     * accepts the MD5 of what was read.
     */
    private Bundle upload(Intent request, IBinder callback) {
        SQLiteDatabase db = database.getWritableDatabase();
        String parent = request.getStringExtra("extra_parent_id");
        String id = request.getStringExtra("extra_file_id");
        if (id == null || id.isEmpty()) {
            id = newId();
        }
        if (!isFolder(db, parent) || isFolder(db, id)) {
            return result(id, -1);
        }
        File temp = new File(contentDir, id + ".part");
        int status = -1;
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            boolean accepted = false;
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0].dup());
                 OutputStream out = new FileOutputStream(temp)) {
                if (receiveFiles(callback, 0, pipe)) {
                    // On a device the read ends when the client closes its end. Under Robolectric
                    // the pipe is a file and a read ends where the client has got to; acceptData
                    // waits for the client's own hash, so after a refusal the rest is there:
                    // read it and offer the hash again, until nothing more comes.
                    copy(in, out, md5);
                    while (!(accepted = acceptData(callback, ((MessageDigest) md5.clone()).digest()))
                            && copy(in, out, md5) > 0) {
                    }
                }
            }
            if (accepted && temp.renameTo(file(id))) {
                ContentValues values = new ContentValues();
                values.put("name", request.getStringExtra("extra_file_name"));
                values.put("mimeType", request.getStringExtra("extra_mime_type"));
                values.put("md5Checksum", hex(md5.digest()));
                values.put("sizeLong", file(id).length());
                values.put("modifiedTimeLong", System.currentTimeMillis());
                if (db.update(TABLE, values, "fileId = ?", new String[]{id}) == 0) {
                    insert(db, id, parent, values.getAsString("name"), values.getAsString("mimeType"),
                            values.getAsString("md5Checksum"), values.getAsLong("sizeLong"));
                }
                getContentResolver().notifyChange(DriveProvider.CONTENT_URI, null);
                status = 0;
            }
        } catch (IOException | GeneralSecurityException | CloneNotSupportedException e) {
            e.printStackTrace();
        }
        temp.delete();
        return result(id, status);
    }

    /**
     * Sends a file's bytes through a pipe the client reads, then their MD5 for it to check.
     */
    private Bundle download(Intent request, IBinder callback) {
        String id = request.getStringExtra("extra_file_id");
        final File file = file(id);
        int status = -1;
        if (DatabaseUtils.queryNumEntries(database.getReadableDatabase(), TABLE,
                "fileId = ? AND mimeType <> ?", new String[]{id, FOLDER}) > 0 && file.isFile()) {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                final ParcelFileDescriptor sink = pipe[1].dup();
                FutureTask<byte[]> sent = new FutureTask<>(() -> {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
                        copy(in, out, md5);
                    }
                    return md5.digest();
                });
                // A real pipe (no size) holds little: it is written while the client reads. Under
                // Robolectric it is a file, whose reader stops where the writer has got to: it is
                // written in full before the client gets it.
                boolean pipeIsFile = sink.getStatSize() >= 0;
                executor.execute(sent);
                if (pipeIsFile) {
                    sent.get();
                }
                if (receiveFiles(callback, (int) file.length(), pipe)
                        && acceptData(callback, sent.get())) {
                    status = 0;
                }
            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return result(id, status);
    }

    private static long copy(InputStream in, OutputStream out, MessageDigest md5) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int r;
        while ((r = in.read(buffer)) > 0) {
            md5.update(buffer, 0, r);
            out.write(buffer, 0, r);
            total += r;
        }
        return total;
    }

    private static boolean isFolder(SQLiteDatabase db, String id) {
        return "root".equals(id) || DatabaseUtils.queryNumEntries(db, TABLE,
                "fileId = ? AND mimeType = ? AND trashed = 0", new String[]{id, FOLDER}) > 0;
    }

    private void insert(SQLiteDatabase db, String id, String parent, String name, String mimeType,
            String md5, long size) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("account", ACCOUNT);
        values.put("fileId", id);
        values.put("name", name);
        values.put("mimeType", mimeType);
        values.put("parents", parent);
        values.put("createdTimeLong", now);
        values.put("modifiedTimeLong", now);
        values.put("md5Checksum", md5);
        values.put("sizeLong", size);
        db.insertOrThrow(TABLE, null, values);
    }

    /**
     * Deletes a file, or a folder with all it holds; returns the number of rows deleted. Each
     * row here has one parent, as rows are only made under one folder and moved to one.
     */
    private int delete(SQLiteDatabase db, String id) {
        int count = 0;
        try (Cursor c = db.query(TABLE, new String[]{"fileId"}, "parents = ?", new String[]{id},
                null, null, null)) {
            while (c.moveToNext()) {
                count += delete(db, c.getString(0));
            }
        }
        file(id).delete();
        return count + db.delete(TABLE, "fileId = ?", new String[]{id});
    }

    private File file(String id) {
        return new File(contentDir, id);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String hex(byte[] bytes) {
        return String.format("%032x", new BigInteger(1, bytes));
    }

    private static Bundle result(String id, int status) {
        Bundle result = new Bundle();
        result.putString("BUNDLE_FILE_ID", id);
        result.putInt("BUNDLE_STATUS", status);
        return result;
    }

    private static Parcel request(String callbackInterface) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR + callbackInterface);
        return data;
    }

    private static void deliver(IBinder callback, String callbackInterface, int code, Bundle bundle) {
        Parcel data = request(callbackInterface);
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        send(callback, code, data);
    }

    private static boolean receiveFiles(IBinder callback, int dataSize, ParcelFileDescriptor[] pipe) {
        Parcel data = request("IStreamCallback");
        data.writeInt(dataSize);
        // Written as a return value, so this side's copies are closed once in the parcel (which
        // under Robolectric hands them over).
        data.writeTypedArray(pipe, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return ask(callback, FIRST, data);
    }

    private static boolean acceptData(IBinder callback, byte[] md5) {
        Parcel data = request("IStreamCallback");
        data.writeByteArray(md5);
        return ask(callback, FIRST + 1, data);
    }

    private static void send(IBinder callback, int code, Parcel data) {
        try {
            callback.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
        }
    }

    private static boolean ask(IBinder callback, int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            callback.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
