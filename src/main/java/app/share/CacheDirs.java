/*
 * Resolves and creates the app's working directories on external storage. getBaseDir prefers a
 * vendor directory at the external storage root and falls back to the app's external files
 * directory; memo and tmp directories sit under that base. Each directory is created on first
 * request, and a missing root or failed create yields null. The static synchronized methods and
 * the block in getExternalStorageRoot share the class monitor, so creation is serialized within
 * the process.
 */
package app.share;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class CacheDirs {

    /**
     * Creates the directory if absent, so a non-null result is a directory that exists.
     */
    public static synchronized File getMemoCacheDir(Context context) {
        File base = getBaseDir(context);
        if ( base == null ) {
            return null;
        }
        try {
            File memo = new File(base, "card-memo");
            if ( !memo.exists() ) {
                if ( !memo.mkdirs() ) {
                    return null;
                }
            }
            return memo;
        } catch ( Exception ignored ) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Only the directory is created; the returned file itself may not exist yet.
     */
    public static synchronized File getMemoFile(Context context, String filename) {
        File memo = getMemoCacheDir(context);
        if ( memo == null ) {
            return null;
        }
        try {
            return new File(memo, filename);
        } catch ( Exception ignored ) {
            ignored.printStackTrace();
        }
        return null;
    }

    public static synchronized File getThumbnailFile(Context context, String filename) {
        File thumbnail = getThumbnailDir(context);
        if ( thumbnail == null ) {
            return null;
        }
        try {
            return new File(thumbnail, filename);
        } catch ( Exception ignored ) {
            ignored.printStackTrace();
        }
        return null;
    }

    public static synchronized File getThumbnailDir(Context context) {
        // Unlike memo and tmp, thumbnails ignore the base directory and always live under the
        // external cache directory.
        File root = context.getExternalCacheDir();
        if ( root == null ) {
            return null;
        }
        try {
            File thumbnail = new File(root, "thumbnails");
            if ( !thumbnail.exists() ) {
                if ( !thumbnail.mkdirs() ) {
                    return null;
                }
            }
            return thumbnail;
        } catch ( Exception ignored ) {
            ignored.printStackTrace();
        }
        return null;
    }

    private static synchronized File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    // Returns null when storage is not mounted or the scoped storage model applies.
    public static File getExternalStorageRoot() {
        File storage;
        boolean isScopedStorage;
        synchronized ( CacheDirs.class ) {
            if ( !isStorageMounted() ) {
                return null;
            }
            storage = Environment.getExternalStorageDirectory();
            isScopedStorage = isScopedStorage(storage);
        }
        // On a scoped device the root exists but is withheld, which sends getBaseDir to the
        // app-specific directory.
        if ( isScopedStorage ) {
            return null;
        }
        return storage;
    }

    private static synchronized File getVendorDir() {
        File root = getExternalStorageRoot();
        if ( root == null ) {
            return null;
        }
        try {
            File vendor = new File(root, "sample-studio");
            if ( !vendor.exists() ) {
                if ( !vendor.mkdirs() ) {
                    return null;
                }
            }
            return vendor;
        } catch ( Exception ignored ) {
            ignored.printStackTrace();
        }
        return null;
    }

    public static synchronized File getBaseDir(Context context) {
        // Falls back when the root is unusable or the vendor directory cannot be made; the
        // fallback is itself null when shared storage is unavailable.
        File base = getVendorDir();
        if ( base == null ) {
            base = getExternalFilesDir(context);
        }
        return base;
    }

    public static synchronized File getTmpDir(Context context) {
        File base = getBaseDir(context);
        return ensureTmpDir(base);
    }

    /**
     * Shared by getTmpDir; a null base propagates as a null result rather than an exception.
     */
    private static synchronized File ensureTmpDir(File base) {
        if ( base == null ) {
            return null;
        }

        try {
            File tmp = new File(base, "tmp");
            if ( !tmp.exists() ) {
                if ( !tmp.mkdirs() ) {
                    return null;
                }
            }
            return tmp;
        } catch ( Exception ignored ) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * A named work file in the tmp directory, on the same storage as the backup files, so a
     * finished file can be renamed onto its target; null when there is no tmp directory.
     */
    public static synchronized File getWorkFile(Context context, String name) {
        File tmp = getTmpDir(context);
        return tmp == null ? null : new File(tmp, name);
    }

    public static synchronized File createTempFile(Context context, String prefix) {
        return createTempFileIn(getTmpDir(context), prefix);
    }

    // Picks the first free name of the form prefix.tmp, prefix.tmp1, prefix.tmp2, ...
    private static synchronized File createTempFileIn(File tmp, String prefix) {
        if ( tmp == null ) {
            return null;
        }

        try {
            File file = null;
            int num = 0;
            // Example: with prefix.tmp and prefix.tmp1 present, the loop stops at num 2 and picks
            // prefix.tmp2.
            while ( num < Integer.MAX_VALUE ) {
                String suffix = num == 0 ? "" : String.valueOf(num);
                file = new File(tmp, prefix + ".tmp" + suffix);
                if ( !file.exists() ) {
                    break;
                }
                ++num;
            }
            // num reaches MAX_VALUE only when the loop ran out without finding a free name.
            if ( num >= Integer.MAX_VALUE ) {
                file = null;
            }
            if ( file != null ) {
                // createNewFile returns false if the name was taken after the exists check, and
                // null is then returned without retrying.
                if ( file.createNewFile() ) {
                    return file;
                }
            }
        } catch ( Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the memo directory as a side effect of the check.
     */
    public static boolean hasMemoDir(Context context) {
        return (getMemoCacheDir(context) != null);
    }

    public static synchronized boolean isStorageMounted() {
        try {
            // MEDIA_MOUNTED means mounted with read and write access; a read-only mount counts as
            // not mounted.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch ( Exception ignored ) {
            ignored.printStackTrace();
        }
        return false;
    }

    public static synchronized boolean isScopedStorage(File file) {
        // The version check short-circuits, so isExternalStorageLegacy, which first appears in Q,
        // is never called on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Environment.isExternalStorageLegacy(file);
    }
}
