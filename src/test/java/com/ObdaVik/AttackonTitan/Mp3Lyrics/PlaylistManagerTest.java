/*
 * Runs the same tests against five IntentService playlist managers. Each row gives the service
 * class, its action prefix, the prefix of its extra keys, static access to its current playlist
 * and status, and its createLoadIntent. Intents are handed straight to onStartCommand, the
 * service's worker looper runs them, and the outcome is seen in local broadcasts named prefix +
 * "broadcast." + name, which a receiver registered in setUp collects. await polls through
 * Host.await, which runs the main looper where LocalBroadcastManager delivers them.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The five playlist services, each started by Intents and observed through its broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra-key prefix of the first row's service; the other four use EXTRA.
     */
    private static final String OTHER_EXTRA = "com.ExampleApps.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.";
    private static final String EXTRA = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(
            row(Audioplayer_1605574992_194416a5d4_PlaylistManager.class, Audioplayer_1605574992_194416a5d4_PlaylistManager.getActionPrefix(), OTHER_EXTRA,
                Audioplayer_1605574992_194416a5d4_PlaylistManager::getCurrentPlaylist, Audioplayer_1605574992_194416a5d4_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1605574992_194416a5d4_PlaylistManager::getStatus, Audioplayer_1605574992_194416a5d4_PlaylistManager::createLoadIntent),
            row(Audioplayer_1605575031_4832ded7c0_PlaylistManager.class, Audioplayer_1605575031_4832ded7c0_PlaylistManager.getActionPrefix(), EXTRA,
                Audioplayer_1605575031_4832ded7c0_PlaylistManager::getPlaylist, Audioplayer_1605575031_4832ded7c0_PlaylistManager::setPlaylist,
                Audioplayer_1605575031_4832ded7c0_PlaylistManager::getStatus, Audioplayer_1605575031_4832ded7c0_PlaylistManager::createLoadIntent),
            row(Audioplayer_1606116447_9d8aaa73af_PlaylistManager.class, Audioplayer_1606116447_9d8aaa73af_PlaylistManager.getActionPrefix(), EXTRA,
                Audioplayer_1606116447_9d8aaa73af_PlaylistManager::getCurrentPlaylist, Audioplayer_1606116447_9d8aaa73af_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606116447_9d8aaa73af_PlaylistManager::readStatus, Audioplayer_1606116447_9d8aaa73af_PlaylistManager::createLoadIntent),
            row(Audioplayer_1607436712_3f12c1087a_PlaylistManager.class, Audioplayer_1607436712_3f12c1087a_PlaylistManager.getActionPrefix(), EXTRA,
                Audioplayer_1607436712_3f12c1087a_PlaylistManager::getCurrentPlaylist, Audioplayer_1607436712_3f12c1087a_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1607436712_3f12c1087a_PlaylistManager::readStatus, Audioplayer_1607436712_3f12c1087a_PlaylistManager::createLoadIntent),
            row(Audioplayer_1609731940_cdaa6423dc_PlaylistManager.class, Audioplayer_1609731940_cdaa6423dc_PlaylistManager.getActionPrefix(), EXTRA,
                Audioplayer_1609731940_cdaa6423dc_PlaylistManager::getCurrentPlaylist, Audioplayer_1609731940_cdaa6423dc_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1609731940_cdaa6423dc_PlaylistManager::readStatus, Audioplayer_1609731940_cdaa6423dc_PlaylistManager::createLoadIntent));
    }

    /**
     * The array's order must match the constructor's parameters, with the display name first.
     */
    private static Object[] row(Class<? extends IntentService> service, String prefix, String extra, Supplier<Playlist> current,
                                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                                BiFunction<Context, String, Intent> loadIntent) {
        return new Object[] {service.getSimpleName(), service, prefix, extra, current, setCurrent, status, loadIntent};
    }

    private final Class<? extends IntentService> serviceClass;
    private final String prefix;
    private final String extra;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * Host's constructor resets the LocalBroadcastManager singleton; as a field it is built before
     * setUp registers this test's receiver, so receivers of earlier tests are gone.
     */
    private final Host host = new Host();
    /**
     * A copy-on-write list lets await iterate while a broadcast is added without failing.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private Application app;
    private IntentService service;
    /**
     * Each send gets a new start id, as Android gives one to each start.
     */
    private int startId;

    public PlaylistManagerTest(String name, Class<? extends IntentService> serviceClass, String prefix, String extra,
                               Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                               Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
        this.serviceClass = serviceClass;
        this.prefix = prefix;
        this.extra = extra;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
        this.loadIntent = loadIntent;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setCurrent.accept(null);
        // AudioService's static playlist is cleared too, since the loads and expands below are
        // expected to set it.
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // For example prefix + "broadcast.PLAYLIST_LOADED".
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter matches only intents whose categories it all lists, so broadcasts sent with
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but not started; each test starts it through send.
        service = Robolectric.buildIntentService(serviceClass).create().get();
    }

    private Intent action(String name, String filename) {
        // An explicit intent for the service class, with action prefix + "action." + name and no
        // data.
        Intent intent = new Intent(prefix + "action." + name, null, app, serviceClass);
        // A null filename leaves the FILENAME extra off, which the tests use to provoke error
        // statuses.
        return filename == null ? intent : intent.putExtra(extra + "FILENAME", filename);
    }

    private void send(Intent intent) {
        // IntentService queues the intent for its worker thread, so results come later and must be
        // awaited.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The n-th broadcast of that name, once the worker has sent it. */
    private Intent await(String name, int n) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        host.await(name + " #" + n, () -> {
            int seen = 0;
            for (Intent intent : broadcasts) {
                // Counts from scratch on each poll and keeps the n-th broadcast with this action;
                // await("PLAYLIST_NOT_LOADED", 2) skips the first one.
                if ((prefix + "broadcast." + name).equals(intent.getAction()) && ++seen == n) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Intent await(String name) {
        return await(name, 1);
    }

    private String statusOf(Intent broadcast) {
        return broadcast.getStringExtra(extra + "STATUS");
    }

    private static Playlist playlist(String id, int tracks) {
        Playlist playlist = new Playlist(id, "Title " + id);
        playlist.description = "Description " + id;
        for (int i = 0; i < tracks; i++) {
            playlist.tracks.add(new AudioItem("http://localhost/" + id + i + ".mp3", "T" + i, "D" + i, "audio/mpeg"));
        }
        return playlist;
    }

    private void saveFile(String filename, Playlist playlist) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, filename);
    }

    @Test
    public void loadOfSavedFileIsFresh() throws Exception {
        saveFile("fresh.pl", playlist("p1", 2));

        send(action("LOAD", "fresh.pl"));

        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        // A file saved just now loads with status FRESH.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals(2, current.get().tracks.size());
        // The loaded playlist is also handed to AudioService, as the same object.
        assertSame(current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void loadReportsMissingStaleForeignAndUnnamedFiles() throws Exception {
        send(action("LOAD", "missing.pl"));
        assertEquals("NOT_FOUND", statusOf(await("PLAYLIST_NOT_LOADED")));

        saveFile("old.pl", playlist("old", 1));
        // 2 * 86400000 ms makes the file two days old, which the load reports as STALE.
        assertTrue(new File(app.getFilesDir(), "old.pl").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send(action("LOAD", "old.pl"));
        // The second PLAYLIST_NOT_LOADED, since the first was the NOT_FOUND above.
        assertEquals("STALE", statusOf(await("PLAYLIST_NOT_LOADED", 2)));
        // A stale file sets no current playlist.
        assertNull(current.get());

        // createLoadIntent turns the age check off.
        send(loadIntent.apply(app, "old.pl"));
        assertEquals("old", await("PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));

        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("text.pl", Context.MODE_PRIVATE))) {
            out.writeObject("not a playlist");
        }
        send(action("LOAD", "text.pl"));
        // Third PLAYLIST_NOT_LOADED: the file holds a String, not a playlist.
        assertEquals("ERROR_LOADING", statusOf(await("PLAYLIST_NOT_LOADED", 3)));

        // Without a filename the service sends ERROR instead of PLAYLIST_NOT_LOADED, and its
        // status becomes ERROR_LOADING.
        send(action("LOAD", null));
        assertEquals("ERROR_LOADING", statusOf(await("ERROR")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    private Intent expand(String filename) {
        // EXPAND gets the resource ids of the four playlist arrays and asks for a save afterwards.
        return action("EXPAND", filename)
            .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // With no current playlist and no filename, the service reports ERROR_EXPANDING.
        send(expand(null));
        assertEquals("ERROR_EXPANDING", statusOf(await("ERROR")));

        // An empty base playlist, so after expanding the track count equals the number of files in
        // the array.
        setCurrent.accept(playlist("base", 0));
        send(expand("expanded.pl"));

        assertEquals("base", await("PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        // The save that SAVE_AFTER_EXPANDING asks for reports the filename it wrote.
        assertEquals("expanded.pl", await("PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));
        Playlist expanded = current.get();
        assertEquals("Title base", expanded.title);
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.uri);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[files.length - 1], last.title);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "expanded.pl");
        // The file holds the expanded tracks, not the empty base.
        assertEquals(files.length, saved.createPlaylist(app).tracks.size());
    }

    @Test
    public void saveThenLoadGivesTheSameTracks() {
        setCurrent.accept(playlist("s", 3));
        send(action("SAVE", "saved.pl"));
        await("PLAYLIST_SAVED");
        // Cleared so the load below must come from the file.
        setCurrent.accept(null);

        send(action("LOAD", "saved.pl"));
        await("PLAYLIST_LOADED");
        // Track 2 of playlist s, read back from saved.pl.
        assertEquals("http://localhost/s2.mp3", current.get().tracks.get(2).uri);

        // Without a filename SAVE reports ERROR_SAVING.
        send(action("SAVE", null));
        assertEquals("ERROR_SAVING", statusOf(await("ERROR")));
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() throws Exception {
        saveFile("c.pl", playlist("c", 1));
        setCurrent.accept(playlist("c", 1));
        // The IntentService's worker looper, taken from its private field.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the worker until gate opens, so LOAD and EXPAND are still queued when CANCEL is
        // sent.
        new Handler(worker).post(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });

        send(action("LOAD", "c.pl"));
        send(expand("c.pl"));
        send(action("CANCEL", null));
        // Releasing the worker lets the queued LOAD and EXPAND run; both are expected to end
        // cancelled.
        gate.countDown();

        assertEquals("CANCELLED_LOADING", statusOf(await("ERROR")));
        assertEquals("CANCELLED_EXPANDING", statusOf(await("ERROR", 2)));
        // The cancelled expand left the current playlist at its one track.
        assertEquals(1, current.get().tracks.size());
    }
}
