/*
 * Checks LyricsFetcher against a local TestServer, with a Recorder that keeps the state codes and
 * results of one fetch and a Host whose await runs the main looper and polls until the wanted
 * callback has come. A fetch is given an audio URL and looks for the lyrics at lyricsUrl of it,
 * the same path ending in .txt. The tests expect the state 1 first, then 0 when the lyrics were
 * found, -1 when the server has no such file, -3 when nothing listens on the port and -2 after
 * cancel(true).
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LyricsFetcherTest {
    /**
     * Host.await drives the main looper between polls, so callbacks that reach the Recorder
     * through it arrive while the test waits.
     */
    private final Host host = new Host();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; tearDown closes it again.
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Hears the states and results of one fetch. */
    private static final class Recorder implements LyricsFetcher.LyricsCallback {
        /**
         * States are kept in arrival order, and the tests compare the whole list, so an extra,
         * missing or reordered state fails.
         */
        final List<Integer> states = new ArrayList<>();
        final List<LyricsResult> results = new ArrayList<>();

        @Override
        public void onResult(LyricsResult result) {
            results.add(result);
        }

        @Override
        public void onState(String url, int state) {
            // The URL is dropped; only the state codes are checked.
            states.add(state);
        }
    }

    /**
     * Blocks until the first onResult, for at most the ten seconds that Host.await allows. A fetch
     * that never reports a result would time out here, so the cancelled case builds its own
     * fetcher and waits for a state instead.
     */
    private Recorder fetch(String audioUri) {
        Recorder recorder = new Recorder();
        new LyricsFetcher(recorder).fetch(audioUri);
        host.await("result", () -> !recorder.results.isEmpty());
        return recorder;
    }

    @Test
    public void lyricsBesideTheAudioAreFetched() throws Exception {
        server.serve("/song.txt", "text/plain", "words".getBytes("UTF-8"));

        // Only /song.txt is served: /song.mp3 is used just to derive the lyrics URL, which becomes
        // /song.txt.
        Recorder found = fetch(server.url("/song.mp3"));

        assertEquals(Arrays.asList(1, 0), found.states);
        assertEquals("words", found.results.get(0).lyrics);
        assertEquals(server.url("/song.txt"), found.results.get(0).url);
        // The dot in the directory a.b is not taken for an extension: the last segment, track, has
        // none, so .txt is appended.
        assertEquals("http://host/a.b/track.txt", LyricsFetcher.lyricsUrl("http://host/a.b/track"));
    }

    @Test
    public void missingUnreachableAndCancelledFetchesReportTheirStates() throws Exception {
        Recorder missing = fetch(server.url("/none.mp3"));
        assertEquals(Arrays.asList(1, -1), missing.states);
        assertNull(missing.results.get(0).lyrics);

        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket at the end of the try leaves
        // a port with nothing listening, so the fetch below expects state -3.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder unreachable = fetch("http://127.0.0.1:" + closedPort + "/song.mp3");
        assertEquals(Arrays.asList(1, -3), unreachable.states);

        // The slow response gives cancel(true) time to come before the fetch ends.
        server.serveSlowly("/slow.txt");
        Recorder cancelled = new Recorder();
        LyricsFetcher fetcher = new LyricsFetcher(cancelled);
        fetcher.fetch(server.url("/slow.mp3"));
        fetcher.cancel(true);
        // A cancelled fetch is expected to report -2 and no result at all, so the wait is on the
        // state and the result list must stay empty.
        host.await("cancelled", () -> cancelled.states.contains(-2));
        assertEquals(0, cancelled.results.size());
    }
}
