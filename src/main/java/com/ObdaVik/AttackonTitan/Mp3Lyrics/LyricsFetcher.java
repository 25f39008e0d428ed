package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the lyrics of an audio track over HTTP off the main thread. They are a text file beside
 * the audio: the same URL with the extension .txt. The callback hears, on the main thread, the
 * states 1 (fetching), then 0 (done), -1 (not found), -2 (cancelled) or -3 (I/O error), and, unless
 * cancelled, the result, whose lyrics are null when there are none.
 */
public class LyricsFetcher extends AsyncTask<String, Void, LyricsResult> {
    public interface LyricsCallback {
        void onResult(LyricsResult result);

        void onState(String url, int state);
    }

    static final int FETCHING = 1;
    static final int DONE = 0;
    static final int NOT_FOUND = -1;
    static final int CANCELLED = -2;
    static final int IO_ERROR = -3;

    private final LyricsCallback callback;
    private String url;
    private volatile int state;

    public LyricsFetcher(LyricsCallback callback) {
        this.callback = callback;
    }

    /** The URL of the lyrics of the audio at audioUri. */
    static String lyricsUrl(String audioUri) {
        int dot = audioUri.lastIndexOf('.');
        return (dot > audioUri.lastIndexOf('/') ? audioUri.substring(0, dot) : audioUri) + ".txt";
    }

    public void fetch(String audioUri) {
        url = lyricsUrl(audioUri);
        execute(url);
    }

    @Override
    protected void onPreExecute() {
        state = FETCHING;
        callback.onState(url, FETCHING);
    }

    @Override
    protected LyricsResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                state = NOT_FOUND;
                return new LyricsResult(urls[0], null);
            }
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; !isCancelled() && (n = in.read(buffer)) >= 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            state = DONE;
            return new LyricsResult(urls[0], text.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            state = IO_ERROR;
            return new LyricsResult(urls[0], null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LyricsResult result) {
        callback.onState(url, state);
        callback.onResult(result);
    }

    @Override
    protected void onCancelled(LyricsResult result) {
        state = CANCELLED;
        callback.onState(url, CANCELLED);
    }
}
