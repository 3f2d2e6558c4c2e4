/*
 * Shows the card list and routes user actions on it to the host activity through FragmentBridge.
 * onAttach captures the host as bridge. onCreateView reads display preferences and builds the
 * SlideListView, with a CardListAdapter inside a CursorAdapterWrapper. onActivityCreated then
 * starts two loaders: id 100 feeds card rows, optionally filtered by category, into that wrapper,
 * and id 200 reads categories for the bridge. Icon taps rewrite a card's color through the content
 * resolver, long taps act by the chosen preference mode, and double taps or Enter open the card.
 */
package app.zenvirex.cardlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;

import app.backup.BackupListener;
import app.backup.BackupFileUtils;
import app.zenvirex.fragmentbridge.FragmentBridge;
import app.query.loader.LoaderListener;
import jp.gr.java_conf.yamato.android.zenvirex.R;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;
import jp.gr.java_conf.yamato.android.zenvirex.provider.loader.CardLoader;
import jp.gr.java_conf.yamato.android.uilib.adapter.cursor.CursorAdapterWrapper;
import jp.gr.java_conf.yamato.android.uilib.slide.SlideListView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CardListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CardListFragment extends Fragment
        implements BackupListener {

    /**
     * Long-tap modes are chosen from the long-tap icon preference string. Unrecognized strings
     * fall back to MODE_LAST_MODIFIED.
     */
    private static final int MODE_LAST_MODIFIED = 0;
    private static final int MODE_FILE_LINK = 1;
    private static final int MODE_IMAGES = 2;

    private SlideListView listView;
    private CardListAdapter adapter;
    /**
     * This wrapper is what the list view holds. Positions passed to getItem index into it, while
     * adapter does the binding.
     */
    private CursorAdapterWrapper listAdapter;

    /**
     * The host activity is set in onAttach and cleared in onDetach, so bridge calls are only valid
     * while the fragment is attached.
     */
    private FragmentBridge bridge;
    private CardLoader cardLoader;

    private int longTapMode = MODE_LAST_MODIFIED;
    private boolean hyperlinksEnabled = false;

    private int titleStyle = Typeface.NORMAL;

    /** Scrolling position for restart; -1073741824 when none */
    private int pendingScrollPosition = -1073741824;

    /** ID for restart */
    private long pendingSelectedId = -1;

    public static CardListFragment newInstance() {
        return new CardListFragment();
    }

    public CardListFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are read before any views are built, so the adapter is configured before its
        // first bind.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String longTapIcon = prefs.getString(getString(R.string.pref_key_long_tap_icon), "ShowLastModified");
        longTapMode = "ShowFileLink".equals(longTapIcon) ? MODE_FILE_LINK :
                ("ShowImages".equals(longTapIcon) ? MODE_IMAGES : MODE_LAST_MODIFIED);
        hyperlinksEnabled = prefs.getBoolean(getString(R.string.pref_key_enable_hyperlink), false);
        boolean speedControlEnabled =
                prefs.getBoolean(getString(R.string.pref_key_control_scroll_speed), true);
        // The title style is stored as a string and used as a Typeface style int. Any value that
        // fails to parse falls back to NORMAL.
        try {
            titleStyle = Integer.parseInt(
                    prefs.getString(getString(R.string.pref_key_title_text_style), "0"));
        } catch (Exception e) {
            e.printStackTrace();
            titleStyle = Typeface.NORMAL;
        }

        listView = (SlideListView)inflater.inflate(R.layout.fragment_card_list, container, false);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDivider(null);

        // Header and footer are inflated from the same layout. Because of the header, list
        // positions are offset by getHeaderViewsCount, which the key listener subtracts.
        View headerView = inflater.inflate(R.layout.list_header_footer, listView, false);
        View footerView = inflater.inflate(R.layout.list_header_footer, listView, false);
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setOnItemDoubleTapListener(new SlideListView.OnItemDoubleTapListener() {
            @Override
            public void onItemDoubleTap(AdapterView<?> parent, View view, int position, long id) {
                openCardAt(position);
            }
        });
        listView.setOnKeyListener(keyListener);

        adapter = new CardListAdapter(getActivity(), null);
        adapter.setClickListener(itemClickListener);
        adapter.setLongClickListener(itemLongClickListener);
        adapter.setLinkEnabled(hyperlinksEnabled);
        adapter.setTitleStyle(titleStyle);
        // Loader 100 is later given listAdapter, so card cursors reach the adapter through this
        // wrapper.
        listAdapter =
                new CursorAdapterWrapper(getActivity(), adapter, true, CardProvider.CONTENT_URI);
        listView.setAdapter(listAdapter);
        listView.setScrollSpeedControlEnabled(speedControlEnabled);
        // A fast fling to the right removes a card.
        listView.setRemoveActionEnabled(true);

        // The list's shadow frame is added over the whole activity content at full size, apart
        // from the fragment's own view.
        getActivity().addContentView(listView.getShadowFrameView(),
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        return listView;
    }

    /**
     * Copies the category column of every row, in cursor order, into an array for the bridge, then
     * asks the bridge to refresh. A null cursor is ignored. The loop moves the cursor, leaving it
     * on its last row.
     */
    private void updateCategories(Cursor cursor) {
        if (cursor != null) {
            int count = cursor.getCount();
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                names[i] = cursor.getString(cursor.getColumnIndex("category"));
            }
            bridge.setCategoryNames(names);
            bridge.refreshCategories();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        bridge = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        /* This makes sure that the container activity has implemented
         * the callback interfaces. If not, it throws an exception
         */
        try {
            bridge = (FragmentBridge)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentBridge");
        }
    }

    // Event listeners
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is handled only outside touch mode, where the list has a keyboard selection.
            // The selected position is reduced by the header count and bounds-checked against the
            // wrapper; with one header, selected position 3 opens wrapper item 2. Enter UP is
            // consumed even when out of range, while DOWN and other keys are not.
            if (!listView.isInTouchMode()) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        int position =
                                listView.getSelectedItemPosition() - listView.getHeaderViewsCount();
                        if (position >= 0 && position < listAdapter.getCount()) {
                            openCardAt(position);
                        }
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Cycles the icon color green to blue to red. Any other stored value, including red, becomes
     * green. Only the provider row with the tag's id is updated here; no view is touched.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CardListAdapter.ItemTag itemTag = (CardListAdapter.ItemTag) view.getTag();
            long id = itemTag.id;
            int color = itemTag.color;
            int newColor = CardListAdapter.COLOR_GREEN;
            if (color == CardListAdapter.COLOR_GREEN) {
                newColor = CardListAdapter.COLOR_BLUE;
            } else if (color == CardListAdapter.COLOR_BLUE) {
                newColor = CardListAdapter.COLOR_RED;
            }
            String[] selectionArgs = { String.valueOf(id) };
            getActivity().getContentResolver().update(
                    CardProvider.CONTENT_URI,
                    CardValues.idAndColor(id, newColor),
                    "_id = ?",
                    selectionArgs);
        }
    };

    /**
     * position indexes the wrapper, and the cursor it returns is handed straight to the bridge.
     */
    private void openCardAt(int position) {
        Cursor cursor = (Cursor) listAdapter.getItem(position);
        bridge.openCard(cursor);
    }

    /**
     * Reads the tag set in bindView. Last-modified mode formats time_long as epoch milliseconds in
     * the default date-time format and shows it in a Snackbar. File-link mode opens a non-empty
     * file1 path. Image mode opens the path as an image when BackupFileUtils.hasImageFile accepts
     * it, otherwise as a file, otherwise reports a missing link. Any other mode returns false,
     * leaving the long click unconsumed.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            CardListAdapter.ItemTag itemTag = (CardListAdapter.ItemTag)view.getTag();
            if (longTapMode == MODE_LAST_MODIFIED) {
                long timeUnix = itemTag.modifiedTime;
                DateFormat formatter = DateFormat.getDateTimeInstance();
                String message = getString(R.string.prefix_modified) + "  " + formatter.format(timeUnix);
                Snackbar.make(listView, message, Snackbar.LENGTH_LONG).show();
                return true;
            } else if (longTapMode == MODE_FILE_LINK) {
                int position = itemTag.position;
                // file1 is not kept in the tag, so the row is fetched again through the wrapper by
                // its bound cursor position.
                Cursor cursor = (Cursor)listAdapter.getItem(position);
                String path = cursor.getString(cursor.getColumnIndex("file1"));
                if (path != null && path.length() > 0) {
                    bridge.openFile(path);
                } else {
                    Snackbar.make(listView,
                            R.string.message_filelink_not_exists,
                            Snackbar.LENGTH_LONG).show();
                }
                return true;
            } else if (longTapMode == MODE_IMAGES) {
                long id = itemTag.id;
                int position = itemTag.position;
                Cursor cursor = (Cursor)listAdapter.getItem(position);
                String path = cursor.getString(cursor.getColumnIndex("file1"));
                if (BackupFileUtils.hasImageFile(path)) {
                    bridge.openImage(id, path);
                } else if (path != null && path.length() > 0) {
                    bridge.openFile(path);
                } else {
                    Snackbar.make(listView,
                            R.string.message_filelink_not_exists,
                            Snackbar.LENGTH_LONG).show();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Implement the callbacks for ListView scrolling
     */
    private LoaderListener scrollLoaderCallbacks = new LoaderListener() {

        // Runs after each card load. A pending scroll position takes priority and is
        // smooth-scrolled to. Otherwise a pending id is searched for row by row and selected at
        // its cursor index. Both values are reset after use, so each request applies once, and an
        // id that is not found is simply dropped.
        @Override
        public void onLoadFinished(CursorLoader loader, Cursor cursor) {
            // Scroll to item position described by pendingScrollPosition.
            if (pendingScrollPosition != -1073741824) {
                // -1073741824 is the "none" marker used at the field declaration, so the test and
                // the resets must use the same value.
                listView.smoothScrollToPosition(pendingScrollPosition);
                pendingScrollPosition = -1073741824;
            } else if (pendingSelectedId != -1) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    if (id == pendingSelectedId) {
                        listView.setSelection(i);
                        break;
                    }
                }
                pendingSelectedId = -1;
            }
        }

        @Override
        public void onLoaderReset(CursorLoader loader) {
            // Nothing to do
        }
    };

    /**
     * Callbacks to update the category list.
     */
    private LoaderListener categoryLoaderCallbacks = new LoaderListener() {
        @Override
        public void onLoadFinished(CursorLoader loader, Cursor cursor) {
            updateCategories(cursor);
        }

        @Override
        public void onLoaderReset(CursorLoader loader) {
        }
    };

    // BackupListener
    @Override
    public void showCategory(String category) {
        // The card loader is restarted to show only that category.
        if (category != null) {
            // A null category leaves the current query in place. Otherwise loader 100 is restarted
            // with a bound category filter and the same descending id order as the first load.
            String[] selectionArgs = { category };
            cardLoader.restartLoader(
                    100,
                    CardProvider.CONTENT_URI,
                    "category = ?",
                    selectionArgs,
                    "_id desc");
        }
    }

    /**
     * Re-reads the same preferences as onCreateView. Link and title-style changes call
     * invalidateViews only when the value actually changed, which rebinds visible items with the
     * new adapter setting. The long-tap mode needs no refresh, because the listener reads it on
     * every long tap.
     */
    @Override
    public void reloadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Long tap icon
        String longTapIcon = prefs.getString(
                getString(R.string.pref_key_long_tap_icon), "ShowLastModified");
        longTapMode = "ShowFileLink".equals(longTapIcon) ? MODE_FILE_LINK :
                ("ShowImages".equals(longTapIcon) ? MODE_IMAGES : MODE_LAST_MODIFIED);

        // hyperlinks
        boolean wasHyperlinkEnabled = hyperlinksEnabled;
        hyperlinksEnabled = prefs.getBoolean(getString(R.string.pref_key_enable_hyperlink), false);
        if (hyperlinksEnabled != wasHyperlinkEnabled) {
            adapter.setLinkEnabled(hyperlinksEnabled);
            listView.invalidateViews();
        }

        // speed control
        boolean enableSpeedControl =
                prefs.getBoolean(getString(R.string.pref_key_control_scroll_speed), true);
        if (listView != null) {
            listView.setScrollSpeedControlEnabled(enableSpeedControl);
        }

        // title style
        int oldTitleStyle = titleStyle;
        try {
            titleStyle = Integer.parseInt(
                    prefs.getString(getString(R.string.pref_key_title_text_style), "0"));
        } catch (Exception e) {
            titleStyle = Typeface.NORMAL;
            e.printStackTrace();
        }
        if (titleStyle != oldTitleStyle) {
            adapter.setTitleStyle(titleStyle);
            listView.invalidateViews();
        }
    }

    @Override
    public void setPendingScrollPosition(int position) {
        // Kept until the next card load finishes; see scrollLoaderCallbacks.
        pendingScrollPosition = position;
    }

    @Override
    public void setPendingSelectedId(long id) {
        // Also consumed by scrollLoaderCallbacks, and only when no scroll position is pending.
        pendingSelectedId = id;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onAttach and onCreateView, so both bridge and listAdapter are already set
        // when the loaders start.
        cardLoader = new CardLoader(getActivity(), LoaderManager.getInstance(this));
        String category = bridge.getCategory();
        String[] selectionArgs;
        String selection;
        // The bridge's category, if any, filters cards through a bound selection argument. A null
        // category loads all cards.
        if (category != null) {
            selectionArgs = new String[]{ category };
            selection = "category = ?";
        } else {
            selectionArgs = null;
            selection = null;
        }
        cardLoader.initLoader(
                100,
                CardProvider.CONTENT_URI,
                CardLoader.columnsFor(100),
                selection,
                selectionArgs,
                "_id desc",
                listAdapter, scrollLoaderCallbacks);
        // The same category is written back to the bridge after the card loader starts.
        bridge.setCategory(category);

        // The category loader queries the URI with distinct=true, sorted ascending by category. It
        // has no adapter and only calls categoryLoaderCallbacks.
        Uri uri = CardProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("distinct", "true").build();
        cardLoader.initLoader(
                200,
                uri,
                CardLoader.columnsFor(300),
                null,
                null,
                "category asc",
                null,
                categoryLoaderCallbacks);

    }
}
