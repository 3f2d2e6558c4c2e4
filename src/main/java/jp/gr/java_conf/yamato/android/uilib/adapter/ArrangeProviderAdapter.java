/*
 * Extends the arranging adapter so that a finished drag is also written back to a content provider
 * by swapping the _id values of the rows involved. loadIds reads the row ids from a cursor in
 * their original order. notifyMoveStarted snapshots the arrangement, and notifyMoveFinished uses
 * that snapshot to build a batch of updates that postOperations applies, either through handler or
 * at once. Both steps run only while arranging is true; otherwise the adapter behaves as its
 * parent.
 */
package jp.gr.java_conf.yamato.android.uilib.adapter;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class ArrangeProviderAdapter<T> extends ArrangeListAdapter<T> {
    protected boolean enabled;
    protected Context context;
    protected Uri contentUri;
    protected boolean arranging;
    private Handler handler;
    /**
     * Arrangement as it stood when the current drag began; positions in notifyMoveFinished are
     * mapped through it, not through the arrangement that movePosition has already changed.
     */
    private ArrangeMap pendingArrangement;
    /**
     * Row _id values indexed by original position and filled by loadIds; it needs an entry for
     * every index the snapshot can return before a drag finishes.
     */
    protected long[] ids;

    public ArrangeProviderAdapter(Context context, ListAdapter mAdapter, boolean enabled, Uri contentUri) {
        super(mAdapter);
        this.context = context;
        this.enabled = enabled;
        this.contentUri = contentUri;
        this.arranging = false;
    }

    private void applyOperations(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException, RemoteException {
        context.getContentResolver().applyBatch(contentUri.getAuthority(), operations);
    }

    @Override
    public void notifyMoveStarted(int position) {
        if (arranging) pendingArrangement = arrangement.copy();
        super.notifyMoveStarted(position);
    }

    @Override
    public void notifyMoveFinished(int first, int last) {
        if (arranging) {
            // Rotates the ids of the moved range, parking the first row at -1 meanwhile.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // Example with an unchanged snapshot, ids [10, 11, 12, 13], first 1 and last 3: row 11
            // gets -1, row 12 gets 11, row 13 gets 12, then row -1 gets 13, so no two rows hold
            // one _id at once. With first 3 and last 1 the other loop runs: 13 gets -1, 12 gets
            // 13, 11 gets 12, then -1 gets 11.
            operations.add(ContentProviderOperation.newUpdate(contentUri)
                    .withValue("_id", -1L)
                    .withSelection("_id=?",
                            new String[]{String.valueOf(ids[pendingArrangement.get(first)])})
                    .build());

            if (first < last) for (int i = first + 1; i <= last; i++) {
                operations.add(ContentProviderOperation.newUpdate(contentUri)
                        .withValue("_id", ids[pendingArrangement.get(i - 1)])
                        .withSelection("_id=?",
                                new String[]{String.valueOf(ids[pendingArrangement.get(i)])})
                        .build());
            } else for (int i = first - 1; i >= last; i--) {
                operations.add(ContentProviderOperation.newUpdate(contentUri)
                        .withValue("_id", ids[pendingArrangement.get(i + 1)])
                        .withSelection("_id=?",
                                new String[]{String.valueOf(ids[pendingArrangement.get(i)])})
                        .build());
            }

            operations.add(ContentProviderOperation.newUpdate(contentUri)
                    .withValue("_id", ids[pendingArrangement.get(last)])
                    .withSelection("_id=?",
                            new String[]{String.valueOf(-1L)}).build());

            postOperations(operations);
        }
        super.notifyMoveFinished(first, last);
    }

    protected void postOperations(final ArrayList<ContentProviderOperation> operations) {
        // Failures are only printed, so neither the caller nor the arrangement learns that the
        // provider was not updated.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    applyOperations(operations);
                }
                catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        });
        else try {
            applyOperations(operations);
        }
        catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    protected boolean loadIds(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("_id");
        // Ids are loaded only when the cursor has an _id column, writing is enabled and a URI is
        // set; otherwise ids keeps its previous value and false is returned.
        if (idIndex >= 0 && enabled && contentUri != null) {
            int count = cursor.getCount();
            ids = new long[count];
            for (int i = 0; i < count; i++) {
                // Leaves the cursor on its last row; an empty cursor gives an empty array and
                // still returns true.
                cursor.moveToPosition(i);
                ids[i] = cursor.getLong(idIndex);
            }
            return true;
        }
        return false;
    }
}
