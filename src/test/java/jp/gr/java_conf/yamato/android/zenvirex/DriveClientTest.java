package jp.gr.java_conf.yamato.android.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.example.android.storageservice.StorageService;
import com.example.android.storageservice.StorageServiceInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.backup.BackupFileUtils;
import app.cards.csv.CardTableExporter;
import app.cards.csv.CardTableImporter;
import app.data.result.OutputStreamResult;
import app.data.result.StreamResult;
import app.drive.model.DriveNode;
import app.drive.model.DriveNodeLoader;
import app.drive.model.DriveStorageClient;
import app.share.ResLayout;
import jp.gr.java_conf.yamato.android.uilib.adapter.IndentedNodeAdapter;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardProvider;
import jp.gr.java_conf.yamato.android.zenvirex.provider.CardValues;
import jp.gr.java_conf.yamato.android.zenvirex.provider.loader.CardLoader;

/** The app's Drive client with the storage app's stand-in: back up, find the backup, restore. */
@RunWith(RobolectricTestRunner.class)
public class DriveClientTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();
    private Bundle result;
    private int status;

    /** Lets threads work and the main looper run what they post, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Screen.idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void respond(Bundle bundle, int code) {
        result = bundle;
        status = code;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = resolver.query(CardProvider.CONTENT_URI, null, null, null, "_id asc")) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    @Test
    public void backUpListAndRestore() throws Exception {
        StorageServiceInstaller.install();
        assertNotNull(application.getPackageManager().getLaunchIntentForPackage(StorageService.PACKAGE));
        resolver.insert(CardProvider.CONTENT_URI, CardValues.valuesWithDefaultOptions(
                "work", "Buy milk", "2 litres", 0, 1L, null, null));
        resolver.insert(CardProvider.CONTENT_URI, CardValues.valuesWithDefaultOptions(
                "home", "Call Bob", "", 0, 2L, null, null));

        DriveStorageClient client = new DriveStorageClient(application, 1);
        client.connect();
        waitFor(client::isSignedIn);
        assertEquals(StorageService.ACCOUNT, client.getAccountId());

        CardTableExporter exporter = new CardTableExporter(null, null, BackupFileUtils.UTF8, ',');
        exporter.setSource(resolver, CardProvider.CONTENT_URI, CardProvider.CONTENT_URI.getAuthority());
        exporter.setQuery(CardLoader.columnsFor(100), null, null, "_id asc");
        client.startUpload("root", null, "cards.csv", "text/csv", (callback, out) -> new Thread(() -> {
            try {
                exporter.run(new OutputStreamResult(out));
                callback.onResult(false);
            } catch (InterruptedException e) {
                callback.onResult(true);
            }
        }).start(), 60000, null, this::respond);
        waitFor(() -> result != null);
        assertEquals(0, status);
        String fileId = result.getString("BUNDLE_FILE_ID");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IndentedNodeAdapter adapter = new IndentedNodeAdapter(activity, ResLayout.nodeItemLayout, null);
        new DriveNodeLoader(activity, null).load(1, adapter, client.getAccountId(), "drive", "csv");
        waitFor(() -> adapter.getRoot() != null && adapter.getRoot().iterator().hasNext());
        DriveNode listed = (DriveNode) adapter.getRoot().iterator().next();
        assertEquals(fileId, listed.getAlias());
        assertEquals("cards.csv", listed.getName());

        resolver.delete(CardProvider.CONTENT_URI, null, null);
        CardTableImporter importer = new CardTableImporter(null, BackupFileUtils.UTF8, ',');
        importer.setTarget(resolver, CardProvider.CONTENT_URI, CardProvider.CONTENT_URI.getAuthority());
        importer.setCommentChar('!');
        result = null;
        client.startDownload(listed.getAlias(), (callback, in) -> new Thread(() -> {
            try {
                importer.run(new StreamResult(in));
                callback.onResult(false);
            } catch (InterruptedException e) {
                callback.onResult(true);
            }
        }).start(), 60000, null, this::respond);
        waitFor(() -> result != null);
        assertEquals(0, status);
        assertEquals(Arrays.asList("Buy milk", "Call Bob"), titles());
    }
}
