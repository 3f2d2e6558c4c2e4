package app.backup;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import app.share.CacheDirs;
import app.share.FileShareHelper;
import app.util.FileUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;

public class BackupFileUtils {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public static File getBackupFile(Context context) {
        return getBackupCsvFile(context);
    }

    /**
     * Return the cache file which has the specified name.
     * Do not check whether the file exists or not.
     *
     * @return the cache file.
     * @throws IllegalArgumentException if context.getCacheDir() or fileName is null, or fileName is empty.
     */
    @NonNull
    public static File getCacheFile(Context context, String fileName) {
        File cacheDir = context.getCacheDir();
        // An empty name is rejected so the result is never the cache directory itself.
        if (cacheDir == null || fileName == null || fileName.length() <= 0)
            throw new IllegalArgumentException("file is null");
        return new File(cacheDir, fileName);
    }

    public static String getFileProviderAuthority() {
        return "example.android.zenvirex.provider";
    }

    /**
     * Get the relative path of the file converted from the absolute path
     * which points the external directory.
     *
     * @param file a file
     * @return the relative path. null if the file does not point the external directory, or that
     *         directory is unavailable.
     */
    public static String getRelativePath(File file) {
        File externalRoot = getExternalRoot();
        if (externalRoot == null)
            return null;
        String[] filePaths = FileUtils.splitFilePath(file);
        String[] externalPaths = FileUtils.splitFilePath(externalRoot);
        // The file must lie strictly below the root; the root itself gives null.
        if (filePaths.length <= externalPaths.length)
            return null;

        // Whole path components are compared, not string prefixes.
        for (int i = 0; i < externalPaths.length; ++i)
            if (!externalPaths[i].equals(filePaths[i]))
                return null;

        int index = externalPaths.length;
        StringBuilder sb = new StringBuilder();
        while (index < filePaths.length) {
            sb.append(filePaths[index]).append(File.separatorChar);
            ++index;
        }

        // Drops the trailing separator. With root /a/b and file /a/b/c/d.jpg, the result is
        // "c/d.jpg".
        if (sb.length() > 0)
            sb.delete(sb.length() - 1, sb.length());

        return sb.toString();
    }

    public static File getExternalRoot() {
        if (CacheDirs.isStorageMounted()) {
            File extRoot = Environment.getExternalStorageDirectory();
            // Use the root only when it is not reported as unusable.
            if (!CacheDirs.isScopedStorage(extRoot))
                return extRoot;
        }
        // Null when storage is not mounted or reported unusable, so callers must check.
        return null;
    }

    public static File getBackupCsvFile(Context context) {
        return CacheDirs.getMemoFile(context, "backup.csv");
    }

    public static File getThumbnailFile(Context context, File target) {
        String file = target.getAbsolutePath();
        // Turns the absolute path into one flat name, for example "/x/y.jpg" becomes
        // "_x_y_jpg.png".
        String fileName = file.replace(File.separatorChar, '_').replace('.', '_') + ".png";
        return CacheDirs.getThumbnailFile(context, fileName);
    }

    public static boolean hasImageFile(String path) {
        File externalRoot = BackupFileUtils.getExternalRoot();
        boolean ret = false;
        if (externalRoot != null && path != null && path.length() > 0) {
            String extPath = externalRoot.getPath();
            // Returns true at the first existing segment whose MIME type is image/. Empty segments
            // are skipped, and a null root or empty path gives false.
            for (String s : path.split(CardProvider.pathSeparator)) {
                if (s != null && s.length() > 0) {
                    File f = new File(extPath, s);
                    // Lowercasing and leading \s* let case or leading spaces in the MIME type
                    // still match.
                    if (f.exists() && FileShareHelper.getMimeType(f).toLowerCase(Locale.ENGLISH).matches("\\s*image/.+")) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }
}
