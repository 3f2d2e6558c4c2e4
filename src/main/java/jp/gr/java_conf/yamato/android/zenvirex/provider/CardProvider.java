/*
 * Serves the rows of one SQLite table, contents, in the database "card", through two URI forms:
 * CONTENT_URI for the whole table and CONTENT_URI with a numeric id appended for one row. onCreate
 * opens the database through DatabaseHelper, which creates or upgrades the table. query, insert,
 * delete and update choose their statement by matchUri and report changes on CONTENT_URI, which is
 * also the notification URI of every returned cursor. applyBatch runs a whole batch in one
 * transaction.
 */
package jp.gr.java_conf.yamato.android.zenvirex.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

public class CardProvider extends ContentProvider {
    private static final String TAG = "CardProvider";
    public static final String pathSeparator = File.pathSeparator;
    public static final Uri CONTENT_URI =
            Uri.parse("content://jp.gr.java_conf.yamato.android.zenvirex.provider.cardprovider/contents");
    /**
     * Maps .../contents to URI_ARRAY and .../contents/ followed by digits to URI_SINGLE; any other
     * URI gives NO_MATCH, which is -1.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int URI_ARRAY = 1;
    private static final int URI_SINGLE = 2;
    static {
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "contents", URI_ARRAY);
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "contents/#", URI_SINGLE);
    }
    public static int matchUri(Uri uri) {
        return URI_MATCHER.match(uri);
    }
    private void sanitize(ContentValues values) {
    }

    SQLiteDatabase database;
    @Override
    public boolean onCreate() {
        database = new DatabaseHelper(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (matchUri(uri)) {
            case URI_ARRAY:
                return "vnd.android.cursor.dir/vnd.yamato.contents";
            case URI_SINGLE:
                return "vnd.android.cursor.item/vnd.yamato.contents";
        }
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        switch (matchUri(uri)) {

            case URI_ARRAY:
                // Optional query parameters: distinct is turned on only by the exact string
                // "true", and limit is passed on unchecked as the LIMIT text.
                String sDistinct = uri.getQueryParameter("distinct");
                String sLimit = uri.getQueryParameter("limit");

                boolean distinct = false;
                if (sDistinct != null) {
                    distinct = sDistinct.equals("true");
                }

                cursor = database.query(distinct, "contents", projection, selection, selectionArgs,
                        null, null, sortOrder, sLimit);
                // Registered on CONTENT_URI rather than on the request URI, so a change reported
                // by any method here reaches every open cursor.
                cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;

            case URI_SINGLE:
                // The id comes from the last path segment, and the caller's selection and
                // selection args are ignored; SQLite matches the column name _ID to _id regardless
                // of case.
                cursor = database.query("contents", projection, "_ID = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);

                cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
        }
        // An unmatched URI leaves cursor null, so null is returned.
        if (cursor != null) Log.d(TAG, "query: count = " + cursor.getCount());

        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        sanitize(values);

        Uri resultUri = null;
        switch (matchUri(uri)) {

            case URI_ARRAY:
            // Both forms insert a new row, and the id in a single-row URI is not used; the
            // returned URI carries the id the database assigned. SQLiteDatabase.insert returns -1
            // on failure, in which case nothing is notified and null is returned.
            case URI_SINGLE:
                long id = database.insert("contents", null, values);
                if (id >= 0) {
                    getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                    resultUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
                }
                break;
        }
        return resultUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection,
                      String[] selectionArgs) {
        int count = 0;
        switch (matchUri(uri)) {

            case URI_ARRAY:
                // A null selection deletes every row.
                count = database.delete("contents", selection, selectionArgs);
                break;

            case URI_SINGLE:
                count = database.delete("contents", "_id=?",
                        new String[]{uri.getLastPathSegment()});

                break;

            default:
                // Unmatched URIs return 0 without notifying; matched ones notify even when nothing
                // was deleted.
                return count;
        }

        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        sanitize(values);

        int count = 0;
        switch (matchUri(uri)) {

            case URI_ARRAY:
                count = database.update("contents", values, selection, selectionArgs);
                break;

            case URI_SINGLE:
                // As in query, the caller's selection is ignored for a single-row URI and only the
                // id in the path picks the row.
                count = database.update("contents", values, "_ID = ?",
                        new String[]{uri.getLastPathSegment()});

                break;

            default:
                return count;
        }

        getContext().getContentResolver().notifyChange(CONTENT_URI, null);

        return count;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // The parent's applyBatch calls insert, update or delete for each operation, and wrapping
        // it in one transaction makes the batch take effect only as a whole. endTransaction rolls
        // back unless setTransactionSuccessful was reached, so an exception from any operation, or
        // an interrupted thread, undoes all of it.
        database.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            if (Thread.interrupted()) {
                throw new OperationApplicationException(new InterruptedException());
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Schema version 2; raising this makes SQLiteOpenHelper call onUpgrade on existing
            // databases.
            super(context, "card", null, 2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Helper onUpgrade: start");
            // Only the step from 1 to 2 is handled, adding the two file columns that onCreate
            // already includes for new databases; any other version pair changes nothing.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE contents ADD COLUMN file1 TEXT;");
                db.execSQL("ALTER TABLE contents ADD COLUMN file2 TEXT;");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Helper onCreate: start");
            // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row for a later insert.
            db.execSQL("CREATE TABLE contents(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ", category TEXT" +
                    ", title TEXT" +
                    ", description TEXT" +
                    ", color_int INTEGER" +
                    ",time_long INTEGER" +
                    ",options_int INTEGER" +
                    ",file1 TEXT" +
                    ",file2 TEXT" +
                    ");");
        }
    }
}
