package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/**
 * Something that reports the status changes of cache entries.
 */
public interface CacheEventSource {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
