package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under FILENAME in the app-private file of that name and
 * broadcasts SAVED, or ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = FileDownloader.PREFIX + ".AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services that are started in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        try {
            if (map == null) {
                throw new IOException("No audio cache named " + filename);
            }
            map.write(this, filename);
            FileDownloader.broadcast(this, BROADCAST + "SAVED", intent, null);
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST + "ERROR", intent, FileDownloader.errorMessage(e));
        }
    }
}
