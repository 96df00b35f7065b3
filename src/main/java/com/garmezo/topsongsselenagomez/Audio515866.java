package com.garmezo.topsongsselenagomez;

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

import com.garmezo.topsongsselenagomez.AudioService.PlayerState;
import com.garmezo.topsongsselenagomez.Playlist.AdvanceReason;
import com.garmezo.topsongsselenagomez.Playlist.LoadPolicy;
import com.garmezo.topsongsselenagomez.Playlist.RepeatMode;
import com.garmezo.topsongsselenagomez.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class Audio515866 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless this
	 * screen's playlist is the one the service holds, so playback of another playlist leaves this
	 * seek bar, time and title alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            // The state travels as an enum name and is parsed with PlayerState.valueOf, which
            // throws IllegalArgumentException for a name that is not a PlayerState constant.
            if ("com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.STATE");
                intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
                PlayerState playerState = PlayerState.valueOf(stateName);
                switch (playerState) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        // The title is blanked only when the label does not already show the
                        // no_track text, which leaves that label in place.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the text the service reports and puts the pause button up
                    // before any position is known; progress and time restart at zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // refreshPlaybackUi reloads duration, position and title from the service and
                    // starts progressRunnable when the service reports it is playing.
                    case Playing:
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    // Pausing starts the blink of the current time; every other state calls
                    // stopBlinking, which stops the blink and makes the time visible again.
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }
                // Each state change redraws every row, so the rows pick up the new playback state
                // from the playlist data.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.garmezo.topsongsselenagomez.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's maximum, which
                // refreshPlaybackUi sets from getDuration, so it is applied unchanged and only
                // formatted for the label.
                if (seekBar != null) {
                    int posn = intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posn);
                    setCurrentTime(TimeFormat.format(posn));
                }
            } else if ("com.garmezo.topsongsselenagomez.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track label. While the service is stopped, a
                // non-empty text is replaced by an empty title unless the label currently shows
                // no_track; for example a stopped service announcing a title while the label is
                // blank keeps it blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garmezo.topsongsselenagomez.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garmezo.topsongsselenagomez.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and also becomes statusText through
                // setTrackTitle; a broadcast without the message extra changes nothing.
                String errMsg = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService;
     * receiving either action leaves the screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garmezo.topsongsselenagomez.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Handles the results of the playlist manager. LOADED and EXPANDED adopt the playlist the
	 * manager left in getLastPlaylist, reapply the stored repeat and shuffle modes, hand it to the
	 * audio service and redraw; NOT_LOADED falls back to expanding from resources, and an ERROR
	 * with ERROR_EXPANDING only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one. It is also true when the service holds no
                // playlist, so a service with nothing loaded receives the new list below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // getLastPlaylist is a static hand-off slot: expandPlaylist and savePlaylistFile
                // fill it before starting the manager, and the result is read back here. When it
                // is null the LOADED broadcast leaves everything unchanged.
                Playlist lastPlaylist = Audio515866_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    // The modes come from the player preferences, read before the field is
                    // replaced, so a loaded file never overrides the repeat and shuffle choice the
                    // user made on this screen.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the adopted list back through the manager; savePlaylistFile also
                    // points the static hand-off slot at this instance before the SAVE action
                    // starts.
                    savePlaylistFile();

                    // syncServicePlaylist may have returned early when the service was on a
                    // different list; this hands the new instance over only when the service was
                    // on this playlist or had none, again clearing pendingSeek as every hand-off
                    // in this activity does.
                    if (wasPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                    // refreshPlaybackUi does not start the blink, so a paused service on this
                    // playlist has it restarted here after the refresh.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
			} else if ("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was recent enough, so the playlist is rebuilt from the resource
				// arrays; expandPlaylist also shows the refresh spinner, which the EXPANDED or
				// ERROR broadcast later stops.
				expandPlaylist();
			} else if ("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but without a save (the expand request
                // already asked the manager to save after expanding) and without refreshing the
                // playback controls. The spinner stops whether or not a playlist came back.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio515866_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                }
                stopRefreshSpinner();
			} else if ("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
           	} else if ("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status arrives as a PlaylistStatus name; only ERROR_EXPANDING is acted on,
            	// by stopping the spinner that expandPlaylist started.
            	String statusEnumString = intent.getStringExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS");
            	if (statusEnumString != null) {
                	PlaylistStatus status = PlaylistStatus.valueOf(statusEnumString);
                	switch (status) {
                    	case ERROR_EXPANDING:
                        	stopRefreshSpinner();
                        	break;
                    	default:
                        	break;
                	}
            	}
			}
		}
	}


    /**
     * Reconciles each playlist item with its cache record off the main thread and reports whether
     * any record changed. The cache connection starts it once per bind and onStop cancels it;
     * onPostExecute then redraws the list only when the result is true and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(), since doInBackground dereferences it without a null
         * check.
         */
        Audio515866 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedUI = false;

            // With no playlist or no bound cache service nothing is reconciled and the result is
            // false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean canCache = ConnectionUtils.isCachingEnabled();
                boolean canAutoDownload = ConnectionUtils.isDownloadAllowed();

                // With the audio service bound, the loop also writes the live playback state of
                // the track the service is on; without it, only the downloaded and cached flags
                // are reconciled in the branch below.
                if (activity.audioService != null) {
                    // When the service is on another playlist, isServicePlaylist is false, and
                    // that alone keeps the playback-state update at the bottom of the loop from
                    // running for any row.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;

                        boolean matchesCurrentItem = item.isSameAs(playingItem);

                        // Only items that already have a cache record are reconciled. Traced
                        // cases: cached with its file present and caching enabled stays as it is;
                        // cached with the file gone is unpinned; DOWNLOADED but not cached becomes
                        // cached when the file exists, otherwise its state drops to NONE.
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                // A pinned item stays pinned only while its cached file can still be played
                                if (!(canCache && isCachedFile(activity, cacheItem.path))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    updatedUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canCache && isCachedFile(activity, cacheItem.path))
                                    activity.cacheService.setDownloaded(fromUri, true);
                                else
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                updatedUI = true;
                            }

                            // A QUEUED record starts downloading only when auto-download is
                            // allowed and the item is cacheable and not live. A PLAYING or
                            // STREAMING record for anything but the service's current item is set
                            // to STOPPED, so at most that one row keeps a playing state.
                            CacheItem.CacheState state = cacheItem.state;
                            if (canAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !matchesCurrentItem)) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                updatedUI = true;
                            }
                        }
                        // The service's current track gets its state written even without an
                        // existing record: STREAMING or PLAYING while playing, depending on
                        // isStreaming, and PAUSED while paused; any other player state leaves the
                        // record as it is.
                        if (isServicePlaylist && matchesCurrentItem) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setState(fromUri, state);
                                updatedUI = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                updatedUI = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled; the
                    // continue statements skip records that already agree with the disk, so
                    // updatedUI is set only after an actual change.
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;

                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                if (canCache && isCachedFile(activity, cacheItem.path))
                                    continue;
                                activity.cacheService.setDownloaded(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (canCache && isCachedFile(activity, cacheItem.path))
                                    activity.cacheService.setDownloaded(fromUri, true);
                                else
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }
                            updatedUI = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed as Boolean by autoboxing; onPostExecute casts it back.
            return updatedUI;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedUI = (Boolean) result;

            // A task cancelled in onStop may still deliver here, so the redraw is skipped once it
            // has been cancelled.
            if (isCancelled())
                return;

            if (updatedUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * -1 means not read yet; onCreate fills it from AppUtils.getAccentColor, and the share text
     * passes it to AppUtils.getAppName.
     */
    int accentColor = -1;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These views are looked up lazily by setCurrentTime, setTotalTime and setTrackTitle; onStop
     * nulls trackTitleView and seekBar so the next use finds them again.
     */
    private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

    private AudioCacheInterface cacheObserver;

    private View trackInfoView;
    private MenuItem refreshItem;
	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. It is saved
	 * across recreation and compared with no_track to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean progressStartPending;
    /**
     * Decides whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Comes from Playlist.isExpandable on the track resource arrays and gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * This screen's playlist. It may be replaced by the service's instance in onServiceConnected
     * or by the manager's result, and after setPlaylist the same object may also be held by
     * AudioService.
     */
    private Playlist playlist;
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Both start equal; applyToolbarColors replaces them, and the icon updaters then apply them to
     * the shuffle and repeat indicators.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Remember which sound type and which track a permission prompt was raised for, so the action
     * can resume after the prompt. -1 means nothing pending; denial, cancel and each permission
     * result clear both.
     */
    private int pendingMode = -1, pendingTrackIndex = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; refreshList or
     * onServiceConnected plays it at most once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Built with the thread that creates the activity, the main thread, so runnables posted from
     * track info callbacks run there and can show or remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice before
     * the connection arrives and onStop still unbinds if it never does. cacheBound holds
     * bindService's return value, so a failed bind is retried on the next onStart.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;
    /**
     * These flags decide which long-press entries and whether the toolbar share action appear;
     * they are only read in this class.
     */
    private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true;
    private boolean showShareOption = true, showShareAction = true;

    /**
     * While paused, each tick flips the current time between visible and invisible;
     * currentTimeVisible holds the visibility for the next tick, and stopBlinking ends the blink
     * with the time shown.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    private boolean currentTimeVisible = false;

    /**
     * Once the player service connects, its reference is taken from the binder, the controls are
     * refreshed, and the screen's playlist is reconciled with the one the service holds before any
     * pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceRef.get() can yield null, which is why every use below checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Three cases: the service has no list or an empty one, so it takes this one; it holds
            // the same playlist, so this screen adopts the service's instance and both share one
            // current index and the adapter is pointed at it; it holds a different non-empty list,
            // which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.pendingSeek = 0;
                    audioService.setShouldResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent takes priority over the default
                // autoplay of track 0. As in refreshList, it plays only when the service is stopped,
                // or paused on another playlist. Both flags are cleared, so it is tried only once.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from getRepeatMode and getShuffleMode, which only fall
            // back to the service's modes when the preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, the shared audio_cache.dat records are merged in and this
     * screen's own cache file is selected before CacheSyncTask starts, so the reconciliation reads
     * the selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.selectCache("Audio515866_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio515866.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheTask is not cancelled here; onStop cancels it.
            cacheBound = false;
            cacheObserver = null;
        }
    };

	/**
	 * True while the track info dialog is showing; it is saved across recreation and, when set,
	 * makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private boolean configRetained;
    private boolean autoPlayPending;

	/**
	 * Contents of the track info dialog: filled by ResourceInfoCallback or showTrackInfo, read by
	 * onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; it stays set from the menu choice until a result or a
	 * cancel clears it, and it is saved as a Parcelable.
	 */
	AudioItem trackInfoItem;
	/**
	 * Compared by isNewUrl to decide whether a live stream is probed over the network; saved under
	 * the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;

	private static boolean firstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" theme.
	 */
	private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return; // no item was tapped

        // Row taps go through playTrackAt, which only starts playback when the audio service is
        // bound.
        playTrackAt(position);

        Analytics.logEvent("Audio", "Play", "Audio515866");
    }

    /**
     * Each entry's item id is the track position and its group id names the action, so
     * onContextItemSelected can recover both. Only a valid index gets a menu, and the ringtone
     * entry also needs a device with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_INFO_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony())
                menu.add(MENU_ITEM_RINGTONE_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(MENU_ITEM_NOTIFICATION_SOUND_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(MENU_ITEM_ALARM_SOUND_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(MENU_ITEM_SHARE_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515866_activity_title);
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    private static String getAnalyticsEvent() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Returns from the system write-settings screen. When the permission is now granted, the
     * remembered sound request is retried, which may still ask for storage permission; otherwise
     * the pending request is dropped. super runs in either case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingMode != -1 && pendingTrackIndex != -1)
                    requestSetAsSound(pendingMode, pendingTrackIndex);
            } else {
                pendingMode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Transport and mode buttons. Play hands the screen's playlist to the service and starts it at
	 * the playlist's current index, or 0 without a playlist; pause and stop are forwarded as
	 * service actions.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingSeek = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.logEvent("Audio", "Play", "Audio515866");
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio515866.this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio515866.this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.prev:
            // Prev and next go to the service only when it is on this playlist; otherwise they
            // just move this playlist's current index and redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio515866.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio515866.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio515866.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio515866.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Toggles between the two shuffle modes and toasts the new setting.
        case R.id.indicator_shuffle:
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
            break;

        }
	}

    /**
     * Dispatches long-press entries by group id; an item id of -1 and any unknown group go to
     * super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Gets the index of the current track that the user is long pressing
        int position = item.getItemId();
        Intent intent;
        boolean refresh;

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog id
        // starts the actual fetch from trackInfoItem.
        case MENU_ITEM_INFO_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            break;

        case MENU_ITEM_RINGTONE_GROUP:
            if (!showRingtoneOption)
                break;

            // Setting a sound needs two grants in turn: write settings here (checked only on
            // Android M and later), then storage permission inside requestSetAsSound. Without the
            // first, the system settings page is opened and onActivityResult resumes the request.
            if (canWriteSettings()) {
                requestSetAsSound(WRITE_SETTINGS_REQUEST_RINGTONE, position);
            } else {
                requestWriteSettingsPermission(WRITE_SETTINGS_REQUEST_RINGTONE, position);
            }
            break;

        case MENU_ITEM_NOTIFICATION_SOUND_GROUP:
            if (!showNotificationOption)
                break;

            if (canWriteSettings()) {
                requestSetAsSound(WRITE_SETTINGS_REQUEST_NOTIFICATION_SOUND, position);
            } else {
                requestWriteSettingsPermission(WRITE_SETTINGS_REQUEST_NOTIFICATION_SOUND, position);
            }
            break;

        case MENU_ITEM_ALARM_SOUND_GROUP:
            if (!showAlarmOption)
                break;

            if (canWriteSettings()) {
                requestSetAsSound(WRITE_SETTINGS_REQUEST_ALARM_SOUND, position);
            } else {
                requestWriteSettingsPermission(WRITE_SETTINGS_REQUEST_ALARM_SOUND, position);
            }
            break;

        case MENU_ITEM_SHARE_GROUP:
            if (!showShareOption)
                break;

            // The text comes from buildNowPlayingText and falls back to the app name when empty; a
            // missing item or playlist shows a toast and no share sheet.
            intent = null;
            AudioItem sharedItem;
            if (playlist != null) {
                sharedItem = playlist.getItem(position);
                if (sharedItem != null) {
                    String txt = buildNowPlayingText(sharedItem);
                    if (txt.length() == 0)
                        txt = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, txt);
                } else {
                    Toast.makeText(Audio515866.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio515866.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
                startActivity(intent);
            break;

        case MENU_ITEM_DOWNLOAD_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Download with autoplay: a PLAY intent for AudioService carries the track index,
                // playlist id, manager prefix and a pending LOAD intent for the playlist file, and
                // is wrapped in a PendingIntent for the cache service. Each PendingIntent gets a
                // fresh IdGenerator request code, because PendingIntents that differ only in
                // extras would otherwise resolve to one already created.
                if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.source.isLive()) {
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    intent = new Intent("com.garmezo.topsongsselenagomez.audio.action.PLAY", null, Audio515866.this, AudioService.class);
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", position);
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_MANAGER_PREFIX", Audio515866_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.TITLE", title);
                    Intent loadIntent = Audio515866_PlaylistManager.createLoadIntent(Audio515866.this, "Audio515866_playlist.json");
                    PendingIntent loadServicePending = PendingIntent.getService(Audio515866.this, IdGenerator.nextId(), loadIntent, 0);
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_LOAD_INTENT", loadServicePending);
                    PendingIntent pending = PendingIntent.getService(Audio515866.this, requestCode, intent, 0);
                    if (pending != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD action carrying the
                        // same URI, AUTOPLAY true and the pending play intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pending);
                        } else {
                            intent = new Intent("com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD", null, Audio515866.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", true);
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT", pending);
                            Audio515866.this.startService(intent);
                        }
                        Analytics.logEvent("Audio", "Play", "Audio515866");
                    } else {
                        Toast.makeText(Audio515866.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same checks as the download above, but without any autoplay intent: a bound cache
        // service downloads the file, otherwise the DOWNLOAD action is started with AUTOPLAY
        // false.
        case MENU_ITEM_DOWNLOAD_UPDATE_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.source.isLive()) {
                    if (cacheService == null) {
                        intent = new Intent("com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;

        case MENU_ITEM_CANCEL_DOWNLOAD_GROUP:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            break;

        // Play and resume both go through playTrackAt, which restarts the chosen track on the
        // service.
        case MENU_ITEM_PLAY_GROUP:
        case MENU_ITEM_RESUME_GROUP:
            playTrackAt(position);
            Analytics.logEvent("Audio", "Play", "Audio515866");
            break;

        // Pause and stop act only when the long-pressed row is the service's current track on this
        // same playlist; pendingSeek and resume are cleared first so the service does not carry
        // them into the action.
        case MENU_ITEM_PAUSE_GROUP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                audioService.pendingSeek = 0;
                audioService.setShouldResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case MENU_ITEM_STOP_GROUP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                audioService.pendingSeek = 0;
                audioService.setShouldResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Rewind on the current track seeks the service to 0 and zeroes the cache service's stored
        // value for that URI; on any other track only the stored value is zeroed, and only when
        // the cache service is bound. The list redraws only if one of these happened.
        case MENU_ITEM_REWIND_GROUP:
            if (audioService != null && playlist != null) {
                refresh = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.pendingSeek = 0;
                    audioService.setShouldResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setValue(playlist.getUri(position), 0);
                    refresh = true;
                } else if (cacheService != null) {
                    cacheService.setValue(playlist.getUri(position), 0);
                    refresh = true;
                }

                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the download through the bound cache service, or by starting it with a DELETE
        // action when it is not bound.
        case MENU_ITEM_DELETE_DOWNLOAD_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService == null) {
                        intent = new Intent("com.garmezo.topsongsselenagomez.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteDownload(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in order: inflates and wires the controls, builds the list view, restores
     * saved state, reads the launching intent, then builds or requests the playlist, so the flags
     * read from saved state are ready before the playlist step uses them.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515866_activity_title);

        // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout; if
        // inflation yields no view, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

		boolean restoringTrackInfo = false;

		// Restores the track info dialog contents, the last title and the spinner and refresh
		// flags; a saved trackInfoItem marks an info fetch that was still under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent data = getIntent();
        boolean fromNotification = false;
        if (data != null) {
            // AutoPlayTrack defaults to -1 when the extra is absent, and fromNotification to
            // false.
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            fromNotification = data.getBooleanExtra("fromNotification", false);
        }

        // Track 0 autoplays only on a fresh launch that did not come from the notification, so
        // rotation and returning from the notification do not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from its saved file and a
        // plain one is built from the resource arrays at once. When the manager is busy, its
        // result arrives by broadcast; only a fresh start recomputes the flags, and the spinner
        // shows if it is expanding.
        if (!Audio515866_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio515866.this, R.array.Audio515866_track_types, R.array.Audio515866_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist; it may be up to a day old unless track info is being shown.
                long maxAge;

                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0L;
                else
                    maxAge = 86400000L * 1L; // once per day
                startPlaylistLoad(maxAge);
            } else {
                // Uses the same name, load policy, modes and playlist id as expandPlaylist, so
                // both routes produce playlists with matching identity fields.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio515866.this);
                builder.name = "Audio515866/playlist_2";
                builder = builder.withResources(
                        Audio515866.this,
                        R.array.Audio515866_track_files,
                        R.array.Audio515866_track_titles,
                        R.array.Audio515866_track_descriptions,
                        R.array.Audio515866_track_types
                );
                builder.loadPolicy = LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio515866.this, R.array.Audio515866_track_types, R.array.Audio515866_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio515866_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, in which case lastRotation stays -1.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColors derive the title color from the toolbar theme.
        applyToolbarColors(-1);
	}

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the dialog,
     * so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                         showingTrackInfo = false;
                     }
                 })
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                         showingTrackInfo = false;
                     }
                 })
                 .create();
            break;

        case DIALOG_ID_GETTING_TRACK_INFO:
            ProgressDialog gettingInfoDialog = new ProgressDialog(this);
            dialog = gettingInfoDialog;
            gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingInfoDialog.setIndeterminate(true);
            gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	/**
	 * The share action is forced into the toolbar or removed; the refresh item is kept only when
	 * refreshNeeded, captured so the spinner can attach, and a spinner requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);
	}



    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and stops the blink before teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The blink would otherwise tick on for a screen that is gone.
        blinker.stop();
        // Cleared so that progressRunnable, which checks for null, stops touching the service.
        audioService = null;
        super.onDestroy();
    }


	/**
	 * Share text prefers the service's now-playing text plus a shareable URL when the service is
	 * prepared, then the playlist's current item, and falls back to the app name when both give
	 * nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
        switch (itemId) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);

                handled = true;
                break;

            // The list position is saved first because refreshList, run when the expanded list
            // arrives, scrolls back to the stored index.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio515866");

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the scroll position and current track in the activity's private preferences for
		// restoreListPosition.
		saveListPosition();
		configRetained = false;
	}

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title, falling
     * back to track_has_no_title, and hides each heading, line and text group whose field is null
     * or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            if (!showingTrackInfo || trackInfoView == null)
                break;
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
            }

            // ----------
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            // ----------
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            // ----------
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            // ----------
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }

            // ----------
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted because the scroll view has no scrollable height until
                    // the text has been laid out; posting applies trackInfoScrollY, 0 for new info
                    // or the value saved across recreation, after layout.
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            break;

        // Live sources are probed over the network unless their URI equals lastBadUrl, in which
        // case only the title is shown. Assets are read through a file descriptor and other tracks
        // by URI.
        case DIALOG_ID_GETTING_TRACK_INFO:
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (item.source.isLive()) {
                    // A stream whose URI equals lastBadUrl is not probed; its dialog shows only
                    // the item's own title and description.
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    ResourceInfoCallback callback = new ResourceInfoCallback(item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            // Assets can live in the playlist's folder; for example a URI "a.mp3"
                            // with folder "music" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // A prepare without an item, such as after a recreation that saved none, removes
                // the progress dialog and toasts; both are posted so they run after the dialog
                // that is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            Toast.makeText(Audio515866.this, R.string.unable_to_get_track_tags, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;

        }
    }

	/**
	 * Checks the radio entry that matches the current shuffle and repeat modes; any repeat mode
	 * other than ALL_TRACKS and ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
            subMenu = item.getSubMenu();

        if (subMenu != null) {
            ShuffleMode shuffleMode = getShuffleMode();
            MenuItem checkedItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
            if (checkedItem != null)
                checkedItem.setChecked(true);
        }

        item = menu.findItem(R.id.repeat_mode);
        subMenu = null;
        if (item != null)
            subMenu = item.getSubMenu();
        if (subMenu != null) {
            RepeatMode repeatMode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null)
                checkedItem.setChecked(true);
        }

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The request codes are the WRITE_SETTINGS_REQUEST_* modes, because requestSetAsSound passes
     * its mode as the request code. The sound is set only if the first result is granted, using
     * the remembered track index, and the pending request is cleared after every result, including
     * ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST_RINGTONE:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case WRITE_SETTINGS_REQUEST_NOTIFICATION_SOUND:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case WRITE_SETTINGS_REQUEST_ALARM_SOUND:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, perms, results);
            break;
        }

        pendingMode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
		// status reloads a file up to one day old, and any other status leaves the list as it is.
		if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio515866_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L * 1L; // once per day
                startPlaylistLoad(maxAge);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match those read in onCreate. The info dialog's scroll is read from the live view
		// only while the dialog shows; otherwise the last stored trackInfoScrollY is not written.
		super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        // -1 means the toolbar has no vibrant color, leaving the controls' background untouched;
        // the title color is applied either way.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Reads the player type, binds the player service once per start, binds the cache service,
     * registers the three local receivers unless already registered, then refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The binding uses the START action with player type 0; onServiceConnected then
            // reconciles the playlists.
            Intent intent = new Intent("com.garmezo.topsongsselenagomez.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garmezo.topsongsselenagomez.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

	@Override
	public void onStop() {
		super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so this
        // save does not compete with a run already under way.
        if (playlistExpandable && !Audio515866_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // Unbinds even if only a bind request is outstanding, since the connection was registered
        // by bindService either way.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next refresh looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it under
     * REPEAT_MODE in the player preferences, which getRepeatMode reads first. commit writes
     * synchronously; an empty or null message shows no toast.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The service's copy is reshuffled only when hasSameOrder does not match it to this playlist,
     * which was already shuffled above.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist)
                    : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The shuffle mode is stored under PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Builds the share line for one item. For example title "Song", artist "A", no album and year
     * "2010" gives "Song (A, 2010)", followed by a space and the URI when isShareableUrl; an item
     * without a title uses its URI. The result is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                nowPlaying = trackName;
                boolean hasAlbum = false, hasArtist = false, hasYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                if (year != null && year.length() > 0)
                    hasYear = true;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (audioItem.isShareableUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then
     * restores the saved scroll. Autoplay runs only when a playlist exists and the service is
     * bound; otherwise it waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515866);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean refreshedCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !refreshedCurrentPlaylist), because
                // && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !refreshedCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean refreshedCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !refreshedCurrentPlaylist) {
                    playTrackAt(0);
                }
            } else {
                return; // Do not clear autoPlayPending
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist's index first, then plays only if the adapter has an item at that
     * position and the service is bound. The title view is dropped so the next setTrackTitle finds
     * it again.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeek = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind, and the controls
            // are refreshed later by onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

	/**
	 * Remembers the request, then needs storage permission. A rationale dialog is shown first when
	 * the system asks for one; the permission request uses the mode as its request code so
	 * onRequestPermissionsResult can tell the sound types apart. With permission already held, the
	 * sound is set at once and the pending request cleared.
	 */
	private void requestSetAsSound(int mode, int trackIndex) {
        pendingMode = mode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(Audio515866.this, permissions, pendingMode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingMode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingMode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, mode);
            }
        } else {
            switch (mode) {
                case WRITE_SETTINGS_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_SETTINGS_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_SETTINGS_REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMode = -1;
            pendingTrackIndex = -1;
        }
	}

	/**
	 * Reads listIndex from the activity's private preferences, default 0, as written by
	 * saveListPosition.
	 */
	private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
	}

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Explains the need, then opens the system page that lets this package write settings;
     * onActivityResult with REQUEST_WRITE_SETTINGS resumes the remembered request.
     */
    private void requestWriteSettingsPermission(int mode, int trackIndex) {
        pendingMode = mode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garmezo.topsongsselenagomez"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingMode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingMode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, playlist, index, live source and, for ringtones, telephony in that
     * order, with a toast for each failure; otherwise SetRingtoneService is started with the item,
     * the playlist folder and the ringtone type.
     */
    private void setAsSound(int position, int mode) {
        if (isStorageMounted()) {
            AudioItem selectedItem;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    selectedItem = playlist.getItem(position);
                else
                    selectedItem = null;
                if (selectedItem != null) {
                    if (!selectedItem.source.isLive()) { // if not a live stream
                        if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_TYPE", mode);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(mode)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(mode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeLabel(int mode) {
        int labelRes;
        switch (mode) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mode);
        }
        return getString(labelRes);
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color, which the SRC_IN filter at the
     * end applies.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int activatedColor = ThemeAttrs.getAttrColor(this, R.attr.colorPrimary);
                    repeatModeIndicator.setColorFilter(activatedColor);
                    color = activeColor;
                    break;

                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon in the inactive color; SHUFFLE keeps the current drawable
     * and only recolors it in the active color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleModeIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat and shuffle modes live in this named file, while list position and track state go to
     * the activity's getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.garmezo.topsongsselenagomez.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins, with OFF as its default, so the playlist and service fallbacks are
     * reached only if the preferences are unavailable.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()))
                : null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, and, when a
     * playlist exists, its player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

	/**
	 * -1 asks for the toolbar theme's primary text color; if the theme attribute is 0, activeColor
	 * keeps its previous value. The inactive color is derived from the active one through the same
	 * theme, and controls and labels are tinted with the active color, the shuffle and repeat
	 * indicators with the inactive one.
	 */
	private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                titleTextColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeResId));
                activeColor = titleTextColor;
            }
        } else {
            activeColor = titleTextColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarThemeResId), activeColor);
        }
        ImageView imagePlay = findViewById(R.id.play);
        if (imagePlay != null)
            imagePlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView imagePause = findViewById(R.id.pause);
        if (imagePause != null)
            imagePause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView imagePrev = findViewById(R.id.prev);
        if (imagePrev != null)
            imagePrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView imageNext = findViewById(R.id.next);
        if (imageNext != null)
            imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView imageShuffle = findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null)
            imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView imageRepeat = findViewById(R.id.indicator_repeat);
        if (imageRepeat != null)
            imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * The view is cached on first use; a missing view makes this do nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons and the
     * saved state still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * One Toast is reused, so quick repeated mode changes update the text on the same toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Leaves a playlist with this screen's name, load policy, modes and id in the static hand-off
     * slot, then asks the manager to expand the resource arrays and save the result to
     * Audio515866_playlist.json; PLAYLIST_EXPANDED later adopts what the slot holds.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515866_PlaylistManager.class);
        // Save the playlist in this activity to use when notified
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio515866/playlist_2";
        builder.loadPolicy = LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio515866_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515866_track_files);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515866_track_titles);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515866_track_descriptions);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515866_track_types);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515866_playlist.json");
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load Audio515866_playlist.json no older than maxAge ms; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.action.LOAD", null, this, Audio515866_PlaylistManager.class);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515866_playlist.json");
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        // The current playlist goes into the hand-off slot before the SAVE action starts, in that
        // order.
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.action.SAVE", null, this, Audio515866_PlaylistManager.class);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515866_playlist.json");
        Audio515866_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whatever the player state, as long as the service holds a playlist that isSamePlaylist
     * matches to this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the given playlist to AudioService, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another instance, it is compared first: a different playlist
        // makes the method return without handing anything over. For the same playlist, the
        // service's track is located in the new list; for example, if the service is on the fifth
        // track of its copy but that track sits at index 7 in the new list, index 7 becomes
        // current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Sync the external playlist with the
                // one AudioService is using

                Playlist.checkIntegrity();

                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The two playlists are the same,
                    // but the player may not be on
                    // the same track
                    int trackIdx = servicePlaylist.getCurrentIndex();
                    // A stale index, -1 or one whose item differs from the service's current item,
                    // is recomputed from the current item; with no current item the index stays -1
                    // and the new list keeps its own index.
                    if (trackIdx == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIdx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIdx = newPlaylist.indexOfItem(currentItem);
                            if (trackIdx == -1) {
                                // Fall back to matching by URI
                                trackIdx = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIdx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIdx))
                        newPlaylist.setCurrentIndex(trackIdx);
                }
                // The new list takes the service's player state before the hand-off.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeek = 0;
        }
    }

    /**
     * Without a current time view the blinker keeps running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up on every call. On this playlist with a prepared service it loads
     * duration, position and title, replacing the title only when there is no view, no status or
     * the no_track label, and starts the one-second progress updates while playing. Otherwise
     * every control is reset to its idle values.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int posn = audioService.getCurrentPosition();
                    if (posn != -1) {
                        seekBar.setProgress(posn);
                        setCurrentTime(TimeFormat.format(posn));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    posn = audioService.getDuration();
                    setTotalTime(posn != -1 ? TimeFormat.format(posn) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; only user drags seek, and only while the
                // service is on this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing and stops when it does
     * not or when the service reference is gone; refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int posn = audioService.getCurrentPosition();
                if (posn != -1) {
                    seekBar.setProgress(posn);
                    setCurrentTime(TimeFormat.format(posn));
                } else {
                    seekBar.setProgress(posn);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Play and pause swap visibility; playing counts only when the service is on this playlist, so
     * another playlist's playback leaves the play button showing.
     */
    private void updateControlButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as not new.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog and
     * fills the dialog fields. With stream info, the title gets the stream name after a blank
     * line, for example "Song", line break, line break, "Station", and a status block of online
     * state, listeners and bitrate; without it only the item's title shows.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getName().length() > 0
                                ? item.title + nl + nl + shoutcastInfo.getName()
                                : item.title;

                        // Any non-zero online value counts as online.
                        String status = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += nl;
                        status += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        status += nl;
                        status += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        status += nl;
                        status += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        status += nl;
                        status += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tags, so artist, album and year are emptied, which hides
                    // their sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Without the refresh item the request is only recorded, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        progressStartPending = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressStartPending = false;
    }

    /**
     * Forwards the stream info result to showTrackInfo for the item it was created with.
     */
    private class ShoutcastCallback implements StreamInfoTask.DownloadCallback {
        private AudioItem item;

        public ShoutcastCallback(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public void onResult(final ShoutcastInfo shoutcastInfo) {
            showTrackInfo(item, shoutcastInfo);
        }

    }

    /**
     * Receives tag results for asset and file tracks and shows the info dialog, taking the title
     * from the tags unless they have none, in which case the item's own title is used.
     */
    private class ResourceInfoCallback implements TrackInfoCallback {
        private AudioItem item;

        public ResourceInfoCallback(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
            // Null means no tags could be read.
            if (trackInfo != null) {
                trackInfoTitle = (trackInfo.title != null && trackInfo.title.length() > 0)
                        ? trackInfo.title
                        : item.title;
                trackInfoAlbum = trackInfo.album;
                trackInfoArtist = trackInfo.artist;
                trackInfoYear = trackInfo.year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_ID_TRACK_INFO);
            } else {
                Toast.makeText(Audio515866.this, R.string.unable_to_get_track_tags, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Serve both as the pending sound mode and as the permission request code.
     */
    private static final int WRITE_SETTINGS_REQUEST_RINGTONE = 1;
    private static final int WRITE_SETTINGS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int WRITE_SETTINGS_REQUEST_ALARM_SOUND = 3;

    /**
     * Dialog ids for showDialog; they share values with some menu groups but are used in a
     * separate numbering.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; each entry's item id carries the track position.
     */
    private static final int MENU_ITEM_RINGTONE_GROUP = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND_GROUP = 2;
    private static final int MENU_ITEM_ALARM_SOUND_GROUP = 3;
    private static final int MENU_ITEM_SHARE_GROUP = 4;
    private static final int MENU_ITEM_INFO_GROUP = 6;
    private static final int MENU_ITEM_DOWNLOAD_GROUP = 11;
    private static final int MENU_ITEM_DOWNLOAD_UPDATE_GROUP = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_ITEM_PLAY_GROUP = 14;
    private static final int MENU_ITEM_RESUME_GROUP = 15;
    private static final int MENU_ITEM_PAUSE_GROUP = 16;
    private static final int MENU_ITEM_STOP_GROUP = 17;
    private static final int MENU_ITEM_REWIND_GROUP = 18;
    private static final int MENU_ITEM_DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Keys in the player preferences file for the shuffle and repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // True when the cached file for the given path exists on disk
    static boolean isCachedFile(Audio515866 activity, String path) {
        return activity.cacheService != null
                && path != null
                && path.length() > 0
                && new File(path).exists();
    }
}
