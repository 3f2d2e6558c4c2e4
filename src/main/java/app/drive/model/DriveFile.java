/*
 * Holds one Drive file's metadata in final fields and builds such objects either as a fixed root
 * folder or from rows of a database cursor. fillFromCursor walks each row of the cursor, reads
 * only the requested columns by name into local values that start as sentinels, and builds a
 * DriveFile from them. It then stores that file in the caller's map under its fileId. DriveNode
 * wraps these objects and reads their name, mime type, modification time and size.
 */
package app.drive.model;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * GoogleDriveファイル情報
 *
 */
public class DriveFile {

    /** (Integer) */
    public final int applicationFlags;

    /** GoogleDriveのファイルID (String) */
    public final String fileId;
    public final String name;
    public final String mimeType;
    /**
     * True when the stored integer is nonzero.
     */
    public final boolean trashed; // (Integer)
    /**
     * Kept as the single string stored in the column; the root has "".
     */
    public final String parents; // (String)
    public final String spaces; // (String) drive, appDataFolder, photos

    /**
     * -1 when the column was not read, 0 on the root; DriveNode.lastModified starts from this
     * value.
     */
    public final long modifiedTime;
    /** ファイルの大きさ (Long) */
    public final long size;

    /**
     * ルートフォルダ
     */
    public static DriveFile createRoot(String account){
        // The root uses "root" as both fileId and name, id -1, and zero for every time and the
        // size. Its folder mime type makes DriveNode treat it as a directory.
        return new DriveFile(
                -1,
                account,
                0, // applicationFlags
                "root", // fileId
                "root", // name
                "application/vnd.google-apps.folder", // mimeType
                "", // description
                false, // starred
                false, // trashed
                false, // explicitlyTrashed
                "", // parents
                "drive", // spaces
                1, // version
                0, // createdTime
                0, // modifiedTime
                "", // md5Cheksum
                0, // size
                true, // isAppAuthorized
                0 // trashedTime
        );
    }

    /**
     * GoogleDriveのファイル
     */
    private DriveFile(
            long id,
            String account,
            int applicationFlags,
            String fileId,
            String name,
            String mimeType,
            String description,
            boolean starred,
            boolean trashed,
            boolean explicitlyTrashed,
            String parents,
            String spaces,
            long version,
            long createdTime,
            long modifiedTime,
            String md5Checksum,
            long size,
            boolean isAppAuthorized,
            long trashedTime
    ){
        this.applicationFlags = applicationFlags;

        this.fileId = fileId;
        this.name = name;
        this.mimeType = mimeType;
        this.trashed = trashed;
        this.parents = parents;
        this.spaces = spaces;

        this.modifiedTime = modifiedTime;
        this.size = size;
    }

    /**
     * Message for a requested column the cursor does not have.
     */
    static private final String INCOMPLETE_COLUMNS = "incomplete columns";

