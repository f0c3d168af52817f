/*
 * Exercises playSongs and MusicService together under Robolectric. playSongs saves the queue and
 * index and starts the service, and the service plays from the saved index in the foreground.
 * Completions walk through the queue until the service stops itself, and an empty queue or a
 * disabled service starts nothing.
 */
package com.galtedex.etgzcy.zbnfei.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galtedex.etgzcy.zbnfei.b.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    @Test
    public void playSongsStartsTheServiceWhichPlaysTheQueue() {
        Application app = RuntimeEnvironment.getApplication();
        MusicRepository repository = new MusicRepository(app);
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(MusicRepositoryTest.song("1"), MusicRepositoryTest.song("2")));
        for (Song song : songs) {
            // Registers 1000 ms of media with no preparation delay for each URL, so the shadow
            // player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each shadow player as it is built; the service builds one in its field
        // initializer, so players.get(0) is its player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        repository.playSongs(1, songs);
        assertEquals(songs, repository.getPlayQueue());
        assertEquals(1, repository.getMusicId());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run started services by itself, so the captured intent is replayed
        // through create and startCommand.
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource("url2"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        // From the first song, an ended song goes on with the next, and the last one stops it.
        repository.saveMusicId(0);
        // The same service and player get a second start command, which rereads index 0 and starts
        // url1.
        controller.startCommand(0, 2);
        assertEquals(DataSource.toDataSource("url1"), player.getDataSource());
        player.invokeCompletionListener();
        assertEquals(DataSource.toDataSource("url2"), player.getDataSource());
        player.invokeCompletionListener();
        // Finishing url2 calls play(2), past the end of the two-song queue.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // onDestroy released the player, which puts it in END.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        repository.playSongs(0, new ArrayList<>());
        // getNextStartedService removes the intent it returns, so null means nothing was started
        // since the intent taken above.
        assertNull(shadowOf(app).getNextStartedService());

        // With no service for the action, playSongs neither throws nor starts anything.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, MusicService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        repository.playSongs(0, songs);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
