/*
 * Immutable holder of five tag strings set once by the constructor; ItemTrackInfoCallback reads
 * only artist, album and year from it.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/** The tags of a track's file. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackInfo(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
