/*
 * Callbacks the host activity must implement so the card list fragment can read and set categories
 * and open cards, files and images.
 */
package app.zenvirex.fragmentbridge;

import android.database.Cursor;

public interface FragmentBridge {
    String[] getCategoryNames();
    String getCategory();
    void openCard(Cursor cursor);
    void openFile(String path);
    void openImage(long id, String path);
    void editFileLink(long id, String path);
    void setCategoryNames(String[] names);
    void setCategory(String name);
    void refreshCategories();
    boolean isCategoryFiltered();
}
