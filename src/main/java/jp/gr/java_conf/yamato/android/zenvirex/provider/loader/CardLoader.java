/*
 * Ties CursorLoaderManager to an activity and its loader manager, and maps projection codes to
 * column lists of the provider's contents table.
 */
package jp.gr.java_conf.yamato.android.zenvirex.provider.loader;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.query.loader.CursorLoaderManager;

public class CardLoader extends CursorLoaderManager {
    public CardLoader(FragmentActivity activity, LoaderManager loaderManager) {
        super(activity, loaderManager);
    }

    // Returns the columns for a projection code: 100 all columns, 200 id only, 300 category only.
    public static String[] columnsFor(int projection) {
        // Code 100 lists all nine table columns in creation order; each call returns a new array,
        // and any other code throws IllegalArgumentException with no message.
        switch (projection) {
            case 100:
                return new String[] {
                        "_id", "category", "title", "description", "color_int",
                        "time_long", "options_int", "file1", "file2"};
            case 200: return new String[]{"_id"};
            case 300:
                return new String[]{"category"};
            default: throw new IllegalArgumentException();
        }
    }
}
