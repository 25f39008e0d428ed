package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/** The lyrics fetched from url; null lyrics when there are none. */
public class LyricsResult {
    public final String url;
    public final String lyrics;

    public LyricsResult(String url, String lyrics) {
        this.url = url;
        this.lyrics = lyrics;
    }
}
