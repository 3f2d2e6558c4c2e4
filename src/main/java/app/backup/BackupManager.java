/*
 * Backs up and restores the card table as UTF-8, comma-separated CSV files, using dialogs for
 * choices and background task chains for the work. The public entry points show a dialog or check
 * settings, and a confirmed choice reaches one of the private start methods. Each start method
 * builds a TaskChainFragment holding a single exporter or importer task and shows it under a fixed
 * tag. Those tags also serve as a running-job check: finding a fragment by tag means that job is
 * still attached. Auto-backup state lives in one cached AutoBackupSettings that commits to
 * preferences before changing its fields. Any activity that reaches a dialog here must implement
 * DialogHost.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.cards.csv.CardTableExporter;
import app.cards.csv.CardTableImporter;
import app.share.CacheDirs;
import app.dialog.DialogHost;
import app.dialog.DialogPresenter;
import app.filedialog.CheckBoxDialog;
import app.filedialog.FileChooserDialog;
import app.filedialog.MessageDialog;
import app.csv.provider.CursorCsvUpdater;
import app.csv.provider.ProviderCsvUpdater;
import app.task.fragment.TaskChainFragment;

import file.walk.FileNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.gr.java_conf.yamato.android.zenvirex.R;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.loader.CardLoader;

public class BackupManager {
    /**
     * Gives the dialog presenters the activity as a DialogHost. An activity that doesn't implement
     * it fails at once with IllegalArgumentException, before any dialog is built.
     */
    private static DialogHost asDialogHost(Activity activity) {
        if (activity instanceof DialogHost) {
            return (DialogHost)activity;
        }
        throw new IllegalArgumentException("activity cannot become DialogCloser");
    }
    /**
     * Exports all provider rows, with no selection and ordered by _id ascending, to exportFile,
     * staging through the "write-table-task" cache work file. Unlike startBackup, it reports
     * through resultId and shows no result dialog, so the user sees no popup. Its fragment tag is
     * the one autoBackup looks up to avoid starting a second run.
     */
    private static void startAutoBackup(AppCompatActivity activity, int resultId, File exportFile) {
        File tmpFile = CacheDirs.getWorkFile(activity, "write-table-task");
        TaskChainFragment fr = new TaskChainFragment();
        fr.setResultId(resultId);
        fr.setProgressStyle(0);
        fr.setShowResultDialog(false);
        CursorCsvUpdater task = new CardTableExporter(
                exportFile, tmpFile, BackupFileUtils.UTF8, ',');
        task.setSource(activity.getContentResolver(), CardProvider.CONTENT_URI,
                CardProvider.CONTENT_URI.getAuthority());
        // Ordering by _id ascending writes rows in the same order on every backup.
        task.setQuery(CardLoader.columnsFor(100), null, null, "_id asc");
        fr.addTask(task);
        fr.showFragment(activity.getSupportFragmentManager(),
                "tag_bg_fragment_auto_backup");
    }
    /**
     * Starts a silent export to the saved auto-backup path, but only when auto-backup is on and no
     * auto-backup fragment is attached. The flag and path come from the cached settings, so they
     * reflect the last successful saveAutoBackup and not preference edits made elsewhere.
     */
    public static void autoBackup(AppCompatActivity activity, int resultId) {
        AutoBackupSettings settings = BackupManager.getSettings(activity);
        if (!settings.isEnabled()) {
            //自動バックアップが無効ならすることはない
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag("tag_bg_fragment_auto_backup") != null) {
            //バックアップが実行中ならすることはない
            return;
        }
        startAutoBackup(activity, resultId, new File(settings.getFilePath()));
    }
    /**
     * Runs the same export as startAutoBackup, but shows a result dialog and uses its own tag.
     * disableAutoBackup checks that tag before starting a final backup. Both exports share the
     * same work file name.
     */
    private static void startBackup(AppCompatActivity activity, File exportFile) {
        File tmpFile = CacheDirs.getWorkFile(activity, "write-table-task");
        TaskChainFragment fr = new TaskChainFragment();
        fr.setShowResultDialog(true);
        CursorCsvUpdater task = new CardTableExporter(
                exportFile, tmpFile,
                BackupFileUtils.UTF8, ',');
        task.setSource(activity.getContentResolver(), CardProvider.CONTENT_URI,
                CardProvider.CONTENT_URI.getAuthority());
        task.setQuery(CardLoader.columnsFor(100), null, null, "_id asc");
        fr.addTask(task);
        fr.showFragment(activity.getSupportFragmentManager(), "tag_bg_fragment_backup");
    }
    /**
     * Imports csvFile into the card provider with the table cleared first, so a restore replaces
     * the cards instead of merging into them. '!' is passed to the importer as its comment
     * character.
     */
    private static void startRestore(AppCompatActivity activity, File csvFile) {
        TaskChainFragment fr = new TaskChainFragment();
        fr.setShowResultDialog(true);
        ProviderCsvUpdater task = new CardTableImporter(csvFile, BackupFileUtils.UTF8, ',');
        task.setTarget(activity.getContentResolver(), CardProvider.CONTENT_URI,
                CardProvider.CONTENT_URI.getAuthority());
        task.setClearFirst(true);
        task.setCommentChar('!');
        fr.addTask(task);
        fr.showFragment(activity.getSupportFragmentManager(), "tag_bg_fragment_restore");
    }
    /**
     * Copies the content behind uri into a cache file, then imports that file with the same
     * settings as startRestore. A null uri or resolver, or any failure while opening, reading,
     * writing or closing, shows a failure toast and starts no import, so the table isn't cleared.
     */
    private static void restoreFromUri(AppCompatActivity activity, Uri uri) {
        ContentResolver resolver = activity.getContentResolver();
        if (uri == null || resolver == null) {
            Toast.makeText(activity, R.string._failed_, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name is fixed, so each restore from a uri overwrites the previous copy.
        File tmpFile = BackupFileUtils.getCacheFile(activity, "restore_tmp.csv");
        boolean isFailed = false;
        // Copy buffer of 0x100000 bytes, that is 1 MiB, allocated on each call.
        byte[] buf = new byte[0x100000];
        InputStream is = null;
        OutputStream os = null;
        try {
            is = resolver.openInputStream(uri);
            // ContentResolver.openInputStream may return null. Throwing here sends that case down
            // the same failure path as an I/O error.
            if (is == null) {
                throw new IOException("couldn't open uri");
            }
            is = new BufferedInputStream(is);
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            int len;
            // Copies until read returns -1, writing only the len bytes each read filled. For
            // example, a 2.5 MiB source needs at least three reads, since no read returns more
            // than 1 MiB.
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only marks the failure; the finally block still closes both streams before the
            // toast.
            isFailed = true;
        } finally {
            // Each stream is closed separately so a failing close on one still lets the other
            // close. A failing close of the copy, which flushes its last bytes, marks it as failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isFailed = true;
                }
            }
        }
        if (isFailed) {
            Toast.makeText(activity, R.string._failed_, Toast.LENGTH_SHORT).show();
            return;
        }
        // The import starts only after the copy is complete and closed, so it never reads a partly
        // written file.
        TaskChainFragment fr = new TaskChainFragment();
        fr.setShowResultDialog(true);
        ProviderCsvUpdater task = new CardTableImporter(tmpFile, BackupFileUtils.UTF8, ',');
        task.setTarget(activity.getContentResolver(), CardProvider.CONTENT_URI,
                CardProvider.CONTENT_URI.getAuthority());
        task.setClearFirst(true);
        task.setCommentChar('!');
        fr.addTask(task);
        fr.showFragment(activity.getSupportFragmentManager(), "tag_bg_fragment_restore_uri");
    }
    /**
     * Created on first use and then shared for the whole process. Only the first context passed is
     * used to read preferences.
     */
    private static AutoBackupSettings settings;
    public static AutoBackupSettings getSettings(Context context) {
        if (settings == null) {
            settings = new AutoBackupSettings(context);
        }
        return settings;
    }
    /**
     * Keeps an in-memory copy of the three auto-backup preferences. Each setter commits first and
     * updates its fields only when the commit succeeds, so after a failed write the fields still
     * match what is stored.
     */
    public static class AutoBackupSettings {
        private boolean enabled, backupWhenDisabled;
        private String filePath;
        private AutoBackupSettings(Context context) {
            SharedPreferences p = BackupPreferences.getPreferences(context);
            // Defaults when nothing is stored: auto-backup off, path "auto_backup.csv", no final
            // backup on disable.
            enabled = p.getBoolean("key_auto_backup", false);
            filePath = p.getString("key_auto_backup_file_path",
                    "auto_backup.csv");
            backupWhenDisabled = p.getBoolean(
                    "key_backup_when_auto_backup_disabled", false);
        }
        public String getFilePath() {
            return filePath;
        }
        public boolean isEnabled() {
            return enabled;
        }
        /**
         * Writes the enabled flag and the path in one commit and returns whether the commit
         * succeeded. Turning it on also stores the path under key_backup_file_path. Turning it off
         * with a null path, as disableAutoBackup does, stores a null path.
         */
        public boolean saveAutoBackup(Context context, boolean on, String fileName) {
            SharedPreferences p = BackupPreferences.getPreferences(context);
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean("key_auto_backup", on);
            editor.putString("key_auto_backup_file_path", fileName);
            if (on) {
                editor.putString("key_backup_file_path", fileName);
            }
            // commit writes synchronously and reports success, which lets the fields follow the
            // stored values.
            if (editor.commit()) {
                enabled = on;
                filePath = fileName;
                return true;
            } else {
                return false;
            }
        }
        /**
         * Stores the disable dialog's checkbox state, which sets the checkbox the next time that
         * dialog opens.
         */
        public boolean setBackupWhenDisabled(Context context, boolean b) {
            SharedPreferences p = BackupPreferences.getPreferences(context);
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean("key_backup_when_auto_backup_disabled", b);
            if (editor.commit()) {
                backupWhenDisabled = b;
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Opens a save-file chooser limited to .csv files, starting at the memo cache directory with
     * the last backup path, or the default backup file, preselected. It returns with no feedback
     * if either of those is null. If auto-backup is on, it shows the disable dialog instead and
     * returns. The normal save button starts a one-off backup, and the alternate button hands the
     * chosen file to enableAutoBackup.
     */
    public static void backupToSdCard(final AppCompatActivity activity, final boolean updateMenu) {
        File lastDir = CacheDirs.getMemoCacheDir(activity), dir = null;
        SharedPreferences prefs = BackupPreferences.getPreferences(activity);
        String lastPath = BackupPreferences.getBackupFilePath(prefs);
        if (lastPath == null) {
            dir = BackupFileUtils.getBackupFile(activity);
        } else {
            dir = new File(lastPath);
        }
        if (lastDir == null || dir == null) {
            return;
        }
        if (getSettings(activity).isEnabled()) {
            //自動バックアップが有効なら実行しない
            disableAutoBackup(activity, updateMenu);
            return;
        }
        DialogHost closer = asDialogHost(activity);
        FileChooserDialog dialog = new FileChooserDialog(activity, closer, R.string.title_backup_to_sd, lastDir);
        dialog.setMode(FileChooserDialog.DialogType.saveExFile);
        dialog.setExtensionFilter("csv");
        dialog.setAuthority(BackupFileUtils.getFileProviderAuthority());
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.OPEN_FILE);
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.SHARE_FILE);
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.DELETE_ITEM);
        // Details on files; new folder and details on folders.
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.ITEM_INFO);
        dialog.addLongPressOps(FileChooserDialog.SelectionFlags.CREATE_FOLDER);
        dialog.addLongPressOps(FileChooserDialog.SelectionFlags.ITEM_INFO);
        dialog.setScrollMode(FileChooserDialog.ScrollMode.HORIZONTAL);
        dialog.setUseAppCompat(true);
        dialog.setSaveCallback(new FileChooserDialog.NameCallback() {
            @Override
            public void onNameChosen(FileNode currentDir, String name, boolean replace) {
                // When replace is true this callback does nothing, so no backup starts and the
                // path is not recorded.
                if (replace) return;
                File file = new File(currentDir.getPath(), name);
                // The path is recorded right after the backup is started, before its result is
                // known.
                startBackup(activity, file);
                SharedPreferences prefs = BackupPreferences.getPreferences(activity);
                BackupPreferences.setBackupFilePath(prefs, file.getPath());
            }
        });
        dialog.setSaveAltCallback(new FileChooserDialog.NameCallback() {
            @Override
            public void onNameChosen(FileNode currentDir, String name, boolean replace) {
                if (replace) return;
                // Only asks for confirmation; auto-backup is turned on in enableAutoBackup's OK
                // handler.
                enableAutoBackup(activity, new File(currentDir.getPath(), name), updateMenu);
            }
        });
        dialog.setAlternateButtonRes(R.string._auto_);
        dialog.setOverwriteCheckFlag(false);
        dialog.selectFileNow(dir);
        DialogPresenter presenter = new DialogPresenter(closer, dialog);
        presenter.show();
    }
    /**
     * With no stored path, it turns auto-backup off without a dialog. Otherwise it shows a
     * confirmation with a checkbox for a final backup. On OK it turns auto-backup off and stores
     * the checkbox state. If the box is checked, it starts a backup to the old auto-backup path,
     * unless a manual or auto backup fragment is already attached.
     */
    public static void disableAutoBackup(final AppCompatActivity activity, final boolean updateMenu) {
        String path = getSettings(activity).getFilePath();
        if (path == null) {
            // A failed commit here is silent: no toast is shown and the menu is not refreshed.
            if (getSettings(activity).saveAutoBackup(activity, false, null)) {
                if (updateMenu) {
                    activity.invalidateOptionsMenu();
                }
                return;
            } else {
                return;
            }
        }
        // Captured before the dialog, because confirming stores a null path and this copy is then
        // the only record of the old location.
        final String filePath = path;
        // Reads the field directly; it is private, but the code is inside the enclosing class, so
        // the access compiles.
        final boolean doBackup = getSettings(activity).backupWhenDisabled;
        final CheckBoxDialog dialog = new CheckBoxDialog(activity,
                R.string.title_disable_auto_backup, R.string.message_disable_auto_backup,
                R.string.message_last_backup, null);
        dialog.setButtons(R.string._ok_, R.string._cancel_, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        BackupManager.AutoBackupSettings settings = getSettings(activity);
                        if (settings.saveAutoBackup(activity, false, null)) {
                            boolean b = dialog.getCheckBox().isChecked();
                            // The result of this commit is ignored, and the backup below still
                            // follows the checkbox.
                            getSettings(activity).setBackupWhenDisabled(activity, b);
                            FragmentManager manager = activity.getSupportFragmentManager();
                            // The final backup is skipped while either backup fragment is
                            // attached, because both exports use the same work file.
                            if (b) {
                                //即座にバックアップをとる
                                if (manager.findFragmentByTag("tag_bg_fragment_backup") == null
                                        && manager.findFragmentByTag("tag_bg_fragment_auto_backup") == null) {
                                    BackupManager.startBackup(activity, new File(filePath));
                                }
                            }
                            if (updateMenu) {
                                activity.invalidateOptionsMenu();
                            }
                        } else {
                            Toast.makeText(activity, R.string._failed_, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Presets the checkbox to the choice stored by the previous confirmation.
        dialog.setChecked(doBackup);
        dialog.setUseAppCompat(true);
        DialogPresenter presenter = new DialogPresenter(asDialogHost(activity), dialog);
        presenter.show();
    }
    /**
     * Asks to confirm turning auto-backup on for file and shows its path in the dialog. On OK it
     * commits the flag and path, or shows a failure toast if the commit fails. No backup starts
     * here; the first one runs at the next autoBackup call.
     */
    public static void enableAutoBackup(final AppCompatActivity activity, File file, final boolean updateMenu) {
        final String path = file.getPath();
        MessageDialog dialog = new MessageDialog(activity, R.string.title_enable_auto_backup, R.string.message_enable_auto_backup);
        dialog.setButtons(R.string._ok_, R.string._cancel_, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                BackupManager.AutoBackupSettings settings = getSettings(activity);
                if (settings.saveAutoBackup(activity, true, path)) {
                    if (updateMenu) {
                        activity.invalidateOptionsMenu();
                    }
                } else {
                    Toast.makeText(activity, R.string._failed_, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The layout must contain a TextView with id text, or findViewById returns null and
        // setText fails.
        dialog.setLayout(R.layout.text_show_filename, new MessageDialog.ViewInflatedListener() {
            @Override
            public void onInflated(View view) {
                TextView text = view.findViewById(R.id.text);
                text.setText(path);
            }
        });
        dialog.setUseAppCompat(true);
        DialogPresenter presenter = new DialogPresenter(asDialogHost(activity), dialog);
        presenter.show();
    }
    /**
     * Mirrors backupToSdCard, with the same directories, null checks and auto-backup check, but
     * opens the chooser in select-file mode and restores the chosen CSV.
     */
    public static void restoreFromSdCard(final AppCompatActivity activity, final boolean updateMenu) {
        File lastDir = CacheDirs.getMemoCacheDir(activity), dir = null;
        String lastPath = BackupPreferences.getBackupFilePath(BackupPreferences.getPreferences(activity));
        if (lastPath == null) {
            dir = BackupFileUtils.getBackupFile(activity);
        } else {
            dir = new File(lastPath);
        }
        if (lastDir == null || dir == null) {
            return;
        }
        if (getSettings(activity).isEnabled()) {
            //自動バックアップが有効なら実行しない
            disableAutoBackup(activity, updateMenu);
            return;
        }
        DialogHost closer = asDialogHost(activity);
        FileChooserDialog dialog = new FileChooserDialog(activity, closer,
                R.string.title_restore_from_sd, lastDir);
        dialog.setMode(FileChooserDialog.DialogType.selectFile);
        dialog.setExtensionFilter("csv");
        dialog.setAuthority(BackupFileUtils.getFileProviderAuthority());
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.OPEN_FILE);
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.SHARE_FILE);
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.DELETE_ITEM);
        // Details on files; new folder and details on folders.
        dialog.addSelectionOps(FileChooserDialog.SelectionFlags.ITEM_INFO);
        dialog.addLongPressOps(FileChooserDialog.SelectionFlags.CREATE_FOLDER);
        dialog.addLongPressOps(FileChooserDialog.SelectionFlags.ITEM_INFO);
        dialog.setScrollMode(FileChooserDialog.ScrollMode.HORIZONTAL);
        dialog.setUseAppCompat(true);
        dialog.setSelectCallback(new FileChooserDialog.NodesCallback() {
            @Override
            public void onNodesChosen(FileNode[] nodes) {
                // Only the first chosen node is used, so the chooser must deliver at least one.
                String path = nodes[0].getPath();
                startRestore(activity, new File(path));
                SharedPreferences prefs = BackupPreferences.getPreferences(activity);
                // The restored file's path becomes the preselection for the next backup or restore
                // chooser.
                BackupPreferences.setBackupFilePath(prefs, path);
            }
        });
        dialog.selectFileNow(dir);
        DialogPresenter presenter = new DialogPresenter(closer, dialog);
        presenter.show();
    }
    /**
     * Asks before restoreFromUri, since that clears the card table. Any button other than the
     * positive one leaves the data unchanged.
     */
    public static void confirmRestoreFromUri(final AppCompatActivity activity, final Uri uri) {
        MessageDialog dialog = new MessageDialog(activity, R.string.title_restore_from_uri,
                R.string.message_confirm_restore_from_uri);
        dialog.setButtons(R.string._ok_, R.string._cancel_, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                BackupManager.restoreFromUri(activity, uri);
            }
        });
        dialog.setUseAppCompat(true);
        DialogPresenter presenter = new DialogPresenter(asDialogHost(activity), dialog);
        presenter.show();
    }
}
