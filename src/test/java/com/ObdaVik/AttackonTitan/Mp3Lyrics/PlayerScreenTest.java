/*
 * Runs each of four player activities, built by Robolectric, with a Host that delivers the
 * services they start or bind and a TestServer holding two audio files, of which only one has
 * lyrics beside it. Each parameter row pairs a screen with the static setter of its playlist
 * manager's current playlist, the name of the activity field that gets the URL of a failed lyrics
 * fetch, and the AudioItem field that the info dialog shows for a track not yet downloaded. setUp
 * clears the current playlist and the cache map held in memory, so each test starts like a new
 * process. The tests tap and long-press grid cells, then poll through Host.await until downloads,
 * playback, lyrics, dialogs or toasts appear.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** The player screens, built as Android builds them, with the services the host starts for them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The test name is the first element of each row, the screen class's simple name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
            row(Audioplayer_1609731940_cdaa6423dc.class, Audioplayer_1609731940_cdaa6423dc_PlaylistManager::setCurrentPlaylist,
                "lyricsErrorUrl", item -> item.title),
            row(Audioplayer_1605575031_4832ded7c0.class, Audioplayer_1605575031_4832ded7c0_PlaylistManager::setPlaylist,
                "lyricsMessage", item -> item.description),
            row(Audioplayer_1606116447_9d8aaa73af.class, Audioplayer_1606116447_9d8aaa73af_PlaylistManager::setCurrentPlaylist,
                "fetchErrorMessage", item -> item.uri),
            row(Audioplayer_1607436712_3f12c1087a.class, Audioplayer_1607436712_3f12c1087a_PlaylistManager::setCurrentPlaylist,
                "lyricsUrl", item -> item.title));
    }

    /**
     * The array's order must match the constructor's parameters, with the display name first.
     */
    private static Object[] row(Class<? extends AudioplayerActivity> screen, Consumer<Playlist> setCurrent, String lyricsErrorField,
                                Function<AudioItem, String> shownWithoutFile) {
        return new Object[] {screen.getSimpleName(), screen, setCurrent, lyricsErrorField, shownWithoutFile};
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final Consumer<Playlist> setCurrent;
    private final String lyricsErrorField;
    private final Function<AudioItem, String> shownWithoutFile;
    private final Host host = new Host();
    private TestServer server;
    private String song;
    private String silent;

    /**
     * name is taken only for the test report and not stored.
     */
    public PlayerScreenTest(String name, Class<? extends AudioplayerActivity> screen, Consumer<Playlist> setCurrent,
                            String lyricsErrorField, Function<AudioItem, String> shownWithoutFile) {
        this.screen = screen;
        this.setCurrent = setCurrent;
        this.lyricsErrorField = lyricsErrorField;
        this.shownWithoutFile = shownWithoutFile;
    }

    @Before
    public void setUp() throws Exception {
        // With no current playlist the screen must load one from its saved file or build it from
        // the resource arrays.
        setCurrent.accept(null);
        // null leaves no cache map in memory for the cache file, so the service has to read the
        // saved file.
        AudioCacheService.registerMap(AudioplayerActivity.CACHE_FILE, null);
        // The host plays any data source for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = new TestServer();
        // serve returns the file's URL. The song's 5000 bytes and the silent track's 100 are all
        // zeros; only the song has a .txt beside it, so the silent track takes the no-lyrics path.
        song = server.serve("/song.mp3", "audio/mpeg", new byte[5000]);
        server.serve("/song.txt", "text/plain", "la la la".getBytes("UTF-8"));
        silent = server.serve("/silent.mp3", "audio/mpeg", new byte[100]);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<? extends AudioplayerActivity> start() {
        // The binder must be registered before setup creates the activity, so that a bindService
        // made while it starts already connects to the cache service.
        host.bindable(AudioCacheService.class);
        ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(screen).setup();
        // The grid has child views only once the playlist is loaded and laid out, so this also
        // waits for the load.
        host.await("tracks shown", () -> grid(controller.get()).getChildCount() > 0);
        // AudioService plays the tracks of the playlist that the screen shows.
        assertSame(controller.get().currentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        return controller;
    }

    /** Starts the screen on a saved playlist of the server's two tracks. */
    private ActivityController<? extends AudioplayerActivity> startOnServerTracks() throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem(song, "Song", "with lyrics", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(silent, "Silent", "without lyrics", "audio/mpeg"));
        // Saved under PLAYLIST_FILE before the screen starts, so the screen loads these two tracks
        // instead of building the arrays' playlist.
        new Playlist.PlaylistLoader(playlist).save(host.app, AudioplayerActivity.PLAYLIST_FILE);
        return start();
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.tracks);
    }

    private static View cell(Activity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position without a laid-out view
        // holder, so only visible positions such as 0 and 1 work here.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String lyrics(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lyrics)).getText().toString();
    }

    private AudioItem track(AudioplayerActivity activity, int position) {
        return activity.currentPlaylist().tracks.get(position);
    }

    private void awaitPlaying(AudioItem track) {
        host.await("playing " + track.title, () -> {
            // The service's private player field stays null until the service has created a
            // player.
            MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
            // path is null until the track is downloaded; comparing the data source matters
            // because, after a tap on cell 1, the player can still be STARTED on track 0 for a
            // while.
            return player != null && track.path != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                && DataSource.toDataSource(track.path).equals(shadowOf(player).getDataSource());
        });
    }

    /**
     * Waits for the latest AlertDialog to show a message containing shown, then dismisses it so
     * that a later wait can only match a new dialog, and returns the message. An empty shown
     * matches any showing dialog.
     */
    private String awaitDialog2(String shown) {
        host.await("dialog 2 with " + shown, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(shown);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void firstStartShowsTheArraysTracksAndSecondStartLoadsThem() {
        ActivityController<? extends AudioplayerActivity> first = start();
        // With neither a saved file nor a current playlist, the screen builds its playlist from
        // R.array.playlist_titles and the other playlist arrays.
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, grid(first.get()).getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) cell(first.get(), 0).findViewById(R.id.title)).getText().toString());
        // The second start can only load the playlist once this save has written the file.
        host.await("playlist saved", () -> host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        first.destroy();

        // Clearing the current playlist again makes the second start read the file saved by the
        // first.
        setCurrent.accept(null);
        assertEquals(titles.length, start().get().currentPlaylist().tracks.size());
    }

    @Test
    public void tapDownloadsPlaysAndShowsLyrics() throws Exception {
        ActivityController<? extends AudioplayerActivity> run = startOnServerTracks();
        AudioplayerActivity activity = run.get();

        cell(activity, 0).performClick();
        // "la la la" is the content of /song.txt on the server.
        host.await("lyrics", () -> lyrics(activity).contains("la la la"));
        awaitPlaying(track(activity, 0));

        cell(activity, 1).performClick();
        host.await("no lyrics", () -> lyrics(activity).contains(activity.getString(R.string.no_lyrics)));
        // The silent track has no .txt on the server, so its fetch fails and the screen keeps
        // lyricsUrl(silent) in the field named by this row.
        assertEquals(LyricsFetcher.lyricsUrl(silent), ReflectionHelpers.getField(activity, lyricsErrorField));
        awaitPlaying(track(activity, 1));

        // Already in the cache: played again.
        cell(activity, 0).performClick();
        awaitPlaying(track(activity, 0));

        // The next run, a new process with the saved cache file and no maps in memory, downloads it no more.
        run.destroy();
        // Stopping the cache service destroys it, as at the end of a process.
        host.stop(AudioCacheService.class);
        // dispatch delivers the services the app asked for during the teardown, and idling
        // AudioCacheSaver's worker looper runs its queued work, so the cache file is written
        // before the next run reads it.
        host.dispatch();
        shadowOf(ReflectionHelpers.<Looper>getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        // Dropping the in-memory map and the current playlist makes the next start read both back
        // from their files, as a new process would.
        AudioCacheService.registerMap(AudioplayerActivity.CACHE_FILE, null);
        setCurrent.accept(null);
        AudioplayerActivity next = start().get();
        // The cache is loaded in the background; tapping before it is loaded could start a second
        // download.
        host.await("cache loaded", () -> host.service(AudioCacheService.class).isCached(song));
        cell(next, 0).performClick();
        awaitPlaying(track(next, 0));
        host.await("lyrics again", () -> lyrics(next).contains("la la la"));
        // Counts FileDownloader starts for the song's URL across both runs: exactly one means the
        // second run played it from the saved cache.
        assertEquals(1, host.started.stream().filter(intent -> FileDownloader.class.getName().equals(intent.getComponent().getClassName())
            && song.equals(intent.getStringExtra(FileDownloader.EXTRA + "FROM_URI"))).count());
    }

    @Test
    public void longPressShowsTrackInfoOrItsError() throws Exception {
        AudioplayerActivity activity = startOnServerTracks().get();
        // Track 1 is not downloaded yet, so the dialog can only show the field this row's
        // shownWithoutFile picks.
        cell(activity, 1).performLongClick();
        assertTrue(awaitDialog2("").contains(shownWithoutFile.apply(track(activity, 1))));

        cell(activity, 0).performClick();
        host.await("song downloaded", () -> track(activity, 0).path != null);
        // Metadata is keyed by the local path, which exists only after the download, hence the
        // wait above.
        ShadowMediaMetadataRetriever.addMetadata(track(activity, 0).path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        cell(activity, 0).performLongClick();
        awaitDialog2("Test Album");

        cell(activity, 1).performClick();
        host.await("silent downloaded", () -> track(activity, 1).path != null);
        // Makes the retriever throw for the silent track's file, which the screen must report as a
        // toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(activity, 1).path), new IllegalArgumentException("no tags"));
        cell(activity, 1).performLongClick();
        host.await("error toast", () -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The lyrics fetch that the tap started ends within the test.
        host.await("no lyrics", () -> lyrics(activity).contains(activity.getString(R.string.no_lyrics)));
    }
}
