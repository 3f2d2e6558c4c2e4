/*
 * Wraps a CursorAdapter so the base arrange adapter can delete rows through a content URI and
 * rebuild its arrangement whenever a new cursor arrives. removeItem maps a displayed position
 * through arrangement to an underlying row and posts a delete selected by that row's _id.
 * swapCursor resets the arrangement to the new row count and reloads the ids before passing the
 * cursor to the wrapped adapter.
 */
package jp.gr.java_conf.yamato.android.uilib.adapter.cursor;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

import jp.gr.java_conf.yamato.android.uilib.adapter.ArrangeMapImpl;
import jp.gr.java_conf.yamato.android.uilib.adapter.ArrangeProviderAdapter;

public class CursorAdapterWrapper extends ArrangeProviderAdapter<Cursor> {

	protected CursorAdapter cursorAdapter;

	public CursorAdapterWrapper(Context context, CursorAdapter adapter, boolean allowClickRemove, Uri sourceContentUri) {
		super(context, adapter, allowClickRemove, sourceContentUri);

		cursorAdapter = adapter;
	}

	@Override
	public Cursor removeItem(int position) {
		Log.d("CursorAdapterWrapper", "removeItem: position = " + position);
		// The item is fetched before the delete is posted, so the caller gets back the removed
		// row's cursor.
		Cursor c = getItem(arrangement.get(position));

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation
					.newDelete(contentUri)
					.withSelection("_id=?", 
								new String[] { String.valueOf(ids[arrangement.get(position)]) })
					.build());
		postOperations(ops);
		Log.d("CursorAdapterWrapper", "remove " + c.toString());
		return c;
	}

	public Cursor swapCursor(Cursor newCursor) {
		// A null cursor leaves arrangement and ids as they were and only goes to the wrapped
		// adapter.
		if (newCursor != null) {
			originalCount = newCursor.getCount();
			arrangement = new ArrangeMapImpl(originalCount);
			arranging = loadIds(newCursor);
		}
		return cursorAdapter.swapCursor(newCursor);
	}
}