    /**
     * カーソルからDriveFileを読み取り、マップに入れる.
     * @param index fileIdでアクセスできるようにfileIdを反映させたマップ
     * @param cursor Cursor
     * @param columns 読み取る列名
     */
    public static void fillFromCursor(final Map<String, DriveFile> index, final Cursor cursor, final String[] columns){
        // A null map is rejected with the same message as a null cursor; columns itself is not
        // checked here.
        if (index == null || cursor == null){
            throw new IllegalArgumentException("cursor null");
        }
        // An empty cursor returns at once and leaves the map untouched.
        if (!cursor.moveToFirst()) return;

        while(true){
            // Reset on every row so a value from one row never carries into the next; -1, null and
            // false stand for columns that were not requested.
            long id = -1;
            String account = null;
            int applicationFlags = -1;

            String fileId = null;
            String name = null;
            String mimeType = null;
            String description = null; // (String) 通常は空
            boolean starred = false; // (Integer)
            boolean trashed = false; // (Integer)
            boolean explicitlyTrashed = false; // (Integer)
            String parents = null; // (String)
            String spaces = null; // (String) drive, appDataFolder, photos

            long version = -1;
            long createdTime = -1;
            long modifiedTime = -1;
            String md5Checksum = null;
            long size = -1;
            boolean isAuthorised = false;
            long trashedTime = -1;

            // Only names listed in columns are read. For example, columns {"fileId", "name"} gives
            // a DriveFile whose size and modifiedTime are both -1 and whose flags are false.
            for(int i = 0; i < columns.length; i++) {
                final String columnName = columns[i];
                final int columnIndex = cursor.getColumnIndex(columnName);
                // Any requested name missing from the cursor aborts the whole fill, and rows
                // already put in the map stay there.
                if ( columnIndex < 0 ) {
                    throw new IllegalStateException(INCOMPLETE_COLUMNS);
                }
                switch(columnName){
                    case DriveContract.Columns.ID:
                        // The id is read with getInt even though it is held as a long.
                        id = cursor.getInt(columnIndex);
                        break;
                    case DriveContract.Columns.ACCOUNT:
                        account = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.APPFLAGINT:
                        applicationFlags = cursor.getInt(columnIndex);
                        break;
                    case DriveContract.Columns.FILEID:
                        fileId = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.NAME:
                        name = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.MIMETYPE:
                        mimeType = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.DESCRIPTION:
                        description = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.STARRED:
                        // Booleans are stored as integers, so any nonzero value counts as true.
                        starred = cursor.getInt(columnIndex) != 0;
                        break;
                    case DriveContract.Columns.TRASHED:
                        trashed = cursor.getInt(columnIndex) != 0;
                        break;
                    case DriveContract.Columns.EXPLICITLYTRASHED:
                        explicitlyTrashed = cursor.getInt(columnIndex) != 0;
                        break;
                    case DriveContract.Columns.PARENTS:
                        parents = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.SPACES:
                        spaces = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.VERSIONLONG:
                        version = cursor.getLong(columnIndex);
                        break;
                    case DriveContract.Columns.CREATEDTIMELONG:
                        createdTime = cursor.getLong(columnIndex);
                        break;
                    case DriveContract.Columns.MODIFIEDTIMELONG:
                        modifiedTime = cursor.getLong(columnIndex);
                        break;
                    case DriveContract.Columns.MD5CHECKSUM:
                        md5Checksum = cursor.getString(columnIndex);
                        break;
                    case DriveContract.Columns.SIZELONG:
                        size = cursor.getLong(columnIndex);
                        break;
                    case DriveContract.Columns.ISAPPAUTHORIZED:
                        // SQLiteにboolは無い。0か1。
                        isAuthorised = cursor.getInt(columnIndex) != 0;
                        break;
                    case DriveContract.Columns.TRASHEDTIMELONG:
                        trashedTime = cursor.getLong(columnIndex);
                        break;

                    default:
                        // A name present in the cursor but not among the DriveContract column
                        // constants is rejected rather than skipped.
                        throw new IllegalStateException("invalid column");
                }
            }
            DriveFile f = new DriveFile(
                    id,
                    account,
                    applicationFlags,
                    fileId,
                    name,
                    mimeType,
                    description,
                    starred,
                    trashed,
                    explicitlyTrashed,
                    parents,
                    spaces,
                    version,
                    createdTime,
                    modifiedTime,
                    md5Checksum,
                    size,
                    isAuthorised,
                    trashedTime
            );
            // A row whose fileId is null, because the column was not requested or held SQL NULL,
            // throws. A repeated fileId replaces the earlier entry through Map.put.
            if ( fileId != null ){
                index.put(fileId, f);
            } else {
                throw new IllegalStateException("file id null");
            }
            // After the last row the cursor stays positioned on that row.
            if ( !cursor.moveToNext() ) break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // May return null when the name column was not read.
        return name;
    }


}
