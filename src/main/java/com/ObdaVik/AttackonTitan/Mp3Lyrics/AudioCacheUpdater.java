/*
 * Records one finished download in a named audio cache and writes that cache back to its
 * app-private file. The map registered under the name in AudioCacheService is used when there is
 * one; otherwise the saved file is read. The download's entry gets its file name, its flag and the
 * DOWNLOADED status before the whole map is written. The incoming intent goes out with the
 * broadcast, so the receiver gets back the extras it sent.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, saves that file and broadcasts SAVED, or ERROR, with the extras
 * it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = FileDownloader.PREFIX + ".AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(FileDownloader.EXTRA + "KEY");
        String path = intent.getStringExtra(FileDownloader.EXTRA + "PATH");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means no cache has been saved under this name yet, so the
                    // download starts a new map of the default size; other read failures end in
                    // the ERROR broadcast.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file's name is kept, and getFilePath joins it to the map's cache folder, so
            // the downloaded file is looked up in that folder.
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            FileDownloader.broadcast(this, BROADCAST + "SAVED", intent, null);
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST + "ERROR", intent, FileDownloader.errorMessage(e));
        }
    }
}
