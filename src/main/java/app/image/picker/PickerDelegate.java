package app.image.picker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.image.picker.sheet.gallery.PickerAdapter;

import java.util.ArrayList;

import jp.gr.java_conf.yamato.android.zenvirex.R;

/**
 * Builds and runs the picker sheet for its fragment. The fragment itself is the listener of the
 * items when it implements the adapter's listener interfaces, and the source of the caption
 * parsers when it is an EntryProvider.
 */
public class PickerDelegate {
    private static final String KEY_MAX_COUNT = "picker_max_count";
    private static final String KEY_WIDTH = "picker_width";
    private static final String KEY_HEIGHT = "picker_height";
    private static final String KEY_COLUMNS = "picker_columns";
    private static final String KEY_MODE = "picker_mode";

    private ActionQueue actions = new ActionQueue();
    private BitmapCache<Uri> cache = new BitmapCache<>();
    private ArrayList<Uri> uris = new ArrayList<>();
    private Context context;
    private Fragment fragment;
    private RecyclerView recyclerView;
    private PickerAdapter adapter;

    private int maxCount = Integer.MAX_VALUE;
    private int width = 0;
    private int height = 0;
    private int columns = 3;
    private int mode = 0; // grid; see LayoutManagerFactory

    /**
     * Takes the item with this URI off the sheet.
     */
    public void removeUri(final Uri uri) {
        actions.enqueue(new Runnable() {
            @Override
            public void run() {
                uris.remove(uri);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows these URIs, up to the maximum count, in place of the current ones.
     */
    public void setUris(final ArrayList<Uri> uris) {
        actions.enqueue(new Runnable() {
            @Override
            public void run() {
                PickerDelegate.this.uris.clear();
                PickerDelegate.this.uris.addAll(uris.subList(0, Math.min(maxCount, uris.size())));
                adapter.notifyDataSetChanged();
            }
        });
    }

    // The layout settings below are read when the view is built.

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void attach(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Settings in the arguments, then in the saved state, replace those set before. Queued URI
     * changes run once the adapter exists.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle saved, Bundle args) {
        restore(args);
        restore(saved);
        recyclerView = (RecyclerView) inflater.inflate(R.layout.picker_sheet, container, false);
        recyclerView.setLayoutManager(LayoutManagerFactory.createLayoutManager(context, mode, columns));
        adapter = new PickerAdapter(context, uris, cache, width, height,
                fragment instanceof PickerAdapter.OpenListener
                        ? (PickerAdapter.OpenListener) fragment : null,
                fragment instanceof PickerAdapter.ItemHolder.ItemMenuListener
                        ? (PickerAdapter.ItemHolder.ItemMenuListener) fragment : null,
                fragment instanceof PickerAdapter.ThumbnailLoader
                        ? (PickerAdapter.ThumbnailLoader) fragment : null,
                fragment instanceof EntryProvider ? ((EntryProvider) fragment).getEntries() : null);
        recyclerView.setAdapter(adapter);
        actions.flush();
        return recyclerView;
    }

    private void restore(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        maxCount = bundle.getInt(KEY_MAX_COUNT, maxCount);
        width = bundle.getInt(KEY_WIDTH, width);
        height = bundle.getInt(KEY_HEIGHT, height);
        columns = bundle.getInt(KEY_COLUMNS, columns);
        mode = bundle.getInt(KEY_MODE, mode);
    }

    public void saveInstanceState(Bundle outState) {
        outState.putInt(KEY_MAX_COUNT, maxCount);
        outState.putInt(KEY_WIDTH, width);
        outState.putInt(KEY_HEIGHT, height);
        outState.putInt(KEY_COLUMNS, columns);
        outState.putInt(KEY_MODE, mode);
    }

    /**
     * Stops the thumbnail loads and drops the cached thumbnails.
     */
    public void destroy() {
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        cache.clear();
    }

    public void detach() {
        context = null;
        fragment = null;
    }
}
