/*
 * Shows a playlist of audio tracks above a player bar, while playback runs in a bound AudioService
 * and downloads run in AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded or expanded by a separate playlist manager service, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. Playback changes arrive at AudioServiceReceiver,
 * and refreshPlayerUi re-reads the service to bring the controls in line. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both the local playlist and the service's playlist.
 * The service is bound and the receivers are registered in onStart and released in onStop, so code
 * that uses the service checks audioService for null.
 */
package com.Jalbetro.bestsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Manages playback and display for Audioplayer_1588985122_8119dc8bdd tracks.
 */
public class Audioplayer_1588985122_8119dc8bdd extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Menu item groups
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    /**
     * Groups 1 to 3 (ringtone, notification, alarm) also serve as permission request codes.
     * requestStoragePermission stores them in pendingRequestCode, passes them to
     * requestPermissions and switches on them, and onRequestPermissionsResult switches on the same
     * values. They must stay distinct from each other and from 50, the request code used for the
     * write-settings screen in onActivityResult.
     */
    private static final int SET_NOTIFICATION_MENU_GROUP = 2;
    private static final int SET_ALARM_MENU_GROUP = 3;
    private static final int SHARE_TRACK_MENU_GROUP = 4;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected, but buildContextMenu in this class
     * adds only groups 1, 2, 3, 4 and 6, so its own context menu never creates entries in these
     * groups.
     */
    private static final int CACHE_ADD_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_MENU_GROUP = 13;
    private static final int PLAYLIST_PLAY_MENU_GROUP = 14;
    private static final int PLAYLIST_PLAY_QUEUED_MENU_GROUP = 15;
    private static final int PLAYLIST_PAUSE_MENU_GROUP = 16;
    private static final int PLAYLIST_STOP_MENU_GROUP = 17;
    private static final int PLAYLIST_REWIND_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    // Dialog IDs
    private static final int AUDIO_PLAYER_TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs. showDialog(LOADING_TRACK_INFO_DIALOG) makes onPrepareDialog
     * start the metadata fetch. The fetch result then removes that dialog and opens
     * AUDIO_PLAYER_TRACK_INFO_DIALOG through showTrackInfo.
     */
    private static final int LOADING_TRACK_INFO_DIALOG = 3;
    // Intent extras
    private static final String AUTOPLAY_TRACK_INTENT_EXTRA = "AutoPlayTrack";
    /**
     * onCreate reads AUTOPLAY_TRACK_INTENT_EXTRA into autoPlayIndex, with -1 meaning no track. The
     * requested row is then played by onServiceConnected or by refreshPlaylistView, whichever
     * finds both the playlist and the service first.
     */
    private static final String FROM_NOTIFICATION_INTENT_EXTRA = "fromNotification";
    // Preferences
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Both modes are stored by enum name() in the file returned by getPrefs() and parsed back with
     * valueOf. A stored string that no longer names a ShuffleMode or RepeatMode constant therefore
     * makes valueOf throw IllegalArgumentException.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    // View State keys
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate. Each value must be
     * read back with the same type it was written with: string, boolean, int or Parcelable.
     */
    private static final String LAST_BAD_7_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String START_PROGRESS_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created along with the activity on the main thread, so Runnables posted to it run on that
     * thread. showTrackInfo and the asset-failure path use it to call removeDialog and showDialog
     * there, whatever thread delivers the metadata callback.
     */
    private final Handler handler = new Handler();

    /**
     * Resource id of the app name, resolved once in onCreate; -1 means it is not yet resolved.
     * Both share actions use it for their fallback text.
     */
    int appNameRes = -1;

    // Components:
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Each cache action tests it. When it is null, the action either
     * sends an intent to AudioCacheService instead or skips the cache step (the cancel action, and
     * the saved-position reset in rewind).
     */
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart, then unregistered and nulled in onStop. A
     * null field means that receiver is not registered, which onStart relies on to avoid
     * registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    // State:
    private Playlist playlist;
    /**
     * Both fields are set together before a settings or permission round trip and read again in
     * onActivityResult or onRequestPermissionsResult. Every decline, cancel or completion resets
     * both to -1.
     */
    private int pendingRequestCode = -1;// If not -1, a permission request is pending
    private int pendingTrackPosition = -1;  // If pendingRequestCode is set, position of the track to use
    private PlayerType playerType = PlayerType.STREAM;
    // Fields for Player view:
    private ImageButton playButton;
    /**
     * View fields are looked up lazily through findViewById and cached. trackTitleView and seekBar
     * are nulled in onStop, and trackTitleView also in playTrack, so the next use looks them up
     * again.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * A single Toast is reused, so showToast replaces the text of the toast on screen instead of
     * queueing a new one for each message.
     */
    private Toast toast = null;
    /**
     * An ARGB value with alpha 0xdf over white, giving a slightly translucent white. It is only
     * the starting value: applyThemeColors replaces it with the toolbar theme's colour or the
     * swatch's text colour.
     */
    private int textColor = 0xdfffffff;
    private int inactiveTint = textColor;
    /**
     * Saved in onSaveInstanceState and restored in onCreate. Other methods compare it with the
     * no_track string to decide whether the service's now-playing text may overwrite it.
     */
    private String statusText;          // Status text (displayed in place of blank track title)
    private int swatchColor;
    /**
     * Non-null only after onCreateOptionsMenu ran with refreshNeeded set; showRefreshAction puts a
     * spinner on it. While it is null, progressStartPending records a spinner request so that
     * onCreateOptionsMenu can show the spinner once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean progressStartPending;
    // Menu options flags:
    private boolean ringtoneMenuEnabled = true;
    /**
     * All of these are true here. They decide which entries buildContextMenu adds,
     * onContextItemSelected checks them again before acting, and shareActionEnabled keeps or
     * removes the toolbar share item.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // Current state of the blinking elapsed time display:
    private boolean blinkVisible = false;
    /**
     * True when the track resources must be expanded by the playlist manager. It enables the
     * refresh menu item, the playlist save in onStop and the reload in onRestart, and it survives
     * recreation through the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, row 0 is played once both the playlist and the service exist. autoPlayIndex takes
     * precedence, and both are cleared after use so a later reconnect does not start playback
     * again.
     */
    private boolean playFirstOnLoad;
    private int autoPlayIndex = -1;     // If not -1, index of track to play when playlist is loaded
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing usable. differsFromLastBad
     * makes the next info request for that stream skip the fetch. It is written inside the fetch
     * callback, saved in the Bundle and restored in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel.
     * onPrepareDialog fills the dialog only while this is set, and onSaveInstanceState saves the
     * scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * knows a request had not finished, and onCreate then loads the playlist file with a max age
     * of 0.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;

    // Handle service connect/disconnect:
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    // Cache service connection state:
    private boolean cacheBound;

    // Toggles the elapsed time display on each tick:
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // BlinkController calls this Runnable on each tick while it is started. Each call
                // applies the current blinkVisible and then flips it, so the elapsed time
                // alternates between visible and invisible. The blinker is started when playback
                // pauses on this list, and stopTimeBlink stops it and forces the view visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Cancelled and cleared in onStop; its doInBackground checks isCancelled between rows.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Connection to the AudioService
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Receives the binding requested in onStart or playTrack. refreshPlayerUi runs first, so
        // the controls show the service's state before the playlist is reconciled. It may still
        // show no_track if the service's list differs from ours.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder must be a ServiceBinder or the cast throws; the checks below allow for a
            // null audioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;        // for activity-initiated bindService()

            // See if anything needs to be updated immediately
            refreshPlayerUi();

            // If we are playing and paused, start blinking
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A paused player on this list makes the elapsed time blink, matching the Paused
                // branch of AudioServiceReceiver.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure the player is in the right state for this playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, is simply given ours, with
                // startPosition 0 and auto-resume off.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // Playlist hasn't been assigned to service or doesn't have tracks, assign it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Playlist has been assigned to service, reconcile with UI
                    if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // autoPlayIndex wins over playFirstOnLoad. Example: launched with AutoPlayTrack 3,
                // playTrack(3) runs and both flags clear, so a later reconnect from onStart does
                // not restart track 3.
                if (autoPlayIndex >= 0) {
                    // Select and play the requested track
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    // Play the first track
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Set correct state for shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // getShuffleMode and getRepeatMode read the preferences first, so the indicators show
            // the saved modes even when the service's list holds others.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not after unbindService; only the bound
            // flag changes here.
            serviceBound = false;
        }
    };
    /**
     * Connection to the AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // preload is given the shared cache file before switchCache selects this player's own
            // file, and the two calls keep that order.
            cacheService.preload("audio_cache.dat");
            cacheService.switchCache("Audioplayer_1588985122_8119dc8bdd_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };
    private AudioCache loadTask;
    /**
     * Polls the service once a second while it plays. It sets the seek bar and the elapsed text
     * from getCurrentPosition and reposts itself only if isPlaying() is still true, so the chain
     * ends on pause or stop. It returns at once when audioService is null. refreshPlayerUi starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for an item. It takes the title followed by the non-empty parts of
     * album, artist and year in parentheses, then adds the uri for remote items; with no title,
     * the uri alone is used. Example: title Song, no album, artist Band and year 1999 give Song
     * (Band, 1999). The label is passed into the listening_to string, so a null item still yields
     * that string with an empty label.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String label = "";
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                label = title;
                // Parentheses are added only when at least one of the three parts exists, and
                // commas go only between parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Remote items also carry their uri, separated from the label by one space.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // Without a title only the uri is used; if the uri is empty too, the label stays
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    label = uri;
                }
            }
            text = label;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound. It saves requestCode (a menu group) and position, then asks
     * for write-external-storage permission, first showing the rationale dialog when the system
     * says to. If permission is already granted, it calls setTrackAs at once and clears the
     * pending fields. When a request is made, the result comes back through
     * onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Save requestCode and position for use in onRequestPermissionsResult()
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested again if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks again with the saved pendingRequestCode. Cancel, any
                                // other button, or cancelling the dialog drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes
                                        ActivityCompat.requestPermissions(Audioplayer_1588985122_8119dc8bdd.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted: the group maps to its RingtoneManager type. A code outside
                // groups 1 to 3 matches no case and only clears the pending fields.
                case SET_RINGTONE_MENU_GROUP:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_MENU_GROUP:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_MENU_GROUP:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * an extra; callers pass one day (86,400,000 ms) or 0. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, which expands the
     * playlist in the second case.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1588985122_8119dc8bdd_PlaylistManager.class);
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588985122_8119dc8bdd_playlist.json");
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the running-fetch fields first, so onSaveInstanceState no longer records a fetch in
     * progress. It then posts the dialog swap to the main thread: remove the progress dialog, fill
     * the info fields, reset the scroll to the top and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final LoadedResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the progress dialog is built
                    // afresh next time.
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                    loadTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_PLAYER_TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. With a usable result, the stream title is
     * placed below the item title, and the second block lists status, listeners, peak, maximum and
     * bitrate, one per line. Otherwise only the item title is used and that block is empty.
     * Artist, album and year are always blank, so onPrepareDialog hides those sections.
     */
    private void loadTrackInfo(AudioItem item, LoadedResult result) {
        // The empty check compares against LoadedResult.empty() with !=, which is a reference
        // comparison.
        if ((result != null) && (result != LoadedResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            String title = result.getStreamTitle();
            // getStreamTitle() must not return null. Example: item title Radio and stream title
            // Live give Radio, a blank line, then Live.
            if (title.length() > 0) {
                title = item.title + lineSeparator + lineSeparator + title;
            } else {
                title = item.title;
            }
            trackInfoTitle = title;
            String shoutcast = "";
            // Any non-zero status counts as online.
            if (result.status != 0) {
                shoutcast += getString(R.string.metadata_status_online);
            } else {
                shoutcast += getString(R.string.metadata_status_offline);
            }
            shoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                    result.listeners, result.uniqueListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Only SHUFFLE keeps the current drawable and tints it with textColor. SEQUENTIAL and any
     * other value reset the shuffle icon and tint it with inactiveTint. The view is looked up on
     * each call, so a layout without the indicator is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist, reshuffling it and redrawing the rows when shuffle is
     * switched on, then applies it to the service's playlist. It then updates the indicator,
     * persists the mode and shows msg if it is non-empty. Because getShuffleMode reads preferences
     * before list state, the saved value is what later reads see.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when it is a different instance
                // from ours, or when we have no list; a shared instance was already shuffled
                // above.
                if ((playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon in inactiveTint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    // No repeat circle outline
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Filled repeat circle with "1"
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Just filled repeat circle
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Of the two setColorFilter calls, the second replaces the first, so textColor
                    // is the filter in effect.
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // No repeat circle outline
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist. Our playlist, the indicator and the preference are then updated, and msg is shown
     * if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). cancelListener covers back presses and touches outside
     * the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service's
     * list is this playlist, play otherwise. Buttons missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingHere = false;
        if (playing && isPlayingThisPlaylist()) {
            playingHere = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty, and a file exists at
     * the path the service gives for that uri. The && chain stops before getFilePath when the
     * service is missing or the uri is null or empty.
     */
    private boolean hasCachedFile(String sourceUri) {
        return ((cacheService != null) && (sourceUri != null) && (sourceUri.length() > 0)) &&
                new File(cacheService.getFilePath(sourceUri)).exists();
    }

    /**
     * False for a null uri, so a live stream without a uri is never fetched; otherwise true unless
     * the uri equals lastBadHtml.
     */
    private boolean differsFromLastBad(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound when the app may not write system settings. It saves the group
     * and position, asks the user, and on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult checks the permission again and continues
     * with requestStoragePermission.
     */
    private void setWithSettingsPermission(final int requestCode, int position) {
        // Save requestCode and position for use in onActivityResult()
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Jalbetro.bestsongs"));
                                // 50 must match the check in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's current
     * track. Callers set playlist to newList first, so the isSameAs test compares the service's
     * list with the incoming one. If the service holds no list, newList is assigned directly. If
     * it holds a list with other tracks, the method returns without changing the service.
     */
    private void mergePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called only when the service already has a list, before that list is compared
                // with the new one.
                Playlist.refreshIds();
                // If our playlist is the playlist assigned to the service, keep its position
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSameList(newList)) {
                        return;
                    }
                    // The service uses this playlist, its "current" item may have changed
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the player state, so rows drawn from newList show what the service is
                // doing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * baseColor -1 means textColor is derived from the toolbar theme; any other value becomes
     * textColor. Because -1 is also the ARGB value of opaque white, that colour is taken as the
     * request to use the theme. Every control present in the layout is then tinted. The shuffle
     * and repeat indicators start in inactiveTint until their update methods run.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Assigns both variables; if the theme id is 0, textColor keeps its previous
                // value.
                baseColor = textColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            textColor = baseColor;
        }

        // inactiveTint is the secondary colour derived from textColor. It tints inactive
        // indicators, while textColor tints active ones. If the theme id is 0, it stays equal to
        // textColor.
        inactiveTint = textColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), textColor);
        }

        // Play button
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        // Track time current
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        // Prev
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Next
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // Time total
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid position holding an
     * item, and an item that is not a live stream, with a toast for each failure. It then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check ability to set ringtone
                    if (canSetRingtone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Jalbetro.bestsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Jalbetro.bestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Jalbetro.bestsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        // Device has no phone, unable to set ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set total time display
     *
     * @param totalTimeText Total time text
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Moves our playlist's current index even when nothing can play. If the adapter has an item at
     * that row and the service exists, it gives the service this playlist and sends the play
     * action with TRACK_INDEX. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int playPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(playPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(playPosition) : null;
        if ((item != null) && (audioService != null)) {
            // Tell the service to switch to this playlist and play the indicated track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Jalbetro.bestsongs.extra.TRACK_INDEX", playPosition);
            startService(intent);

            // Dropping the cached view also makes refreshPlayerUi treat the title as unset and
            // replace it with the service's now-playing text.
            trackTitleView = null;
            // A bind here uses the play intent, and onServiceConnected then reconciles and
            // refreshes. When the service is already bound, refreshPlayerUi updates the controls
            // directly.
            if (!serviceBound) {
                // Service has to bind
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound, make sure UI is updated
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the toasts in setTrackAs. Only RingtoneManager's ringtone, notification and alarm
     * types are accepted; anything else throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved in
     * onSaveInstanceState and restored on recreation.
     */
    private void setTrackTitle(String trackTitle) {
        // Remember status text
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Refresh path. It puts a fresh playlist into the manager's static slot, with the same id as
     * the one built in onCreate, the current modes and this class as owner. It then starts the
     * manager with the ids of the four track resource arrays and the JSON name, asking it to save
     * after expanding. The spinner shown here is hidden by PlaylistManagerReceiver on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1588985122_8119dc8bdd_PlaylistManager.class);
        // Configure playlist to be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1588985122_8119dc8bdd/playlist_0";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist must be in the manager's static slot before startService, because only the
        // resource ids and the file name travel in the intent.
        Audioplayer_1588985122_8119dc8bdd_PlaylistManager.setCurrentPlaylist(expander.build());
        // Set string resources
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588985122_8119dc8bdd_track_files);
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588985122_8119dc8bdd_track_titles);
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588985122_8119dc8bdd_track_descriptions);
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588985122_8119dc8bdd_track_types);
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588985122_8119dc8bdd_playlist.json");
        // Expand and save for reuse
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Launch the service to expand the playlist
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as its click and context-menu
     * listener; later calls swap in the current playlist. It then scrolls to the saved row and
     * handles a pending autoplay. It does nothing without a RecyclerView.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1588985122_8119dc8bdd)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Possibly play a different track
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is idle, or is paused on a different list, so
            // a track already playing or paused on this list is not replaced. Example:
            // autoPlayIndex 2 while the service plays another list starts nothing, yet
            // autoPlayIndex is still reset to -1.
            if (autoPlayIndex >= 0) {
                // Select and play the requested track
                boolean audioThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !audioThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstOnLoad) {
                // Play the first track
                boolean audioThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !audioThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so the method returns before playFirstOnLoad is touched.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * A named file rather than getPreferences(), which saveListState uses and which is tied to
     * this activity's class. Any code opening the same name shares the shuffle and repeat values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Jalbetro.bestsongs.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then our playlist, then the service, then OFF. loadRepeatPref
     * yields OFF for a missing key, so the later fallbacks apply only when getPrefs() returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key gives OFF; a stored string that names no RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode pref = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            pref = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        return pref;
    }

    /**
     * Same rules as loadRepeatPref, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode pref = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            pref = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return pref;
    }

    /**
     * Reads listIndex (default 0) from this activity's own preferences, written by saveListState,
     * and scrolls that row to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Move view so that the saved row is at top
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, saving NO_POSITION (for example, an empty list) as 0. It
     * also stores the player state name and the current index when a playlist exists. Runs in
     * onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to zero and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Means the service's list holds the same tracks as ours, not that audio is playing; it is
     * also true while paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime write-settings permission, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * A missing TelephonyManager counts as able. PHONE_TYPE_NONE, as on devices without telephony,
     * means a ringtone cannot be set.
     */
    private boolean canSetRingtone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; media mounted read-only fails the check.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, a ProgressBar becomes its action view and nothing stays pending.
     * Otherwise progressStartPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            needStart = false;
        }
        progressStartPending = needStart;
    }

    /**
     * Also clears a pending request, so a later menu rebuild does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Brings the player bar in line with the service. When the service's list is ours, it enables
     * the seek bar; if a track is prepared, it also sets the range, title, position and total time
     * and starts the once-a-second updater while playing. It installs a new seek listener on every
     * call and shows play or pause. Otherwise it zeroes the bar, shows the no_track title, stops
     * the blink and redraws the rows. With no seek bar in the layout, nothing changes.
     */
    private void refreshPlayerUi() {
        // See if anything needs to be updated
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only if the view was dropped, no status
                    // was ever set, or the status is no_track, so a blank or error title set
                    // earlier stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormat.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    String timeString = (totalTime != -1) ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by progressUpdater and
                        // by the broadcasts, so only drags reach seekTo, and only while this list
                        // is the service's.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. The list travels through
     * the manager's static slot, so it is set before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1588985122_8119dc8bdd_PlaylistManager.class);
        intent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588985122_8119dc8bdd_playlist.json");
        Audioplayer_1588985122_8119dc8bdd_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the view to be known. After the stop, the view is forced visible, since blinking may
     * have stopped in an invisible phase.
     */
    private void stopTimeBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listener callback for a chosen row. A negative position is ignored, and a Play analytics
     * event is logged after playTrack.
     */
    @Override
    public void playTrackAt(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1588985122_8119dc8bdd");
    }

    /**
     * The row's playlist position becomes each item's ID. An invalid position
     * produces an empty menu. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the other entries, only with the generic header and without
            // the track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && canSetRingtone()) {
                menu.add(SET_RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_TRACK_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588985122_8119dc8bdd_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by setWithSettingsPermission. Its
     * resultCode is not used; the permission is checked again instead. If it is granted and a
     * request is pending, the chain continues with the storage permission step; otherwise the
     * pending request is dropped. Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Try to set ringtone
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                // Unable to set ringtone
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar buttons. Play sends the play action for our playlist's current index, or 0
     * without a playlist; pause and stop send their own actions. Previous and next go to the
     * service when it plays this list, and otherwise only move our selection. The shuffle
     * indicator toggles, and the repeat indicator cycles through the modes. Each service action
     * needs audioService; for prev and next, the isPlayingThisPlaylist check already requires it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int which = view.getId();
            if (which == R.id.play) {
                // Tell the service to switch to this playlist
                // and play the indicated track
                if (audioService != null) {
                    // Gives the service our list before playing, so pressing play after another
                    // list was playing switches to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackToPlay = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Jalbetro.bestsongs.extra.TRACK_INDEX", trackToPlay);
                    intent.putExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1588985122_8119dc8bdd");
                }
            } else if (which == R.id.pause) {
                if (audioService != null) {
                    // Tell the service to pause the player
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (which == R.id.stop) {
                if (audioService != null) {
                    // Tell the service to stop the player
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (which == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Tell the service to play the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Just select the previous track here
                    if (playlist != null) {
                        // Not the service's list: the selection moves locally and the rows redraw,
                        // but no playback starts.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (which == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Tell the service to play the next track
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Just select the next track here
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (which == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode counts as on and switches to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (which == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each context item carries the row position as its id and the action as its group. An id of
     * -1 or an unknown group goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        switch (group) {
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        trackInfoItem = item;
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        showDialog(LOADING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case SET_RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    // Full chain for groups 1 to 3: setWithSettingsPermission, the settings
                    // screen, onActivityResult(50), requestStoragePermission, the system prompt,
                    // onRequestPermissionsResult, then setTrackAs. When settings are already
                    // writable, the chain starts at requestStoragePermission.
                    if (canWriteSettings()) {
                        // Try to set ringtone
                        requestStoragePermission(SET_RINGTONE_MENU_GROUP, itemIndex);
                    } else {
                        // First we have to get a permission allowing us to set the ringtone
                        setWithSettingsPermission(SET_RINGTONE_MENU_GROUP, itemIndex);
                    }
                }
                break;
            case SET_NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Try to set notification sound
                        requestStoragePermission(SET_NOTIFICATION_MENU_GROUP, itemIndex);
                    } else {
                        // First we have to get a permission allowing us to set the notification
                        setWithSettingsPermission(SET_NOTIFICATION_MENU_GROUP, itemIndex);
                    }
                }
                break;
            case SET_ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // Try to set alarm sound
                        requestStoragePermission(SET_ALARM_MENU_GROUP, itemIndex);
                    } else {
                        // First we have to get a permission allowing us to set the alarm
                        setWithSettingsPermission(SET_ALARM_MENU_GROUP, itemIndex);
                    }
                }
                break;
            case SHARE_TRACK_MENU_GROUP:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // describeTrack wraps the label in listening_to; the app-name fallback
                            // applies when that result is empty.
                            String listening = describeTrack(item);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it when ready. It builds a play intent for
            // AudioService with the row index, player type 0, playlist id, manager prefix and
            // title, plus a PendingIntent that reloads the playlist file. It wraps the play intent
            // in a PendingIntent and gives it to the cache service, or to an AudioCacheService
            // intent. Live streams and items that are not cacheable are skipped.
            case CACHE_ADD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && (item.isCacheable()) && !item.type.isLiveStream()) {
                        // A fresh request code for each download keeps the PendingIntents for
                        // different tracks apart, since PendingIntent matching ignores extras.
                        int cacheRequestCode = IdGenerator.next();
                        // Generate pending intent used to start the player when ready
                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.Jalbetro.bestsongs.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.Jalbetro.bestsongs.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588985122_8119dc8bdd_PlaylistManager.getPackagePrefix());
                        // Assign title
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.Jalbetro.bestsongs.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1588985122_8119dc8bdd_playlist.json");
                        // The reload PendingIntent takes its own IdGenerator value, separate from
                        // cacheRequestCode used for the play PendingIntent.
                        playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, cacheRequestCode,
                                playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false,
                                        true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Jalbetro.bestsongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1588985122_8119dc8bdd");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, either through the bound service or through an
            // intent with AUTOPLAY false.
            case CACHE_DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && (item.isCacheable()) && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.Jalbetro.bestsongs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CACHE_CANCEL_MENU_GROUP:
                // Cancel has no intent fallback; without the bound cache service it does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case PLAYLIST_PLAY_MENU_GROUP:
            // Both play groups start the row through playTrack and log a Play event.
            case PLAYLIST_PLAY_QUEUED_MENU_GROUP:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1588985122_8119dc8bdd");
                break;
            case PLAYLIST_PAUSE_MENU_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; other rows are ignored.
                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        // Tell the service to pause the player
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PLAYLIST_STOP_MENU_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        // Tell the service to stop the player
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PLAYLIST_REWIND_MENU_GROUP:
                // For the current track, the player seeks to 0 and the saved cache position
                // resets. For other rows only the saved position resets, which needs the cache
                // service. Rows redraw only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        // Track is the current one, rewind the player
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemKey(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemKey(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CACHE_DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        } else {
                            Intent intent = new Intent("com.Jalbetro.bestsongs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order: inflate the player bar, wire the buttons, set up the list, restore saved state, read
     * the autoplay extra, then pick the playlist source. If the manager is idle, an expandable
     * playlist is loaded from file (the result arrives by broadcast), and any other playlist is
     * built at once from the resource arrays. If the manager is busy, its broadcast will deliver
     * the list. Volume keys, ads, rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the title
        setToolbarTitle(R.string.Audioplayer_1588985122_8119dc8bdd_activity_title);
        // Inflate player if ViewStub is provided
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout already has instead of assigning a new
            // one.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code uses recyclerView without a null
        // check.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore saved state
            showingTrackInfo = savedInstanceState.
                    getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_STATE);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            // A restored trackInfoItem marks a fetch that had not finished when state was saved.
            haveTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            // Restore status text
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            // Showing the saved status text now keeps the title in place until the service
            // connection refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // UI state flags
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_STATE);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK_INTENT_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_INTENT_EXTRA, false);
        }

        playFirstOnLoad = false;

        // This activity starts work of its own only when the manager is neither loading nor
        // expanding.
        if (!Audioplayer_1588985122_8119dc8bdd_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist available from the playlist manager
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audioplayer_1588985122_8119dc8bdd_track_types,
                            R.array.Audioplayer_1588985122_8119dc8bdd_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally one day (24 × 60 × 60 × 1000 = 86,400,000 ms); 0 when a track-info
                // dialog was showing or its fetch was unfinished.
                long maxAge = (!showingTrackInfo && !haveTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylistFile(maxAge);
            } else {
                // A list that is not expandable is built directly. The service may not be bound
                // yet, in which case any autoplay waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1588985122_8119dc8bdd/playlist_0";
                Playlist.PlaylistExpander configured = expander.addTracks(this,
                        R.array.Audioplayer_1588985122_8119dc8bdd_track_files,
                        R.array.Audioplayer_1588985122_8119dc8bdd_track_titles,
                        R.array.Audioplayer_1588985122_8119dc8bdd_track_descriptions,
                        R.array.Audioplayer_1588985122_8119dc8bdd_track_types);
                configured.loadType = Playlist.LoadType.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out here; after recreation they came from the
            // Bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588985122_8119dc8bdd_track_types,
                        R.array.Audioplayer_1588985122_8119dc8bdd_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If expansion is still running, the spinner is requested now and attached once the
            // menu is created.
            if (Audioplayer_1588985122_8119dc8bdd_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Keep track of screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 requests the toolbar theme colours; onToolbarSwatchReady may apply other colours
        // later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. trackInfoView is kept for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Cancelling the progress
     * dialog aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AUDIO_PLAYER_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case LOADING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled and forgotten; removeDialog makes the
                        // dialog be built anew next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item stays only while
     * refreshNeeded is set, and it is remembered so showRefreshAction can attach a spinner. A
     * spinner requested before the menu existed is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clear Service reference
        audioService = null;
        super.onDestroy();
    }

    /**
     * For the shuffle items, handledHere becomes false after acting, so the superclass also
     * receives them. Repeat items act only when a playlist exists. Share prefers the service's
     * now-playing text plus the uri of a remote current item, then describeTrack of our current
     * row, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1588985122_8119dc8bdd");
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledHere = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledHere = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledHere = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledHere = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledHere = false;
                }
                break;
            case R.id.share: {
                String listening = "";

                // Only a prepared service is asked; its text counts unless it is empty or equals
                // the no_track string.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listening += describeTrack(playlist.getCurrentItem());
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Tell the service to stop the player
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handledHere = false;
                break;
        }
        return handledHere || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so it is kept across rotation and when leaving the
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        configChanging = false;
    }

    /**
     * Info dialog: fills the title, with a placeholder when it is empty, and shows each optional
     * section's heading, divider and text only when its value is non-empty. Loading dialog: starts
     * the fetch for trackInfoItem, using the network task for live streams, the asset task for
     * bundled files and the file task otherwise. With no item, the loading dialog only removes
     * itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_PLAYER_TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView pane =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (pane != null) {
                                // Posted, so the saved offset is applied after the view has taken
                                // in the new text.
                                pane.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pane.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case LOADING_TRACK_INFO_DIALOG:
                // A final copy, so every callback refers to the item requested now even if
                // trackInfoItem changes later.
                final AudioItem requestedItem = trackInfoItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // A stream already known to give no metadata skips the network and shows
                        // the dialog with an empty result.
                        if (differsFromLastBad(requestedItem.uri)) {
                            trackInfoItem = requestedItem;
                            HtmlFetchTask task = new HtmlFetchTask(new MetadataTask.Callback() {
                                @Override
                                public void onResult(LoadedResult result) {
                                    // A null or empty result marks the stream in lastBadHtml, so
                                    // the next request for it shows at once.
                                    if ((result == null) || (result == LoadedResult.empty())) {
                                        // Remember streams without usable metadata
                                        lastBadHtml = requestedItem.uri;
                                    }
                                    showTrackInfo(requestedItem, result);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, LoadedResult.empty());
                        }
                    } else {
                        trackInfoItem = requestedItem;
                        MetadataTask.Callback loaderCallback = new MetadataTask.Callback() {
                            @Override
                            public void onResult(LoadedResult result) {
                                showTrackInfo(requestedItem, result);
                            }
                        };
                        if (requestedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loaderCallback);
                            trackInfoTask = task;
                            try {
                                String path = requestedItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set;
                                // folder "music" and uri "a.mp3" open "music/a.mp3". While the list
                                // still loads (after a rotation) there is no folder.
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd needs the asset stored uncompressed. A failure throws
                                // IOException and takes the fallback below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Same steps as showTrackInfo, with no metadata and without
                                // recording the uri.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show the track info without metadata
                                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                                            loadTrackInfo(requestedItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(AUDIO_PLAYER_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            FileLoadTask task = new FileLoadTask(loaderCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Posted rather than called directly, so the dialog is removed after this
                    // prepare pass finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(LOADING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu is shown, checks the radio entries that match the current shuffle and
     * repeat modes. A repeat mode outside the three known values leaves the Off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int which = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = modeMenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int which = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        which = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        which = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        which = R.id.repeat_mode_all;
                        break;
                }
                item = modeMenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // requestCode is the menu group that was passed to requestPermissions(). pendingTrackPosition
        // still holds the track position here because it is cleared only after this switch. An
        // empty grantResults array means the request was cancelled.
        switch (requestCode) {
            case SET_RINGTONE_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Try to set ringtone
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Try to set notification sound
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Try to set alarm sound
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed on to the superclass.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only for an expandable playlist: reloads ads, then reads the manager's status. EXPANDED
     * leads to a new expansion and SAVED to a load with a one-day age limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is put only when it is non-null, so getParcelable in onCreate returns null
     * otherwise. The scroll offset is taken from the live dialog only while it is showing;
     * otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Remember state
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_STATE, progressStartPending);
        outState.putBoolean(NEED_REFRESH_STATE, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
        // Save status text
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    /**
     * Binds the playback service once, registers any of the three local receivers that are
     * missing, then brings the player bar up to date; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with a START action and player type 0; the connection arrives in
            // audioConnection.
            Intent intent = new Intent("com.Jalbetro.bestsongs.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers to keep up with state
        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only senders in this process reach these
            // receivers.
            IntentFilter intentFilter = new IntentFilter("com.Jalbetro.bestsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Jalbetro.bestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Jalbetro.bestsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Jalbetro.bestsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Jalbetro.bestsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Jalbetro.bestsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Jalbetro.bestsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Make sure player UI is in a working state
        refreshPlayerUi();
    }

    /**
     * Writes the playlist file unless the manager is already saving or expanding. It then cancels
     * the cache task, unbinds, unregisters the receivers, drops cached views and hides the
     * spinner. The unbinding and unregistering mirror onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1588985122_8119dc8bdd_PlaylistManager.isSavingOrExpanding(this)) {
                // Write playlist state to file
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear control references
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch colour of -1 means there is no swatch; colours are still reapplied from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The swatch becomes the player bar's background; the text colours are applied from
        // textColor in either case.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // Set bottom controls background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout whose R.id.music_controls stub onCreate inflates when it is present.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Jalbetro.bestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Jalbetro.bestsongs.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces ours, takes the
     * saved modes, is merged into the service and redrawn. NOT_LOADED starts an expansion, and
     * ERROR hides the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old one, or finds the service has no list.
                boolean audioThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameList(playlist));
                // PlaylistManager has loaded a playlist file, load it into playlist and
                // refresh the view
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to file. The EXPANDED branch does not save,
                    // since expandPlaylist already asked the manager to save after expanding.
                    savePlaylistFile();

                    // The new instance goes to the service only if the service was on the old list
                    // or had none.
                    if (audioThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist now
                expandPlaylist();
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean audioThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameList(playlist));
                // Update the UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588985122_8119dc8bdd_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist manager has saved the playlist
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588985122_8119dc8bdd.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, which also requires a
     * bound service. State changes update the buttons, blink and title and redraw the rows;
     * position changes move the seek bar; now-playing text updates the title; errors are shown in
     * the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Jalbetro.bestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Jalbetro.bestsongs.extra.STATE");
                intent.getIntExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the pause button at once and zeroes the time before any
                        // position is known.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked unless it already shows no_track.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads everything from the service, which also restarts the
                        // position updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Jalbetro.bestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.Jalbetro.bestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.Jalbetro.bestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.Jalbetro.bestsongs.extra.NOW_PLAYING_TEXT");
                // Example: text arrives while the service is stopped and the title shows a track
                // name, so an empty title replaces it. While stopped with the title at no_track,
                // the text is shown as sent. Empty or missing text becomes no_track.
                if ((displayText != null) && (displayText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState()
                            == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            } else if ("com.Jalbetro.bestsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // No UI handling needed
            } else if ("com.Jalbetro.bestsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Jalbetro.bestsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Reconciles each playlist item's cache entry with the cache-as-needed and cache-now preferences
     * and with what the service is actually playing. If anything changed, the rows are redrawn.
     * The activity field must be set before execute(), since it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

        /**
         * Read in doInBackground on a worker thread and in onPostExecute on the main thread.
         */
        Audioplayer_1588985122_8119dc8bdd activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns whether any cache entry changed. With a bound service, each item is also
         * compared against the service's current item; without one, only the cache-as-needed rules
         * apply.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean allowCacheAsNeeded = CachePrefs.allowCacheAsNeeded();
                boolean allowCacheNow = CachePrefs.allowCacheNow();
                if (activity.audioService != null) {
                    AudioItem currentMedia = null;
                    // The service's current item is compared only when the service plays this
                    // list; otherwise an empty item is the comparison target.
                    boolean isCurrentList =
                            activity.playlist.isSameList(activity.audioService.getPlaylist());
                    if (isCurrentList) {
                        currentMedia = activity.audioService.getCurrentItem();
                    } else {
                        currentMedia = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // isCancelled is checked for each row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean playing = item.matches(currentMedia);
                            if (activity.cacheService.isCached(sourceUri)) {
                                CacheItem cache = activity.cacheService.getItem(sourceUri);
                                if (cache.cached) {
                                    // A cached entry is kept only when cache-as-needed is allowed
                                    // and the file still exists; otherwise its downloaded flag is
                                    // cleared. An entry marked DOWNLOADED but not flagged cached
                                    // is promoted to cached under the same conditions, and reset
                                    // to NONE otherwise.
                                    if (!(allowCacheAsNeeded &&
                                            activity.hasCachedFile(sourceUri))) {
                                        // No retain policy set, or file no longer cached, clear it
                                        activity.cacheService.setDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // This item is probably not being played,
                                    // reset its State according to prefs
                                    if (allowCacheAsNeeded && activity.hasCachedFile(sourceUri)) {
                                        activity.cacheService.setDownloaded(sourceUri, true);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                        changed = true;
                                    }
                                }
                                // Re-request queued downloads
                                CacheItem.CacheStatus status = cache.status;
                                // Queued downloads are requested again only when the cache-now
                                // preference is on.
                                if (allowCacheNow && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    // PLAYING or STREAMING on an item the service is not actually
                                    // playing is set to STOPPED.
                                    if (isCurrentList && playing) {
                                        // It's ok to allow progress to continue
                                    } else {
                                        // Not actually playing, make it stop
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the item the service is playing, the status follows the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the status as it is.
                            if (isCurrentList && playing) {
                                // Seems to be actually playing, be sure State matches
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the same two rules apply; continue skips setting changed
                    // for entries left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (activity.cacheService.isCached(sourceUri)) {
                                CacheItem cache = activity.cacheService.getItem(sourceUri);
                                if (cache.cached) {
                                    if (allowCacheAsNeeded &&
                                            activity.hasCachedFile(sourceUri)) {
                                        continue;
                                    } else {
                                        // No retain policy set, or file no longer cached, clear it
                                        activity.cacheService.setDownloaded(sourceUri, false);
                                    }
                                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // This item is probably not being played,
                                    // reset its State according to prefs
                                    if (allowCacheAsNeeded && activity.hasCachedFile(sourceUri)) {
                                        activity.cacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws all rows only when the task was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Refresh all the rows
            if (!isCancelled() && result &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
