/*
 * Lists the image files linked to one card and lets each one be shared or unlinked. The card id
 * and a separator-joined list of relative file names come from the arguments, or from saved state
 * when there is some, and are held in AttachmentState. loadAttachments resolves each name under
 * the external root and passes the existing image files to setUris as file URIs. The picker
 * adapter then calls back through the implemented interfaces for the item menu, opening a file,
 * EXIF display entries and thumbnails. Unlinking a file pushes the remaining joined names to the
 * host through FragmentBridge.editFileLink.
 */
package app.zenvirex.cardlist;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backup.BackupFileUtils;
import app.zenvirex.fragmentbridge.FragmentBridge;
import app.dialog.DialogHost;
import app.dialog.DialogPresenter;
import app.filedialog.BaseDialog;
import app.filedialog.ListDialog;
import app.filedialog.MessageDialog;
import app.image.picker.EntryProvider;
import app.image.picker.sheet.gallery.PickerAdapter;
import app.image.picker.PickerBottomSheet;
import app.share.BitmapDecoder;
import app.share.FileShareHelper;
import app.util.RegexUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.gr.java_conf.yamato.android.zenvirex.R;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;

/**
 * Bottom sheet showing the image attachments of one card from the storage root. It lets each
 * attachment be sent or unlinked.
 */
public class AttachmentFragment extends PickerBottomSheet implements PickerAdapter.ItemHolder.ItemMenuListener, EntryProvider, PickerAdapter.OpenListener, PickerAdapter.ThumbnailLoader {
    /**
     * Set in onAttach and cleared in onDetach. The item menu and its confirmation dialog are both
     * shown through this host.
     */
    private DialogHost dialogManager;
    private FragmentBridge bridge;
    /**
     * Created in onCreateView, so every method that reads it assumes the view has already been
     * created.
     */
    private AttachmentState state;

