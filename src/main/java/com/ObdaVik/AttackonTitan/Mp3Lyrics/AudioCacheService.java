/*
 * Tracks downloaded audio files in an AudioCacheMap keyed by source URI, and runs the helper
 * services FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by starting
 * them with intents. Requests arrive as start intents or as direct calls through the binder. Each
 * helper reports back through local broadcasts that one of four inner receivers handles; the
 * receiver updates the current map and sends AudioCache broadcasts to listeners. The current map
 * and its file name, a static registry of maps by file name, the pending download keys and a
 * foreground counter are shared by the public methods and the receivers. A save and a load for the
 * same file name are each started once until its result broadcast clears the guard name, and a
 * load waiting in pendingLoadFilename starts when the running save ends.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both a started service, driven by onStartCommand actions, and a bound one whose binder gives
 * clients the public methods. All receiver callbacks and public calls touch the same
 * unsynchronized fields, so they are expected to run on the main thread where
 * LocalBroadcastManager delivers.
 */
public class AudioCacheService extends Service implements CacheEventSource {

    /**
     * Static registry of maps by cache file name, outliving any one service instance. It is
     * created lazily by registerMap, so getMap returns null until the first registration.
     * startSave puts the map here before starting the saver, which receives only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the current map belongs to; empty means no file has been chosen yet.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent names no file, and changeCurrent
     * uses the empty case to decide to merge.
     */
    private String currentFilename = "";
    /**
     * When non-empty, the saver receiver starts this load once the running save is saved,
     * cancelled or fails, so a file is not read while another save is still in progress. startLoad
     * clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";
    /**
     * File currently being written by AudioCacheSaver; a second save of the same name is ignored
     * until a SAVED, CANCELLED or ERROR broadcast for it resets this to empty.
     */
    private String savingFilename;
    /**
     * File currently being read by AudioCacheLoader; a repeat startLoad for the same name does
     * nothing until a loader broadcast for it resets this to empty.
     */
    private String loadingFilename;
    /**
     * Built once and reused, so startDownload and progress updates rebuild the same notification
     * with new text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys queued or downloading for which this service holds a foreground count; each receiver
     * sets it back to null when its last key is removed, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;
    private int foregroundCount;
    /**
     * Set in onCreate before the status broadcaster is attached to the cache, because that
     * broadcaster sends every status change through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Stamped by every status change and by merges and loads; hasUnsavedChanges compares it with
     * lastSaveTime. Example: change at 1000, SAVED received at 1200, so nothing to save; a change
     * at 1500 makes the cache dirty again.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file being saved, not when the save is
     * started.
     */
    private long lastSaveTime;
    /**
     * Reports removal results from a map: success becomes a DELETED broadcast with key and path,
     * failure an ERROR broadcast carrying the localized unable_to_delete_file text.
     */
    private AudioCacheMap.FileRemovedListener fileRemovedListener = new AudioCacheMap.FileRemovedListener() {
        @Override
        public final void onFileRemoved(String key, String filePath, boolean wasRemoved) {
            if (wasRemoved) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                String localizedMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                AudioCacheService.this.broadcastErrorMessage(key, localizedMessage);
            }
        }
    };
    /**
     * A map exists from construction on; onCreate replaces it only if it is null or the EMPTY
     * sentinel, and onDestroy sets it to null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), fileRemovedListener);
    /**
     * Built in the constructor and attached to every map that becomes current in onCreate,
     * setCurrent and the merge path of the loader receiver.
     */
    private CacheEventSource.StatusListener statusBroadcaster;
    /**
     * Optional second listener; when non-null it is told of each status change after the
     * STATUS_CHANGE broadcast.
     */
    private CacheEventSource.StatusListener statusListener;
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and set back to null in onDestroy, so each is registered at most once.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The status broadcaster is created here rather than at its field because it refers to this
     * instance and its fields.
     */
    public AudioCacheService() {
        statusBroadcaster = new CacheEventSource.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                // Stamping the change time marks the cache dirty, which is what saveIfChanged and
                // the ONLY_IF_CHANGED save option test.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its enum constant name next to the key under the FILE
                // extra.
                intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.STATUS", status.name());
                intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILE", key);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(key, status);
                }

            }
        };
    }

    /**
     * Order matters here: the broadcast manager is obtained first, then the notification channel,
     * then the cache gets the status broadcaster, and last the receivers for helper results are
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a foreground notification needs a channel; "audio_cache" is also the
        // channel id the download notification builder uses. It is kept quiet: low importance,
        // hidden on the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the service always starts with a writable map, replacing a missing one or the
        // shared EMPTY sentinel.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.fileRemovedListener);
        }

        this.cache.statusListener = this.statusBroadcaster;
        IntentFilter filter;
        // One filter per helper: downloader results here, then saver, loader and updater results,
        // all in the default category that every sent broadcast also carries.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Resetting the guard names to empty lets the first save or load of any file through
            // the equals checks in startSave and startLoad.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

    }

    /**
     * Each bind hands out a fresh ServiceBinder around this instance, so clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action; START only ensures the service is running, SET_ITEM is not
     * acted on here, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        if (action.equals("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.action.START")) {
        } else if (action.equals("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file; if both are empty,
            // startSave or startLoad receive an empty name and do nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // confirmed save; without it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.requestSave(filename);
            }
        } else if (action.equals("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            this.startLoad(filename);
        } else if (action.equals("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.action.SET_ITEM")) {
        } else {
            String uri;
            // DOWNLOAD passes the source URI as the cache key plus overwrite and autoplay options;
            // the PendingIntent is sent when the file arrives and autoplay is set.
            if (action.equals("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.action.DOWNLOAD")) {
                uri = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY_INTENT");
                this.startDownload(uri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.action.DELETE")) {
                uri = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI");
                this.delete(uri);
            }
        }

        // After the process is killed, the service is restarted only for new start intents.
        return START_NOT_STICKY;
    }

    private void startForegroundNotification(Notification notification) {
        // Counts started downloads still holding the foreground notification. Every DOWNLOADED,
        // CANCELLED or ERROR for a current or pending key lowers it, as does a startDownload that
        // queues nothing, and it is clamped at zero. At zero, unsaved changes are saved and the
        // notification is removed.
        ++this.foregroundCount;
        // The notification id is the same one that PROGRESS updates post to, so progress replaces
        // the content of this foreground notification.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current file only when it has unsaved changes; with no current file, startSave
     * ignores the empty name.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSave(this.currentFilename, this.cache);
        }

    }

    private void requestSave(String filename) {
        this.startSave(filename, this.cache);
    }

    /**
     * Needs a non-empty name and a map. The map is registered under the name before the saver
     * starts, because the saver intent carries only the file name.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
     * startService before that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME", filename);
                this.savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }

    }

    /**
     * Needs a non-empty name. The result is applied by the loader receiver only if the name is
     * still currentFilename when LOADED arrives; CANCELLED, FILE_NOT_FOUND and ERROR for this name
     * also clear loadingFilename.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                if (filename.equals(this.pendingLoadFilename)) {
                    this.pendingLoadFilename = "";
                }
            }
        }

    }

    /**
     * A null map removes the entry for that name; a null or empty name is ignored entirely.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }

    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Expects a non-null name. Starts a loader run with MERGE_AND_DELETE, whose LOADED result
     * makes the loaded map current with the old current map merged into it and deletes the loaded
     * file. It does not set loadingFilename, so it is not held back by a running load, and the
     * current file itself is never loaded this way.
     */
    public final void loadForMerge(String filename) {
        if (filename.length() > 0) {
            // Files that were already reported missing are not loaded again
            boolean notFound = false;
            // The "notfound_" flag is written by markNotFound after a merge or a FILE_NOT_FOUND
            // for a merge load.
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                if (!filename.equals(this.currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME", filename);
                    intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }
            }
        }

    }

    /**
     * Makes the map registered under filename current. If none is registered, a new empty map
     * becomes current, is registered and a load is started to fill it. If one exists, it gets this
     * service's listeners and, when merge is true and it differs from the old current map, merge
     * is called on it with the old map. currentFilename is updated last in both cases.
     */
    private void setCurrent(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);

        if (map == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.fileRemovedListener);
            this.cache.statusListener = this.statusBroadcaster;
            registerMap(filename, this.cache);
            this.startLoad(filename);
        } else {
            // A registered map may have been created without this service's listeners, so they are
            // attached before it becomes current.
            map.fileRemovedListener = this.fileRemovedListener;
            map.statusListener = this.statusBroadcaster;
            if (merge && this.cache != null && map != this.cache) {
                map.merge(this.cache);
            }

            this.cache = map;
        }

        this.currentFilename = filename;
    }

    /**
     * Expects a non-null name. Switching to the current name does nothing. With a current file,
     * its map is registered and saved before switching without merge. With no current file yet,
     * the switch merges, so items gathered before a file was chosen are carried over. Example:
     * current "" with three items, changeCurrent("a") then calls setCurrent("a", true). With no
     * map at all, after onDestroy, it switches without merge.
     */
    public final void changeCurrent(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }

                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    registerMap(this.currentFilename, this.cache);
                    this.requestSave(this.currentFilename);
                    this.setCurrent(filename, false);
                    return;
                }

                this.setCurrent(filename, true);
                return;
            }

            this.setCurrent(filename, false);
        }

    }

    /**
     * True when the newest status change, merge or load is later than the last confirmed save.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The set ignores a second add of the same key, so the DOWNLOADING broadcast may add a key
     * that startDownload already added.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * Null-safe on both the set and the key; a null key is never pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Starts a download only when the key is neither pending nor already cached with its file
     * present, without overwrite or autoplay; returns the startDownload result.
     */
    public final boolean downloadIfNeeded(String key) {
        return this.startDownload(key, false, false, null);
    }

    /**
     * Ongoing and alerting only once, so repeated progress updates on the same builder stay
     * silent.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns true if the key is already pending (with no second foreground count), already cached
     * with its file present, or queued. Returns false for a null cache, an empty key, or no
     * connectivity. The foreground notification is started in every non-pending case, and
     * released again when no download is queued.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (!this.isPending(key)) {
            // The foreground notification starts before any check, with its text cleared since the
            // builder is shared with earlier progress updates.
            this.startForegroundNotification(this.getDownloadNotification().setContentText("").build());
            if (this.cache != null && key != null && key.length() > 0) {
                // With overwrite set the cached check is skipped, and the key is always downloaded
                // again when connectivity is available.
                if (!overwrite && this.cache.isCached(key)) {
                    String cachedPath = this.cache.getFilePath(key);
                    // A cached entry counts only if its file still exists; otherwise the key falls
                    // through and is downloaded again.
                    if ((new File(cachedPath)).exists()) {
                        this.cache.setStatus(key, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(key, cachedPath);
                        // Nothing is queued, so the count raised above is lowered again.
                        --this.foregroundCount;
                        if (this.foregroundCount <= 0) {
                            this.foregroundCount = 0;
                            this.saveIfChanged();
                            this.stopForeground(true);
                        }
                        return true;
                    }
                }

                // Without connectivity nothing is queued and the method returns false through the
                // release below.
                if (ConnectivityChecker.isAvailable()) {
                    this.cache.setStatus(key, CacheItem.Status.QUEUED);
                    // The cache directory is created before the downloader writes into it; the
                    // mkdirs result is not checked.
                    new File(this.cache.getCachePath()).mkdirs();
                    // A new file name is stored for the key first, so getFilePath(key) below
                    // yields the target path for this download.
                    String fileName = this.cache.createFileName(key);
                    this.cache.setFileName(key, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI", key);
                    downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH", this.cache.getFilePath(key));
                    downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current at request time; the
                    // downloader receiver compares it with currentFilename to route the result to
                    // the current map or to AudioCacheUpdater.
                    downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.OVERWRITE", false);
                    // Responses of type text/html are listed to the downloader as unacceptable for
                    // this audio download.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(downloadIntent);
                    // Marked pending only after the downloader is started; the foreground count
                    // raised above stays held until a result broadcast for this key lowers it.
                    this.addPending(key);
                    return true;
                }
            }
        } else {
            return true;
        }

        // Nothing was queued, so the count raised above is lowered again.
        --this.foregroundCount;
        // Clamped at zero; the last release saves unsaved changes and removes the foreground
        // notification.
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING key is cancelled, by sending a CANCEL action to FileDownloader;
     * the pending entry and foreground count are released when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI", key);
                intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }

    }

    /**
     * Returns true whenever connectivity is available and the key is cached, even when the path is
     * empty or the file is missing; a deletion result is reported later by broadcast. Returns
     * false for a null map, empty key, no connectivity or an uncached key.
     */
    public final boolean delete(final String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (this.cache.isCached(key)) {
                    final String path = this.cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean successful) {
                                    if (successful) {
                                        AudioCacheService.this.cache.setFlag(key, false);
                                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    } else {
                                        String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                        AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
                                    }
                                }
                            })).execute(path);
                        } else {
                            // When the file is already gone, the entry is reset at once without
                            // any broadcast.
                            this.cache.setFlag(key, false);
                            this.cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each accessor below returns an empty string, false or does nothing while the map is null,
     * which is the case after onDestroy.
     */
    public final String getCachePath() {
        return this.cache != null ? this.cache.getCachePath() : "";
    }

    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return this.cache != null ? this.cache.getFileName(key) : "";
    }

    public final boolean isTracked(String key) {
        return this.cache != null ? this.cache.isTracked(key) : false;
    }

    public final boolean isCached(String key) {
        return this.cache != null ? this.cache.isCached(key) : false;
    }

    public final void setFlag(String key, boolean flag) {
        if (this.cache != null) {
            this.cache.setFlag(key, flag);
        }

    }

    public final void setValue(String key, int value) {
        if (this.cache != null) {
            this.cache.setValue(key, value);
        }

    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }

    }

    public final void setValueAndStatus(String key, int value, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setValueAndStatus(key, value, status);
        }

    }

    /**
     * Gives CacheItem.empty() instead of null when there is no map; with a map, the result is
     * whatever the map returns.
     */
    public final CacheItem getItem(String key) {
        CacheItem item = null;
        if (this.cache != null) {
            item = this.cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no helper result touches the map while the service shuts
     * down, and saveIfChanged runs before the map is dropped because it saves this.cache.
     * Listeners are detached since the map may stay in the static registry after this instance is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.fileRemovedListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Tells listeners a key's file is now at path; sent for downloads into the current map and for
     * updater results.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI", key);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the key cached with its file present and queues nothing.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI", key);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancellations; the FILENAME extra says which file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI", key);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; the FILE extra is empty, unlike broadcastErrorMessage, which names
     * the key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI", key);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists a flag that makes loadForMerge skip this file from then on; apply writes the change
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }

        }
    }

    /**
     * Size argument passed to every AudioCacheMap created by this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles downloader results. A result applies to the current map when its cache file name is
     * the current one or the map tracks the key; downloads finished for another cache file are
     * also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the same cache file was current; a null
            // file name is never current.
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            String key;
            CacheItem.Status status;
            String path;
            Intent updaterIntent;
            // DOWNLOADING is tested on its own, not in the else-if chain below, so control then
            // reaches the DOWNLOADED test, which fails for this action.
            if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    String toPath = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, toPath);
                }
            }

            // A finished download sets the key's flag and DOWNLOADED status, then sends the
            // autoplay PendingIntent if requested; a cancelled PendingIntent is ignored.
            if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean releaseForeground = false;
                    if (isCurrent || cache.isTracked(key)) {
                        path = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH");
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Whether to release the foreground count is decided before the key leaves
                        // the pending set, since isPending is false after removal.
                        if (isCurrent || isPending(key)) {
                            releaseForeground = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        if (releaseForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrent) {
                        path = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            updaterIntent = new Intent("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them, are
                            // copied before the cache file name, key and path are set under the
                            // updater's names.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.KEY", key);
                            updaterIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            return;
                        }
                    }
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.PROGRESS").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    long progressBytes = intent.getLongExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.TO_PATH");
                    // Show only the last path segment in the notification
                    String text = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }

                        if (pos >= 0) {
                            text = toPath.substring(pos + 1);
                        } else {
                            text = toPath;
                        }
                    }

                    // The notify call uses the foreground notification id, so it updates that
                    // notification in place; the progress bar is determinate.
                    Notification notification = getDownloadNotification().setContentText(text).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.CANCELLED").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    status = CacheItem.Status.CANCELLED;
                    cache.setStatus(key, status);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".FileDownloader.broadcast.ERROR").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean tracked = isCurrent || cache.isTracked(key);
                    if (tracked) {
                        status = CacheItem.Status.ERROR;
                        cache.setStatus(key, status);
                        String message = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // As for cancellation, only a current or pending key releases a foreground
                        // count and leaves the pending set.
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. Merge loads from loadForMerge and normal loads from startLoad are
     * told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.LOADED").equals(action)) {
                filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.MERGE_AND_DELETE", false);
                    boolean broadcast = false;
                    // A merge load applies only when the loaded file is not current and its map is
                    // registered. That map gets this service's listeners, has merge called with
                    // the old current map, becomes current and is registered under the current
                    // file name.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = AudioCacheService.getMap(filename);
                            if (loadedCache != null) {
                                broadcast = true;
                                loadedCache.fileRemovedListener = fileRemovedListener;
                                loadedCache.statusListener = statusBroadcaster;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.merge(cache);
                                }

                                cache = loadedCache;
                                AudioCacheService.registerMap(currentFilename, cache);

                                // The merged file is deleted and remembered as gone
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean successful) {
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(path);
                                }

                                // Marked not found and dropped from the registry so a later
                                // loadForMerge neither loads nor finds this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        if (broadcast) {
                            // Stamping the change time makes the merged content count as unsaved,
                            // so the next saveIfChanged writes it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge true, the registered map for the file becomes current and, if
                        // it differs from the previous map, merge is called on it with that map.
                        setCurrent(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheLoader.broadcast.ERROR").equals(action)) {
                filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles saver results only for the file being saved. Each outcome clears savingFilename and
     * then starts any waiting load; only SAVED stamps lastSaveTime, so a cancelled or failed save
     * leaves the cache dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads finished under another cache file. SAVED
     * sends the autoplay intent if requested and always broadcasts DOWNLOADED; CANCELLED and ERROR
     * send no broadcast. A foreground count is released only for a key that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A pending key leaves the set and releases its foreground count, with the
                    // last release saving changes and stopping the foreground notification; a key
                    // that is not pending is only broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.KEY");
                // A cancelled update releases the count only for a pending key; nothing is
                // broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                key = intent.getStringExtra("com.ObdaVik.AttackonTitan.Mp3Lyrics" + ".extra.KEY");
                // A failed update is handled like a cancellation: the key leaves the pending set
                // and its foreground count is released, with no error broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }
}
