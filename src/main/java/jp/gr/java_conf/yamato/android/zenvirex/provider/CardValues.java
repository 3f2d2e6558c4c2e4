/*
 * Builds ContentValues keyed by the column names of the contents table, ready to pass to the
 * provider's insert and update.
 */
package jp.gr.java_conf.yamato.android.zenvirex.provider;

import android.content.ContentValues;

// Commonly used ContentValues.
public class CardValues {
    /**
     * Sets the eight data columns but not _id, so an insert gets a new id from the database; null
     * strings are stored as SQL NULL.
     */
    public static ContentValues contentValues(String category, String title, String description,
                                              int color, long timestamp, int options,
                                              String imageFile, String thumbnailFile) {

        ContentValues values = new ContentValues(8);
        values.put("category", category);
        values.put("title", title);
        values.put("description", description);
        values.put("color_int", color);
        values.put("time_long", timestamp);
        values.put("options_int", options);
        values.put("file1", imageFile);
        values.put("file2", thumbnailFile);
        return values;
    }
    /**
     * Same as contentValues, with options fixed at 0.
     */
    public static ContentValues valuesWithDefaultOptions(String category, String title, String description,
                                                         int color, long timestamp,
                                                         String imageFile, String thumbnailFile) {
        return contentValues(category, title, description, color, timestamp,0,
                imageFile, thumbnailFile);

    }

    /**
     * Also sets _id, so an insert or update with these values writes that exact id instead of
     * letting the database choose one.
     */
    public static ContentValues valuesWithId(long id, String category, String title, String description,
                                             int color, long timestamp, int options,
                                             String imageFile, String thumbnailFile) {
        ContentValues values = new ContentValues(9);
        values.put("_id", id);
        values.put("category", category);
        values.put("title", title);
        values.put("description", description);
        values.put("color_int", color);
        values.put("time_long", timestamp);
        values.put("options_int", options);
        values.put("file1", imageFile);
        values.put("file2", thumbnailFile);
        return values;
    }


    /**
     * Holds only _id and color_int, for an update that changes just a row's color; the _id entry
     * is written too, so the selected row's id is set to it.
     */
    public static ContentValues idAndColor(long id, int color) {
        ContentValues values = new ContentValues(2);
        values.put("_id", id);
        values.put("color_int", color);
        return values;
    }
}
