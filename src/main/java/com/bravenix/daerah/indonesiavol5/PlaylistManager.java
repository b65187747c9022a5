/*
 * Serves load, expand and save requests for the app's current playlist on one worker thread, and
 * keeps a process-wide cached Playlist that other classes read through getCurrentPlaylist. Each
 * request first records a PlaylistStatus through setStatus, then does its work with
 * Playlist.StoredFile or Playlist.Builder, and ends with one broadcast. A cancel intent is acted
 * on in onStartCommand on the main thread: it sets the shared flag and the current file's or
 * builder's state so the running loop stops. onDestroy does the same, except during a save.
 */
package com.bravenix.daerah.indonesiavol5;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome by broadcast. The status is also persisted to shared preferences so other
 * components can query it through the static helpers.
 */
public class PlaylistManager extends IntentService {
    public static final String ACTION_LOAD     = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND   = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE     = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL   = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME  = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.FILENAME";
    /**
     * This is read with getLongExtra, so it must be put as a long. An int extra under this key is
     * not returned, and the one-day default applies instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS  = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras are resource ids of string arrays that are read in parallel by index,
     * giving one track per index of the files array.
     */
    public static final String EXTRA_FILES_RES_ID  = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A boolean extra. When it is true and the filename is not empty, the expanded playlist is
     * saved right after the expand broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED  = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager.broadcast.ERROR";
    /**
     * Holds a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String BROADCAST_EXTRA_STATUS = "com.bravenix.daerah.indonesiavol5.PlaylistManager.extra.STATUS";
    /**
     * The key of the status in the preferences file, and readStatus and setStatus must use the
     * same one.
     */
    public static final String OPTION_STATUS   = "STATUS";

    /**
     * Static, so the cached playlist outlives each service instance for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist; // cache of the current playlist

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status; // For tracking current status of loading, expanding and saving
    /**
     * Once this is set, every later load and expand handled by this instance reports
     * CANCELLED_LOADING or CANCELLED_EXPANDING, whatever the file or the arrays hold.
     */
    private volatile boolean cancelled;

    /**
     * The file of the current read or write. It is replaced at the start of each load and save and
     * kept afterwards, so a cancel can also mark a file whose work is finished.
     */
    private volatile Playlist.StoredFile playlistFile;

    /**
     * The builder of the latest expansion. It is kept after the expansion ends, so a later load
     * also reports a cancel if that builder was cancelled.
     */
    private volatile Playlist.Builder playlistBuilder;


