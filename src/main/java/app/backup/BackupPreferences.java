/*
 * Stores backup settings in the private zenvirex_preferences store: a backup file path, an enabled
 * flag and a first-selected file id. Callers get the store from getPreferences and pass it to each
 * getter or setter.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

public class BackupPreferences {
    /**
     * All three defaults are null, so a getter returns null for a key that was never written.
     */
    public static final String defaultBackupFilePath = null;
    public static final String defaultGdFileId = null;
    public static final String emptyValue = null;
    
    public static String getBackupFilePath(SharedPreferences preferences) {
        return preferences.getString("key_backup_file_path", defaultBackupFilePath);
    }
    
    public static boolean isGdEnabled(SharedPreferences preferences) {
        return preferences.getBoolean("key_gd_enabled", false);
    }
    
    public static String getGdFirstSelectedFileId(SharedPreferences preferences) {
        return preferences.getString("key_gd_first_selected_file_id", emptyValue);
    }
    
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("zenvirex_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each setter uses apply, which updates the in-memory values at once and writes to disk in the
     * background without reporting failure.
     */
    public static void setBackupFilePath(SharedPreferences preferences, String filePath) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("key_backup_file_path", filePath);
        editor.apply();
    }
    
    public static void setGdEnabled(SharedPreferences preferences, boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_gd_enabled", enabled);
        editor.apply();
    }
    
    public static void setGdFirstSelectedFileId(SharedPreferences preferences, String fileId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("key_gd_first_selected_file_id", fileId);
        editor.apply();
    }
}
