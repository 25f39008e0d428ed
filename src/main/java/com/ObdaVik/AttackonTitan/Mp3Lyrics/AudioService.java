/*
 * Plays one local audio file at a time, for a track picked from the playlist that the screens last
 * handed over. Each start command looks the track up by its URI in that shared static playlist.
 * When the track has a downloaded path, a new MediaPlayer replaces any current playback; a track
 * that is unknown or has no path is ignored. The player is released when playback fails and when
 * the service is destroyed.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Keeps the playlist that the playlist services hand it and plays a downloaded track of it. It is
 * started by the AUTOPLAY_INTENT, whose FROM_URI extra names the track.
 */
public class AudioService extends Service {
    public static final String EXTRA_FROM_URI = FileDownloader.EXTRA + "FROM_URI";

    /**
     * Volatile, so a playlist set from another thread is seen by the next lookup; each setter
     * replaces the whole reference.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioItem track = intent == null ? null : findTrack(intent.getStringExtra(EXTRA_FROM_URI));
        if (track != null && track.path != null) {
            play(track.path);
        }
        // After being killed, the service comes back only for a new start request, not with a null
        // intent.
        return START_NOT_STICKY;
    }

    private static AudioItem findTrack(String uri) {
        Playlist current = playlist;
        if (current != null && uri != null) {
            for (AudioItem item : current.tracks) {
                if (uri.equals(item.uri)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void play(String path) {
        // The previous player is released first, so only one track sounds at a time. If
        // setDataSource, prepare or start fails, the new player is released too and player is left
        // null.
        stopPlaying();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
