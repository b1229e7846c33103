/*
 * Music player service. A bound client gets the instance itself and sets a Playlist, and action
 * intents arriving through onStartCommand start, pause, stop or move tracks. All playback goes
 * through play(), which discards the old MediaPlayer, picks the source and prepares
 * asynchronously. onPrepared then starts the track, and onCompletion asks the playlist for the
 * next one. Every state change is mirrored into the playlist and broadcast, and DOWNLOADED or
 * ALREADY_IN_CACHE broadcasts can start a track from a cached file.
 */
package com.cyteRel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Clients bind it through LocalServiceBinder and
 * drive it with the START, PAUSE, STOP, PREV and NEXT action intents; each change is broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped follows every release of the player; Preparing has a player that has not started
     * yet.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.cyteRel.audio.action.";
    private static final String BROADCAST = "com.cyteRel.broadcast.";

    /** The track a playlist handed over with auto-play on starts at. */
    int startIndex;

    /**
     * Read only by setPlaylist, so auto-play must be set before the playlist is handed over.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem item;
    /**
     * Set by play(): false for assets and for given or cached files.
     */
    private boolean streaming;
    /**
     * Null until the binding made in onCreate connects, and again after a disconnect; meanwhile
     * play() cannot find cached files.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The instance is taken once from the binder and held until the disconnect.
            cacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A file the cache downloaded (or already had) is played when the request asked for it: the
     * playlist's item with that url becomes current.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("com.cyteRel.extra.FROM_URI");

            // Broadcasts without AUTOPLAY, and those arriving before a playlist is set, are
            // ignored.
            if (intent.getBooleanExtra("com.cyteRel.extra.AUTOPLAY", false) && playlist != null) {

                for (int i = 0; i < playlist.size(); i++) {

                    // The url is compared exactly with each playlist key, and the first match
                    // plays from the path in TO_PATH.
                    if (url.equals(playlist.getItemKey(i))) {
                        playlist.setCurrentIndex(i);
                        play(intent.getStringExtra("com.cyteRel.extra.TO_PATH"));
                        break;
                    }
                }
            }
        }
    };

    public String getStartAction() {
        return ACTION + "START";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist is shared, not copied: its current index and state are the service's. With
     * auto-play on, its track at startIndex starts at once.
     */
    public void setPlaylist(Playlist playlist) {

        this.playlist = playlist;

        // For example, startIndex 2 in a three-track playlist starts the third track; an
        // out-of-range index only stores the playlist.
        if (autoPlay && playlist.isValidIndex(startIndex)) {
            playlist.setCurrentIndex(startIndex);
            play(null);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Preparing, playing or paused. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /** True when the current track plays from its remote url rather than a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The item last handed to the player (null before the first). */
    public AudioItem getCurrentItem() {
        return item;
    }

    public String getTitle() {
        return item != null ? item.title : "";
    }

    /** Milliseconds into the track, or -1 when no prepared track is playing or paused. */
    public int getPosition() {
        // The state check keeps MediaPlayer from being asked for a position while preparing or
        // after release, when player may be null.
        return hasPosition() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when no prepared track is playing or paused. */
    public int getDuration() {
        return hasPosition() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {

        if (hasPosition()) {

            player.seekTo(position);

            // POSITION_CHANGED carries the requested position and is sent as soon as the seek is
            // asked for.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra("com.cyteRel.extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes read as OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // BIND_AUTO_CREATE creates the cache service when needed; cacheService stays null until
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("com.cyteRel.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cyteRel.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Only this app's broadcasts reach the receiver (the flag exists from API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        release();

        // Set directly rather than through setState, so no broadcast is sent and the playlist's
        // state is left as it was.
        state = PlayerState.Stopped;

        unregisterReceiver(cacheReceiver);

        unbindService(cacheConnection);

        super.onDestroy();
    }

    /**
     * START plays the TRACK_INDEX extra's track (a paused one resumes; an invalid index moves to
     * the first track of the order). PREV and NEXT move the current track, playing it only while
     * the player is active.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (getStartAction().equals(action)) {

            // -1 when the intent has no TRACK_INDEX, and that counts as an invalid index below.
            int index = intent.getIntExtra("com.cyteRel.extra.TRACK_INDEX", -1);

            // A resume needs the paused item and the requested one to be the same track; any other
            // index plays afresh even while paused.
            if (isPaused() && AudioItem.isSameTrack(item, playlist.getItem(index))) {
                player.start();
                setState(PlayerState.Playing);
            }
            else {

                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
                else {
                    // The playlist picks the next track by its own rules; the return value is
                    // ignored here.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }

                play(null);
            }
        }
        else if (getPauseAction().equals(action)) {

            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action) || getNextAction().equals(action)) {

            if (getPrevAction().equals(action)) {
                // The selection moves even while the player is stopped.
                playlist.previous();
            }
            else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }

            if (isActive()) {
                play(null);
            }
            else {
                // Only the selection moves; the state is sent again so clients redraw it.
                broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
                setState(state);
            }
        }

        // START_NOT_STICKY: a killed service is not restarted just to replay the last intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Reached only after prepareAsync, so Playing always follows Preparing.
        setState(PlayerState.Playing);
    }

    /** The playlist decides the next track by its repeat and shuffle modes; none left stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(null);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Plays the playlist's current item: an asset from "folder/url", a remote item from the given
     * path, its cached file, or else its url (streaming).
     */
    private void play(String path) {

        // The previous player is released first, so at most one exists at a time.
        release();

        // item is updated before anything can fail, so fail() names the track that was tried.
        item = playlist.getCurrentItem();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {

            if (item.isLocalAsset()) {

                // For example, folder "tracks" and url "a.mp3" open "tracks/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);

                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

                // The player keeps its own hold on the data once setDataSource returns, so the
                // descriptor is closed here.
                fd.close();

                streaming = false;
            }
            else {

                // A cached file is used only when the cache reports it downloaded and it still
                // exists on disk. A path handed in by the receiver skips this check.
                if (path == null && cacheService != null && cacheService.isDownloaded(item.url)
                        && new File(cacheService.getFilePath(item.url)).exists()) {
                    path = cacheService.getFilePath(item.url);
                }

                // With neither a given path nor a cached file, the remote url is streamed.
                streaming = path == null;

                player.setDataSource(streaming ? item.url : path);
            }

            // Preparing is broadcast before prepareAsync starts, so clients see it before the
            // Playing sent from onPrepared.
            setState(PlayerState.Preparing);

            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra("com.cyteRel.extra.NOW_PLAYING_TEXT", item.title));

            player.prepareAsync();
        }
        catch (IOException e) {
            // IOException from openFd or setDataSource ends here, while failures during
            // preparation arrive through onError.
            fail();
        }
    }

    /** Stops first, so the error message is the last thing clients show. */
    private void fail() {

        stop();

        broadcast(new Intent(BROADCAST + "ERROR").putExtra("com.cyteRel.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.title)));
    }

    private void stop() {
        release();
        // Stopped is broadcast even when there was no player to release.
        setState(PlayerState.Stopped);
    }

    private void release() {

        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean hasPosition() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    private void setState(PlayerState state) {

        this.state = state;

        // Before a playlist is set, only the field and the broadcast change.
        if (playlist != null) {
            playlist.state = state;
        }

        // The state goes as its enum name, for example "Paused".
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra("com.cyteRel.extra.STATE", state.name()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so only receivers whose filters list that
        // category get them.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
