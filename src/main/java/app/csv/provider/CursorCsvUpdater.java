/*
 * Supplies CsvFileUpdater's source from a ContentResolver query. open runs the query and caches
 * the column names, handleRows passes the cursor and columns to the subclass's buildRows, and
 * closeSource closes the cursor. setSource and setQuery must both be called before run, or open
 * throws IllegalStateException.
 */
package app.csv.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

public abstract class CursorCsvUpdater extends CsvFileUpdater {
	protected ContentResolver resolver;
	protected Uri uri;
	private String[] projection;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;
	protected boolean sourceSet = false;
	private boolean queryParamsSet = false;
	/**
	 * Kept between open and closeSource so buildRows can read it; each open replaces it with a new
	 * query.
	 */
	private Cursor cursor;
	private String[] columns;
	
	public CursorCsvUpdater(File file, File temp, Charset charset, char separator) {
		super(file, temp, charset, separator);
	}

	protected abstract String [] queryColumns();
	protected abstract void buildRows(List<String[]> rows, Cursor cursor, String[] columns);

	@Override
	protected final void handleRows(List<String[]> rows) {
		buildRows(rows, cursor, columns);
	}

	@Override
	protected void closeSource() {
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected final String[] readColumns() {
		return columns;
	}

	@Override
	protected void open() throws InterruptedException {
		if (!sourceSet || !queryParamsSet) {
			throw new IllegalStateException();
		}
		
		cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		// A null cursor, or one with no rows, stops the update before anything is written, so the
		// file keeps its old contents.
		if (cursor == null || cursor.getCount() <= 0) {
			throw new InterruptedException();
		}
		
		// queryColumns runs only on the first open; later runs reuse the cached names even if the
		// query parameters changed.
		if (columns == null) {
			columns = queryColumns();
		}
	}

	public void setQuery(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
		queryParamsSet = true;
	}

	/**
	 * The authority is ignored; the query goes to the uri, and the columns come from queryColumns.
	 */
	public void setSource(ContentResolver resolver, Uri uri, String authority) {
		this.resolver = resolver;
		this.uri = uri;
		sourceSet = true;
	}

}
