package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is handed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = FileDownloader.PREFIX + ".AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            FileDownloader.broadcast(this, BROADCAST + "LOADED", intent, null);
        } catch (FileNotFoundException e) {
            FileDownloader.broadcast(this, BROADCAST + "FILE_NOT_FOUND", intent, null);
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST + "ERROR", intent, FileDownloader.errorMessage(e));
        }
    }
}
