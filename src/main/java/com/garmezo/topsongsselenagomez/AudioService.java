package com.garmezo.topsongsselenagomez;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a screen's playlist with a MediaPlayer. The screens bind to it and drive it
 * with the action intents; it reports through local broadcasts and stays in the foreground, with a
 * notification that opens the playing screen, from the start of a track until it stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.garmezo.topsongsselenagomez.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static calls; used on the main thread only.
     */
    private static AudioService instance;

    /**
     * Seek in ms applied when the next track is prepared; seekTo stores it while none is.
     */
    public int pendingSeek;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
            handler.postDelayed(this, 1000L);
        }
    };
    private MediaPlayer player;
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean shouldResume = true;
    /**
     * Id of the playlist a cold-start PLAY waits for (null when none), and the track to play.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called on a playlist manager's worker thread after a LOAD: a PLAY waiting for this playlist
     * plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread after an EXPAND: the service lets the old
     * instance go; the screen hands it the expanded one.
     */
    static void onPlaylistExpanded(final Playlist oldPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist == oldPlaylist) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                // Cold start: the screen's manager loads the saved playlist and hands it to
                // onPlaylistLoaded.
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at index (-1: the first in play order). The paused current track
     * resumes instead, unless setShouldResume(false) was called since the last PLAY.
     */
    private void play(int index) {
        boolean resume = shouldResume;
        shouldResume = true;
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (index == -1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (resume && state != PlayerState.Stopped && AudioItem.areSame(currentItem, item)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack();
    }

    /**
     * Prepares the playlist's current track and starts it once prepared.
     */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlayerState.Preparing);
        showNotification();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETION)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops, then reports the track that could not be played; in this order the screens keep the
     * message as their title.
     */
    private void fail() {
        String title = currentItem.title;
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to play " + title));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        pendingPlaylistId = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Foreground notification of the current track; a tap opens the screen that owns the playlist.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public PlayerState getPlayerState() {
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

    /**
     * True while a live stream is playing.
     */
    public boolean isStreaming() {
        return state == PlayerState.Playing && currentItem.source.isLive();
    }

    /**
     * True once the current track is prepared: its duration and position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
    }

    /**
     * @param resume false: the next PLAY starts its track from the beginning, even the paused one
     */
    public void setShouldResume(boolean resume) {
        shouldResume = resume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
