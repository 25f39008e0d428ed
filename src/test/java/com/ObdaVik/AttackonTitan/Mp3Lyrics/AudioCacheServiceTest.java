/*
 * Drives AudioCacheService through start intents and direct calls, with a local TestServer serving
 * the audio, and checks the resulting broadcasts, cache files, item statuses and started intents.
 * setUp binds the service and records every AudioCache broadcast in broadcasts. For each
 * downloader PROGRESS broadcast, it records the progress shown in the download notification
 * instead. The await helpers poll these lists through host.await, so each test waits on a
 * broadcast or a status rather than on time.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** AudioCacheService started by Intents, with its downloader, saver, loader and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP = "com.ObdaVik.AttackonTitan.Mp3Lyrics";
    private static final String EXTRA = APP + ".extra.";
    /**
     * These names must match what AudioCacheService and FileDownloader send; a mismatch leaves the
     * lists empty and the awaits never satisfied.
     */
    private static final String BROADCAST = APP + ".AudioCache.broadcast.";

    private final Host host = new Host();
    /**
     * Copy-on-write lists let the await loops iterate while the receiver keeps appending, without
     * a ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final List<Integer> notifiedProgress = new CopyOnWriteArrayList<>();
    private TestServer server;
    private AudioCacheService service;
    private String a;
    private String b;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new TestServer();
        // a is 20000 bytes and b is 3000, the sizes the first test expects on disk.
        a = server.serve("/a.mp3", "audio/mpeg", new byte[20000]);
        // b's content type carries a parameter, but FileDownloader compares only the part before
        // ';', so it is still taken as audio/mpeg.
        b = server.serve("/b.mp3", "audio/mpeg; charset=binary", new byte[3000]);
        // Clients reach the service through its binder.
        service = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction(APP + ".FileDownloader.broadcast.PROGRESS");
        // FileDownloader adds CATEGORY_DEFAULT to its broadcasts, and a filter must list every
        // category an intent carries, so PROGRESS would not match without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service's private NotificationManager is read by reflection so the notification it
        // posts can be inspected.
        NotificationManager notifications = ReflectionHelpers.getField(service, "notificationManager");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The service's own receiver has already updated the notification.
                    Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                    // PROGRESS intents are not kept. Only the progress value then on the
                    // notification is recorded, for example 20000 once a's final chunk arrives.
                    notifiedProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                } else {
                    broadcasts.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent action(String name) {
        return new Intent(APP + ".AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private void download(String uri, boolean autoplay) {
        // The request code uri.hashCode() keeps the PendingIntents for a and b apart. Otherwise
        // intents that differ only in extras would match and share one PendingIntent.
        PendingIntent play = PendingIntent.getService(host.app, uri.hashCode(),
            new Intent(host.app, AudioService.class).putExtra(EXTRA + "FROM_URI", uri), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", autoplay)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
    }

    /** The n-th AudioCache broadcast of that name whose extra holds value (any, when value is null). */
    private void await(String name, String extra, String value, int n) {
        host.await(name + " " + value, () -> {
            int seen = 0;
            for (Intent intent : broadcasts) {
                // A null value short-circuits before the extra is read, so await(name, null, null,
                // n) counts every broadcast of that name.
                if ((BROADCAST + name).equals(intent.getAction()) && (value == null || value.equals(intent.getStringExtra(EXTRA + extra)))) {
                    seen++;
                }
            }
            return seen >= n;
        });
    }

    private void awaitDownloaded(String uri) {
        await("DOWNLOADED", "FROM_URI", uri, 1);
    }

    private String[] statusesOf(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Statuses come in the order received and are keyed by the FILE extra, not FROM_URI.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses.toArray(new String[0]);
    }

    private boolean autoplayed(String uri) {
        for (Intent intent : host.started) {
            // A match means the AUTOPLAY_INTENT built in download was sent, since only that intent
            // targets AudioService with this FROM_URI here.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()) && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsTwoUrisIntoTheCache() {
        download(a, true);
        download(b, false);
        awaitDownloaded(a);
        awaitDownloaded(b);

        // Each key goes through exactly these three statuses, with no ERROR or repeated status in
        // between.
        String[] queuedToDownloaded = {"QUEUED", "DOWNLOADING", "DOWNLOADED"};
        assertArrayEquals(queuedToDownloaded, statusesOf(a));
        assertArrayEquals(queuedToDownloaded, statusesOf(b));
        File fileA = new File(service.getFilePath(a));
        assertEquals(new File(service.getCachePath()), fileA.getParentFile());
        assertEquals(20000, fileA.length());
        assertEquals(3000, new File(service.getFilePath(b)).length());
        assertTrue(service.isCached(a));
        // The notification reached the full 20000 bytes of a, and the service left the foreground
        // once both downloads were done.
        assertTrue(notifiedProgress.contains(20000));
        assertTrue(autoplayed(a));
        assertFalse(autoplayed(b));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedKeyIsNotFetchedAgainAndBadAnswersLeaveNoFile() {
        download(a, false);
        awaitDownloaded(a);
        download(a, false);
        // A second request for a cached key answers ALREADY_IN_CACHE instead of downloading again.
        await("ALREADY_IN_CACHE", "FROM_URI", a, 1);
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = server.serve("/page.html", "text/html", "<html></html>".getBytes());
        download(page, false);
        // The HTML page and the unserved path both end in ERROR, keyed by FILE, with a nonempty
        // ERROR_MESSAGE.
        await("ERROR", "FILE", page, 1);
        String missing = server.url("/missing.mp3");
        download(missing, false);
        await("ERROR", "FILE", missing, 1);
        for (Intent error : broadcasts) {
            if ((BROADCAST + "ERROR").equals(error.getAction())) {
                assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            }
        }

        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        // Only a's file remains in the cache directory, so the failed downloads left neither a
        // file nor a .part file.
        assertArrayEquals(new String[] {new File(service.getFilePath(a)).getName()}, new File(service.getCachePath()).list());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        String slow = server.serveSlowly("/slow.mp3");
        download(slow, false);
        host.await("downloading", () -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);

        // cancelDownload is called only once the status is DOWNLOADING, so it stops a running copy
        // rather than a queued request.
        service.cancelDownload(slow);

        host.await("cancelled", () -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        // The cancelled download's partial file is gone, which leaves the cache directory empty.
        assertEquals(0, new File(service.getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(a, false);
        awaitDownloaded(a);
        String path = service.getFilePath(a);

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", a));

        await("DELETED", "FROM_URI", a, 1);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);
    }

    @Test
    public void savedCacheLoadsInANewInstance() {
        download(a, false);
        awaitDownloaded(a);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        await("SAVED", "FILENAME", "saved.cache", 1);
        // The first instance is stopped before a new instance reads saved.cache.
        host.stop(AudioCacheService.class);
        AudioCacheService.registerMap("saved.cache", null);

        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.changeCurrent("saved.cache");
        await("LOADED", "FILENAME", "saved.cache", 1);
        assertTrue(restarted.isCached(a));

        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.cache"));
        // An absent file gives an ERROR broadcast, and any extras match here.
        await("ERROR", null, null, 1);
    }

    @Test
    public void changeCurrentKeepsTheFirstFileAndLoadForMergeTakesItIn() throws Exception {
        service.changeCurrent("first.cache");
        download(a, false);
        awaitDownloaded(a);

        service.changeCurrent("second.cache");
        // Switching current writes the previous map to first.cache and leaves the service without
        // a's entry.
        await("SAVED", "FILENAME", "first.cache", 1);
        assertTrue(AudioCacheMap.read(host.app, "first.cache").isCached(a));
        assertFalse(service.isCached(a));

        service.loadForMerge("first.cache");
        await("LOADED", "FILENAME", "first.cache", 1);
        assertTrue(service.isCached(a));
        // The merged file is deleted, and this is polled separately from the LOADED broadcast.
        host.await("merged file deleted", () -> !host.app.getFileStreamPath("first.cache").exists());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        service.changeCurrent("one.cache");
        download(a, true);
        // Current changes to two.cache before a's DOWNLOADED broadcast is awaited.
        service.changeCurrent("two.cache");

        awaitDownloaded(a);
        host.await("updater saved", () -> {
            try {
                return AudioCacheMap.read(host.app, "one.cache").isCached(a);
            } catch (Exception e) {
                return false;
            }
        });
        // a's completion is recorded in one.cache on disk, not in the now-current map, and
        // autoplay still runs.
        assertFalse(service.isTracked(a));
        assertTrue(autoplayed(a));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws Exception {
        // The map gets 2 as its first argument and the service's own removal listener, so an
        // eviction from this map still yields a DELETED broadcast.
        AudioCacheMap map = new AudioCacheMap(2, ReflectionHelpers.getField(service, "fileRemovedListener"));
        File dir = new File(map.getCachePath());
        assertTrue(dir.mkdirs());
        for (String key : new String[] {"k1", "k2"}) {
            map.setFileName(key, key);
            assertTrue(new File(dir, key).createNewFile());
        }
        // Reading k1 makes it the more recently used key, which leaves k2 as the eviction
        // candidate.
        map.getItem("k1");

        // The third key exceeds the limit of 2, so k2's file is deleted and untracked while k1
        // survives.
        map.setFileName("k3", "k3");

        assertFalse(new File(dir, "k2").exists());
        assertTrue(new File(dir, "k1").exists());
        assertFalse(map.isTracked("k2"));
        await("DELETED", "FROM_URI", "k2", 1);
    }
}
