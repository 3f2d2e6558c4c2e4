/*
 * Holds a card being edited: the category, title and description fields, plus the color, card id,
 * update flag and set of linked file names, all exposed to the host through BackupJob. Text
 * watchers on the three fields call markModified while the fragment is resumed, and markUnmodified
 * resets the flag. Non-view values live in CardEditState, which is built in onCreateView from the
 * saved bundle and written back in onSaveInstanceState. Both the view-backed and the state-backed
 * accessors therefore need onCreateView to have run first. The host must implement FragmentBridge
 * and DialogHost.
 */
package app.zenvirex.cardlist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.backup.BackupFileUtils;
import app.backup.BackupJob;
import app.zenvirex.fragmentbridge.FragmentBridge;
import app.dialog.DialogHost;
import app.dialog.DialogPresenter;
import app.filedialog.BaseDialog;
import app.filedialog.ListDialog;
import app.util.RegexUtil;
import jp.gr.java_conf.yamato.android.zenvirex.R;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;

public class EditCardFragment extends Fragment implements BackupJob {
    /**
     * Both host references are set in onAttach and become null after onDetach.
     */
    private FragmentBridge bridge;
    private DialogHost dialogManager;
    private EditText descriptionEdit;
    private EditText titleEdit;
    private EditText categoryEdit;
    private ViewGroup rootView;
    /**
     * Shows the count of non-whitespace characters in the description as "(n)" while counting is
     * enabled.
     */
    private TextView countText;
    /**
     * Read from preferences in onCreateView and again in reloadPreferences(). When false, the
     * description watcher leaves countText untouched.
     */
    private boolean countCharacters = false;
    private CardEditState state;

    /**
     * True only between onResume and onPause. Text set while the fragment is not resumed,
     * including text the framework restores into the fields before onResume, does not mark the
     * screen modified.
     */
    private boolean resumed;

    public static EditCardFragment newInstance() {
        return new EditCardFragment();
    }

