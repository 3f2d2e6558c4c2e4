/*
 * Maps an integer layout code to a RecyclerView layout manager: 0 gives a grid, 10 a horizontal
 * list and 11 a vertical list.
 */
package app.image.picker;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LayoutManagerFactory {
    public static RecyclerView.LayoutManager createLayoutManager(Context context, int layout, int columnCount) {
        switch (layout) {
            case 0: // grid
                // columnCount is used only here; the list layouts ignore it.
                return new GridLayoutManager(context, columnCount);
            case 10: // horizontal list
                return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            case 11: // vertical list
                return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            default:
                // Any other code fails fast rather than leaving the RecyclerView without a layout
                // manager.
                throw new IllegalArgumentException("layout not match");
        }

    }
}
