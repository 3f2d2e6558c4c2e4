/*
 * Supplies a map from string keys to PickerAdapter.ExifParser instances.
 */
package app.image.picker;

import java.util.Map;

import app.image.picker.sheet.gallery.PickerAdapter;

public interface EntryProvider {
    Map<String, PickerAdapter.ExifParser> getEntries();
}
