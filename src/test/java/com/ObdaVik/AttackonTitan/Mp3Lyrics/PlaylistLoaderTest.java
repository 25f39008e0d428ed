/*
 * Exercises Playlist.PlaylistLoader and Playlist.PlaylistBuilder on files in the app's private
 * storage. A loader built on a playlist saves it; an empty loader loads a file and then creates
 * the playlist, with hasFailed telling whether the content was a playlist. The tests cover a round
 * trip of every field, a serialized object that is not a playlist, bytes that are not a serialized
 * stream at all, and a builder cancelled before build.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileFormatRoundTrip() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.artist = "artist";
        builder.coverArt = "cover.png";
        // Values unlike the defaults, so a field that save or load drops shows up as a failed
        // assertion.
        builder.version = 3;
        builder.currentIndex = 1;
        builder.repeat = true;
        Playlist built = builder.addTracks(new String[] {"u1", "u2"}, new String[] {"t1", "t2"},
            new String[] {"d1", "d2"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
        new Playlist.PlaylistLoader(built).save(app, "round.pl");

        // The no-argument loader is the one used for reading; it gets its playlist only from load.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.pl");
        Playlist loaded = loader.createPlaylist(app);

        assertFalse(loader.hasFailed());
        // timestamp is the file's lastModified time, the value the services use for their age
        // check.
        assertEquals(app.getFileStreamPath("round.pl").lastModified(), loader.timestamp);
        assertEquals("artist", loaded.artist);
        assertEquals("cover.png", loaded.coverArt);
        assertEquals(3, loaded.version);
        assertEquals(1, loaded.currentIndex);
        assertTrue(loaded.repeat);
        assertEquals("u2", loaded.tracks.get(1).uri);
        assertEquals("t2", loaded.tracks.get(1).title);
        assertEquals("d2", loaded.tracks.get(1).description);
        assertEquals("audio/ogg", loaded.tracks.get(1).type);
    }

    @Test
    public void badContentFailsOrThrows() throws Exception {
        // A valid serialization stream holding a String: load does not throw, but hasFailed must
        // be true.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("string.pl", Context.MODE_PRIVATE))) {
            out.writeObject("not a playlist");
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "string.pl");
        assertTrue(loader.hasFailed());

        // Bytes that are not a serialization stream make load itself throw IOException.
        try (OutputStream out = app.openFileOutput("garbage.pl", Context.MODE_PRIVATE)) {
            out.write("garbage".getBytes("UTF-8"));
        }
        try {
            new Playlist.PlaylistLoader().load(app, "garbage.pl");
            throw new AssertionError("garbage loaded");
        } catch (IOException expected) {
            // ERROR_LOADING in the services
        }
    }

    @Test
    public void cancelledBuilderBuildsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // Cancelling before the tracks are added makes build return null.
        builder.cancel();
        assertNull(builder.addTracks(new String[] {"u"}, new String[] {"t"}, new String[] {"d"}, new String[] {"x"}).build());
    }
}
