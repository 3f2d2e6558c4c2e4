/*
 * Turns the rows of a card cursor into CSV string rows for CursorCsvUpdater through three
 * overrides: readHeader builds a marker line naming the table and charset, queryColumns lists nine
 * column names, and buildRows turns each cursor row into a String[] laid out in the order of the
 * columns array it receives. Missing columns, null text and unknown names all become empty
 * strings.
 */
package app.cards.csv;

import android.database.Cursor;

import app.csv.provider.CursorCsvUpdater;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * CardTableのテーブル内容をCSVにエクスポートする。
 */
public class CardTableExporter extends CursorCsvUpdater {
    public CardTableExporter(File localFile, File localTemp, Charset charset, char separator) {
        super(localFile, localTemp, charset, separator);
    }

    /**
     * Maps a null database string to "", so null and empty cells export identically.
     */
    private String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * The char '!' joined to a String concatenates as text, so with UTF-8 this gives "! CardTable
     * Ver2.0 charset=UTF-8".
     */
    @Override protected String readHeader() {
        return '!' + " CardTable Ver2.0 charset=" + charset.name();
    }

    @Override protected String[] queryColumns() {
        return new String[] {
            "_id",
            "category",
            "title",
            "description",
            "color_int",
            "time_long",
            "options_int",
            "file1",
            "file2",
        };
    }

    /**
     * Uses moveToPosition for each index from 0 to getCount()-1, so the cursor's starting position
     * does not matter, and each row has exactly columns.length cells.
     */
    @Override protected void buildRows(List<String[]> rows, Cursor cursor, String[] columns) {
        int num = cursor.getCount();
        for (int i = 0; i < num; i++) {
            cursor.moveToPosition(i);
            String[] row = new String[columns.length];
            for (int j = 0; j < columns.length; j++) {
                switch (columns[j]) {
                case "_id": {
                    // An index of -1 means the cursor lacks that column, and the cell becomes "".
                    // For example, columns {"_id","title"} on a row with _id 5 and a null title
                    // give {"5", ""}.
                    int index = cursor.getColumnIndex("_id");
                    row[j] = (index >= 0 ? String.valueOf(cursor.getLong(index)) : "");
                }
                break;

                case "category": {
                    int index = cursor.getColumnIndex("category");
                    row[j] = (index >= 0 ? nullToEmpty(cursor.getString(index)) : "");
                }
                break;

                case "title": {
                    int index = cursor.getColumnIndex("title");
                    row[j] = (index >= 0 ? nullToEmpty(cursor.getString(index)) : "");
                }
                break;

                case "description": {
                    int index = cursor.getColumnIndex("description");
                    row[j] = (index >= 0 ? nullToEmpty(cursor.getString(index)) : "");
                }
                break;

                case "color_int": {
                    int index = cursor.getColumnIndex("color_int");
                    // Numeric columns are read as int or long and written in decimal.
                    row[j] = (index >= 0 ? String.valueOf(cursor.getInt(index)) : "");
                }
                break;

                case "time_long": {
                    int index = cursor.getColumnIndex("time_long");
                    row[j] = (index >= 0 ? String.valueOf(cursor.getLong(index)) : "");
                }
                break;

                case "options_int": {
                    int index = cursor.getColumnIndex("options_int");
                    row[j] = (index >= 0 ? String.valueOf(cursor.getInt(index)) : "");
                }
                break;
                case "file1": {
                    int index = cursor.getColumnIndex("file1");
                    row[j] = (index >= 0 ? nullToEmpty(cursor.getString(index)) : "");
                }
                break;
                case "file2": {
                    int index = cursor.getColumnIndex("file2");
                    row[j] = (index >= 0 ? nullToEmpty(cursor.getString(index)) : "");
                }
                break;
                default: {
                    // Unknown names still get an empty cell, so the row width always equals the
                    // column count.
                    row[j] = "";
                }
                break;
                }
            }
            rows.add(row);
        }
    }
}
