// Stand-in for the separate storage app: its provider of the Drive file list. The stand-in Drive
// is this table (one row a file or folder) and the files of StorageService.contentDir.
package com.example.android.storageservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DriveProvider extends ContentProvider {
    public static final String AUTHORITY = "com.example.android.storageservice.provider.gd.gdprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contents");
    public static final String TABLE = "contents";
    public static final String FOLDER = "application/vnd.google-apps.folder";

    private Database database;

    @Override
    public boolean onCreate() {
        database = new Database(getContext());
        return true;
    }

    /**
     * Only contents/ is served, read-only; the service changes the rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * The columns of the app's DriveContract. parents and spaces are comma lists; the top
     * folder's id is "root", which has no row.
     */
    static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "storageservice-drive", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS contents(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ", account TEXT" +
                    ", applicationFlagInt INTEGER DEFAULT 0" +
                    ", fileId TEXT UNIQUE" +
                    ", name TEXT" +
                    ", mimeType TEXT" +
                    ", description TEXT DEFAULT ''" +
                    ", starred INTEGER DEFAULT 0" +
                    ", trashed INTEGER DEFAULT 0" +
                    ", explicitlyTrashed INTEGER DEFAULT 0" +
                    ", parents TEXT" +
                    ", spaces TEXT DEFAULT 'drive'" +
                    ", versionLong INTEGER DEFAULT 1" +
                    ", createdTimeLong INTEGER" +
                    ", modifiedTimeLong INTEGER" +
                    ", md5Checksum TEXT DEFAULT ''" +
                    ", sizeLong INTEGER DEFAULT 0" +
                    ", isAppAuthorized INTEGER DEFAULT 1" +
                    ", trashedTimeLong INTEGER DEFAULT 0" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
