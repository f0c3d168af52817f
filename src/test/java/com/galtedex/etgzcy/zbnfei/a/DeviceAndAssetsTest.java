/*
 * Robolectric tests for MusicRepository data that comes from the app package or the device: songs
 * parsed from bundled content JSON, the privacy string, and MP3 files found by scanning external
 * storage. The song and file tests call reload only after their inputs are in place, then read the
 * repository's lists.
 */
package com.galtedex.etgzcy.zbnfei.a;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import com.galtedex.etgzcy.zbnfei.b.Song;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndAssetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MusicRepository repository = new MusicRepository(app);

    @Test
    public void bundledSongsComeFromContentJson() {
        TimeZone zone = TimeZone.getDefault();
        // Swaps in a zone with a half-hour offset around reload and restores the old one in
        // finally. The parsed fields, including the 03:35 duration, are then checked under a
        // non-whole-hour zone without that zone leaking into later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        List<Song> songs;
        try {
            repository.reload();
            songs = repository.getContentSongs();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(2, songs.size());
        Song first = songs.get(0);
        assertEquals(Arrays.asList("1", "Morning Walk", "The Quiet Hours", "Step by step", "03:35"),
                Arrays.asList(first.getId(), first.getTitle(), first.getArtist(), first.getLyric(), first.getDuration()));
        assertEquals("https://example.org/music/morning-walk.mp3", first.getPath());
        // Bundled songs carry the same link as both path and URL.
        assertEquals(first.getPath(), first.getUrl());
        assertEquals("Evening Tide", songs.get(1).getTitle());
    }

    @Test
    public void privacyTextNamesTheApp() {
        assertEquals("Music keeps your play queue, keywords and saved songs on this device only, and sends nothing about you to its server.",
                repository.getPrivacyText());
    }

    @Test
    public void largeMp3FilesAreFoundInSubFolders() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        File album = new File(root, "Music/Album");
        album.mkdirs();
        // Sizes straddle the cutoff: 4,000,000 bytes is found and 3,999,999 is not. The extension
        // check ignores case, so deep.MP3 counts, cover.jpg is skipped despite its size, and files
        // in subfolders are found too.
        file(new File(root, "top.mp3"), 4000000);
        file(new File(album, "deep.MP3"), 5000000);
        file(new File(album, "short.mp3"), 3999999);
        file(new File(album, "cover.jpg"), 4000000);
        repository.reload();
        // Keyed by title, which is the file name, with the absolute path as URL; a TreeMap makes
        // the check independent of scan order.
        TreeMap<String, String> found = new TreeMap<>();
        for (Song song : repository.getLocalSongs()) {
            found.put(song.getTitle(), song.getUrl());
        }
        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("top.mp3", new File(root, "top.mp3").getAbsolutePath());
        expected.put("deep.MP3", new File(album, "deep.MP3").getAbsolutePath());
        assertEquals(expected, found);
    }

    private static void file(File file, long size) throws IOException {
        // setLength gives the file its size without writing any content.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
    }
}
