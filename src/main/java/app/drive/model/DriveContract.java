/*
 * Names the content provider URI and the column names of the table that holds Drive search
 * results, one row per file. DriveFile.fillFromCursor switches on these same constants, so a
 * renamed column must stay a case there. The projection array passes all nineteen names at once,
 * in declaration order, and each of them has a matching case in that switch.
 */
package app.drive.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * GoogleDrive検索結果ファイル一覧テーブルとフィールドの対応
 *
 */
public class DriveContract {
    /**
     * Address of the provider table these columns belong to; callers query it with the projection
     * below.
     */
    public static final Uri contentUri = Uri.parse("content://com.example.android.storageservice.provider.gd.gdprovider/contents");

    /**
     * The constants are compile-time String constants, which lets fillFromCursor use them as
     * switch cases.
     */
    public static final class Columns {

        /**
         * Android's standard row id column name, read by fillFromCursor with getInt.
         */
        public static final String ID = BaseColumns._ID;
        public static final String ACCOUNT = "account";
        /**
         * The Int and Long suffixes mark columns read as numbers, unlike the plain field names in
         * DriveFields.
         */
        public static final String APPFLAGINT = "applicationFlagInt";
        public static final String FILEID = "fileId";
        public static final String NAME = "name";
        public static final String MIMETYPE = "mimeType";
        public static final String DESCRIPTION = "description";
        /**
         * STARRED, TRASHED, EXPLICITLYTRASHED and ISAPPAUTHORIZED hold integers, and a nonzero
         * value reads as true.
         */
        public static final String STARRED = "starred";
        public static final String TRASHED = "trashed";
        public static final String EXPLICITLYTRASHED = "explicitlyTrashed";
        public static final String PARENTS = "parents";
        public static final String SPACES = "spaces";
        public static final String VERSIONLONG = "versionLong";
        public static final String CREATEDTIMELONG = "createdTimeLong";
        public static final String MODIFIEDTIMELONG = "modifiedTimeLong";
        public static final String MD5CHECKSUM = "md5Checksum";
        public static final String SIZELONG = "sizeLong";
        public static final String ISAPPAUTHORIZED = "isAppAuthorized";
        public static final String TRASHEDTIMELONG = "trashedTimeLong";

        /**
         * 実際のタイプは上記フィールド配列とは異なるから注意。
         */
        public static final String[] projection = new String[]{
                ID,
                ACCOUNT,
                APPFLAGINT,
                FILEID,
                NAME,
                MIMETYPE,
                DESCRIPTION,
                STARRED,
                TRASHED,
                EXPLICITLYTRASHED,
                PARENTS,
                SPACES,
                VERSIONLONG,
                CREATEDTIMELONG,
                MODIFIEDTIMELONG,
                MD5CHECKSUM,
                SIZELONG,
                ISAPPAUTHORIZED,
                TRASHEDTIMELONG
        };
    }
}
