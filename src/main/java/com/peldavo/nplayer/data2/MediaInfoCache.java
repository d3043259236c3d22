/*
 * Keeps a process-wide map from file path to MediaInfo2, optionally backed by a
 * DatabaseController. Lookups check the map first and fall back to the database, caching non-null
 * results. Writes and clears go to both the map and the database. Until setDataSource is called,
 * the cache works purely in memory.
 */
package com.peldavo.nplayer.data2;

import java.util.HashMap;

public class MediaInfoCache {

    private DatabaseController dataSource;

    /**
     * volatile is needed for the double-checked locking below, so that another thread never sees a
     * partly built instance.
     */
    private static volatile MediaInfoCache instance;

    private HashMap<String, MediaInfo2> cache = new HashMap<>();

    private MediaInfoCache()
    {

    }

    public static MediaInfoCache getInstance()
    {
        if (instance != null) {
            return instance;
        }

        synchronized (MediaInfoCache.class) {
            if (instance == null) {
                instance = new MediaInfoCache();
            }

            return instance;

        }
    }

    /**
     * A miss that the database also cannot answer is not cached, so repeated lookups of that path
     * query the database each time.
     */
    public synchronized MediaInfo2 getMediaInfo(String filePath)
    {
        MediaInfo2 mediaInfo2 = cache.get(filePath);
        if (mediaInfo2 != null) {
            return mediaInfo2;
        }

        if (dataSource != null) {
            mediaInfo2 = dataSource.getMetadataInfo(filePath);
            if (mediaInfo2 != null) {
                cache.put(filePath, mediaInfo2);
            }
        }

        return mediaInfo2;
    }

    public void setDataSource(DatabaseController dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Empties the in-memory map and also clears the stored metadata in the database.
     */
    public synchronized void clear()
    {
        cache.clear();
        if (dataSource != null) {
            dataSource.clearMetadata();
        }
    }

    public synchronized void putMediaInfo(String filePath, MediaInfo2 mediaInfo)
    {
        // A null mediaInfo is stored in the map too, and getMediaInfo treats that entry as a miss.
        cache.put(filePath, mediaInfo);
        if (dataSource != null) {
            dataSource.setMetadataInfo(filePath, mediaInfo);
            if (mediaInfo != null) {
                cache.put(filePath, mediaInfo);
            }
        }
    }
}
