/*
 * Keeps PlaybackConfig objects in a process-wide singleton map keyed by a string and writes
 * changes through to a DatabaseController. setDatabase must be called before any other instance
 * method, because put, get, remove and clear all call into the database.
 */
package com.peldavo.nplayer.data2;

import java.util.HashMap;

public class PlaybackConfigCache {
    private static volatile PlaybackConfigCache instance = null;
    private HashMap<String, PlaybackConfig> cache;
    private DatabaseController database;

    private PlaybackConfigCache()
    {
        cache = new HashMap<String, PlaybackConfig>();
    }

    public static PlaybackConfigCache getInstance()
    {

        // Double-checked locking on the volatile field creates the instance once; the map itself
        // is not synchronized.
        if(instance != null)
            return instance;

        synchronized (PlaybackConfigCache.class) {
            if (instance == null) {
                instance = new PlaybackConfigCache();
            }
        }
        return instance;
    }

    public void putPlaybackConfig(String hash, PlaybackConfig config)
    {
        cache.put(hash, config);
        database.setMediaInfo(hash, config);
    }

    public PlaybackConfig getPlaybackConfig(String hash)
    {
        PlaybackConfig config = cache.get(hash);
        if(config != null)
        {
            // A cached config with no path counts as no config, so this returns null without
            // asking the database.
            return config.isEmpty() ? null : config;
        }

        config = database.getMediaInfo(hash);
        // Only configs that are found get cached, so a hash the database lacks is queried again on
        // every call.
        if(config != null)
            cache.put(hash, config);
        return config;
    }

    public void setDatabase(DatabaseController database) {
        this.database = database;
    }

    public void removePlaybackConfig(String path) {
        cache.remove(path);
        database.deleteMediaInfo(path);
    }

    public void clearCache() {
        cache.clear();
        database.clearMediaInfo();
        database.clearLocalFiles();
        database.resetFolderInfos();
    }
}
