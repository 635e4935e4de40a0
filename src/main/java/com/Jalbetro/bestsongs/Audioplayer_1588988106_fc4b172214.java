/*
 * Runs a playlist-driven audio player screen: it builds or loads a playlist, binds to AudioService
 * for playback, and mirrors that service's state in a seek bar, time labels, play/pause buttons
 * and shuffle/repeat indicators. User input from the transport buttons, the row context menu and
 * the options menu becomes intents or direct calls on AudioService and AudioCacheService. State
 * comes back through local broadcasts, which the inner receivers turn into playlist and UI
 * updates. The playlist is either built in onCreate from resource arrays or obtained from the
 * PlaylistManager service (LOAD, then EXPAND when nothing was loaded), and is reconciled with the
 * service's own list whenever the service connects or a new list arrives. Binding and receiver
 * registration happen in onStart and are undone in onStop, so callbacks arrive only between those
 * two calls.
 */
package com.Jalbetro.bestsongs;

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
 * The two adapter listener interfaces send row taps to playTrackAt and row long-press menus to
 * buildContextMenu, with onContextItemSelected handling the chosen entry. View.OnClickListener
 * covers the transport, shuffle and repeat buttons wired up in onCreate.
 */
public class Audioplayer_1588988106_fc4b172214 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultsEnabled = true;

    /**
     * A single checker is shared by every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends a suffix, so the result is "audio_event". Each analytics call
     * site calls this just before Analytics.logEvent.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * All three start true. buildContextMenu checks them before adding an entry, and
     * onContextItemSelected checks them again before acting, so clearing a flag both hides the
     * entry and makes its group id do nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Only the exact MEDIA_MOUNTED state counts. A read-only mount, a shared card or a missing
     * card all return false, and setRingtone then refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the result is
     * true. From M on, Settings.System.canWrite reports whether the user has granted this app that
     * right on the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A null TelephonyManager is treated as having phone service. Only an explicit
     * PHONE_TYPE_NONE, as on a device with no cellular radio, counts as no service. The result
     * hides the ringtone menu entry and makes setRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to the label strings used in failure toasts. Any other
     * value throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(nameId);
    }

    /**
     * The ringtone flow keeps its state in these two fields while the user is away in a dialog,
     * the system settings screen or the permission prompt. -1 in either field means nothing is
     * pending. pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm). These are the
     * same numbers used as context menu group ids and as permission request codes.
     * pendingTrackPosition holds the playlist position of the chosen track, not a RingtoneManager
     * type.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending fields are written at the start of checkStoragePermissionThenSet and
     * requestWriteSettingsPermission. They are cleared on every path that finishes or abandons the
     * request, which keeps a finished request from being replayed later.
     */
    private int pendingTrackPosition = -1;

    /**
     * Second stage of the ringtone flow, reached directly from the context menu or from
     * onActivityResult after the settings screen. The request is stored first because every
     * asynchronous continuation (the dialog buttons, onRequestPermissionsResult) reads it back
     * from the fields. With storage permission already held, the sound is set immediately. Without
     * it, the system prompt is raised with requestCode 1, 2 or 3, and onRequestPermissionsResult
     * completes the job.
     */
    private void checkStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale flag is true when the user has denied the permission before without
            // choosing not to be asked again. In that case a confirm dialog explains the need
            // before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads pendingRequestCode at click time rather than capturing
                                // requestCode. The field holds the same value unless another
                                // request has replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                    Audioplayer_1588988106_fc4b172214.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }

                            // The Cancel button, and any other button value, drop the pending
                            // request so a later permission result cannot act on a track the user
                            // backed out of.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };

                // Covers dismissal without a button, such as the back key or a tap outside the
                // dialog, which the click listener never sees.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the request code is mapped straight to a ringtone
            // type. Example: code 2 with position 5 calls setRingtone(5, TYPE_NOTIFICATION). A
            // code outside 1 to 3 sets nothing, but the pending state below is still cleared.
            switch (requestCode) {
                case 1: // Ringtone.
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification.
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm.
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener handles dismissal without pressing
     * a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * shareMenuEnabled gates context menu group 4. shareActionEnabled decides in
     * onCreateOptionsMenu whether the toolbar share item is pinned as an always-visible action or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Starts as STREAM and is replaced in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The last value passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with R.string.no_track to decide whether a title may be overwritten or
     * cleared, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * A single Toast is reused by showToast, so rapid shuffle or repeat changes replace the
     * visible text instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * trackInfoView and trackInfoDialog are created once in onCreateDialog and reused, so
     * onPrepareDialog and refreshTrackInfoViews fill the same view hierarchy on every showing.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState,
     * restored in onCreate and applied by a posted scrollTo in onPrepareDialog. showTrackInfo and
     * prepareTrackInfoDialog reset it to 0 so a newly fetched item opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the info dialog shows. setTrackInfo writes them, onPrepareDialog
     * reads them, and each one is saved in the instance state so the dialog can be redrawn after
     * rotation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; null when no fetch is pending. It is parcelled into
     * the saved state, and on restore a non-null value makes onCreate load the playlist without
     * the one-day age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled by showTrackInfo and resetTrackInfoState when the fetch ends.
     */
    MetadataTask infoTask;
    /**
     * True while the info dialog should be on screen. onPrepareDialog fills the views only when it
     * is set, OK and cancel clear it, and it is saved so a rotated activity knows the dialog was
     * open.
     */
    boolean showingTrackInfo;
    /**
     * A live-stream URL equal to this value skips the fetch in onPrepareDialog (see isNewHtml).
     * volatile makes a write from any thread visible to the main thread's check. It is saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through PlaylistManager rather than building
     * directly. It decides whether onStop saves the list and whether onRestart reloads it, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands off a non-configuration instance during a configuration change,
     * and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * A request to start track 0 once both the playlist and the service exist. onCreate clears it;
     * updatePlaylistAdapter and onServiceConnected consume it.
     */
    private boolean startPlaybackPending;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * -1 until onCreate resolves the app name resource. The share paths use it as the fallback
     * text.
     */
    int appNameRes = -1;
    private boolean cacheBound;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to
     * -1 after the first attempt so the track is started at most once per launch.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBindRequested
     * stops onStart and playTrack from issuing a second bindService while one is already in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCache bindingTask;
    /**
     * The visibility the blinker applies on its next tick. It is flipped after every tick, so the
     * current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private int swatchColor;

    /**
     * ARGB colours with alpha 0xDF (223 of 255, about 87% opaque) white. They act only as defaults
     * until applyThemeColors replaces both from the toolbar theme or swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. showRefreshAction and hideRefreshAction fall back to the progressWhenReady flag
     * while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from fetch callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Reads REPEAT_MODE with OFF as the default when the key is absent. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The result is null
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode readRepeatPreference() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL. An unknown stored name throws from
     * valueOf.
     */
    private Playlist.ShuffleMode readShufflePreference() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffleMode;
    }

    /**
     * The stored preference wins. The fallback chain of current playlist, then the service's mode,
     * then OFF is used only when the preference read yields null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPreference();
        if (repeatMode == null) {
            if (playlist != null) {
                // Get from current playlist.
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get from audio service.
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors resolveRepeatMode: preference first, then the playlist field, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePreference();
        if (shuffleMode == null) {
            if (playlist != null) {
                // Get from current playlist.
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get from audio service.
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences file from getPreferences, not the shared file from
     * getPrefs. The key "listIndex" defaults to 0, so a first run scrolls to the top.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row so a later restoreListIndex can scroll back to it. When
     * no row is completely visible, for example on an empty list, NO_POSITION (-1) is saved as 0.
     * The player state and current track are added only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously. onPause and the refresh action call this
                    // method, so the values are on disk before they return.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load this screen's saved JSON file. maxAgeMillis goes
     * under MAX_AGE_MILLISECS; callers pass 0 or one day (1000×60×60×24 = 86,400,000 ms). The
     * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.action.LOAD", null, this, Audioplayer_1588988106_fc4b172214_PlaylistManager.class);
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", "Audioplayer_1588988106_fc4b172214_playlist.json");
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The manager takes the list from the static setCurrentPlaylist, not from the intent, so the
     * static has to be set before startService. PLAYLIST_SAVED is the matching broadcast.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.action.SAVE", null, this, Audioplayer_1588988106_fc4b172214_PlaylistManager.class);
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", "Audioplayer_1588988106_fc4b172214_playlist.json");
        Audioplayer_1588988106_fc4b172214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Publishes an empty playlist shell carrying the id, load type, owner class and the resolved
     * shuffle and repeat modes. It then sends the four track resource arrays so the manager fills
     * that shell. With SAVE_AFTER_EXPANDING set, the manager also stores the result. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        // The application context is used here, unlike loadPlaylist and savePlaylist.
        Intent playlistIntent = new Intent("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1588988106_fc4b172214_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audioplayer_1588988106_fc4b172214/playlist_2";
        playlistExpander.loadType = Playlist.LoadType.AUTOMATIC;
        playlistExpander.shuffleMode = resolveShuffleMode();
        playlistExpander.repeatMode = resolveRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audioplayer_1588988106_fc4b172214_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588988106_fc4b172214_track_files);
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588988106_fc4b172214_track_titles);
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588988106_fc4b172214_track_descriptions);
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588988106_fc4b172214_track_types);
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.FILENAME", "Audioplayer_1588988106_fc4b172214_playlist.json");
        playlistIntent.putExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so rows keep
     * their layout. It then restores the saved scroll position and resolves any pending auto-play,
     * but only once both the playlist and the service are available.
     */
    private void updatePlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588988106_fc4b172214));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the item index.
        restoreListIndex();

        if (playlist != null && audioService != null) {
            // An explicit auto-play track takes precedence over startPlaybackPending. Example:
            // AutoPlayTrack=4 with the service idle calls playTrack(4). If the service is paused
            // on this same list, nothing plays, so the user's paused session is kept.
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean differentList = !playlist.isSameList(serviceList);

                // Only play if the service is idle, or paused on a different list.
                if (audioService.isIdle() || (audioService.isPaused() && differentList)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so a request that met a busy service is
                // dropped rather than firing later.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean differentList = !playlist.isSameList(serviceList);
                // Only play if the service is idle, or paused on a different list.
                if (audioService.isIdle() || (audioService.isPaused() && differentList)) {
                    playTrack(0);
                }
            }

            // Reached only when both playlist and service exist. If either is missing, the flag
            // survives for onServiceConnected to handle.
            startPlaybackPending = false;
        }
    }

    /**
     * The binder is a ServiceBinder whose serviceRef supplies the AudioService. The reference may
     * yield null, which is why the following steps check audioService again.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, labels and buttons reflect whatever the service is doing
            // before the lists are reconciled below.
            refreshPlaybackUi();

            // Reconnecting while the service is paused on this list restarts the blinking time
            // label that the Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // See if we reconnected to the current playlist.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Same list: the activity adopts the service's instance so that the current
                    // index and player state match what is actually playing, and the adapter is
                    // pointed at it too.
                    if (playlist.isSameList(currentPlaylist)) {
                        // Take over the service's list.
                        playlist = currentPlaylist;
                        // startPosition 0 and setAutoResume(false) accompany every hand-off to the
                        // service in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Playlist not loaded in the audio service, set the one we have.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Handles an auto-play request that arrived before the service connected. The
                // early requests are consumed here and their flags cleared so
                // updatePlaylistAdapter does not repeat them.
                if (autoPlayTrack >= 0) {
                    // The caller is telling us to start playing a specific track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Icons use the same preference-first resolution as the rest of the class, so they can
            // differ from the service's mode only when no preference is stored.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        // Android calls this when the connection is lost unexpectedly, such as the service process
        // dying, not when unbindService is called. audioService keeps its old reference here.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache file is preloaded and then this screen's own cache file is made
     * current, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchCache("Audioplayer_1588988106_fc4b172214_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // bindingTask is dropped along with the bound flag when the cache service connection
            // is lost.
            cacheBound = false;
            bindingTask = null;
        }
    };

    /**
     * Formats a track for sharing. Example: title "Song", album "A" and year "C" give
     * "Song (A, C)"; with only an artist "B" it is "Song (B)". Remote items get a space and their
     * URI appended. Without a title, the URI alone is used. The text is always wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String value = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                value = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    value += " (";

                    if (hasAlbum) {
                        value += album;

                        if (hasArtist) {
                            value += ", " + artist;
                        }

                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasArtist) {
                        value += artist;

                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }

                    value += ")";
                }

                if (item.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }

                    value += item.uri;
                }
            } else {
                // Fall back to the item's address.
                String dataSource = item.uri;
                if (dataSource != null && dataSource.length() > 0) {
                    value = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, value);
    }

    /**
     * Clears the fetch state right away, then posts the UI work to the main-thread handler so this
     * can be called from a fetch callback on any thread. The progress dialog is removed before the
     * info dialog is shown so the two never stack.
     */
    private void showTrackInfo(final AudioItem item, final LoadedResult result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_PROGRESS);
                    setTrackInfo(item, result);
                    // Reset so each newly fetched item opens scrolled to the top, whatever offset
                    // the previous dialog had.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_CUSTOM);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' way in (the live-stream callback HtmlFetchResultListener).
     */
    static void showTrackInfo(Audioplayer_1588988106_fc4b172214 activity, AudioItem item, LoadedResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * The fetch is over: no task is running and no item is awaited.
     */
    static void resetTrackInfoState(Audioplayer_1588988106_fc4b172214 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields, once that dialog exists.
     */
    static void refreshTrackInfoViews(Audioplayer_1588988106_fc4b172214 activity) {
        if (activity.trackInfoDialog != null) {
            activity.onPrepareDialog(DIALOG_ID_CUSTOM, activity.trackInfoDialog);
        }
    }

    /**
     * Makes the info dialog open fresh, scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audioplayer_1588988106_fc4b172214 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Builds the dialog text from the item and the stream result. The empty-result check compares
     * by identity with the shared LoadedResult.empty(). Example: title "Song" with stream title
     * "Live Set" gives "Song", a blank line, then "Live Set". The status block is five lines:
     * online when status is non-zero, otherwise offline, then listener counts and bitrate.
     */
    private void setTrackInfo(AudioItem item, LoadedResult result) {
        String shoutcastText;
        if (result != null && result != LoadedResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + separator + separator + result.getStreamTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.listeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for every fetched item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Each tick flips the current-time view between visible and invisible. It is started while
     * paused, and stopTimeBlink leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current-time label, then re-posts itself 1000 ms later only while
     * the service reports playing. A pause therefore ends the loop, and refreshPlaybackUi or a
     * Playing broadcast starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blink and forces the label visible, so the time is never left hidden when blinking
     * stops on an invisible tick.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the cached reference.
     * When the service plays this list, the bar, labels and buttons are synced to it. Otherwise
     * everything is reset to "no track", blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet, no status text,
                    // or the status still says no track. A title set by an error broadcast or a
                    // now-playing broadcast is left alone.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // The listener is reinstalled on every refresh. fromUser filters out programmatic
                // setProgress calls from the updater and broadcasts, so those never seek. A drag
                // on a list the service is not playing updates the label but does not seek.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Reached when the service is missing or plays another screen's list: the bar is
                // disabled so it cannot be dragged.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.isSameList
     * decides whether the service's list is this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            return playlist.isSameList(serviceList);
        }

        return false;
    }

    /**
     * Needs a connected cache service and a non-empty file name. The path comes from the service
     * and existence is checked on disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service without losing the playing position.
     * If the service has no list, the new one is simply set. If the service holds a different list
     * (isSameList false), nothing is changed. For the same list in a different form, the index of
     * the item being played is carried over and the service's player state is copied before the
     * new list replaces the old.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.refreshIds();
                // Callers assign the playlist field to newPlaylist before calling, so this
                // compares the service's list with the new one. When isSameAs holds, the index is
                // not remapped.
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }

                    // Keep the track pointer on the item the service is playing.
                    int replaceIndex = serviceList.getCurrentIndex();
                    // The service's index is kept only if its item is the one being played.
                    // Otherwise the new list is searched by item, then by URI. Example: the
                    // service plays an item now at index 5 of the new list, so the index becomes
                    // 5. If it is found by neither, the index is -1, isValidIndex fails and the
                    // new list's index stays as loaded.
                    if (replaceIndex == -1 || !AudioItem.areEqual(serviceList.getItem(replaceIndex), audioService.getCurrentItem())) {
                        AudioItem replaceItem = audioService.getCurrentItem();
                        if (replaceItem != null) {
                            replaceIndex = newPlaylist.indexOfItem(replaceItem);
                            if (replaceIndex == -1) {
                                replaceIndex = newPlaylist.indexOfUri(replaceItem.uri);
                            }
                        } else {
                            replaceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(replaceIndex)) {
                        newPlaylist.setCurrentIndex(replaceIndex);
                    }
                }

                // Update our player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached with or without an existing service list; only the different-list case above
            // returns early.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The pause button is shown only when the service is playing and the list is this screen's; in
     * every other case the play button is shown. Both buttons are looked up lazily on first use.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable with the inactive tint. SHUFFLE
     * keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;

                case SHUFFLE:
                    color = activeTint;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this screen's list and redraws the rows, then applies the mode to the service's
     * list. The identity check below keeps the one shared instance from being shuffled twice. The
     * mode is persisted as PLAYLIST_MODE, and the toast appears only when a message is given; the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // Shuffle the service's list unless it is the one shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameInstance(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ by tint: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, the playlist field is updated directly,
     * and the mode is persisted as REPEAT_MODE so resolveRepeatMode reads it back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and then re-texted, so an existing toast's message
     * is replaced in place.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Drops every broadcast unless the service is playing this screen's list, so playback started
     * from another screen cannot drive these controls. Registered in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Jalbetro.bestsongs.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.Jalbetro.bestsongs.extra.STATE");

                intent.getIntExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to name a PlaybackState constant; a null extra
                // or an unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position and restarts the
                        // one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    // While preparing, the buttons already show pause so the user can interrupt,
                    // and the progress is reset because the new track has no position yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused: the play button returns and the time label starts blinking until the
                    // next Playing, Preparing or Stopped state.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Reset the progress.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopTimeBlink();
                        // The title is cleared on stop unless it already reads "no track", so that
                        // message survives.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-row indicators follow the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Jalbetro.bestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekProgress = intent.getIntExtra("com.Jalbetro.bestsongs.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekProgress);
                    setCurrentTimeText(TimeFormat.format(seekProgress));
                }
            } else if ("com.Jalbetro.bestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing now-playing text becomes the "no track" label. A non-empty
                // text is blanked when the service is stopped.
                String value = intent.getStringExtra("com.Jalbetro.bestsongs.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Stopped: clear the title unless it already says there is no track.
                        value = "";
                    }
                }

                setTrackTitle(value);
            } else if ("com.Jalbetro.bestsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.Jalbetro.bestsongs.broadcast.ERROR".equals(action)) {
                // A non-null error message takes the place of the title; a missing message changes
                // nothing.
                String error = intent.getStringExtra("com.Jalbetro.bestsongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Receives the PlaylistManager outcomes. LOADED and EXPANDED replace the playlist and re-sync
     * the service and UI. NOT_LOADED starts an expansion from the resources. ERROR with
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is playing our list, or has none.
                boolean currentlyPlaying = true;
                // && binds tighter than ||. So currentlyPlaying is false when there is no service,
                // or when the service holds a list that is not this screen's. A service with no
                // list at all counts as currently playing.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    currentlyPlaying = false;
                }

                // Save some settings we took from the old list.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The modes were resolved before the list is replaced and are written onto the
                // loaded list, so the user's shuffle and repeat choice carries over to it.
                Playlist loadedPlaylist = Audioplayer_1588988106_fc4b172214_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the old list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter update, so auto-play and the row
                    // indicators see the reconciled index.
                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // Save default loaded state.
                    savePlaylist();

                    // currentlyPlaying was computed against the old list. When true, audioService
                    // is non-null, so the hand-off here cannot hit a missing service.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed after the replacement so that
                    // isPlayingCurrentPlaylist compares against the new list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved was usable, so the list is rebuilt from the resource arrays. This
                // also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service is playing our list, or has none.
                boolean currentlyPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    currentlyPlaying = false;
                }

                // Save some settings we took from the old list.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1588988106_fc4b172214_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Replace the old list.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no expanded list was found, so the spinner never stays on after
                // an expansion ends.
                hideRefreshAction();
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.
            } else if ("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.Jalbetro.bestsongs.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only ERROR_EXPANDING has a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The success and error broadcasts from SetRingtoneService are received without any reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalbetro.bestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.Jalbetro.bestsongs.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Looked up lazily. Unlike the title view and seek bar, onStop does not clear this reference.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so a later refresh or the saved
     * instance state still carries the title.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Moves the list pointer, then takes the item from the adapter, which holds the same list. The
     * service then gets the list and a play intent carrying TRACK_INDEX. If the service has not
     * connected yet, only the pointer moves and nothing plays.
     */
    private void playTrack(int itemIndex) {
        // Switch to the selected track.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // Get the selected track.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(itemIndex) : null;
        if (audioItem != null && audioService != null) {
            // Make sure the service is ready to play the current track.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the service if it isn't already running.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Jalbetro.bestsongs.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Look the title view up again.
            trackTitleView = null;

            // Bind to the service so we get notifications.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
     * are ignored.
     */
    @Override
    public final void playTrackAt(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1588988106_fc4b172214");
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected knows which track was
     * chosen, and the group id names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid position produces an empty menu. The track info entry needs a non-null
     * item.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without phone service, matching the refusal
            // in setRingtone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id carries the playlist position and the group id selects the action. Handled
     * groups return true even when their guards skip the action. An id of -1 and unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1: { // Ringtone.
                    if (ringtoneMenuEnabled) {
                        // When the app may not write settings, the user is first sent to the
                        // system settings screen. onActivityResult then resumes with the storage
                        // check using the stored pending values.
                        if (canWriteSettings()) {
                            // Needs storage permission first, if not granted.
                            checkStoragePermissionThenSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }

                case 2: { // Notification.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // Needs storage permission first, if not granted.
                            checkStoragePermissionThenSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }

                case 3: { // Alarm.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // Needs storage permission first, if not granted.
                            checkStoragePermissionThenSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }

                    break;
                }

                case 4: { // Share.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String playingText = buildNowPlayingText(audioItem);
                                // Falls back to a "listening to" line built from the app name.
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Only remembers the item and opens the progress dialog; onPrepareDialog starts
                // the actual fetch for trackInfoItem.
                case 6: { // Track info.
                    AudioItem audioItem = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_ID_PROGRESS);
                    }
                    break;
                }

                // Downloads the track and has it played once cached. Live streams and items that
                // are not cacheable are skipped. The playback request is packed into a
                // PendingIntent addressed to AudioService, carrying track index, playlist id,
                // manager prefix and title. A nested PendingIntent lets the service load this list
                // itself. Each PendingIntent gets its own IdGenerator request code, so one does
                // not replace the other.
                case 11: { // Cache, then play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isCacheable()) {
                            // Can not cache it if it's a stream.
                            if (!audioItem.type.isLiveStream()) {
                                int playRequestCode = IdGenerator.next();

                                Playlist callbackList = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.Jalbetro.bestsongs.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.Jalbetro.bestsongs.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);

                                if (callbackList != null) {
                                    playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYLIST_ID", callbackList.id);
                                }

                                playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588988106_fc4b172214_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.Jalbetro.bestsongs.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Audioplayer_1588988106_fc4b172214_PlaylistManager.createLoadIntent(this, "Audioplayer_1588988106_fc4b172214_playlist.json");

                                // Lets the audio service load the playlist if it has none.
                                playIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                // Play the track after it is cached.
                                PendingIntent callbackIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                                if (callbackIntent != null) {
                                    if (audioCacheService != null) {
                                        // A bound cache service is called directly. Otherwise the
                                        // service is started with a DOWNLOAD intent carrying the
                                        // same callback, so it plays the track when done.
                                        audioCacheService.download(audioItem.uri, false, true, callbackIntent);
                                    } else {
                                        // Start the cache service, it will play the track when cached.
                                        Intent downloadIntent = new Intent("com.Jalbetro.bestsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY_INTENT", callbackIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audioplayer_1588988106_fc4b172214");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Queues the download without playing, either directly or by starting the cache
                // service with AUTOPLAY false. Streams and items that are not cacheable are
                // skipped.
                case 12: { // Queue.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isCacheable()) {
                            // Cannot cache a stream.
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    // Start the cache service so it will queue the download.
                                    Intent downloadIntent = new Intent("com.Jalbetro.bestsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.Jalbetro.bestsongs.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one this group does nothing.
                case 13: { // Stop caching.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: { // Play.
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1588988106_fc4b172214");
                    break;
                }

                // Pause is sent only when the service plays this list and the chosen row is the
                // current track, so pausing some other row has no effect.
                case 16: { // Pause.
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isCurrentList = playlist.isSameList(serviceList);

                        if (isCurrentList && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: { // Stop.
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isCurrentList = playlist.isSameList(serviceList);

                        if (isCurrentList && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // For the playing row, playback seeks to 0 and the stored cache position is reset.
                // For any other row only the stored position is reset, which needs the cache
                // service. Rows are redrawn when something changed.
                case 18: { // Rewind.
                    if (audioService != null && playlist != null) {
                        boolean updateUI = false;
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isCurrentList = playlist.isSameList(serviceList);

                        if (isCurrentList && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemKey(itemIndex), 0);
                            }

                            updateUI = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemKey(itemIndex), 0);
                            updateUI = true;
                        }

                        if (updateUI) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, directly or by starting the cache service with a DELETE
                // intent.
                case 19: { // Delete.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                // Start the cache service so it will delete the item.
                                Intent deleteIntent = new Intent("com.Jalbetro.bestsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Jalbetro.bestsongs.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * First stage of the ringtone flow when system settings cannot be written. The request is
     * stored, then a confirm dialog leads to the system screen for this app, whose return lands in
     * onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI has to match this app's package name for the settings
                        // screen to open this app's own entry.
                        intent.setData(Uri.parse("package:com.Jalbetro.bestsongs"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Replaces the refresh icon with a spinning ProgressBar. Before the menu exists, only
     * progressWhenReady is set so that onCreateOptionsMenu can apply it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * A null action view restores the plain refresh icon. The deferred flag is cleared either way
     * so a later menu build does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * phone service for TYPE_RINGTONE. Each failure shows its own toast and returns. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and does the
     * writing.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item to set as ringtone and send it to the SetRingtoneService.
        boolean isValid = playlist.isValidIndex(itemIndex);
        // An invalid index gives a null item and ends in the "could not get selected item" toast.
        AudioItem item = isValid ? playlist.getItem(itemIndex) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Jalbetro.bestsongs.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.Jalbetro.bestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Jalbetro.bestsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Ids for the managed dialogs opened with showDialog and closed with removeDialog.
     * REQUEST_CODE_WRITE_SETTINGS identifies the return from the system settings screen and is
     * separate from the permission request codes 1 to 3.
     */
    private static final int DIALOG_ID_PROGRESS = 3;
    private static final int DIALOG_ID_CUSTOM = 2;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The settings screen's result code is not used; the right is checked again directly. The flow
     * resumes only when both pending values are still set, otherwise the pending state is cleared.
     * Other request codes go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        checkStoragePermissionThenSet(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        final Intent serviceIntent;

        if (view != null) {
            switch (view.getId()) {
                // Hands this screen's list to the service and plays its current index, or 0 when
                // there is no playlist, through a play intent.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.Jalbetro.bestsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audioplayer_1588988106_fc4b172214");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                // When the service plays this list, previous is sent to the service. Otherwise
                // only the local pointer moves and the rows are redrawn to show it, without
                // starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other resolved mode goes
                // to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode newMode;
                    String toastText;

                    if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        toastText = getString(R.string.audio_shuffle_is_on);
                    } else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastText = getString(R.string.audio_shuffle_is_off);
                    }

                    setShuffleMode(newMode, toastText);

                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its toast. Any
                    // other mode leaves the setting unchanged.
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();

                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inflates the controls, wires the listeners, sets up the list, restores saved state, then
     * obtains the playlist. A non-expandable list is built here. An expandable one is loaded
     * through the manager unless the manager is already busy, in which case its broadcast is
     * awaited once onStart registers the receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588988106_fc4b172214_activity_title);

        // setInflatedId(NO_ID) lets the inflated controls keep the ids from their own layout. The
        // stub is hidden if inflation produces nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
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

        // The rest of the class uses playlistView without null checks, so the layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Set when a restored state shows a pending info fetch; it removes the age limit on the
        // saved playlist below.
        boolean trackInfoLoaded = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoLoaded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // Trigger playlist loading before the audio player.
        boolean loadingOrExpanding = Audioplayer_1588988106_fc4b172214_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // isExpandable decides from the track type and file arrays whether the manager has to
            // expand them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588988106_fc4b172214_track_types, R.array.Audioplayer_1588988106_fc4b172214_track_files);

            // Expandable to trigger loading the list.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 when an info dialog is showing or its fetch is pending; otherwise one day,
                // 1000×60×60×24 = 86,400,000 ms.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoLoaded) {
                    maxAge = 1000L * 60L * 60L * 24L;
                }

                loadPlaylist(maxAge);
            } else {
                // Set up playlist now.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audioplayer_1588988106_fc4b172214/playlist_2";
                // A non-expandable list is built from the four arrays right away, so the adapter
                // is filled without a manager round trip.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audioplayer_1588988106_fc4b172214_track_files, R.array.Audioplayer_1588988106_fc4b172214_track_titles, R.array.Audioplayer_1588988106_fc4b172214_track_descriptions, R.array.Audioplayer_1588988106_fc4b172214_track_types);
                trackExpander.loadType = Playlist.LoadType.AUTOMATIC;
                trackExpander.shuffleMode = resolveShuffleMode();
                trackExpander.repeatMode = resolveRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                updatePlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, for example after a rotation during a
            // load, so no second request is made. On a fresh start the expandable flags are
            // computed here; a restored activity keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588988106_fc4b172214_track_types, R.array.Audioplayer_1588988106_fc4b172214_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1588988106_fc4b172214_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch text colour yet, so the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs on the first showDialog for an id, and onPrepareDialog
     * runs before every showing. The info dialog keeps its view in fields for reuse. Its OK and
     * cancel clear showingTrackInfo so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_CUSTOM:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_ID_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops a running fetch and forgets the item. With no task
                // running, cancelling just dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * is applied now that the item exists. The share item is pinned with its icon or removed,
     * depending on shareActionEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and menu to finish the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again once the base class's delayed ad load has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position is saved before expanding so restoreListIndex can return to it
            // when the new list is installed.
            case R.id.refresh: {
                handled = true;

                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1588988106_fc4b172214");

                break;
            }

            // Repeat items are handled here only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Prefers the service's now-playing text when it is prepared, adding the item URI for
            // remote items. Without a prepared service, the text is built from this list's current
            // item. If both give nothing, the app name is used.
            case R.id.share: {
                handled = true;
                String playingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }

                        playingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);

                break;
            }

            case R.id.shuffle_mode_off: {
                // Left unhandled so the base class also sees it.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                // Left unhandled so the base class also sees it.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                handled = true;

                // Send a stop command to the audio service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position and track state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills title, artist, album, year, stream status and description. Each
     * empty section hides its heading, separator and text together, and a blank title shows "track
     * has no title". For the progress dialog, starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_CUSTOM) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after layout has measured the new description
                        // text; an immediate scrollTo could be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_PROGRESS) {
            // Picks how to fetch track info. Live streams go through HtmlFetchTask, unless the URL
            // equals lastBadHtml, in which case the dialog opens without stream data. Bundled
            // assets go through AssetInfoTask, everything else through FileLoadTask. Each path
            // ends in the info dialog; with no item at all, in a toast.
            final AudioItem audioItem = trackInfoItem;

            // Don't try to fetch from a null audioItem.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String url = audioItem.uri;
                    // A stream URL that differs from lastBadHtml is fetched in the background,
                    // with HtmlFetchResultListener delivering the result. A repeat of that URL
                    // shows the dialog with the empty result and no stream status.
                    if (isNewHtml(url)) {
                        trackInfoItem = audioItem;
                        HtmlFetchTask fetchTask = new HtmlFetchTask(new HtmlFetchResultListener(this, audioItem));
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(audioItem, LoadedResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoResultListener callback = new TrackInfoResultListener(this, audioItem);
                    // Asset paths are prefixed with the playlist folder when it is set. Example:
                    // folder "audio" with uri "a.mp3" opens "audio/a.mp3". openFd throws
                    // IOException for a missing or compressed asset, and the catch falls back to
                    // TrackInfoFallback.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String filesFolder = (playlist != null) ? playlist.folder : null;
                            if (filesFolder != null && !"".equals(filesFolder)) {
                                path = filesFolder + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Anything that is neither a stream nor an asset is read by FileLoadTask
                        // from its URI.
                        FileLoadTask fileTask = new FileLoadTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Posted so the progress dialog gives way to a toast after the current show completes, not
                // from inside its own prepare callback.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * A null URL counts as not new, so nothing is fetched for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * One private shared preferences file, holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Jalbetro.bestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = repeatModeSubmenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track position comes from pendingTrackPosition because the permission result carries only
     * the request code. grantResults can be empty when the request is interrupted, hence the
     * length checks before reading the first entry. Pending state is cleared after every result,
     * granted or not and whatever the code, so a later request never reuses a stale position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // Ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: { // Notification.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: { // Alarm.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset pending.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable lists, the ad is reloaded and the list is refreshed according to the
     * manager's stored status: EXPANDED expands again, SAVED loads with the one-day limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reload();

            PlaylistStatus loadStatus = Audioplayer_1588988106_fc4b172214_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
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
     * Marks that a configuration change is handing off an instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing.
     * In every other case the key is absent and onCreate restores 0. Each key written here is read
     * back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                trackInfoScrollY = container.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start, then registers each local receiver unless it is
     * already registered. onStop unregisters and nulls them so the next onStart registers fresh
     * ones. Ends by syncing the controls with any existing service state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding creates the service if needed but does not deliver this intent to
            // onStartCommand, so nothing starts playing here.
            Intent serviceIntent = new Intent("com.Jalbetro.bestsongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Jalbetro.bestsongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Jalbetro.bestsongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Jalbetro.bestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Jalbetro.bestsongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Jalbetro.bestsongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Jalbetro.bestsongs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        IntentFilter filter;
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.Jalbetro.bestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Jalbetro.bestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Jalbetro.bestsongs.Audioplayer_1588988106_fc4b172214.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds, unregisters every receiver and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1588988106_fc4b172214_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // serviceBindRequested is reset together with serviceBound so the next onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so lookups after a restart find the current views. The time label references are
        // kept.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text colour is always passed
     * on, and -1 means the tint is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The active tint comes from textColor, or from the toolbar theme when textColor is -1. The
     * inactive tint starts equal to it and is derived from the theme when one resolves. Transport
     * buttons and labels get the active tint and the shuffle and repeat indicators the inactive
     * one, until updateShuffleIcon and updateRepeatIcon change them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            activeTint = textColor;
        }

        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Runs one background pass matching each playlist item's cache record against the file on disk
     * and the player state, and returns whether any record changed so that onPostExecute redraws
     * the rows. The activity field has to be set before execute, because every step reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588988106_fc4b172214 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Without both a playlist and a connected cache service there is nothing to reconcile,
            // and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowCacheAsNeeded = CachePrefs.allowCacheAsNeeded();
                boolean allowCacheNow = CachePrefs.allowCacheNow();

                if (activity.audioService != null) {
                    Playlist serviceList = activity.audioService.getPlaylist();
                    boolean isCurrentList = activity.playlist.isSameList(serviceList);

                    // When another list is playing, AudioItem.empty() acts as a placeholder
                    // current item that matches nothing.
                    AudioItem currentMedia = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int position = 0; position < itemCount && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentMedia);

                            // Fix mismatched cache status.
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is missing, or whose
                                    // caching is no longer allowed, is marked not downloaded.
                                    if (!(allowCacheAsNeeded && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (allowCacheAsNeeded && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // See if we need to restart anything.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // A QUEUED item is queued again when caching is allowed now. A
                                // PLAYING or STREAMING record on an item that is not current is
                                // set to STOPPED.
                                if (allowCacheNow && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) && (!isCurrentList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update player indicator.
                            if (isCurrentList && isCurrent) {
                                CacheItem.CacheStatus playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                activity.audioCacheService.setStatus(key, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file-versus-record pass runs and no
                    // player status is written.
                    int itemCount = activity.playlist.size();
                    for (int position = 0; position < itemCount && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (allowCacheAsNeeded && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCacheAsNeeded && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // Rows are redrawn only for an uncancelled pass that changed something, while the list
            // view still exists.
            if (!isCancelled() && (Boolean) changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588988106_fc4b172214_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent screen counts as reachable according to the shared checker with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
