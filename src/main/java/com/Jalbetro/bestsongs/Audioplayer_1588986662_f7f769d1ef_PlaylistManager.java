/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load reads a playlist
 * file and rejects it if it is older than a maximum age. An expand builds a larger playlist from
 * the current one plus four string-array resources, and a save writes the current playlist to a
 * file. Each job records its PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is… helpers.
 * Results go out as local broadcasts, and the last loaded or expanded playlist is kept in a static
 * field that outlives each service instance.
 */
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

public class Audioplayer_1588986662_f7f769d1ef_PlaylistManager extends IntentService {

	// BROADCASTS
	public static final String PLAYLIST_LOADED =
		 getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist; its STATUS extra holds the status at that moment,
	 * for example NOT_FOUND, STALE or ERROR_LOADING.
	 */
	public static final String PLAYLIST_NOT_LOADED =
		 getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for a bad filename, a failed save or expansion, or a cancellation; STATUS carries the
	 * status set just before, plus FILENAME or PLAYLIST_ID when known.
	 */
	public static final String ERROR =
		getActionPrefix() + "broadcast.ERROR";

	// PUBLIC INTENT EXTRAS
	public static final String MAX_AGE_MILLISECS =
		"com.Jalbetro.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILENAME =
		"com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID =
		"com.Jalbetro.bestsongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Boolean extra for ACTION_EXPAND; when true and FILENAME is not empty, the expanded playlist
	 * is saved to FILENAME right after the PLAYLIST_EXPANDED broadcast.
	 */
	public static final String SAVE_AFTER_EXPANDING =
			"com.Jalbetro.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS =
		"com.Jalbetro.bestsongs.PlaylistManager.extra.STATUS";
	/**
	 * Resource ids of the four string arrays handed to the expander; each reads as 0 when the
	 * extra is absent.
	 */
	public static final String FILES_RES_ID =
			"com.Jalbetro.bestsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID =
			"com.Jalbetro.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID =
			"com.Jalbetro.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID =
			"com.Jalbetro.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// INTENT ACTIONS
	public static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";

	/**
	 * Maximum age used by ACTION_LOAD when the intent has no MAX_AGE_MILLISECS extra.
	 */
	private static final long ONE_DAY = 86400000;//(1L*3600*24*1000)

	/**
	 * Static, so it survives between service instances; ACTION_EXPAND and ACTION_SAVE read it, and
	 * successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * onStartCommand and onDestroy write these fields on the main thread while onHandleIntent
	 * reads them on the worker thread, hence volatile. cancelled is never reset, so once set it
	 * affects every later job of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A MAX_AGE_MILLISECS of 0 turns off the age check in loadPlaylist, which only applies a limit
	 * above zero, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1588986662_f7f769d1ef_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1588986662_f7f769d1ef_PlaylistManager() {
		super(Audioplayer_1588986662_f7f769d1ef_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the playlist, or null when it is missing, stale, failed or cancelled, and sets the
	 * matching status. Example: with a limit of 86400000 and a file stamped two days ago, the age
	 * is 172800000, which is above the limit, so the status becomes STALE and nothing is read. A
	 * timestamp in the future gives a negative age and also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before open(), so time spent opening does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancellation, null is returned and the status set by the caller is left
				// unchanged; a loader error is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					long then = loader.timestamp;
					long age = now - then;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any I/O.
	 * Otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and each outcome ends in a
	 * broadcast. Because the new loader goes into the shared field while the status is SAVING,
	 * onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so the status is stored before the job moves on. The
	 * preferences name must match the one used in readStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.Jalbetro.bestsongs.Audioplayer_1588986662_f7f769d1ef.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
			}
		}
	}

	/**
	 * The only place the status changes, keeping the field read by broadcastError and onDestroy in
	 * step with the persisted copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * The action and broadcast constants are built from this prefix.
	 */
	public static String getActionPrefix() {
		return "com.Jalbetro.bestsongs.Audioplayer_1588986662_f7f769d1ef.PlaylistManager.";
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);

		// Broadcasts the Intent to receivers in this application.
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * STATUS comes from the field, so callers set the status first; a null filename or playlistId
	 * leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent to receivers in this application.
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN if the key was never written; otherwise it maps the stored name, which
	 * setStatus writes with name(), back through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.Jalbetro.bestsongs.Audioplayer_1588986662_f7f769d1ef.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These read the last persisted status, so they answer even when no service instance is
	 * running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		// Every broadcast helper uses broadcaster, and onCreate runs before any intent is handled.
		super.onCreate();
		// Gets a handle to the broadcast manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stops a pending or running loading/expansion task, unless saving
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, even during an expand that is followed by
		// a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports the job at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// With no extra the limit is one day; createLoadIntent passes 0 to disable it.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Broadcasts the Intent to receivers in this application.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Cancellation takes priority over a result: even if a playlist was read, the
					// status becomes CANCELLED_LOADING and an ERROR broadcast goes out.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can fetch it
						// with getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(FILENAME, filename);
						broadcast.putExtra(PLAYLIST_ID, playlist.id);

						// Broadcasts the Intent to receivers in this application.
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(STATUS, status.name());
					broadcast.putExtra(FILENAME, filename);

					// Broadcasts the Intent to receivers in this application.
					broadcaster.sendBroadcast(broadcast);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = currentPlaylist;

				Playlist expanded = null;

				String playlistId = null;

				if (base != null) {

					playlistId = base.id;

					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A save needs the flag and a filename that is not empty. A null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) == false
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					// Catches a cancel that arrived before expansion began; one that arrives
					// during expand() is seen through isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// The expander copies the base playlist's metadata. The
								// resource arrays go to expand().
								expander.creator = base.creator;
								expander.info = base.info;
								expander.annotation = base.annotation;
								expander.image = base.image;
								expander.ownerClassName = base.ownerClassName;
								expanded = expander.expand(
										files, titles, descriptions, types).build();
							}
						}
					}
					// Checked in order: a cancelled expander, then a built playlist, otherwise
					// ERROR_EXPANDING, which also covers getResources() returning null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else if (expanded != null) {
						// EXPANDED is set and AudioService told before currentPlaylist is
						// replaced. A following save writes the expanded playlist and moves the
						// status on to SAVING and then SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(PLAYLIST_ID, expanded.id);

							// Broadcasts the Intent to receivers in this application.
							broadcaster.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, base.id);
					}
				} else {
					// No current playlist here, so playlistId is still null and no PLAYLIST_ID
					// extra is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever currentPlaylist holds at this moment: the last loaded or expanded
				// playlist, or one set through setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME);

				savePlaylist(playlistToSave, filename);

			} else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// BROADCASTS
	public static final String PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

}
