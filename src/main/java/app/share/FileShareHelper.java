/*
 * Builds and starts implicit intents that share or open files, and maps between files, URIs and
 * MIME types. Sharing and viewing turn files into URIs through getUriForFile and derive MIME types
 * from file names, then grant the receiving app read and write access to those URIs.
 * getFileFromUri goes the other way, resolving file and content URIs to a filesystem path.
 */
package app.share;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileShareHelper {

    public static Uri getUriForFile(Context context, @NonNull File file, String fileProvider) {
        // Below N a plain file URI is used; from N on the file must lie under a path the
        // FileProvider with authority fileProvider is configured to serve.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(context, fileProvider, file);
    }

    public static String getMimeType(File target) {
        return getMimeTypeFromName(target.getName(), File.separatorChar);
    }

    public static String getMimeTypeFromName(String pathname, char pathSeparator) {
        if ( pathname == null ) {
            throw new IllegalArgumentException();
        }
        String extension = FileUtils.getExtension(pathname, pathSeparator);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Unknown or empty extensions fall back to the wildcard type so the intent still carries a
        // type.
        if ( mimeType == null || mimeType.length() == 0 ) {
            mimeType = "*/*";
        }
        return mimeType;
    }

    public static void shareFiles(Context context, String fileProvider, File[] targets, String subject, String text) {
        Intent intent = new Intent();

        // With no files the intent becomes a plain-text send carrying only the subject and text.
        if ( targets != null && targets.length != 0 ) {
            if ( targets.length == 1 ) {
                intent.setAction(Intent.ACTION_SEND);
                File target = targets[0];
                intent.setType(FileShareHelper.getMimeType(target));

                Uri uri = FileShareHelper.getUriForFile(context, target, fileProvider);
                if ( uri != null ) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The files may differ in type, so the wildcard type is used, as in
                // getMimeTypeFromName.
                intent.setType("*/*");
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for ( File target : targets ) {
                    Uri uri = FileShareHelper.getUriForFile(context, target, fileProvider);
                    if ( uri != null ) {
                        uris.add(uri);
                    }
                }
                if ( uris.size() > 0 ) {
                    // If only one of several files produced a URI, it is sent as a single stream
                    // extra, as in the one-file case.
                    if ( uris.size() == 1 ) {
                        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    } else {
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                }
            }
            // The grant flags let the receiving app open the content URIs in the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }

        if ( subject != null ) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if ( text != null ) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // No chooser is shown; when no app handles the intent, the exception is printed and
        // nothing else happens.
        try {
            context.startActivity(intent);
        } catch ( ActivityNotFoundException ignored ) {
            ignored.printStackTrace();
        }
    }

    public static void viewUri(Context context, String fileProvider, @NonNull Uri target, String mimeType) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);

        // Data and type are set together because setting either one alone clears the other.
        intent.setDataAndType(target, mimeType);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch ( ActivityNotFoundException ignored ) {
            ignored.printStackTrace();
        }
    }

    public static void viewFile(Context context, String fileProvider, @NonNull File target) {
        String mimeType = getMimeType(target);
        viewFileAs(context, fileProvider, target, mimeType);
    }

    /**
     * Lets the caller override the type viewFile would derive from the extension.
     */
    public static void viewFileAs(Context context, String fileProvider, @NonNull File target,
                                  String mimeType) {
        Uri uri = getUriForFile(context, target, fileProvider);
        if ( uri == null ) {
            return;
        }

        viewUri(context, fileProvider, uri, mimeType);
    }

    public static File getFileFromUri(Context context, @NonNull Uri uri) {
        String scheme = uri.getScheme();
        if ( scheme != null ) {
            // A fixed English locale makes FILE or Content match without locale-specific case
            // rules.
            scheme = scheme.trim().toLowerCase(Locale.ENGLISH);
        }

        String path = null;

        if ( "file".equals(scheme) ) {
            path = uri.getPath();
        } else if ("content".equals(scheme)) {
            ContentResolver resolver = context.getContentResolver();
            // Reads the DATA column of the first row; the value can be null, and other schemes
            // return null directly.
            Cursor cursor = resolver.query(uri, new String[]{ MediaStore.Images.ImageColumns.DATA },
                    null, null,null);
            if ( cursor != null ) {
                if ( cursor.getCount() > 0 ) {
                    cursor.moveToFirst();
                    int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if ( column >= 0 ) {
                        path = cursor.getString(column);
                    }
                }
                cursor.close();
            }
        }

        if ( path != null ) {
            return new File(path);
        } else {
            return null;
        }
    }
}
