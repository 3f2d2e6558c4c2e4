/*
 * Keeps per-id records of CursorLoaders started through a LoaderManager, together with each id's
 * adapter, listener, latest cursor and optional PendingMap chain. Each loaded cursor is swapped
 * into the adapter, stored, passed to the listener and offered to the chain. The chain fires once
 * every id it expects has delivered a non-null cursor. restartLoader reuses the stored projection,
 * adapter, listener and chain with a new query; destroyLoader drops every record for an id.
 */
package app.query.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Adapter;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.query.PendingMap;
import jp.gr.java_conf.yamato.android.uilib.adapter.cursor.CursorAdapterWrapper;

import java.util.HashMap;
import java.util.Map;

public class CursorLoaderManager
{
	private FragmentActivity activity;
	private LoaderManager loaderManager;
	/**
	 * All five maps are keyed by loader id and are filled or cleared together by
	 * initLoaderWithChain and destroyLoader.
	 */
	private Map<Integer, CursorLoader> loaders;
	private Map<Integer, Adapter> adapters;
	private Map<Integer, LoaderListener> listeners;
	private Map<Integer, Cursor> cursors;
	private Map<Integer, PendingMap<Integer, Cursor>> chains;

	@SuppressLint("UseSparseArrays")
	public CursorLoaderManager(FragmentActivity activity)
	{
		this(activity, LoaderManager.getInstance(activity));
	}

	@SuppressLint("UseSparseArrays")
	public CursorLoaderManager(FragmentActivity activity, LoaderManager loaderManager)
	{
		this.activity = activity;
		this.loaders = new HashMap<>();
		this.adapters = new HashMap<>();
		this.listeners = new HashMap<>();
		this.chains = new HashMap<>();
		this.cursors = new HashMap<>();
		this.loaderManager = loaderManager;
	}

	protected Context getContext()
	{
		return this.activity;
	}

	public boolean hasLoader(int loaderId)
	{
		// True from initLoaderWithChain until destroyLoader for that id.
		return this.loaders.get(loaderId) != null;
	}

	public void initLoader(int loaderId, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Adapter adapter, LoaderListener listener)
	{
		initLoaderWithChain(loaderId, uri, projection, selection, selectionArgs, sortOrder, adapter, listener, null);
	}

	public void initLoaderWithChain(int loaderId, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Adapter adapter, LoaderListener listener, PendingMap<Integer, Cursor> chain)
	{
		// Each id may be set up only once; use restartLoader to change its query, or destroyLoader
		// to free the id.
		if (this.loaders.containsKey(loaderId))
			throw new IllegalStateException("Loader already set up");
		// The cast relies on the loader coming from these callbacks' onCreateLoader, which returns
		// a CursorLoader.
		CursorLoader loader = (CursorLoader) this.loaderManager.initLoader(loaderId, null, createCallbacks(loaderId, uri, projection, selection, selectionArgs, sortOrder, adapter, listener, chain));
		this.loaders.put(loaderId, loader);
		this.adapters.put(loaderId, adapter);
		this.listeners.put(loaderId, listener);
		// Registering the id with expect makes the chain wait for this loader's cursor; a chain
		// shared by several ids fires only when all of them have delivered.
		this.chains.put(loaderId, chain != null ? chain.expect(loaderId) : null);
		this.cursors.put(loaderId, null);
	}

	public void restartLoader(int loaderId, Uri uri, String selection, String[] selectionArgs, String sortOrder)
	{
		if (!this.loaders.containsKey(loaderId))
			throw new IllegalStateException("Unable to change Loader");
		// The projection is taken from the loader stored at setup, since restartLoader does not
		// take a new one.
		String[] projection = this.loaders.get(loaderId).getProjection();
		Adapter adapter = this.adapters.get(loaderId);
		LoaderListener listener = this.listeners.get(loaderId);
		PendingMap<Integer, Cursor> chain = this.chains.get(loaderId);
		this.loaderManager.restartLoader(loaderId, null, createCallbacks(loaderId, uri, projection, selection, selectionArgs, sortOrder, adapter, listener, chain));
	}

	public void destroyLoader(int loaderId)
	{
		this.loaderManager.destroyLoader(loaderId);
		this.loaders.remove(loaderId);
		this.adapters.remove(loaderId);
		this.listeners.remove(loaderId);
		this.chains.remove(loaderId);
		this.cursors.remove(loaderId);
	}

	/**
	 * Captures one query and its targets per LoaderCallbacks instance; restartLoader passes a
	 * fresh instance for each new query.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> createCallbacks(int loaderId, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder, final Adapter adapter, final LoaderListener listener, final PendingMap<Integer, Cursor> chain)
	{
		return new LoaderManager.LoaderCallbacks<Cursor>()
		{
			@NonNull
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args)
			{
				return new CursorLoader(activity, uri, projection, selection, selectionArgs, sortOrder);
			}

			@Override
			public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
			{
				if (adapter != null)
				{
					// Only CursorAdapter and CursorAdapterWrapper get cursors; other Adapter types
					// are ignored.
					if (adapter instanceof CursorAdapter)
						((CursorAdapter) adapter).swapCursor(data);
					else if (adapter instanceof CursorAdapterWrapper)
						((CursorAdapterWrapper) adapter).swapCursor(data);
				}

				// Keeps the newest cursor for each id; entries start as null at setup.
				cursors.put(loaderId, data);

				if (listener != null)
					listener.onLoadFinished((CursorLoader) loader, data);

				// offer throws IllegalArgumentException if the chain does not expect this id; a
				// null cursor keeps the chain from completing.
				if (chain != null)
					chain.offer(loaderId, data);
			}

			@Override
			public void onLoaderReset(@NonNull Loader<Cursor> loader)
			{
				// Detaches the old cursor from the adapter, since the loader is releasing it.
				if (adapter != null)
				{
					if (adapter instanceof CursorAdapter)
						((CursorAdapter) adapter).swapCursor(null);
					else if (adapter instanceof CursorAdapterWrapper)
						((CursorAdapterWrapper) adapter).swapCursor(null);
				}

				if (listener != null)
					listener.onLoaderReset((CursorLoader) loader);
			}
		};
	}
}
