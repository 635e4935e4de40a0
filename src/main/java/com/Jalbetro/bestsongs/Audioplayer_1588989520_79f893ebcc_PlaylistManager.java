package com.Jalbetro.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588989520_79f893ebcc_PlaylistManager extends IntentService {

    /**
     * Public so that receivers can match the broadcast actions, which all share this prefix.
     */
    public static final String ACTION_PREFIX =
            "com.Jalbetro.bestsongs.Audioplayer_1588989520_79f893ebcc.PlaylistManager.";
    // Name of the shared preferences holding the status:
    private static final String PREFS_NAME =
            "com.Jalbetro.bestsongs.Audioplayer_1588989520_79f893ebcc.PlaylistManager";

    // IntentActions:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast messages:
    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    // Intent parameters:
    private static final String EXTRA_PREFIX = "com.Jalbetro.bestsongs.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /** The current playlist. */
    private static Playlist currentPlaylist;
    /**
     * Held in memory and also persisted by setStatus, so the status can be read without a service
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // For sending local broadcasts:
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588989520_79f893ebcc_PlaylistManager() {
        super("Audioplayer_1588989520_79f893ebcc_PlaylistManager");
    }

    /**
     * Creates an Intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx
                , Audioplayer_1588989520_79f893ebcc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist
     *
     * @param filename The playlist file to load.
     * @param maxAge Max age of playlist file in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before reading, so the read time does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // With maxAge above 0, a negative age (timestamp later than the clock) also counts as
            // stale. For example, with maxAge 86400000 a file 25 hours old is STALE, and null is
            // returned.
            long ageInMillis = now - loader.timestamp;
            // The playlist should be reloaded
            // if it was read from disk successfully and is older than maxAge:
            if (maxAge > 0L && (ageInMillis < 0L || ageInMillis > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // A null return here tells the caller that nothing usable was loaded.
            playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) {
            // FileNotFoundException is an IOException, so it must be caught first to get
            // NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Only the IOException path reaches this point.
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
    }
    /**
     * Reads the last status stored by this service.
     * @param ctx A {@link ContextWrapper}.
     * @return The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Tells the caller whether this service is running and expanding a playlist.
     * @return True if this service is running and expanding a playlist,
     * otherwise false.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // Decided only from the persisted status, which keeps the last value written, even after
        // the service has stopped.
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Tells the caller whether this service is running and loading or expanding
     * a playlist.
     * @return True if this service is running and loading or expanding a playlist,
     * otherwise false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells the caller whether this service is running and either
     * saving or expanding a playlist.
     * @return True if this service is running and saving or expanding a playlist,
     * otherwise false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status change is persisted at once, so readStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusToSave.name());
                // commit() writes synchronously, so the status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so callers set the status before sending the
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called when this Service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Called whenever this service is no longer needed (and is about to be destroyed).
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while saving:
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // Cancel expanding
        }
        super.onDestroy();
    }
    /**
     * Called with each startService() call to this service.
     * @param intent The Intent for loading, expanding or saving the playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename, playlistId;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no max age is given, the default is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // cancelled is set by onStartCommand on the main thread and stays true for the
                // rest of this service instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and EXTRA_STATUS
                // tells them apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // Store the playlist in memory:
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is static, so it is shared through getCurrentPlaylist and
                    // outlives this service instance. It is set before the broadcast so that
                    // receivers find it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the in-memory playlist, so a load must have succeeded first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                playlistId = playlist.id;
                Resources resources = null;
                // The extras default to 0, which is never a valid resource ID.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, /* invalid */ 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, /* invalid */0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, /* invalid */0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, /* invalid */0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this check and then
                // makes savePlaylist report ERROR_SAVING.
                boolean save = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                else if (playlist != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (expander != null) {
                        // Get the arrays that might be needed for resourceId lookups:
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descArray = resources.getStringArray(descResId);
                        String[] typesArray = resources.getStringArray(typesResId);
                        String[] filesArray = resources.getStringArray(filesResId);
                        // Carry the playlist's metadata over to the expanded one:
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;
                        expander.ownerClassName = playlist.ownerClassName;
                        expanded = expander.expand(filesArray, titlesArray, descArray, typesArray).build();
                    }
                }
                if ((expander != null) && expander.isCancelled()) { // Expanding was canceled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    // Store the expanded playlist in memory:
                    if (expanded != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers read the expanded version.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Expanding was successful so check if should
                    // save the expanded playlist:
                    if (save) {
                        // The save runs on the same worker thread, and its SAVING/SAVED status
                        // overwrites EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or no
                // filename.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Called whenever an Intent is send directly to this Service as a startService call.
     * When successful, a {@code startService} request will call {@link #onHandleIntent}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for User request to cancel loading or expanding:
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread, so the cancel takes effect while the worker is still
            // handling an earlier intent.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