    private void showCategoryDialog() {
        String[] names = bridge.getCategoryNames();
        int count = names.length;
        final String[] labels = new String[count];
        // Records the last empty name. When there is none, it stays -1 and never matches a chosen
        // index.
        int zeroPos = -1;
        for (int i = 0; i < count; i++) {
            if (names[i].length() > 0) {
                labels[i] = names[i];
            } else {
                labels[i] = getString(R.string.item_no_name);
                zeroPos = i;
            }
        }

        final int pos = zeroPos;

        BaseDialog listDialog = new ListDialog(getActivity(), R.string.title_select_category, labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name is shown with the no-name label but written back as "". For
                // example, names {"", "A"} give labels {no-name label, "A"}, so choosing 0 sets ""
                // and choosing 1 sets "A".
                String name = (which == pos) ? "" : labels[which];
                // Setting the text fires categoryWatcher, which can mark the screen modified.
                categoryEdit.setText(name);
            }
        });
        // AppCompat styling follows the host's category filter state.
        listDialog.setUseAppCompat(bridge.isCategoryFiltered());
        DialogPresenter selectDialog = new DialogPresenter(dialogManager, listDialog);
        selectDialog.show();
    }

    @Override
    public boolean isUpdating() {
        // Returns the updatingCard flag, which setUpdating writes.
        return this.state.updatingCard;
    }

    @Override
    public boolean isInTouchMode() {
        // rootView is assigned in onCreateView, so this assumes the view exists.
        return this.rootView.isInTouchMode();
    }

    @Override
    public long getCardId() {
        // Returns the updatingId value, which setCardId writes.
        return this.state.updatingId;
    }

    @Override
    public boolean clearFieldFocus() {
        // Clears the focus of whichever edit field holds it; false if none does
        if (categoryEdit.hasFocus()) {
            // Fields are checked in the order category, title, description, and only the first
            // focused one is cleared.
            categoryEdit.clearFocus();
        } else if (titleEdit.hasFocus()) {
            titleEdit.clearFocus();
        } else if (descriptionEdit.hasFocus()) {
            descriptionEdit.clearFocus();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void markUnmodified() {
        // Marks the edit screen and the category as unmodified
        state.editModified = false;
        state.categoryModified = false;
    }

    @Override
    public boolean isEditModified() {
        return state.editModified;
    }

    @Override
    public String getFileNames() {
        // Names are joined with CardProvider.pathSeparator in HashSet iteration order.
        return state.joinFiles();
    }

    @Override
    public void setCardId(long id) {
        state.updatingId = id;
    }

    @Override
    public void setUpdating(boolean updating) {
        state.updatingCard = updating;
    }

    public void clearFiles() {
        state.clearFiles();
    }

    @Override
    public String getTitle() {
        return titleEdit.getText().toString();
    }

    @Override
    public boolean isCategoryModified() {
        // True while the category text differs from initialCategory, set by setInitialCategory.
        return state.categoryModified;
    }

    @Override
    public void setTitle(String title) {
        // Fires titleWatcher, so when resumed this counts as an edit.
        titleEdit.setText(title);
    }

    @Override
    public void setInitialCategory(String category) {
        // Does not re-evaluate categoryModified. Only the next category text change compares
        // against this value, so call it before setCategory to avoid flagging the loaded value.
        state.initialCategory = category;
    }

    @Override
    public String getCategory() {
        return categoryEdit.getText().toString();
    }

    @Override
    public void setCategory(String category) {
        // Fires categoryWatcher, which updates categoryModified right away.
        categoryEdit.setText(category);
    }

    public void resetColor() {
        state.resetColor();
    }

    @Override
    public void setColor(int color) {
        state.color = color;
    }

    @Override
    public int getColor() {
        return state.color;
    }

    @Override
    public void addFile(File file) {
        state.addFile(file);
    }

    @Override
    public void setFileNames(String fileNames) {
        // Replaces the whole set; null or empty input leaves it empty.
        state.loadFiles(fileNames);
    }

    @Override
    public void reloadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        countCharacters = preferences.getBoolean(getString(R.string.pref_key_enable_count_characters), false);
        // Turning counting off clears the label at once. Turning it on shows nothing until the
        // description next changes, because the count is computed only in the watcher.
        if (!countCharacters) {
            countText.setText("");
        }
    }

    /**
     * Runs only on the first edit after a reset. The category refresh fires once until
     * markUnmodified() clears editModified again.
     */
    @Override
    public void markModified() {
        if (!state.editModified) {
            state.editModified = true;
            bridge.refreshCategories();
        }
    }

    /**
     * The setText calls fire the watchers. If resumed, they can call markModified() and mark the
     * screen modified.
     */
    @Override
    public void clear() {
        categoryEdit.setText("");
        titleEdit.setText("");
        descriptionEdit.setText("");
        // Color and file changes go straight to the state without any watcher, so on their own
        // they never mark the screen modified.
        resetColor();
        clearFiles();
    }

    private TextWatcher titleWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any title change while resumed counts as an edit, even one back to the original
            // text.
            if (resumed) {
                markModified();
            }
        }
    };

    private TextWatcher descriptionWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (resumed) {
                markModified();
            }
            // Counting runs whether or not the fragment is resumed. For example, "a b\nc" has
            // three non-whitespace characters and is shown as "(3)".
            if (countCharacters) {
                String text = s.toString();
                int length = 0;
                for (int i = 0; i < text.length(); i++) {
                    if (!Character.isWhitespace(text.charAt(i))) {
                        length++;
                    }
                }
                countText.setText("(" + Integer.toString(length) + ")");
            }
        }
    };

    private TextWatcher categoryWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String category = s.toString();
            // TextUtils.equals treats two nulls as equal but null and "" as different. With the
            // default null initial category, even an empty field counts as modified.
            state.categoryModified = !TextUtils.equals(category, state.initialCategory);
            // Unlike title and description, a category edit that returns to the initial value does
            // not call markModified().
            if (resumed && state.categoryModified) {
                markModified();
            }
        }
    };


    @Override
    public void setDescription(String description) {
        // Fires descriptionWatcher, which also refreshes the character count.
        descriptionEdit.setText(description);
    }

    @Override
    public String getDescription() {
        return descriptionEdit.getText().toString();
    }

    @Override
    public void removeFile(File file) {
        state.removeFile(file);
    }

    @Override
    public void focusTitle() {
        titleEdit.requestFocus();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message that names the missing interface.
            bridge = (FragmentBridge) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentBridge");
        }
        try {
            dialogManager = (DialogHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogHost");
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        countCharacters = preferences.getBoolean(getString(R.string.pref_key_enable_count_characters), false);
        // Rebuilt on every view creation. Without a saved bundle it starts from defaults, even if
        // an earlier view of this fragment held values.
        state = new CardEditState(savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_edit_card, container, false);
        categoryEdit = rootView.findViewById(R.id.ed_category);
        titleEdit = rootView.findViewById(R.id.ed_title);
        descriptionEdit = rootView.findViewById(R.id.ed_description);
        countText = rootView.findViewById(R.id.text_number);
        // The watchers are added before resumed is reset, so they already see text set from here
        // on, but they mark nothing modified until onResume.
        categoryEdit.addTextChangedListener(categoryWatcher);
        titleEdit.addTextChangedListener(titleWatcher);
        descriptionEdit.addTextChangedListener(descriptionWatcher);
        resumed = false;

        rootView.findViewById(R.id.btn_select_category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditCardFragment.this.showCategoryDialog();
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        bridge = null;
        dialogManager = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        state.saveState(outState);
    }

    private static final class CardEditState {
        /**
         * A null default means no initial category until setInitialCategory is called.
         */
        private static final String DEFAULT_CATEGORY = null;

        /**
         * Set by the first edit while resumed and cleared only by markUnmodified.
         */
        private boolean editModified;
        private boolean categoryModified;
        private boolean updatingCard;
        private long updatingId;
        private String initialCategory;
        private int color;
        /**
         * Relative file names, without duplicates and in no particular order.
         */
        private Set<String> files;

        private CardEditState(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                editModified = savedInstanceState.getBoolean("key_is_edit_screen_modified", false);
                categoryModified = savedInstanceState.getBoolean("key_is_category_modified", false);
                updatingCard = savedInstanceState.getBoolean("key_is_updating_card", false);
                updatingId = savedInstanceState.getLong("key_updating_id", 0);
                initialCategory = savedInstanceState.getString("key_initial_category", DEFAULT_CATEGORY);
                color = savedInstanceState.getInt("key_color", 0);
                // The set must exist before loadFiles, which clears it first.
                files = new HashSet<>();
                loadFiles(savedInstanceState.getString("key_file1", null));
            } else {
                editModified = false;
                categoryModified = false;
                updatingCard = false;
                updatingId = 0;
                initialCategory = DEFAULT_CATEGORY;
                color = 0;
                files = new HashSet<>();
            }
        }

        private void addFile(File file) {
            // Stores only the name from BackupFileUtils.getRelativePath, not the full path. Null or empty
            // names are dropped.
            addFileName(BackupFileUtils.getRelativePath(file));
        }

        private void loadFiles(String tag) {
            clearFiles();
            if (tag != null && tag.length() > 0) {
                // String.split treats the separator as a regular expression. Empty entries are
                // dropped by addFileName.
                String[] names = tag.split(CardProvider.pathSeparator);
                for (int i = 0; i < names.length; i++) {
                    addFileName(names[i]);
                }
            }
        }

        private void addFileName(String name) {
            if (name != null && name.length() > 0) {
                files.add(name);
            }
        }


        private void clearFiles() {
            files.clear();
        }

        private void removeFile(File file) {
            String name = BackupFileUtils.getRelativePath(file);
            if (name != null && name.length() > 0) {
                // A name not in the set leaves it unchanged.
                this.files.remove(BackupFileUtils.getRelativePath(file));
            }
        }

        private String joinFiles() {
            return RegexUtil.join(files.toArray(new String[files.size()]), CardProvider.pathSeparator);
        }

        private void resetColor() {
            color = 0;
        }

        private void saveState(@NonNull Bundle outState) {
            outState.putBoolean("key_is_edit_screen_modified", editModified);
            outState.putBoolean("key_is_category_modified", categoryModified);
            outState.putBoolean("key_is_updating_card", updatingCard);
            outState.putLong("key_updating_id", updatingId);
            outState.putString("key_initial_category", initialCategory);
            outState.putInt("key_color", color);
            // Saved as one joined string and split again by loadFiles on restore. HashSet order
            // means the saved order can differ from the order files were added.
            outState.putString("key_file1", joinFiles());
        }
    }
}
