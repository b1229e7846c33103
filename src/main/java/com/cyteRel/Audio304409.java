/*
 * Android screen that lists a fixed set of audio tracks, plays them through a bound playback
 * service and manages their downloads through a bound cache service. The playlist comes from a
 * saved file loaded by Audio304409_PlaylistManager, or from a playlist expansion done by that
 * manager, or, when no saved state exists, is built directly from string-array resources in
 * onCreate. Manager results arrive as broadcasts handled by PlaylistManagerReceiver, which
 * replaces the activity's playlist and reconciles it with the service's. Shuffle and repeat modes
 * are stored in shared preferences and pushed into both playlists. Bindings and receivers are
 * created in onStart and released in onStop, and PlaylistCacheSync reconciles each item's cache
 * status in the background.
 */
package com.cyteRel;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

public class Audio304409 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Preference key holding the repeat mode's enum name in the shared file
     * "com.cyteRel.AudioActivity"; setRepeatMode writes it and loadRepeatMode reads it with OFF as
     * the default.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Despite its name, this key stores the shuffle mode's enum name, written by setShuffleMode
     * and read by loadShuffleMode with SEQUENTIAL as the default.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These three keys live in the activity's own getPreferences file, not the shared mode file;
     * savePreferences writes all three, while refreshList reads back only the list position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: preparing the progress
     * dialog starts the metadata fetch, and the info dialog displays what that fetch produced.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone, notification or alarm request left pending in pendingRequestCode and
     * pendingItemIndex.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean defaultFlag = true;

    /** Helper utilities for reachability, etc. */
    private static AndromoActivity.Helper activityHelper = new AndromoActivity.Helper();

    /** Swatch color. */
    private int swatchColor;

    /**
     * Last text passed to setTrackTitle; it is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * Assigned from the binder in onServiceConnected and cleared only in onDestroy, so it can
     * outlive the binding; nearly every playback action checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection and its disconnect or onStop; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync is kept here; startCacheSync cancels the previous task before storing a new
     * one, and onStop cancels and drops it.
     */
    private PlaylistCacheSync cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text the info dialog shows; showTrackInfo fills them, and they
     * are saved and restored so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is in progress. It is parceled
     * on save, and showTrackInfo, a cancelled progress dialog or a failed asset open clears it.
     */
    AudioItem pendingTrackInfo;
    /**
     * Loader currently fetching metadata; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * Marked volatile because it may be written off the main thread; isNewUrl compares each live
     * stream's url with it, and it is saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True when a saved playlist state exists; it decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag, so the request runs once.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded to show refresh progress; it is null before the menu
     * exists or when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshButton call made before the menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever a saved
     * playlist state exists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is shown or about to be shown; the dialog's OK button and cancel
     * listener clear it, and it selects a zero cache age when the playlist is reloaded.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; on connection it may be replaced by the service's own instance when
     * both describe the same list, so the two then share the current index and state.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getLabelColor, and the share text
     * uses it when no track text is available.
     */
    int labelColor = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry a context-menu group (1 to 3) and item index
     * across permission dialogs and the settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that a new message replaces the text of the previous one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both tints start as white with partial alpha; applyColors replaces them from the toolbar
     * theme or from the swatch text color.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blinker applies on its next run; each run flips it, so successive runs
     * alternate the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread, so results delivered from loader callbacks are posted back
     * to the UI thread through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Playback service connection: it records the service, brings the seek bar and blinking up to
     * date, and reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is a LocalServiceBinder whose serviceRef yields the service object; the
            // cast assumes the service bound through this connection is AudioService.
            audioService = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // The seek bar is updated before playlist reconciliation, so controls reflect the
            // service's track even when the lists differ.
            updateSeekBar();

            // A service that is already paused makes the current time blink at once, as the Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciliation: a non-empty service list that isSameAs the activity's is adopted as
            // the shared instance; an empty or missing service list receives the activity's list.
            // A different non-empty service list is left in place untouched.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        playlist = servicePlaylist;

                        // start playing the first track
                        audioService.startIndex = 0;

                        // Auto-play is switched off on the service whenever its list is adopted or
                        // replaced here.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {

                    audioService.setPlaylist(playlist);

                    // start playing the first track
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected starts track 0 now, and the
                // flag is cleared so it does not fire again on a later connection.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are drawn from the stored preferences rather than from either playlist's
            // fields.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect the cache service is told which cache file this screen uses, then a cache
        // sync runs over the current list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // The filename is a fixed non-empty literal, so the branch below runs on every
            // connection.
            String cacheFilename = "Audio304409_cache.dat";

            if (cacheFilename.length() > 0) {

                // When the service already holds a different cache file, that file is saved first
                // and this one is queued in pendingLoadFile; the same file clears the queue; no
                // loaded file means this one is loaded directly.
                if (audioCacheService.loadedFile != null && audioCacheService.loadedFile.length() != 0) {

                    // save the current cache first, then switch to this one
                    if (!cacheFilename.equals(audioCacheService.loadedFile)) {
                        audioCacheService.pendingLoadFile = cacheFilename;
                        audioCacheService.saveCache(audioCacheService.loadedFile);
                    }
                    else {
                        audioCacheService.pendingLoadFile = "";
                    }
                }
                else {
                    audioCacheService.loadCache(cacheFilename);
                }
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // A disconnect drops the cache reference flag, so the next onStart binds again.
            cacheBound = false;

            cacheStore = null;
        }
    };

    /**
     * Toggles the visibility of the current time while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {

                // blinkVisible holds the state applied now; flipping it afterwards makes the next
                // run do the opposite.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second; it re-posts itself only while the service reports
     * playing, so the chain ends after pause or stop and updateSeekBar or a Playing broadcast
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int seekPos = audioService.getPosition();

                    // -1 is treated as no position; the time label then reads 0:00.
                    if (seekPos != -1) {

                        seekBar.setProgress(seekPos);

                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {

                        seekBar.setProgress(seekPos);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. A title with artist "A" and album "B" but no year
     * gives "Song (A, B)", followed by a space and the url when the item has one; an item without
     * a title uses its url alone, or an empty string. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {

        String result;

        if (item != null) {

            result = item.title;

            if (result != null && result.length() > 0) {

                String artist = item.artist;

                String album = item.album;

                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;

                boolean haveAlbum = album != null && album.length() > 0;

                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {

                    String text = result + " (";

                    if (haveArtist) {

                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }

                    result = text + ")";
                }

                // The url is appended only in the titled branch; untitled items already consist of
                // the url.
                if (item.hasUrl()) {

                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.url;
                }
            }
            else {

                String url = item.url;

                if (url != null && url.length() > 0) {
                    result = item.url;
                }
                else {
                    result = "";
                }
            }
        }
        else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request in the pending fields, then either asks for storage permission, with a
     * rationale dialog first when the platform advises one, or, when already granted, sets the
     * sound at once and clears the pending fields. A granted request continues in
     * onRequestPermissionsResult, which reads pendingItemIndex.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // Any answer other than OK clears the pending pair so a stale item index
                        // is not reused by a later result.
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed here is the menu group (1 to 3), which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio304409.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {

            // Codes match the context-menu group ids: 1 ringtone, 2 notification sound, 3 alarm
            // sound; any other code does nothing.
            switch (requestCode) {
                case 1: // ringtone
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {

        Intent intent = new Intent("com.cyteRel.Audio304409.PlaylistManager.action.LOAD",
                null,
                this,
                Audio304409_PlaylistManager.class);

        intent.putExtra("com.cyteRel.PlaylistManager.extra.FILENAME",
                "Audio304409_playlist.json");

        intent.putExtra("com.cyteRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Delivers a finished metadata fetch. The pending fields are cleared at once, but dialog work
     * is posted to the handler so it runs on the UI thread whichever thread calls this; the info
     * dialog then opens and onPrepareDialog fills it from the trackInfo fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        trackInfoTask = null;

        pendingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // TrackInfo.empty() is compared by identity; that sentinel or null gives the
                    // plain title with no stream status section.
                    if (info != null && info != TrackInfo.empty()) {

                        String NL = System.getProperty("line.separator");

                        if (info.getNowPlaying().length() > 0) {
                            // A now-playing text is appended after a blank line: title "Morning"
                            // with now-playing "News" becomes "Morning", an empty line, then
                            // "News".
                            trackInfoTitle = item.title + NL + NL + info.getNowPlaying();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section is five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // formatted string resource.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NL
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + NL
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + NL
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections; only title, stream status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the default tint; SEQUENTIAL and any other
     * mode reset the shuffle icon and apply the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {

            switch (mode) {

                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, reshuffling
     * each when shuffling is turned on, then redraws the indicator, stores the mode and shows the
     * optional toast. When both references are the same object, the copied order is the one just
     * produced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String stateText) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                boolean copyOrder = false;

                if (playlist != null) {

                    // re-use shuffle order
                    // The activity's shuffle order is reused only when it fits the service list:
                    // the service has no tracks, or both have the same size. For example, 12 order
                    // entries for 12 tracks are copied, while 12 entries for 10 tracks cause a
                    // fresh shuffle.
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.tracks == null
                            || servicePlaylist.tracks.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {

                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copyOrder = true;
                    }
                }

                if (!copyOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so loadShuffleMode and the next playlist build see the new
        // mode at once.
        SharedPreferences prefs = getSharedPreferences("com.cyteRel.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (stateText != null && stateText.length() > 0) {
            showToast(stateText);
        }
    }

    /**
     * OFF shows the repeat icon in the active tint, ONE_TRACK the repeat-one icon in the default
     * tint, and ALL_TRACKS the repeat icon in the default tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {

            switch (mode) {

                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, redraws the indicator
     * and stores it; menu callers pass null text, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String stateText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.cyteRel.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (stateText != null && stateText.length() > 0) {
            showToast(stateText);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button id; dismissing by back
     * or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the visibility of play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Exactly one button stays visible: pause only when the service is playing this screen's
        // playlist, play in every other case, including playback of a different list.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with an empty url; otherwise checks that the
     * service's file path for the url exists on disk.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * A url is "new" when it is non-null and differs from the last url recorded in lastBadUrl. A
     * null url counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Ask the user to grant the WRITE_SETTINGS permission.
     */
    private void showWriteSettingsPermission(int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    // start the settings activity so the user can grant the permission
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for the package named in the uri, so the
                        // user sees this app's write-settings switch.
                        intent.setData(Uri.parse("package:com.cyteRel"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hand the given playlist to the service, keeping the service's current track if possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Does nothing unless both the service and the new list exist; a service without a
        // playlist simply receives the new list.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // Playlist.prepare() is called before the field comparison below.
                Playlist.prepare();

                boolean equal;

                // If the activity's previous playlist already equals the service's field by field,
                // the current index needs no transfer. A null `playlist` counts as not equal.
                if (playlist == servicePlaylist) {
                    equal = true;
                }
                else if (playlist != null) {
                    equal = ObjectUtils.equal(servicePlaylist.ownerClass, playlist.ownerClass)
                            && ObjectUtils.equal(servicePlaylist.name, playlist.name)
                            && ObjectUtils.equal(servicePlaylist.expandPolicy, playlist.expandPolicy)
                            && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.expandState, playlist.expandState)
                            && ObjectUtils.equal(servicePlaylist.tracks, playlist.tracks)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                }
                else {
                    equal = false;
                }

                if (!equal) {

                    // A new list that is not the same list as the service's is not handed over at
                    // all; the service keeps playing its own.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // get track position from the service playlist
                    int sourceIndex = servicePlaylist.getCurrentIndex();

                    if (sourceIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(sourceIndex),
                            audioService.getCurrentItem())) {

                        AudioItem serviceItem = audioService.getCurrentItem();

                        sourceIndex = -1;

                        if (serviceItem != null) {

                            // does the item exist in the new playlist?
                            if (newPlaylist.tracks != null) {

                                for (int i = 0, count = newPlaylist.tracks.size(); i < count; i++) {

                                    if (serviceItem.equals(newPlaylist.tracks.get(i))) {
                                        sourceIndex = i;
                                        break;
                                    }
                                }
                            }

                            // not found, try matching by url
                            if (sourceIndex == -1) {

                                String serviceUrl = serviceItem.url;

                                if (newPlaylist.tracks != null && serviceUrl != null) {

                                    for (int i = 0, count = newPlaylist.tracks.size(); i < count; i++) {

                                        if (serviceUrl.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                                            sourceIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Example: the playing track sits at index 5 of the new list but index 3 of
                    // the old; the search finds 5 and the new list's current index becomes 5. A
                    // track not found leaves the index unchanged.
                    if (newPlaylist.isValidIndex(sourceIndex)) {
                        newPlaylist.setCurrentIndex(sourceIndex);
                    }
                }

                // The player state is copied whether or not the lists were equal, so the new list
                // reports the service's actual state.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored; the toast is created once with empty text and then retexted
     * for each message.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Computes the two tints and applies them to the controls: -1 derives the default tint from
     * the toolbar theme, any other value is used as given. The active tint is derived from the
     * theme with the default as fallback; only the shuffle and repeat indicators take it.
     */
    private void applyColors(int defaultColor) {

        // default button color
        if (defaultColor == -1) {

            int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

            // A theme id of 0 leaves defaultTint at its previous value, initially the white field
            // default.
            if (toolbarThemeId != 0) {
                defaultTint = ThemeUtils.defaultTint(ThemeUtils.resolveThemeContext(this, toolbarThemeId));
            }
        }
        else {
            defaultTint = defaultColor;
        }

        activeTint = defaultTint;

        int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            activeTint = ThemeUtils.activeTint(ThemeUtils.resolveThemeContext(this, toolbarThemeId), defaultTint);
        }

        ImageView playIcon = findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(defaultTint);
        }

        TextView currentTimeText = findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultTint);
        }

        ImageView prevIcon = findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has a phone; each failure shows a
     * long toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int itemIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex)
                        : null;

                if (item != null) {

                    if (item.source.isLive()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.cyteRel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyteRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyteRel.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeTotal(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the track current in the activity's list, but reads the item from the adapter's list,
     * so a missing adapter or index skips playback. Playback hands the playlist to the service and
     * starts it with the track index.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
                : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);

            // start playing the first track
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());

            intent.putExtra("com.cyteRel.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar re-read the title from
            // the service.
            titleView = null;

            // While not yet bound, the same start intent is used to bind; the connection callback
            // then updates the seek bar instead.
            if (!serviceBound) {

                bindRequested = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {

                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeStr) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Get analytics event name for activity.
     */
    private static String getAnalyticsEventName() {
        // The literal is lowercased, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {

        String result;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes a fresh playlist carrying the name, automatic expand policy, stored modes and
     * owner class, then asks the manager service to expand it from the four track resource arrays
     * and save the result. Completion arrives as PLAYLIST_EXPANDED, which hides the progress shown
     * here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.cyteRel.Audio304409.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio304409_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = "Audio304409/playlist_787244_272762_304409";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio304409_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cyteRel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio304409_track_files);

        intent.putExtra("com.cyteRel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio304409_track_titles);

        intent.putExtra("com.cyteRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio304409_track_descriptions);

        intent.putExtra("com.cyteRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio304409_track_types);

        intent.putExtra("com.cyteRel.PlaylistManager.extra.FILENAME",
                "Audio304409_playlist.json");

        intent.putExtra("com.cyteRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position (0 when none) and starts a cache sync.
     */
    private void refreshList() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            }
            else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                // restore the list position
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null) {
                startCacheSync();
            }

            if (pendingRefresh && playlist != null && audioService != null) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // The check reads as stopped, or paused on a different list; a service playing
                // this or another list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
     * an unknown stored name; the fallback chain of playlist, then service, then OFF applies only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.cyteRel.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as loadRepeatMode, for the shuffle mode with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.cyteRel.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Save the topmost item in the list.
     */
    private void savePreferences() {

        if (layoutManager != null) {

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    // Player state and current index are saved only when a playlist exists;
                    // refreshList restores only the list position.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list isSameAs this screen's list, so playback of another
     * playlist never counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API level M the write-settings permission has no runtime check, so it counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {

        // Nothing happens before the current-time view has been looked up; otherwise the pending
        // toggle is removed and the label is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCellularPhone() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false,
        // which hides the ringtone option and blocks setting ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress; without a menu yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshButton() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshButton() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call. It is enabled only while the service plays this
     * screen's list; an active service then sets the maximum, position, both time labels and
     * possibly the title, and starts progress polling when playing.
     */
    private void updateSeekBar() {

        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isActive()) {

                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setCurrentTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setCurrentTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        // fromUser filters out programmatic setProgress calls, so position updates
                        // from the service never cause a seek back; a drag while another list
                        // plays only moves the label.
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // set the play/pause button visibility
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes this screen's playlist to the manager and asks it to save the file; the
     * PLAYLIST_SAVED broadcast is not acted on here.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.cyteRel.Audio304409.PlaylistManager.action.SAVE",
                null,
                this,
                Audio304409_PlaylistManager.class);

        intent.putExtra("com.cyteRel.PlaylistManager.extra.FILENAME", "Audio304409_playlist.json");

        Audio304409_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {

        // The blinking flag prevents posting the toggle twice, which would make the label flicker
        // at double rate.
        if (blinker != null && !blinker.blinking) {
            blinker.handler.postDelayed(blinker.blinkRunnable, blinker.blinkDelay);
            blinker.blinking = true;
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as -1 for no position, are ignored.
        if (position >= 0) {

            playTrackAt(position);

            getAnalyticsEventName();

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Add context menu items for the item at the given index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Groups 11-19 are offered where their handlers in onContextItemSelected can act.
            if (item != null) {

                boolean downloaded = audioCacheService != null && audioCacheService.isDownloaded(item.url);

                // Download entries appear only for remote items that are not live streams.
                if (item.isRemote() && !item.source.isLive()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }

                if (audioCacheService != null
                        && audioCacheService.getStatus(item.url) == CacheItem.CacheItemStatus.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }

                // Remote items not yet downloaded offer streaming; local or downloaded items offer
                // play, and both end in playTrackAt.
                if (item.isRemote() && !downloaded) {
                    menu.add(15, index, 0, R.string.audio_context_menu_stream);
                }
                else {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }

                // Pause and stop apply only to the row that is current in a list the service is
                // playing.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentItem(index)) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }

                if (audioService != null) {
                    menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
                }

                if (downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    /**
     * Brings the cache state of the list up to date in the background, replacing a sync in flight.
     */
    private void startCacheSync() {

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new PlaylistCacheSync();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304409_activity_title);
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
        // Parent navigation is offered only when the activity's theme matches "material".
        return activityHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen, a granted permission continues into the storage step for the
        // pending request; a refusal clears the pending pair. Other results go only to the
        // superclass.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {

            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click listener for the player control buttons.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int viewId = v.getId();

            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);

                    // start playing the first track
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());

                    intent.putExtra("com.cyteRel.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyteRel.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.indicator_shuffle) {

                // The toggle is based on the stored mode, not the playlist field, so it matches
                // the indicator drawn by updateIndicators.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode savedMode = loadRepeatMode();

                switch (savedMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row index set in onCreateItemContextMenu; -1 marks entries that
        // are not row actions and goes straight to the superclass.
        int index = item.getItemId();

        boolean handled;

        if (index != -1) {

            switch (item.getGroupId()) {

                // Groups 1 to 3 need write-settings first: with it the storage step runs at once;
                // without it the settings dialog starts a chain that resumes in onActivityResult.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                            break;
                        }
                        showWriteSettingsPermission(1, index);
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                            break;
                        }
                        showWriteSettingsPermission(2, index);
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                            break;
                        }
                        showWriteSettingsPermission(3, index);
                    }
                    break;

                // The share text comes from describeTrack, so it carries title, artist details and
                // url as available.
                case 4: // share
                    if (shareEnabled) {

                        Intent intent;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {

                                String title = describeTrack(audioItem);

                                String text = title.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getLabel(this, labelColor))
                                        : title;

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // starts the fetch that suits the item's source.
                case 6: // track info
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            audioItem.source.isLive();

                            pendingTrackInfo = audioItem;

                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case 11: // cache and autoplay
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {

                            // A bound cache service downloads directly; otherwise the download is
                            // sent as an intent to the cache service, with the autoplay flag
                            // matching the third downloadAudio argument.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.url, false, true);
                            }
                            else {

                                Intent intent = new Intent("com.cyteRel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.cyteRel.extra.FROM_URI", audioItem.url);

                                intent.putExtra("com.cyteRel.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getAnalyticsEventName();

                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // cache only
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.url, false, false);
                                // Breaking here leaves the switch after the direct call, so the
                                // intent below is used only without a bound cache service.
                                break;
                            }

                            Intent intent = new Intent("com.cyteRel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.cyteRel.extra.FROM_URI", audioItem.url);

                            intent.putExtra("com.cyteRel.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            String url = audioItem.url;

                            if (audioCacheService.cache != null && url != null && url.length() > 0) {

                                CacheItem.CacheItemStatus status = audioCacheService.cache.getStatus(url);

                                // Only an item actually downloading is cancelled, through
                                // FileDownloader started from the cache service's context; queued
                                // items are left queued.
                                if (status != CacheItem.CacheItemStatus.QUEUED
                                        && status == CacheItem.CacheItemStatus.DOWNLOADING) {

                                    Intent intent = new Intent("com.cyteRel.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                    intent.putExtra("com.cyteRel.extra.FROM_URI", url);

                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 14: // play
                    playTrackAt(index);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                    break;

                case 15: // stream
                    playTrackAt(index);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the current row of the list the service is playing,
                // matching when the menu offered them.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // reset progress
                    if (audioService != null && playlist != null) {

                        boolean progressReset;

                        // Resetting the current track also seeks playback to 0; the stored
                        // progress is zeroed under the playlist's item key when the cache service
                        // is bound. Rows are redrawn only when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }

                            progressReset = true;
                        }
                        else if (audioCacheService != null) {

                            audioCacheService.setProgress(playlist.getItemKey(index), 0);

                            progressReset = true;
                        }
                        else {
                            progressReset = false;
                        }

                        if (progressReset) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete file
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            // As with downloads, a bound cache service deletes directly; otherwise
                            // a DELETE intent reaches the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                                break;
                            }

                            Intent intent = new Intent("com.cyteRel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.cyteRel.extra.FROM_URI", audioItem.url);

                            startService(intent);
                        }
                    }
                    break;

                // Unknown groups return the superclass result at once, skipping handled = true.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up controls and the list, restores saved dialog and title state, then chooses the
     * playlist source: nothing while the manager is already loading, a load from the saved file
     * when one exists, or a list built from resources otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio304409_activity_title);

        ViewStub audioControlsStub = findViewById(R.id.music_controls);

        if (audioControlsStub != null) {

            audioControlsStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id from its own layout.
            audioControlsStub.setInflatedId(View.NO_ID);

            if (audioControlsStub.inflate() == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The label color is resolved only once; a value already set is kept.
        if (labelColor == -1) {
            labelColor = AppUtils.getLabelColor(this);
        }

        boolean pausedTrackInfo;

        // Restore the saved state if available.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress at save time counts as track info being involved even if the
            // dialog was not yet showing.
            pausedTrackInfo = pendingTrackInfo != null ? true : showingTrackInfo;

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
        else {
            pausedTrackInfo = false;
        }

        pendingRefresh = false;

        // While the manager is loading, its broadcast will deliver the playlist, so no second load
        // or build is started.
        if (!Audio304409_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.hasSavedState(this);

            // A saved playlist file exists, so it is loaded with an age limit of one day, or 0 while
            // track info is involved.
            if (playlistExpandable) {

                needRefreshAction = true;

                // one day, or no caching while track info is pending
                loadPlaylistFromFile(!showingTrackInfo && !pausedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {

                Playlist.Builder builder = new Playlist.Builder(this);

                builder.name = "Audio304409/playlist_787244_272762_304409";
                builder.state = Playlist.Builder.State.PENDING;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio304409_track_files);
                String[] titles = resources.getStringArray(R.array.Audio304409_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio304409_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio304409_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.PENDING;

                // The labelled block lets the loop abandon the build on CANCELLED without setting
                // the timestamp or COMPLETE state. Arrays of unequal length, for example 4 files
                // and 3 titles, skip the loop entirely and leave items null, yet the build still
                // completes.
                loadItems: {

                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {

                        builder.items = new ArrayList<>(files.length);

                        for (int i = 0, count = files.length; i < count; i++) {

                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break loadItems;
                            }

                            // valueOf throws IllegalArgumentException when a type string names no
                            // Source constant.
                            AudioItem.Source source = AudioItem.Source.valueOf(types[i]);

                            AudioItem.Builder itemBuilder = new AudioItem.Builder();

                            itemBuilder.url = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.source = source;

                            builder.items.add(itemBuilder.build());
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.COMPLETE;
                }

                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();

                // The built list is shown at once; the service receives it when the connection
                // arrives.
                refreshList();
            }
        }
        else {

            // A fresh start derives the flags from the saved state; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedState(this);
            }

            if (Audio304409_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * The info dialog keeps its content view in trackInfoView for onPrepareDialog to fill.
     * Cancelling the progress dialog cancels the running fetch and removes the dialog, so the next
     * showDialog builds it again and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            pendingTrackInfo = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share becomes a permanently visible action when enabled; the refresh item stays only when
     * needRefreshAction is set, and any progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the pending item dropped, so no result reaches the
        // destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfo = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // Items not handled here fall through to the superclass; the shuffle items set handled to
        // false, so the superclass also sees them after the mode is applied.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh: {

                // The list position is saved before expansion, so refreshList can restore it when
                // the expanded list arrives.
                savePreferences();

                expandPlaylist();

                getAnalyticsEventName();

                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {

                String title = "";

                if (audioService != null && audioService.isActive()) {

                    String currentTitle = audioService.getTitle();

                    // The no_track placeholder title is not shared; the service's current url is
                    // still appended when it has one.
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {

                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }

                // With no track text, the share sentence names the app's label instead.
                String text = title.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getLabel(this, labelColor))
                        : title;

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved each time the screen leaves the foreground.
        savePreferences();

        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For the info dialog each section's heading, divider and text
     * appear only when that field is non-empty. For the progress dialog it starts the metadata
     * fetch matching the pending item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {

                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {

                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would find no content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            final AudioItem item = pendingTrackInfo;

            if (item != null) {

                if (item.source.isLive()) {

                    // For live streams, a url already recorded in lastBadUrl is not fetched again
                    // and empty info is shown at once.
                    if (isNewUrl(item.url)) {

                        pendingTrackInfo = item;

                        TrackInfoLoader loader = new TrackInfoLoader(new LiveTrackInfoListener(this, item));

                        trackInfoTask = loader;

                        loader.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {

                    pendingTrackInfo = item;

                    TrackDetailsListener listener = new TrackDetailsDialogListener(this, item);

                    if (item.isLocalAsset()) {

                        AssetInfoLoader loader = new AssetInfoLoader(listener);

                        trackInfoTask = loader;

                        try {
                            String url = item.url;

                            String folder = playlist.folder;

                            // The asset path joins folder and url: folder "music" with url "a.mp3"
                            // gives "music/a.mp3"; a null or empty folder leaves the url
                            // unchanged.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            // openFd throws IOException for a missing or compressed asset, which
                            // is handled below.
                            loader.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {

                            e.printStackTrace();

                            // On an open failure the pending state is cleared and the dialog shows
                            // the item's title and description only.
                            trackInfoTask = null;

                            pendingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new ItemTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {

                        // Remote non-live items are read by StreamInfoLoader from their url.
                        StreamInfoLoader loader = new StreamInfoLoader(listener);

                        trackInfoTask = loader;

                        loader.execute(item.url);
                    }
                }
            }
            else if (handler != null) {
                // No pending item, for example after a restore without one: the progress dialog is
                // removed on the next loop pass and a toast says no info could be had.
                handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null) {

            SubMenu shuffleSubMenu = shuffle.getSubMenu();

            if (shuffleSubMenu != null) {

                MenuItem shuffleItem = shuffleSubMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null) {

            SubMenu repeatSubMenu = repeat.getSubMenu();

            if (repeatSubMenu != null) {

                Playlist.RepeatMode saved = loadRepeatMode();

                int itemRes;

                switch (saved) {
                    case OFF:
                        itemRes = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemRes = R.id.repeat_mode_all;
                        break;
                    default:
                        itemRes = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(itemRes);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the item index recorded before the request and only the first grant result; the pending
     * pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Refresh old entries when the activity comes to the foreground.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio304409_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set on configuration change and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores; the dialog scroll offset is read from the view only while the
     * info dialog is showing, otherwise no offset is written and restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from the podcast preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // The binding intent carries the start action and player type 0, the same extras the
            // play button sends.
            Intent intent = new Intent("com.cyteRel.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.cyteRel.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the audio cache service
        if (!cacheBound) {
            bindService(new Intent("com.cyteRel.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null; onStop unregisters and nulls
        // them, so each start registers exactly once.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.cyteRel.broadcast.STATE_CHANGED");
            filter.addAction("com.cyteRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyteRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyteRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyteRel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.cyteRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyteRel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is brought up to date from whatever service reference remains before the
        // new connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came from saved state and the manager is not already
        // saving.
        if (playlistExpandable && !Audio304409_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the audio service
        if (serviceBound || bindRequested) {

            // A requested or established connection is unbound, and the flags are reset so the
            // next onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;

            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and updateSeekBar
        // re-reads the title from the service.
        titleView = null;

        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {

        // -1 means no swatch; the controls background is then left as is, but the colors are still
        // reapplied with the text color, where -1 falls back to the theme.
        if (swatch != -1) {

            swatchColor = swatch;

            LinearLayout controlsWrapper = findViewById(R.id.music_controls);

            if (controlsWrapper != null) {
                controlsWrapper.setBackgroundColor(swatchColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflate layout content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.cyteRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyteRel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded list replaces this screen's list with the
     * stored modes and is reconciled with the service; a missing saved list triggers an expansion;
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, because it compares the service's list
                // with the previous one; a service without a list also counts as the same.
                boolean sameService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist sourcePlaylist = Audio304409_PlaylistManager.getCurrentPlaylist();

                if (sourcePlaylist != null) {

                    playlist = sourcePlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    // The loaded list is saved back at once, now carrying the stored repeat and
                    // shuffle modes.
                    savePlaylist();

                    if (sameService) {

                        audioService.setPlaylist(playlist);

                        // start playing the first track
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }

            else if ("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means the list is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist sourcePlaylist = Audio304409_PlaylistManager.getCurrentPlaylist();

                if (sourcePlaylist != null) {

                    playlist = sourcePlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    if (sameService) {

                        audioService.setPlaylist(playlist);

                        // start playing the first track
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshButton();
            }

            else if ("com.cyteRel.Audio304409.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusStr = intent.getStringExtra("com.cyteRel.PlaylistManager.extra.STATUS");

                if (statusStr != null) {

                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshButton();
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
     * Updates the controls from playback broadcasts; every broadcast is ignored unless the service
     * is playing this screen's list, so another playlist's events never touch it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.cyteRel.broadcast.STATE_CHANGED".equals(action)) {

                    String playerStateStr = intent.getStringExtra("com.cyteRel.extra.STATE");

                    intent.getIntExtra("com.cyteRel.extra.PLAYER_TYPE", 0);

                    // Preparing and Playing show the pause button, Stopped and Paused the play
                    // button; only Paused blinks the time. The rows are redrawn for every state.
                    switch (AudioService.PlayerState.valueOf(playerStateStr)) {

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // A stopped player blanks the title unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress polling.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cyteRel.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {

                        // A missing position extra reads as 0.
                        int pos = intent.getIntExtra("com.cyteRel.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);

                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.cyteRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String title = intent.getStringExtra("com.cyteRel.extra.NOW_PLAYING_TEXT");

                    if (title != null && title.length() != 0) {

                        // New text arriving while the service is stopped is replaced by an empty
                        // title unless the title is the placeholder; empty or missing text shows
                        // the no_track string.
                        if (audioService != null
                                && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    else {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                }
                else if ("com.cyteRel.broadcast.ERROR".equals(action)) {

                    String errorMessage = intent.getStringExtra("com.cyteRel.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the player and storage.
     */
    final class PlaylistCacheSync extends AsyncTask {

        Audio304409 audio;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean cacheChanged = false;

            if (audio.playlist != null && audio.audioCacheService != null) {

                String state = Environment.getExternalStorageState();

                // Read-only media counts as installed, so files on it are still found.
                boolean sdcardInstalled = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // if we're on wifi we should start downloading any queued items
                boolean wifiConnected = NetworkUtils.isWifi();

                if (audio.audioService != null) {

                    boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.none() stands in for the
                    // current item, so no row is treated as current.
                    AudioItem currentItem = samePlaylist
                            ? audio.audioService.getCurrentItem()
                            : AudioItem.none();

                    for (int i = 0, count = audio.playlist.size(); i < count && !isCancelled(); i++) {

                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {

                            String itemKey = item.url;

                            // Urls are compared through AudioItem.normalizedKey and ignoring case,
                            // so two spellings that normalize to the same key match.
                            boolean isCurrentItem = currentItem != null
                                    && item.url != null
                                    && currentItem.url != null
                                    && AudioItem.normalizedKey(item.url)
                                    .equalsIgnoreCase(AudioItem.normalizedKey(currentItem.url));

                            if (audio.audioCacheService.hasItem(itemKey)) {

                                CacheItem cacheItem = audio.audioCacheService.getItem(itemKey);

                                // downloaded items with a missing file
                                if (cacheItem.downloaded && !(sdcardInstalled && audio.cachedFileExists(itemKey))) {
                                    audio.audioCacheService.setDownloaded(itemKey, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;

                                // On wifi, queued remote non-live items start downloading; the
                                // stale-status check below is skipped for queued items.
                                if (wifiConnected && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audio.audioCacheService.downloadAudio(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {

                                    audio.audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item's status follows the service whether or not it
                            // already had a cache record: streaming, playing from a file, or
                            // paused.
                            if (samePlaylist && isCurrentItem) {

                                if (audio.audioService.isPlaying()) {

                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // do any downloaded items have missing files?
                    for (int i = 0, count = audio.playlist.size(); i < count && !isCancelled(); i++) {

                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {

                            String itemKey = item.url;

                            if (audio.audioCacheService.hasItem(itemKey)
                                    && audio.audioCacheService.getItem(itemKey).downloaded
                                    && !(sdcardInstalled && audio.cachedFileExists(itemKey))) {

                                audio.audioCacheService.setDownloaded(itemKey, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean cacheChanged = (Boolean) result;

            // A cancelled task's result is ignored, so a replaced or stopped sync never redraws
            // the list.
            if (!isCancelled() && cacheChanged && audio.recyclerView != null) {

                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
