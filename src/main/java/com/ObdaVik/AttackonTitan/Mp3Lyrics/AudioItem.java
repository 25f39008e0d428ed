package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import java.io.Serializable;

/**
 * One track of a playlist. path is the local file once the track is downloaded, else null.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String uri;
    public String path;
    public String title;
    public String artist;
    public String description;
    public String type;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
