/*
 * Converts one CSV row into a single insert operation for the given Uri. Header names pick which
 * field each cell sets, and fields with no cell keep their defaults. The collected values go
 * through CardValues into a ContentProviderOperation that is appended to list, and the method
 * returns true whenever it does not throw.
 */
package app.cards.csv;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;

import app.csv.provider.ProviderCsvUpdater;

import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * CardTableのテーブル内容をCSVからインポートする。
 */
public class CardTableImporter extends ProviderCsvUpdater {
    public CardTableImporter(File localFile, Charset charset, char separator) {
        super(localFile, charset, separator);
    }

    @Override protected boolean addRowOps(ArrayList<ContentProviderOperation> list,
            Uri uri, String[] header, String[] row) throws InterruptedException {
        long id = -1;
        String category = "";
        String title = "";
        String description = "";
        int color = Color.WHITE;
        long time = 0;
        int options = 0;
        String file1 = "";
        String file2 = "";

        // Stops at the shorter of row and header, so extra cells are ignored and fields without a
        // cell keep the defaults above.
        for (int i = 0; i < row.length && i < header.length; i++) {
            switch (header[i]) {
            case "_id":
                // Numeric cells are trimmed before parsing. Text that is not a number, including
                // an empty cell, makes valueOf throw NumberFormatException, which is not caught
                // here.
                id = Long.valueOf(row[i].trim());
                break;
            case "category":
                category = row[i];
                break;
            case "title":
                title = row[i];
                break;
            case "description":
                description = row[i];
                break;
            case "color_int":
                color = Integer.valueOf(row[i].trim());
                break;
            case "time_long":
                time = Long.valueOf(row[i].trim());
                break;
            case "options_int":
                options = Integer.valueOf(row[i].trim());
                break;
            case "file1":
                file1 = row[i];
                break;
            case "file2":
                file2 = row[i];
                break;
            // Any header name outside the nine known ones aborts the row with
            // InterruptedException.
            default:
                throw new InterruptedException("header not match");
            }
        }

        ContentValues values;
        // A negative id, including the default -1 when no _id cell is read, takes the
        // contentValues path, which is given no id at all. An id of 0 or more is passed to
        // valuesWithId.
        if (id < 0) {
            values = CardValues.contentValues(
                    category, title, description, color, time, options, file1, file2);
        }
        else {
            values = CardValues.valuesWithId(
                    id, category, title, description, color, time, options, file1, file2);
        }
        list.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        return true;
    }
}
