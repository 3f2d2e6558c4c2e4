/*
 * Checks the attachment sheet under Robolectric. setUp writes two real images to test storage,
 * links them and one missing path to a single card through CardProvider, and sets the
 * long-tap-icon preference to show images. It then starts MainActivity and long-presses so the
 * sheet opens. Tests first wait in loadedSheet until every visible thumbnail holds a bitmap, then
 * find a file's row by matching its path against the PickerAdapter's URIs. Outcomes are checked on
 * started intents, the adapter count, the card's file1 column and the thumbnail cache files.
 */
package jp.gr.java_conf.yamato.android.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import app.backup.BackupFileUtils;
import app.image.picker.sheet.gallery.PickerAdapter;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;

/** The image attachments of a card, in the bottom sheet that a long press on its icon opens. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private File photo;
    private File drawing;
    private long cardId;
    private MainActivity activity;
    private Screen screen;

    /**
     * Writes a solid-colour 400×300 bitmap in the given format at quality 90, which PNG ignores.
     * Parent folders are created first so a nested path such as Pictures/photo.jpg can be written.
     */
    private static File image(File file, Bitmap.CompressFormat format, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** A card linking a JPEG with an EXIF date, a PNG and a file that does not exist. */
    @Before
    public void setUp() throws Exception {
        File root = Screen.storage();
        photo = image(new File(root, "Pictures/photo.jpg"), Bitmap.CompressFormat.JPEG, Color.RED);
        // Stamps an EXIF original date-time into the JPEG so its row has a caption to show; the
        // PNG gets none, which is why its caption stays hidden.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        exif.saveAttributes();
        drawing = image(new File(root, "drawing.png"), Bitmap.CompressFormat.PNG, Color.BLUE);
        // Removes cached thumbnails left from an earlier run, so
        // showsEachExistingImageWithItsExifDate proves that loading the sheet writes them again.
        BackupFileUtils.getThumbnailFile(application, photo).delete();
        BackupFileUtils.getThumbnailFile(application, drawing).delete();
        // Joins three relative paths with the provider's separator; gone.jpg is never written, so
        // only two of the three links show up in the sheet.
        String file1 = "Pictures/photo.jpg" + CardProvider.pathSeparator + "drawing.png"
                + CardProvider.pathSeparator + "gone.jpg";
        cardId = ContentUris.parseId(application.getContentResolver().insert(CardProvider.CONTENT_URI,
                CardValues.valuesWithDefaultOptions("", "A", "", 0, System.currentTimeMillis(), file1, null)));
        // The long-tap-icon preference picks what a long press on a card icon does; ShowImages
        // makes it open the attachment sheet, and commit writes it before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(application.getString(R.string.pref_key_long_tap_icon), "ShowImages").commit();
        // setup() takes the activity through create, start and resume, so the list is live before
        // the idle wait and the long press.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = new Screen(activity);
        // Lets the list load the card first; the long press that follows is what the tests rely on
        // to open the sheet tagged attachment.
        Screen.idle(500);
        screen.longPress(28, 92);
    }

    /**
     * Looks the sheet up by its fragment tag on each call and returns null while no fragment
     * carries that tag.
     */
    private RecyclerView sheet() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("attachment");
        return fragment == null ? null : (RecyclerView) fragment.getView();
    }

    /** Lets the worker thread load the thumbnails; the main thread shows them. */
    private RecyclerView loadedSheet() {
        // The assert fails the test if the thumbnails never finish loading within Screen.await.
        assertTrue(Screen.await(() -> loaded(sheet())));
        return sheet();
    }

    /**
     * True only when there is at least one row and every attached row's thumbnail holds a
     * BitmapDrawable with a real bitmap. An empty sheet counts as not loaded.
     */
    private static boolean loaded(RecyclerView sheet) {
        for (int i = 0; i < sheet.getChildCount(); i++) {
            // setImageBitmap(null) still sets a drawable, one without a bitmap.
            Drawable drawable = ((ImageView) sheet.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable();
            if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
                return false;
            }
        }
        return sheet.getChildCount() > 0;
    }

    /**
     * Finds a file's row by comparing its path with the path of each adapter URI, and returns null
     * when none matches, which the delete test uses to show a row is gone. The matched row must be
     * laid out, or findViewHolderForAdapterPosition returns null and this throws.
     */
    private static View item(RecyclerView sheet, File file) {
        PickerAdapter adapter = (PickerAdapter) sheet.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (file.getPath().equals(adapter.getUri(i).getPath())) {
                return sheet.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    /** Long-presses the item, then picks an entry of the menu that shows. */
    private void menu(RecyclerView sheet, File file, String entry) {
        screen.longPress(item(sheet, file));
        // The item menu is the newest dialog; both Send and Delete must be listed before the
        // chosen entry is tapped.
        Dialog menu = ShadowDialog.getLatestDialog();
        View list = menu.getWindow().getDecorView();
        assertNotNull(Screen.find(list, application.getString(R.string.title_send)));
        assertNotNull(Screen.find(list, application.getString(R.string.title_delete)));
        screen.tap(Screen.find(list, entry));
    }

    @Test
    public void showsEachExistingImageWithItsExifDate() throws Exception {
        RecyclerView sheet = loadedSheet();
        assertTrue(sheet.isShown());
        // Two rows, not three: the link to gone.jpg, which has no file, is left out.
        assertEquals(2, sheet.getAdapter().getItemCount());
        TextView photoCaption = item(sheet, photo).findViewById(R.id.caption);
        assertTrue(photoCaption.isShown());
        // The EXIF value comes back with slashes in place of the colons in its date part, and the
        // time part unchanged.
        assertEquals("2020/01/02 03:04:05", photoCaption.getText().toString());
        assertFalse(item(sheet, drawing).findViewById(R.id.caption).isShown());
        assertTrue(loaded(sheet));
        // Showing the sheet wrote a cache thumbnail for each image that setUp had deleted.
        assertTrue(BackupFileUtils.getThumbnailFile(application, photo).isFile());
        assertTrue(BackupFileUtils.getThumbnailFile(application, drawing).isFile());
    }

    @Test
    public void tappingAThumbnailViewsTheImage() throws Exception {
        screen.tap(item(loadedSheet(), photo));
        // Tapping a thumbnail starts a view intent with the JPEG MIME type and a FileProvider
        // content URI under the root path, rather than a file URI.
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/jpeg", intent.getType());
        assertEquals(Uri.parse("content://" + BackupFileUtils.getFileProviderAuthority()
                + "/root/Pictures/photo.jpg"), intent.getData());
    }

    @Test
    public void itemMenuSendsTheImage() throws Exception {
        menu(loadedSheet(), drawing, application.getString(R.string.title_send));
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Send puts the FileProvider URI of the PNG into EXTRA_STREAM.
        assertEquals(Uri.parse("content://" + BackupFileUtils.getFileProviderAuthority()
                + "/root/drawing.png"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenUnlinksTheImageButKeepsTheFile() throws Exception {
        RecyclerView sheet = loadedSheet();
        menu(sheet, photo, application.getString(R.string.title_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(Screen.find(confirm.getWindow().getDecorView(),
                application.getString(R.string.message_confirm_remove_linked_files)));
        // While the confirm dialog is open nothing has been removed yet.
        assertEquals(2, sheet.getAdapter().getItemCount());
        screen.tap(Screen.find(confirm.getWindow().getDecorView(), application.getString(R.string._yes_)));

        assertEquals(1, sheet.getAdapter().getItemCount());
        assertNull(item(sheet, photo));
        // Reads the card back and compares its file1 as a set, so the order of the remaining links
        // does not matter; gone.jpg stays linked even though it has no file.
        try (Cursor c = application.getContentResolver().query(CardProvider.CONTENT_URI, null,
                "_id = ?", new String[]{String.valueOf(cardId)}, null)) {
            c.moveToFirst();
            assertEquals(new HashSet<>(Arrays.asList("drawing.png", "gone.jpg")), new HashSet<>(Arrays.asList(
                    c.getString(c.getColumnIndexOrThrow("file1")).split(CardProvider.pathSeparator))));
        }
        // Delete only unlinks: the image stays on storage, but its cached thumbnail is removed.
        assertTrue(photo.isFile());
        assertFalse(BackupFileUtils.getThumbnailFile(application, photo).exists());
    }

    @Test
    public void imageOnePixelSmallerThanTheThumbnailShowsPadded() throws Exception {
        // Closes the sheet that setUp opened, so the next long press opens a fresh one for the new
        // link.
        Screen.topDialog().onBackPressed();
        int size = application.getResources().getDimensionPixelSize(R.dimen.size_192dp);
        File small = new File(Screen.storage(), "small.png");
        try (FileOutputStream out = new FileOutputStream(small)) {
            // The image is one pixel short of the thumbnail size in each direction.
            Bitmap.createBitmap(size - 1, size - 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        BackupFileUtils.getThumbnailFile(application, small).delete();
        ContentValues values = new ContentValues();
        values.put("file1", "small.png");
        // A null selection updates every card; here that is only the setUp card, which afterwards
        // links just small.png.
        application.getContentResolver().update(CardProvider.CONTENT_URI, values, null, null);
        Screen.idle(500);
        screen.longPress(28, 92);
        RecyclerView sheet = loadedSheet();
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) item(sheet, small).findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        // The thumbnail comes out at the full thumbnail size, not at the image's own size, so the
        // smaller image is padded out to fill it.
        assertEquals(size, thumbnail.getWidth());
        assertEquals(size, thumbnail.getHeight());
    }

    @Test
    public void deleteInOneOfTwoSheetsKeepsItsOwnCardsLinks() throws Exception {
        RecyclerView sheet = loadedSheet();
        // A second card links drawing.png; long-pressing the first list item's icon then opens a
        // second attachment sheet beside the first.
        application.getContentResolver().insert(CardProvider.CONTENT_URI, CardValues.valuesWithDefaultOptions(
                "", "B", "", 0, System.currentTimeMillis(), "drawing.png", null));
        Screen.idle(500);
        ListView list = activity.findViewById(R.id.list_view);
        screen.longPress(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.icon));
        assertEquals(2, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "attachment".equals(f.getTag())).count());
        // Deleting the photo in the first sheet must change only the file1 of that sheet's own
        // card.
        menu(sheet, photo, application.getString(R.string.title_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        screen.tap(Screen.find(confirm.getWindow().getDecorView(), application.getString(R.string._yes_)));
        try (Cursor c = application.getContentResolver().query(CardProvider.CONTENT_URI, null,
                "_id = ?", new String[]{String.valueOf(cardId)}, null)) {
            c.moveToFirst();
            assertEquals(new HashSet<>(Arrays.asList("drawing.png", "gone.jpg")), new HashSet<>(Arrays.asList(
                    c.getString(c.getColumnIndexOrThrow("file1")).split(CardProvider.pathSeparator))));
        }
    }
}
