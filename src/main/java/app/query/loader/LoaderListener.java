/*
 * Receives each loaded cursor and each reset from CursorLoaderManager for one loader id.
 */
package app.query.loader;

import android.database.Cursor;

import androidx.loader.content.CursorLoader;

public interface LoaderListener
{
	void onLoadFinished(CursorLoader loader, Cursor cursor);

	void onLoaderReset(CursorLoader loader);
}