    /**
     * Returns the process-wide cache, which is null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All the status helpers read the persisted value, so they work from any component, even when
     * no service instance exists.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus aStatus = readStatus(wrapper);
        return aStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus aStatus = readStatus(wrapper);
        // EXPANDING counts as loading and as saving, because an expansion may be followed by a
        // save.
        return aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus aStatus = readStatus(wrapper);
        return aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written, for example before the first request.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
        // The preference file name and key must match those in setStatus.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences!= null) {
            if (preferences.contains(OPTION_STATUS)) {
                // Only names written by setStatus are expected here. Any other string makes
                // valueOf throw IllegalArgumentException.
                aStatus = PlaylistStatus.valueOf(preferences.getString(OPTION_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return aStatus;
    }

    /**
     * Replaces the cache without any status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
        // UNKNOWN sets only the field. The persisted status still holds the last value written by
        // any earlier instance.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null when the read is cancelled, the stored file is FAILED, or the file is stale,
     * missing or unreadable. A FAILED read sets ERROR_LOADING; for a cancelled read the status is
     * left at LOADING, and the caller decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        // The checks run in a fixed order: cancel or FAILED first, then age. Because of that
        // order, a stale file is never turned into a Playlist.
        Playlist theLoadedPlaylist = null;
        playlistFile = new Playlist.StoredFile();
        try {
            // The time is taken before the read, so the time spent reading does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename); // load the file

            // Cancelled reads and incompletely written files give no playlist
            if (playlistFile.isCancelled() || playlistFile.state == Playlist.StoredFile.State.FAILED) {
                if (playlistFile.state == Playlist.StoredFile.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Check the age of the file of stored playlist
                long age = now - playlistFile.timestamp;
                // A max age of 0 or less turns off the age check. A negative age means the
                // timestamp is in the future and is treated as stale. For example, with the
                // one-day default of 86,400,000 ms, an age of 90,000,000 ms gives STALE.
                if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // A fresh read becomes a Playlist here, but the caller still throws it away if
                    // a cancel arrived in the meantime.
                    theLoadedPlaylist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is a normal outcome, so it is reported as NOT_FOUND without logging.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return theLoadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist covers a SAVE with no cached playlist. Both error paths report through
        // broadcastError after setting the status just before it.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means a cancel from now on reaches this write instead of an
            // earlier read.
            playlistFile = new Playlist.StoredFile(playlist);

            // Marking WRITING lets onStartCommand flip the state to CANCELLED mid-write.
            // onDestroy deliberately leaves the file alone while the status is SAVING.
            playlistFile.state = Playlist.StoredFile.State.WRITING; // to indicate writing to stream
            try {
                DataOutputStream out = null;
                try {
                    // Next call will create a zero-length file in the app's internal storage
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(
                            filename,
                            MODE_PRIVATE)));

                    // write checks the state before each track and throws IOException once it is
                    // CANCELLED. That exception lands in the catch below, which marks the file
                    // FAILED.
                    playlistFile.write(out);
                    playlistFile.state = Playlist.StoredFile.State.WRITTEN; // to indicate finished writing to stream
                } catch (IOException e) {
                    playlistFile.state = Playlist.StoredFile.State.FAILED; // to indicate writing to stream not completed
                    // Rethrown so that the outer catch sends the single error broadcast and the
                    // success broadcast below is skipped.
                    throw e;
                } finally { // always need to close the stream
                    if (out != null) {
                        // A flush or close failure also reaches the outer catch and is
                        // reported as ERROR_SAVING. If the write had already failed, this
                        // exception replaces that earlier one.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Success is reported only after the stream has been flushed and closed.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // A cancelled write ends here too, because write throws on cancel. It is therefore
                // reported as ERROR_SAVING, not as a separate cancel status.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
        // it right after.
        status = aStatus;
        SharedPreferences preferences = getSharedPreferences("com.bravenix.daerah.indonesiavol5.Audio278356.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences!= null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(OPTION_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so setStatus must be called first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        // Load errors pass a filename and expand errors pass a playlist id, and a null leaves that
        // extra out.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so a file being written is left to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.StoredFile.State.READING || playlistFile.state == Playlist.StoredFile.State.WRITING)) {
            // The state check keeps this from overwriting READ, WRITTEN or FAILED on a file whose
            // work has ended.
            playlistFile.state = Playlist.StoredFile.State.CANCELLED; // indicate to read or write thread that it must stop
        }
        // expand never moves the state past EXPANDING, so this also marks a builder whose
        // expansion has already ended.
        if (playlistBuilder != null &&
                (playlistBuilder.state == Playlist.Builder.State.PENDING || playlistBuilder.state == Playlist.Builder.State.EXPANDING)) {
            playlistBuilder.cancel();  // indicate to expand thread that it must stop
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests one after another on the worker thread
     * and reports the results by broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only LOAD, EXPAND and SAVE do work here. A CANCEL or any other action just returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading in other components is true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An explicit 0 or negative value disables the age check.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING on a cancel. The branches below either replace that status or
                    // report it.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation wins even if the file was read successfully.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // playlist is non-null only after FRESH, so the persisted status stays
                        // FRESH for the PLAYLIST_LOADED broadcast.
                        Intent broadcastIntent =  new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist. The same order is used
                        // after expanding.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent =  new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra.
                        // For example, a file written two days ago, checked with the one-day
                        // default, arrives here as STALE.
                        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                boolean savePlaylistFile = false;
                // Takes a local snapshot so that a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of an expansion.
                Playlist aCurrentPlaylist = currentPlaylist;
                String aCurrentPlaylistID = null;
                if (aCurrentPlaylist != null) {
                    // The id is captured early, so every error broadcast below can name the
                    // playlist being expanded.
                    aCurrentPlaylistID = aCurrentPlaylist.id;

                    // A missing extra defaults to 0, which is never a valid resource id.
                    // getStringArray then throws Resources.NotFoundException, so all four array
                    // ids are required.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is not the empty string, so the save flag is still
                    // honoured. The later save then reports ERROR_SAVING for the null filename.
                    if (!"".equals(filename)) {
                        // For example, a request with the filename "list.dat" and the flag set
                        // saves after expanding, while an empty filename turns saving off whatever
                        // the flag says.
                        savePlaylistFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (!cancelled) { // a cancel is reported below, once
                        Resources resources = getResources();
                        // A null Resources leaves expandedPlaylist null, which ends in
                        // ERROR_EXPANDING below unless a cancel came first.
                        if (resources != null) {
                            // The builder is published before the arrays are loaded, so a cancel
                            // that arrives while they load still reaches it.
                            playlistBuilder = new Playlist.Builder(aCurrentPlaylist.id, aCurrentPlaylist.name);
                            String[] allResIds = resources.getStringArray(filesResID);
                            String[] allTitles = resources.getStringArray(titlesResID);
                            String[] allDurations = resources.getStringArray(descriptionsResID);
                            String[] allTrackTypes = resources.getStringArray(trackTypesResID);
                            // Everything except the tracks is copied from the cached playlist, so
                            // the expanded playlist keeps its id, name and other fields.
                            playlistBuilder.path = aCurrentPlaylist.path;
                            playlistBuilder.type = aCurrentPlaylist.type;
                            playlistBuilder.title = aCurrentPlaylist.title;
                            playlistBuilder.size = aCurrentPlaylist.size;
                            // The new builder starts empty, so these tracks replace the cached
                            // ones instead of being added to them.
                            expandedPlaylist = playlistBuilder.expand(allResIds, allTitles, allDurations, allTrackTypes).build();
                        }
                    }
                    // A cancel, before or during the expansion, takes precedence over a built result.
                    if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aCurrentPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent =  new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        // The save runs inside the same request, so SAVED or ERROR_SAVING follows
                        // the PLAYLIST_EXPANDED broadcast, and the persisted status goes from
                        // EXPANDED to SAVING and then to the result.
                        if (savePlaylistFile) {
                            savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, aCurrentPlaylistID);
                    }
                } else {
                    // With no cached playlist there is nothing to expand and no id to report, so
                    // both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no cached playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles a cancel request immediately on the main thread, so that running
     * file operations and expansions are told to stop before the queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so a worker already
                // inside a read, write or expansion can see the flag. The flag is never reset, so
                // it stays set for the rest of this instance's life.
                cancelled = true;
                // Both states are set without checking their current value, so a file or builder
                // whose work has ended is also marked CANCELLED.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.StoredFile.State.CANCELLED; // to force file operation to stop
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();  // to force playlist expand process to stop
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
