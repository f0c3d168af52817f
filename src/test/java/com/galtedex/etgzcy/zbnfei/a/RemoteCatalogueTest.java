/*
 * Checks MusicRepository's network fetches against a Python server started once for the class,
 * deriving expected values from stubs/catalog.json. Results are awaited by idleUntil, which keeps
 * running main-looper tasks so work posted back from background requests is delivered. Each test
 * then compares what the repository stored with the catalogue.
 */
package com.galtedex.etgzcy.zbnfei.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galtedex.etgzcy.zbnfei.b.Song;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs against the catalogue stand-in, stubs/catalog_server.py, which it starts and stops. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCatalogueTest {
    private static Process server;
    private static JSONObject catalog;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MusicRepository repository = new MusicRepository(app);

    @BeforeClass
    public static void startServer() throws Exception {
        // Parsed once so every test computes its expectations from the same data.
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8));
        server = new ProcessBuilder("python3", "stubs/catalog_server.py").inheritIO().start();
        // Polls port 8642 up to 200 times at 50 ms intervals, about 10 s, and returns at the first
        // accepted connection; on timeout, setup continues without failing.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("localhost", 8642)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Runs up to 500 rounds of looper tasks, sleeping 20 ms after each, about 10 s in all. On
     * timeout it returns quietly and leaves failure to the assertions.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void remoteSongsArriveAndFillAnEmptyQueueReversed() throws Exception {
        idleUntil(() -> {
            repository.getPlayQueue().clear();
            return !repository.getPlayQueue().isEmpty();
        });
        // Expected URLs are the catalogue's music entries in reverse order, last entry first.
        JSONArray music = catalog.getJSONArray("music");
        List<String> expected = new ArrayList<>();
        for (int i = music.length() - 1; i >= 0; i--) {
            expected.add(music.getJSONObject(i).getString("url"));
        }
        List<String> urls = new ArrayList<>();
        for (Song song : repository.getPlayQueue()) {
            urls.add(song.getUrl());
        }
        assertEquals(expected, urls);
    }

    @Test
    public void lastVideoIdIsSaved() throws Exception {
        // The saved id is the last entry of the catalogue's video array.
        repository.fetchVideoIds();
        idleUntil(() -> !repository.getVideoId().isEmpty());
        JSONArray videos = catalog.getJSONArray("video");
        assertEquals(videos.getString(videos.length() - 1), repository.getVideoId());
    }

    @Test
    public void lastKeywordTermLandsInTenKeys() throws Exception {
        Preferences prefs = new Preferences(app);
        repository.fetchKeywords();
        // Waiting on kw10 means the last keyword entry needs at least ten terms; its terms are
        // compared with kw1 onward.
        idleUntil(() -> prefs.getString("kw10", null) != null);
        JSONArray terms = catalog.getJSONArray("keywords");
        String[] parts = terms.getString(terms.length() - 1).split(",");
        for (int i = 0; i < parts.length; i++) {
            assertEquals(parts[i], prefs.getString("kw" + (i + 1), null));
        }
    }

    @Test
    public void reloadSavesTheServersApiKey() throws Exception {
        // No fetch is called here: the key comes from the reload that Aplication.onCreate started,
        // so it is still empty right after startup.
        assertEquals("", repository.getApiKey());
        idleUntil(() -> !repository.getApiKey().isEmpty());
        try (InputStream in = new URL(repository.getRealUrl()).openStream()) {
            // The expected key is the apikey field of the first object the real endpoint returns.
            String key = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getString("apikey");
            assertNotEquals("", key);
            assertEquals(key, repository.getApiKey());
        }
    }
}
