package app.image.picker.sheet.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.image.picker.BitmapCache;
import app.share.FileShareHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.gr.java_conf.yamato.android.zenvirex.R;

/**
 * Shows one thumbnail per URI, with the EXIF original date under it when the image has one. The
 * list is the caller's; it calls a notify method after changing it.
 */
public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.ItemHolder> {
    private Context context;
    private List<Uri> uris;
    private BitmapCache<Uri> cache;
    private Map<Uri, String> captions = new HashMap<>();
    private int width;
    private int height;
    private OpenListener openListener;
    private ItemHolder.ItemMenuListener menuListener;
    private ThumbnailLoader thumbnailLoader;
    private ExifParser dateParser;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A width or height of 0 keeps the thumbnail size of the item layout. Null listeners or
     * entries leave that part out.
     */
    public PickerAdapter(Context context, List<Uri> uris, BitmapCache<Uri> cache, int width, int height,
                         OpenListener openListener, ItemHolder.ItemMenuListener menuListener,
                         ThumbnailLoader thumbnailLoader, Map<String, ExifParser> entries) {
        this.context = context;
        this.uris = uris;
        this.cache = cache;
        this.width = width;
        this.height = height;
        this.openListener = openListener;
        this.menuListener = menuListener;
        this.thumbnailLoader = thumbnailLoader;
        this.dateParser = entries != null ? entries.get("exif_datetime_original") : null;
    }

    public Uri getUri(int position) {
        return uris.get(position);
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_sheet_item, parent, false);
        final ItemHolder holder = new ItemHolder(view);
        if (width > 0 && height > 0) {
            holder.thumbnail.getLayoutParams().width = width;
            holder.thumbnail.getLayoutParams().height = height;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (openListener != null && position != RecyclerView.NO_POSITION) {
                    openListener.openFile(v, PickerAdapter.this, position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                return menuListener != null && position != RecyclerView.NO_POSITION
                        && menuListener.showItemMenu(v, PickerAdapter.this, position);
            }
        });
        return holder;
    }

    /**
     * A thumbnail missing from the cache is loaded, with the caption, on the worker thread; the
     * result is shown only if the holder still shows the same URI by then.
     */
    @Override
    public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
        final Uri uri = uris.get(position);
        holder.uri = uri;
        Bitmap bitmap = cache.get(uri);
        holder.thumbnail.setImageBitmap(bitmap);
        holder.showCaption(captions.get(uri));
        if (bitmap != null || thumbnailLoader == null) {
            return;
        }
        // submit, not execute: a load that throws after the sheet has gone is dropped quietly.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = thumbnailLoader.loadThumbnail(context.getContentResolver(), uri);
                final String caption = readCaption(uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            cache.put(uri, loaded);
                        }
                        captions.put(uri, caption);
                        if (uri.equals(holder.uri)) {
                            holder.thumbnail.setImageBitmap(loaded);
                            holder.showCaption(caption);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        executor.shutdownNow();
    }

    // Null when there is no parser, no local file or no such tag.
    private String readCaption(Uri uri) {
        File file = FileShareHelper.getFileFromUri(context, uri);
        if (dateParser == null || file == null) {
            return null;
        }
        try {
            String value = new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            return value != null ? dateParser.parse(value) : null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView caption;
        private Uri uri;

        ItemHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            caption = view.findViewById(R.id.caption);
        }

        private void showCaption(String text) {
            caption.setText(text);
            caption.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }

        public interface ItemMenuListener {
            boolean showItemMenu(View view, PickerAdapter adapter, int position);
        }
    }

    public interface OpenListener {
        void openFile(View view, PickerAdapter adapter, int position);
    }

    /**
     * Called on a worker thread, so it may read and decode files.
     */
    public interface ThumbnailLoader {
        Bitmap loadThumbnail(ContentResolver resolver, Uri uri);
    }

    public interface ExifParser {
        String parse(String value);
    }
}