    /**
     * file is the list of relative names joined with CardProvider.pathSeparator. AttachmentState
     * reads these two keys only when there is no saved state.
     */
    public static AttachmentFragment newInstance(long id, String file) {
        Bundle args = new Bundle();
        args.putLong("arg_id", id);
        args.putString("arg_file1", file);
        AttachmentFragment fragment = new AttachmentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing if the storage root is unavailable or no names are linked. Only existing
     * files whose MIME type starts with "image/" are listed.
     */
    private void loadAttachments() {
        File base = BackupFileUtils.getExternalRoot();
        if (base == null) {
            return;
        }
        if (state.files.size() > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            String dir = base.getPath();
            // The set is joined and split again with the same separator, which String.split treats
            // as a regular expression. Each name is resolved against base, so a name "img/a.png"
            // becomes base/img/a.png.
            String[] names = state.joinFiles().split(CardProvider.pathSeparator);
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null && names[i].length() > 0) {
                    File file = new File(dir, names[i]);
                    if (file.exists()) {
                        // Lowercasing with a fixed locale makes the match independent of case and
                        // of the device locale. The pattern also allows leading whitespace and
                        // needs at least one character after "image/", so "image/png" is listed
                        // and a bare "image/" is not.
                        String type = FileShareHelper.getMimeType(file).toLowerCase(Locale.ENGLISH);
                        if (type.matches("\\s*image/.+")) {
                            uris.add(Uri.fromFile(file));
                        }
                    }
                }
            }
            // Reached whenever at least one name is linked, so a card whose files are all missing
            // or not images still gets an empty list.
            setUris(uris);
        }
    }

    @Override
    public boolean showItemMenu(View view, final PickerAdapter adapter, final int position) {
        // If the URI does not map to a local file, no menu is shown and false is returned.
        final File file = FileShareHelper.getFileFromUri(this.getContext(), adapter.getUri(position));
        if (file == null) {
            return false;
        }

        ListDialog.ListItem send = new ListDialog.ListItem(getString(R.string.title_send)) {
            @Override
            protected void run() {
                Context context = AttachmentFragment.this.getContext();
                FileShareHelper.shareFiles(context, BackupFileUtils.getFileProviderAuthority(), new File[]{file}, null, null);
            }
        };

        ListDialog.ListItem delete = new ListDialog.ListItem(getString(R.string.title_delete)) {
            @Override
            protected void run() {
                // The URI is read when the delete item runs, at the position captured when the
                // menu was opened.
                final Uri uri = adapter.getUri(position);
                BaseDialog confirm = new MessageDialog(AttachmentFragment.this.getContext(),
                        R.string.title_remove_links, R.string.message_confirm_remove_linked_files);
                // This confirmation uses AppCompat styling only while the host reports a category
                // filter; the list dialog below always uses it.
                confirm.setUseAppCompat(bridge.isCategoryFiltered());
                confirm.setButtons(R.string._yes_, R.string._cancel_, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button unlinks; cancel or dismissal leaves the list
                        // and the links unchanged.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteAttachment(uri);
                        }
                    }
                });
                new DialogPresenter(dialogManager, confirm).show();
            }
        };

        BaseDialog dialog = new ListDialog(this.getContext(), 0, new ListDialog.ListItem[]{send, delete});
        dialog.setUseAppCompat(true);
        new DialogPresenter(dialogManager, dialog).show();
        return true;
    }

    /**
     * The URI leaves the displayed list even when it cannot be mapped to a file. In that case the
     * link and the thumbnail are left as they are. Only the cached thumbnail is deleted here, not
     * the image file.
     */
    private void deleteAttachment(Uri uri) {
        File file = FileShareHelper.getFileFromUri(getContext(), uri);
        removeUri(uri);
        if (file == null) {
            return;
        }
        File thumbnail = BackupFileUtils.getThumbnailFile(getContext(), file);
        if (thumbnail != null && thumbnail.exists()) {
            //noinspection ResultOfMethodCallIgnored
            thumbnail.delete();
        }
        state.removeFile(file);
        // The host gets the whole remaining set. For example, with {a.png, b.png}, unlinking b.png
        // sends "a.png", and an emptied set sends an empty join.
        bridge.editFileLink(state.cardId, state.joinFiles());
    }


    @Override
    public Map<String, PickerAdapter.ExifParser> getEntries() {
        Map<String, PickerAdapter.ExifParser> entries = new HashMap<>();
        // The one entry reformats the EXIF original date-time. "Y:M:D h:m:s" becomes "Y/M/D
        // h:m:s": only the first token's colons are replaced, and tokens after the second are
        // dropped.
        entries.put("exif_datetime_original", new PickerAdapter.ExifParser() {
            @Override
            public String parse(String value) {
                if (value == null) {
                    return "";
                }
                String[] tokens = value.split("\\s+");
                if (tokens.length == 1) {
                    return tokens[0].replace(':', '/');
                }
                if (tokens.length > 1) {
                    return tokens[0].replace(':', '/') + " " + tokens[1];
                }
                // Reached when splitting yields no tokens, for example when value is only
                // whitespace.
                return "";
            }
        });
        return entries;
    }

    @Override
    public void openFile(View view, PickerAdapter adapter, int position) {
        // Does nothing when the URI does not map to a file. Otherwise the file is opened through
        // the app's file provider authority.
        File file = FileShareHelper.getFileFromUri(getContext(), adapter.getUri(position));
        if (file != null) {
            FileShareHelper.viewFile(getContext(), BackupFileUtils.getFileProviderAuthority(), file);
        }
    }

    @Override
    public Bitmap loadThumbnail(ContentResolver resolver, Uri uri) {
        File file = FileShareHelper.getFileFromUri(getContext(), uri);
        if (file == null) {
            return null;
        }
        // The cache file is derived from the image file and may be null. When it is null, the
        // cache is neither read nor written.
        File cache = BackupFileUtils.getThumbnailFile(getContext(), file);
        if (cache != null && cache.exists()) {
            BufferedInputStream input = null;
            try {
                input = new BufferedInputStream(new FileInputStream(cache));
                // Whatever decodeStream returns is returned directly, including null, so a cache
                // file that exists is never decoded from the source again.
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The 192dp dimension is converted to pixels and passed as both the width and the height
        // bound.
        int size = this.getResources().getDimensionPixelSize(R.dimen.size_192dp);
        Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(resolver, uri, size, size, 0);
        // Nothing is cached when decoding fails or there is no cache file; the result of the
        // decode is returned either way.
        if (bitmap == null || cache == null) {
            return bitmap;
        }
        BufferedOutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(cache));
            // PNG keeps the thumbnail lossless. A failed write is only logged, and the decoded
            // bitmap is still returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host without FragmentBridge fails at attach time with a message naming the missing
            // interface, rather than failing later on first use.
            bridge = (FragmentBridge) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentBridge");
        }
        // A host without DialogHost is rejected with IllegalArgumentException.
        if (context instanceof DialogHost) {
            dialogManager = (DialogHost) context;
        } else {
            throw new IllegalArgumentException("couldn't resolve DialogCloser");
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The state must exist before loadAttachments reads its file set, and the URIs are set
        // before the superclass builds its view.
        this.state = new AttachmentState(savedInstanceState, this.getArguments());
        this.loadAttachments();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Host references are dropped so the fragment does not keep the activity after detaching.
        bridge = null;
        dialogManager = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current id and names under the "save_" keys. After recreation the list
        // therefore reflects unlinks made so far, not the original arguments.
        state.saveState(outState);
    }

    private static final class AttachmentState {
        /**
         * Stays -1 when neither bundle is present.
         */
        private long cardId = -1;
        /**
         * Relative file names, without duplicates and in no particular order.
         */
        private Set<String> files = new HashSet<>();

        /**
         * Saved state takes priority over the arguments. If neither exists, cardId stays -1 and
         * the file set stays empty.
         */
        private AttachmentState(Bundle savedInstanceState, Bundle arguments) {
            String value;
            if (savedInstanceState != null) {
                cardId = savedInstanceState.getLong("save_id", -1);
                value = savedInstanceState.getString("save_file1", null);
            } else if (arguments != null) {
                cardId = arguments.getLong("arg_id", -1);
                value = arguments.getString("arg_file1", null);
            } else {
                return;
            }
            // loadFiles clears the set first, and a null or empty value leaves it empty.
            loadFiles(value);
        }

        private void addFile(String name) {
            if (name != null && name.length() > 0) {
                files.add(name);
            }
        }

        private void clearFiles() {
            files.clear();
        }

        private String joinFiles() {
            // Join order follows HashSet iteration, so it can differ from the order the names were
            // given in.
            return RegexUtil.join(files.toArray(new String[files.size()]), CardProvider.pathSeparator);
        }

        /**
         * Matches by the name from BackupFileUtils.getRelativePath. A null or empty name leaves the set
         * unchanged.
         */
        private void removeFile(File file) {
            String name = BackupFileUtils.getRelativePath(file);
            if (name != null && name.length() > 0) {
                // A name not in the set leaves it unchanged.
                this.files.remove(BackupFileUtils.getRelativePath(file));
            }
        }

        private void saveState(@NonNull Bundle outState) {
            outState.putLong("save_id", cardId);
            outState.putString("save_file1", joinFiles());
        }

        private void loadFiles(String tag) {
            clearFiles();
            if (tag != null && tag.length() > 0) {
                // Empty entries from the split are dropped by addFile.
                String[] names = tag.split(CardProvider.pathSeparator);
                for (int i = 0; i < names.length; i++) {
                    addFile(names[i]);
                }
            }
        }
    }
}
