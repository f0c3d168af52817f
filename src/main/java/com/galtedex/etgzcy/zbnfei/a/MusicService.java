/*
 * Plays the saved queue as a foreground service. Every start command posts a notification, reads
 * the queue and start index from MusicRepository, and starts the one MediaPlayer it owns at that
 * index. The completion callback advances the shared position field by one, so songs play in turn.
 * This goes on until play is given an index past the end or a source fails to load, and either
 * case stops the service.
 */
package com.galtedex.etgzcy.zbnfei.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.galtedex.etgzcy.zbnfei.R;
import com.galtedex.etgzcy.zbnfei.b.Song;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles action com.galtedex.etgzcy.zbnfei.action.PLAY: plays the play queue from the saved
 * start index, one song after another, and stops after the last.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String CHANNEL = "playback";
    private final MediaPlayer player = new MediaPlayer();
    private ArrayList<Song> queue = new ArrayList<>();
    private int position;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Android 8.0 and later need a notification channel before a foreground notification can
        // be built on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Promotes the service before any playback starts; id 1 is reused, so repeated start
        // commands keep to one notification.
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).build());
        MusicRepository repository = new MusicRepository(this);
        queue = repository.getPlayQueue();
        player.setOnCompletionListener(this);
        play(repository.getMusicId());
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // With a two-song queue, finishing index 1 calls play(2), which lands here and stops the
        // service.
        if (index >= queue.size()) {
            stopSelf();
            return;
        }
        position = index;
        try {
            // reset returns the player to idle, so a new data source can be set after the previous
            // song.
            player.reset();
            player.setDataSource(queue.get(index).getUrl());
            player.prepare();
            player.start();
        } catch (IOException e) {
            stopSelf();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        play(position + 1);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
