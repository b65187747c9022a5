/*
 * Keeps an in-memory map of audio cache items keyed by source URI, and coordinates downloading,
 * deleting, saving and loading that map through other services and broadcasts. Clients either bind
 * to reach the public methods directly or send start intents, whose action selects start, save,
 * load, set-item, download or delete. Downloads, saves and loads are handed to separate services
 * with startService, and their results return as broadcasts to three receivers registered in
 * onCreate, which update items and re-broadcast under this service's own action names. A load
 * asked for while a save is running waits in pendingFileName and starts once that save succeeds,
 * fails or is cancelled.
 */
package com.bravenix.daerah.indonesiavol5;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each call to audioCache; once audioCache is null (after
 * onDestroy) the getters return an empty string, false, NONE or CacheItem.empty(), and the setters
 * do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Receives each status change relayed from the map, right after the STATUS_CHANGE broadcast
     * for it is sent; may be null, in which case only the broadcast goes out.
     */
    private StatusListener listener;

    private final Handler handler = new Handler();

    // the last loaded cache file, saved again when the service is destroyed
    String loadedFileName = "";

    // state of the running load and save operations
    private String loadingFileName;
    /**
     * True from the moment loadCache starts the loader until the loader receiver gets LOADED,
     * CANCELLED or ERROR for loadingFileName, or until the service is destroyed.
     */
    private boolean loading;
    /**
     * Name of the save in progress; saveCache skips a second request for the same name, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Read by the LOAD_CACHE action to decide whether a load must wait for the running save.
     */
    private boolean saving;

    // cache file to load once the running save operation is over
    String pendingFileName = "";

    /**
     * The live item map; a finished load replaces it with a new instance and onDestroy sets it to
     * null, which is why every forwarding method checks for null. saveCache casts it to
     * AudioCacheMap to put it in an intent, so it must stay that type.
     */
    AudioCacheStore audioCache = new AudioCacheMap();


    @Override
    public final CacheItem getItem(String id) {
        if (audioCache != null) {
            return audioCache.getItem(id);
        } else {
            return CacheItem.empty();
        }
    }


    @Override
    public final String getCacheDirectory() {
        return (audioCache != null ? audioCache.getCacheDirectory() : "");
    }


    @Override
    public final void setListener(StatusListener l) {
        listener = l;
    }


    @Override
    public final void setProgress(String id, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(id, progress);
        }
    }


    @Override
    public final void setProgressAndStatus(String id, int progress, CacheItem.DownloadStatus status) {
        if (audioCache != null) {
            audioCache.setProgressAndStatus(id, progress, status);
        }
    }


    @Override
    public final void setStatus(String id, CacheItem.DownloadStatus status) {
        if (audioCache != null) {
            audioCache.setStatus(id, status);
        }
    }


    @Override
    public final void setFilePath(String id, String filePath) {
        if (audioCache != null) {
            audioCache.setFilePath(id, filePath);
        }
    }


    @Override
    public final void setDownloaded(String id, boolean downloaded) {
        if (audioCache != null) {
            audioCache.setDownloaded(id, downloaded);
        }
    }


    /**
     * Returns true when the item is already cached and its file exists (status set to READY,
     * ALREADY_IN_CACHE broadcast) or when a download request was sent to FileDownloader; returns
     * false for a null map, a null or empty URI, or when nothing was cached and the network is
     * unavailable. Example: overwrite false, item cached, file present gives true with no network
     * use; overwrite true skips the cache check and always needs the network.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
        boolean result = false;

        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            // isCached alone is not trusted: the map can list a file that has since been removed
            // from storage, so the file itself is checked before reporting success.
            if (!overwrite && audioCache.isCached(fromUri)) {
                // check if the file really exists
                String filePath = audioCache.getFilePath(fromUri);

                if (new File(filePath).exists()) {
                    // consider this a success
                    audioCache.setStatus(fromUri, CacheItem.DownloadStatus.READY);

                    // send a message to notify that the file is ready
                    Intent intent = new Intent();
                    intent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI", fromUri);
                    intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH", filePath);
                    intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);

                    result = true;
                }
            }

            // Reached when overwrite was asked for, the item was not cached, or its file was
            // missing; without a network nothing is queued and false is returned.
            if (!result && NetworkUtils.isAvailable()) {
                // QUEUED marks the item as pending until the downloader reports DOWNLOADING.
                audioCache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);

                // prepare the file paths
                File path = new File(audioCache.getCacheDirectory());
                // Creates the cache directory and any missing parents so the downloader can write
                // into it; the result is ignored because mkdirs also returns false when the
                // directory already exists.
                path.mkdirs();
                // A new path is generated and stored on each download, overwrite included, and
                // TO_PATH below is read back from the map after this store.
                String toPath = audioCache.generatePath(fromUri);
                audioCache.setFilePath(fromUri, toPath);

                // send the intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI", fromUri);
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH", audioCache.getFilePath(fromUri));
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.AUTOPLAY", autoPlay);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                // Along with the audio Accept header, the downloader gets text/html in its list of
                // unacceptable MIME types.
                intent.putStringArrayListExtra("com.bravenix.daerah.indonesiavol5.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // True here means the request was handed off, not that the download worked; the
                // outcome arrives later through FileDownloaderReceiver.
                result = true;
            }
        }

        return result;
    }


    /**
     * Sends the generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE; used for
     * failed saves and loads, and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILE", "");
        sendBroadcast(intent);
    }


    /**
     * The status is sent as its enum name, so a receiver can rebuild it with
     * DownloadStatus.valueOf, as the SET_ITEM action does.
     */
    final void broadcastStatusChange(String fileName, CacheItem.DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.STATUS", status.name());
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILE", fileName);
        sendBroadcast(intent);
    }


    @Override
    public final boolean hasItem(String id) {
        return (audioCache != null ? audioCache.hasItem(id) : false);
    }


    @Override
    public final boolean isCached(String id) {
        return (audioCache != null ? audioCache.isCached(id) : false);
    }


    @Override
    public final CacheItem.DownloadStatus getStatus(String uri) {
        return (audioCache != null ? audioCache.getStatus(uri) : CacheItem.DownloadStatus.NONE);
    }


    @Override
    public final String getFilePath(String id) {
        return (audioCache != null ? audioCache.getFilePath(id) : "");
    }


    @Override
    public final String getFileName(String id) {
        return (audioCache != null ? audioCache.getFileName(id) : "");
    }


    @Override
    public final String generatePath(String id) {
        return (audioCache != null ? audioCache.generatePath(id) : "");
    }


    /**
     * Hands the whole map to AudioCacheSaver inside the intent. Null or empty names and a null map
     * are ignored, as is a name equal to the save already running; a different name starts another
     * save and replaces savingFileName, so the saver receiver then ignores results for the earlier
     * one.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && audioCache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.AUDIO_CACHE", (AudioCacheMap)audioCache);
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME", fileName);

                // The flags are set before startService so that a LOAD_CACHE arriving while the
                // save runs is deferred.
                saving = true;
                savingFileName = fileName;

                startService(intent);
            }
        }
    }


    /**
     * Asks AudioCacheLoader to read fileName; the loaded map arrives at AudioCacheLoaderReceiver,
     * which only accepts it when its name matches loadingFileName. A second request for the name
     * already loading is ignored. This method does not check for a running save; the LOAD_CACHE
     * action does that before calling it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && audioCache != null) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME", fileName);

                loading = true;
                loadingFileName = fileName;

                startService(intent);

                // Clears the waiting name once this load has started, so the saver receiver does
                // not start the same load again.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }


    /**
     * Returns true only when the map exists, the URI is non-empty, the network is available and
     * the item is cached; true means deletion was started or the item was reset, not that a file
     * was removed. Example: a cached item whose file is already gone is marked not downloaded and
     * READY right away, with no DELETED broadcast. A cached item with an empty path returns true
     * and changes nothing.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean result = false;

        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (audioCache.isCached(fromUri)) {
                    result = true;

                    final String filePath = audioCache.getFilePath(fromUri);

                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            // FileDeleteTask reports through onDeleteResult; success resets the
                            // item to not downloaded but READY and broadcasts DELETED, failure
                            // broadcasts ERROR with a localized message naming the path. fromUri
                            // and filePath are final so the callback can capture them.
                            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleteOk) {
                                    if (deleteOk) {
                                        setDownloaded(fromUri, false);
                                        setStatus(fromUri, CacheItem.DownloadStatus.READY);

                                        // send a broadcast
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        // if we couldn't delete it, we tell the user
                                        broadcastError(fromUri,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });

                            deleter.execute(filePath);
                        } else {
                            // The file is already gone, so the map is updated directly without
                            // starting a task.
                            audioCache.setDownloaded(fromUri, false);
                            audioCache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Tells listeners which URI lost its local file and where that file was.
     */
    void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }


    /**
     * Unlike the no-argument overload, this names the URI in FILE and carries a message text.
     */
    void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILE", fromUri);
        sendBroadcast(intent);
    }


    /**
     * Shared by the saver and loader receivers; the cancelled cache file is named in FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }


    /**
     * Each bind hands out a new ServiceBinder built around this instance, so a bound client can
     * call the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Creates a map if there is none or the shared EMPTY instance is set, attaches the status
     * relay, then registers the three receivers. Each registration is guarded by a null check, so
     * a receiver is registered at most once while it is held, and the matching busy flag and name
     * are reset at the same time.
     */
    @Override
    public void onCreate() {
        // initialize the map
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap();
        }

        // This relay is the only link from map status changes to the STATUS_CHANGE broadcast and
        // the listener; it must be attached again whenever audioCache is replaced.
        audioCache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.DownloadStatus status) {
                broadcastStatusChange(fileName, status);

                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // initialize the audio file downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // Receives the start, finish, cancel and error reports of downloads that download()
            // requested.
            registerAppReceiver(downloaderReceiver, filter);
        }

        // initialize the audio cache saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);

            saving = false;
            savingFileName = "";
        }

        // initialize the audio cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);

            loading = false;
            loadingFileName = "";
        }
    }


    /**
     * From API 33 (Tiramisu) a receiver registered at runtime must state whether it is exported;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * Receivers are unregistered first, so the result of the final save below never reaches this
     * instance. savingFileName is reset before saveCache runs, so the final save is not skipped as
     * a duplicate of a running one; it does nothing when no cache was ever loaded, since
     * loadedFileName is then empty. The map is dropped last, so later calls return the default
     * values.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (audioCache != null) {
            audioCache.setListener(null);
        }

        audioCache = null;
    }


    /**
     * Chooses the work by the intent action; START only makes sure the service is running. The
     * service is not restarted after being killed, so its in-memory state lasts only as long as
     * this process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.bravenix.daerah.indonesiavol5.AudioCache.action.START")) {
            // nothing to do here...
        } else if (action.equals("com.bravenix.daerah.indonesiavol5.AudioCache.action.SAVE_CACHE")) {
            // get the cache file name from extras
            String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");
            // A missing or empty name falls back to the default cache file, so SAVE_CACHE and
            // LOAD_CACHE without extras use the same file.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.bravenix.daerah.indonesiavol5_cache.dat";
            }

            saveCache(fileName);
        } else if (action.equals("com.bravenix.daerah.indonesiavol5.AudioCache.action.LOAD_CACHE")) {
            // get the cache file name from extras
            String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.bravenix.daerah.indonesiavol5_cache.dat";
            }

            // While a save runs, the load waits so the file is read only after the save has ended;
            // pendingFileName holds one name, so a later deferred request replaces an earlier one.
            if (saving) {
                pendingFileName = fileName; // loaded by the saver receiver once the save is over
            } else {
                loadCache(fileName);
            }
        } else if (action.equals("com.bravenix.daerah.indonesiavol5.AudioCache.action.SET_ITEM")) {
            String uri = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI");
            setFilePath(uri, intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH"));
            // DownloadStatus.valueOf throws for a missing STATUS extra (NullPointerException) or
            // an unknown name (IllegalArgumentException), after the path has already been stored.
            setStatus(uri, CacheItem.DownloadStatus.valueOf(intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.STATUS")));
        } else if (action.equals("com.bravenix.daerah.indonesiavol5.AudioCache.action.DOWNLOAD")) {
            // get the uri to download from
            String uri = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI");

            // perform the download
            boolean overwrite = intent.getBooleanExtra("com.bravenix.daerah.indonesiavol5.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bravenix.daerah.indonesiavol5.extra.AUTOPLAY", false);
            // The boolean result is not reported back to the sender; callers learn the outcome
            // from the broadcasts that download() and the downloader receiver send.
            download(uri, overwrite, autoPlay);
        } else if (action.equals("com.bravenix.daerah.indonesiavol5.AudioCache.action.DELETE")) {
            // get the uri of the file to delete
            String uri = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI");
            // As with downloads, only the DELETED or ERROR broadcasts tell the sender what
            // happened.
            deleteFile(uri);
        }

        // don't restart the service if it gets killed
        return Service.START_NOT_STICKY;
    }


    /**
     * Non-null exactly while registered; onCreate and onDestroy use it as the registration marker.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns FileDownloader broadcasts into item statuses and AudioCache broadcasts. Each branch
     * ignores an empty URI and any URI the current map has no item for, so reports for items
     * dropped by a cache load leave the map unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            // the download has started
            if ("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // get the url
                String fromUri = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI");

                // we were given a uri by the downloader
                if (fromUri != null && fromUri.length() > 0) {
                    // Only items the map already holds are updated; download() creates the entry
                    // before starting the downloader.
                    if (audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH");
                        // update the status of the downloaded item
                        audioCache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);

                        // broadcast our progress
                        Intent progressIntent = new Intent();
                        progressIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.DOWNLOADING");
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        progressIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI", fromUri);
                        progressIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH", toPath);
                        sendBroadcast(progressIntent);
                    }
                }
            }

            // the download has now finished
            if ("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get the uri (cache key) and path that was given to us by the downloader
                String fromUri = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI");

                // we were given a uri by the downloader
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING intent is already handled above, and one intent has one
                    // action, so at most one branch runs for it.
                    if (audioCache.hasItem(fromUri)) {
                        // The downloaded flag is set before the status turns DOWNLOADED, so
                        // anything reacting to that status finds the flag already true.
                        String toPath = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH");
                        // update the cache item
                        audioCache.setDownloaded(fromUri, true);

                        // update the status of the downloaded item
                        audioCache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);

                        // broadcast that the file is ready
                        boolean autoPlay = intent.getBooleanExtra("com.bravenix.daerah.indonesiavol5.extra.AUTOPLAY", false);

                        // AUTOPLAY, set by download() on the request and read back from the
                        // downloader's broadcast with a default of false, is forwarded unchanged.
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // the download was cancelled
                String fromUri = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI");

                // we were given a uri by the downloader
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download only changes the item status; no separate AudioCache
                    // broadcast is sent for it.
                    if (audioCache.hasItem(fromUri)) {
                        // update the status of the downloaded item
                        audioCache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                    }
                }
            } else if ("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast.ERROR".equals(action)) {
                // mark the item with an error status
                String fromUri = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (audioCache.hasItem(fromUri)) {
                        // update the status of the downloaded item
                        audioCache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);

                        // broadcast the error message, if any
                        String error = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.ERROR_MESSAGE");

                        // With a message, ERROR names the URI and carries the text; without one,
                        // the generic form is sent with an empty FILE.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILE", fromUri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }


    /**
     * Non-null exactly while registered, like downloaderReceiver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Each of the three outcomes clears the saving state and starts any load that was deferred
     * during the save; results whose FILENAME differs from savingFileName are ignored. Success is
     * re-broadcast as SAVED, cancellation as CANCELLED and failure as the generic ERROR.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // get the file name
                String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);

                    // Cleared before the deferred load starts, so a LOAD_CACHE arriving after this
                    // point is no longer deferred.
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // a load was waiting for the save operation, so we load the new cache here
                        loadCache(pendingFileName);

                        // Also clears the name when loadCache returned without starting, for
                        // example because that name was already loading.
                        pendingFileName = "";
                    }

                }
            } else if ("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // the save operation was cancelled
                String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // a load was waiting for the save operation, so we load the new cache here
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            } else if ("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // there was an error while saving the cache
                String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // a load was waiting for the save operation, so we load the new cache here
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Non-null exactly while registered, like the other two receiver fields.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * On LOADED for the current name, the map sent by the loader replaces audioCache completely,
     * so items of the previous map are dropped, and loadedFileName changes so onDestroy later
     * saves back to that file. Cancellation and failure keep the previous map and loadedFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // get the file name
                String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;

                    // The loader must pack an AudioCacheMap under AUDIO_CACHE; any other type
                    // makes this cast throw.
                    audioCache = (AudioCacheMap) intent.getParcelableExtra("com.bravenix.daerah.indonesiavol5.extra.AUDIO_CACHE");

                    // Clears a deferred request for this same file, since the file has just been
                    // loaded.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The new map has no relay until this point; without it, status changes would
                    // stop reaching the broadcasts and the listener.
                    audioCache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.DownloadStatus status) {
                            broadcastStatusChange(fileName, status);

                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);

                    // The busy state is cleared only after the LOADED broadcast has gone out.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // the loading was cancelled
                String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");

                // Only the current load counts; the previous map stays in use.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // there was an error while loading the cache
                String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");

                // Sends the generic ERROR with an empty FILE, so receivers cannot tell from it
                // which cache file failed.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
