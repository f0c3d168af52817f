/*
 * Robolectric tests of MusicRepository's local state: queue saving and restoring, the saved index,
 * keyword splitting, songs kept in the database, the server addresses, and what Aplication's
 * startup reload stores. Each test uses a fresh repository and a Preferences view of the same
 * store to inspect keys directly.
 */
package com.galtedex.etgzcy.zbnfei.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galtedex.etgzcy.zbnfei.Aplication;
import com.galtedex.etgzcy.zbnfei.R;
import com.galtedex.etgzcy.zbnfei.b.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MusicRepository repository = new MusicRepository(app);
    private final Preferences prefs = new Preferences(app);

    /**
     * Every field gets the id with its own prefix, so a round trip that swapped fields would show;
     * id 1 gives duration 01:00. MusicServiceTest reuses this helper.
     */
    static Song song(String id) {
        Song song = new Song();
        song.setId(id);
        song.setPath("path" + id);
        song.setTitle("title" + id);
        song.setArtist("artist" + id);
        song.setLyric("lyric" + id);
        song.setUrl("url" + id);
        song.setDuration("0" + id + ":00");
        return song;
    }

    @Test
    public void startCreatesAplicationThatReloads() {
        // Robolectric instantiates the manifest's application class, so Aplication.onCreate and
        // its reload have already run, storing finePath and realPath as joined pairs of string
        // resources.
        assertTrue(app instanceof Aplication);
        assertSame(app, Aplication.getContext());
        assertEquals(app.getString(R.string.is_key_3) + app.getString(R.string.is_key_4), prefs.getString("finePath", null));
        assertEquals(app.getString(R.string.is_key_1) + app.getString(R.string.is_key_2), prefs.getString("realPath", null));
    }

    @Test
    public void playQueueIsKeptSavedAndRestored() throws InterruptedException {
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(song("1"), song("2")));
        // Only a non-empty list is accepted; the empty and null calls return false and leave the
        // two songs in place, as the next assertion shows.
        assertTrue(repository.setPlayQueue(songs));
        assertFalse(repository.setPlayQueue(new ArrayList<>()));
        assertFalse(repository.setPlayQueue(null));
        assertEquals(songs, repository.getPlayQueue());
        assertTrue(repository.setPlayQueue(repository.getPlayQueue()));
        assertEquals(songs, repository.getPlayQueue());
        // Waits up to 100 × 20 ms for the key preference to appear, leaving the loop as soon as it
        // does.
        for (int i = 0; i < 100 && prefs.getString("key", null) == null; i++) {
            Thread.sleep(20);
        }
        // Emptying the first repository's list and still getting two songs from a new instance
        // shows the queue is rebuilt from saved data.
        repository.getPlayQueue().clear();
        List<Song> restored = new MusicRepository(app).getPlayQueue();
        assertEquals(2, restored.size());
        assertEquals("url2", restored.get(1).getUrl());
    }

    @Test
    public void musicIdIsSavedAndNegativeReadsZero() {
        repository.saveMusicId(3);
        assertEquals(3, repository.getMusicId());
        // A negative index reads back as 0, while 3 round-trips unchanged.
        repository.saveMusicId(-4);
        assertEquals(0, repository.getMusicId());
    }

    @Test
    public void keywordsLandInTenKeys() {
        // Eleven terms are given and the first ten are checked, one per key from kw1 to kw10.
        repository.saveKeywords("a,b,c,d,e,f,g,h,i,j,k");
        String[] parts = "a,b,c,d,e,f,g,h,i,j".split(",");
        for (int i = 0; i < parts.length; i++) {
            assertEquals(parts[i], prefs.getString("kw" + (i + 1), null));
        }
    }

    @Test
    public void addedSongsComeBackWithEveryField() {
        assertTrue(repository.addSong(song("1")));
        repository.addSong(song("2"));
        List<Song> saved = repository.loadSavedSongs();
        assertEquals(2, saved.size());
        Song second = saved.get(1);
        assertEquals(Arrays.asList("2", "path2", "title2", "artist2", "lyric2", "url2", "02:00"),
                Arrays.asList(second.getId(), second.getPath(), second.getTitle(), second.getArtist(),
                        second.getLyric(), second.getUrl(), second.getDuration()));
    }

    @Test
    public void addressesDecodeToThisMachine() {
        String server = "http://localhost:8642/";
        // Every address points to port 8642 on this machine, where RemoteCatalogueTest polls for
        // its server; each endpoint adds one path segment to the base.
        assertEquals(server, repository.getServerUrl());
        assertEquals(server + "catalog", repository.getCatalogUrl());
        assertEquals(server + "feed", repository.getFeedUrl());
        assertEquals(server + "album", repository.getAlbumUrl());
        assertEquals(server + "fine", repository.getFineUrl());
        assertEquals(server + "real", repository.getRealUrl());
    }
}
