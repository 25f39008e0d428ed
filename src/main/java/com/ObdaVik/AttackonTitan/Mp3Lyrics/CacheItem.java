package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the file that caches the audio at key, whether it is there
 * (flag), a value for the caller, and the download status.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key;
    public String fileName;
    public boolean flag;
    public int value;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
