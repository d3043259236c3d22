/*
 * Runs MediaInfoFetcher against a MetadataServer started from the catalogue.json test resource,
 * with a fresh temporary folder as the cache for each test. Each test builds a fetcher on the
 * server's URL and fetches through the helper below, which turns both callbacks into one
 * JSONObject. It then checks the answer and the server's request count, which shows whether an
 * answer came from the server, from a search or from the cache folder.
 */
package com.peldavo.nplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldavo.metadata.MetadataServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MediaInfoFetcher against the metadata server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoFetcherTest {
    private MetadataServer server;
    private File cache;

    @Before
    public void startServer() throws Exception {
        // A new server and a new cache folder for each test, so no answer comes from another
        // test's cache.
        server = MetadataServer.start(new File(getClass().getResource("/metadata/catalogue.json").toURI()));
        cache = Files.createTempDirectory("fetcher").toFile();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The fetch's answer; an error gives {"error": code}. */
    private static JSONObject fetch(MediaInfoFetcher fetcher, String extra) {
        // The one-element array carries the listener's answer out; it is read right after fetch
        // returns with no waiting, so the tests rely on the callback having run by then.
        final JSONObject[] answer = new JSONObject[1];
        fetcher.fetch("file:///sdcard/Movies/x.mkv", extra, new MediaInfoFetcher.OnMediaInfoFetcherListener() {
            @Override
            public void onFetch(MediaInfoFetcher fetcher, JSONObject info) {
                answer[0] = info;
            }

            @Override
            public void onError(MediaInfoFetcher fetcher, String url, int errorCode, String message) {
                try {
                    // An error is turned into {"error": code} so callers compare failures and
                    // successes as the same kind of object.
                    answer[0] = new JSONObject().put("error", errorCode);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, false);
        return answer[0];
    }

    @Test
    public void aHintFetchesThatEntryWithoutASearchAndIsKeptInTheCacheFolder() throws Exception {
        MediaInfoFetcher fetcher = new MediaInfoFetcher(server.getUrl());
        fetcher.setCachePath(cache.getPath());
        // The extra holds a file name and, after the slash, a JSON hint with the entry's id and
        // media type, so entry 201 is fetched directly.
        JSONObject info = fetch(fetcher, "Lanterns.S01E01.mkv/{\"id\":201,\"media_type\":\"tv\"}");
        assertEquals("Paper Lanterns", info.getJSONObject("metadata").getJSONObject("tv").getString("name"));
        assertEquals(201, info.getJSONObject("media_info_fetch_hint").getInt("id"));
        // Without a thumbnail width the poster is the thumbnail; there is no backdrop.
        String poster = info.getJSONObject("images").getString("poster_path");
        assertTrue(new File(poster).isFile());
        assertEquals(poster, info.getJSONObject("images").getString("thumbnail_path"));
        assertFalse(info.getJSONObject("images").has("backdrop_path"));
        // Details and poster only: no search.
        assertEquals(2, server.getRequestCount());

        // The same request again must give identical JSON without raising the request count, so
        // the second answer comes from the cache folder.
        assertEquals(info.toString(), fetch(fetcher, "Lanterns.S01E01.mkv/{\"id\":201,\"media_type\":\"tv\"}").toString());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void anUnknownTitleGivesEmptyMetadataAndIsAskedAgainWhileNoServerIsAnError() throws Exception {
        MediaInfoFetcher fetcher = new MediaInfoFetcher(server.getUrl());
        fetcher.setCachePath(cache.getPath());
        // A name the catalogue does not know yields an empty metadata object and no images object.
        JSONObject info = fetch(fetcher, "Nothing_Like.This.avi");
        assertEquals(0, info.getJSONObject("metadata").length());
        assertNull(info.optJSONObject("images"));
        // Asking again makes a second request, so an empty result is not served from the cache.
        fetch(fetcher, "Nothing_Like.This.avi");
        assertEquals(2, server.getRequestCount());

        // A fetcher built with a null server URL reports through onError with code -1.
        assertEquals(-1, fetch(new MediaInfoFetcher(null), "Blue Harbor.mkv").getInt("error"));
    }
}
