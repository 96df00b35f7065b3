/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService, and a bound AudioCacheService
 * tracks downloads for the same items. The playlist is either built straight from resource arrays
 * or, when those arrays need expanding, loaded, expanded and saved by Audio515853_PlaylistManager,
 * whose results come back as local broadcasts. When the service holds an equal list the activity
 * adopts that instance; otherwise it hands its own list over before playing. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters, so service
 * calls are guarded by null checks on the bound references.
 */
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio515853 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one reachability checker is shared by every instance of this screen;
     * isParentReachable asks it with the "material" argument.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * -1 means no accent has been resolved yet. onCreate replaces it with AppUtils.getAccentColor,
     * and both share paths pass it to AppUtils.getAppName when they build fallback text.
     */
    int accentColor = -1;
    /**
     * Type of a sound request that is waiting on a permission step: 1 ringtone, 2 notification, 3
     * alarm, matching the context-menu groups. -1 means nothing is pending, and each permission
     * outcome resets it together with pendingItemIndex.
     */
    private int pendingType = -1;
    /**
     * Playlist row the pending sound request is for, read back when the permission result arrives;
     * -1 when no request is waiting.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart, so STREAM holds only until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept only when onToolbarSwatchReady receives a color other than -1; that color paints the
     * music-control bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even while the title view has not been found. It is
     * saved in instance state and compared with the no_track string to decide whether a new title
     * may overwrite it.
     */
    private String statusText;
    /**
     * One toast is created on first use and then reused, so a new message replaces the text on
     * screen instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Starting tint for the controls and indicators before applyThemeColors runs; onCreate calls
     * that method, which can replace both values from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. Together with
     * serviceBinding it keeps onStart and playTrack from starting a second bind while one is in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained in onCreate. All three receivers below are registered on it, so they hear only
     * broadcasts sent inside this app process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so one start/stop cycle registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Switches for the context-menu sound and share entries and for the toolbar share action. Each
     * is checked when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink. The runnable applies this value and then flips it, so the current-time
     * view alternates between shown and hidden on each tick.
     */
    private boolean currentTimeVisible = false;
    /**
     * PREF_PLAYER_STATE and PREF_CURRENT_TRACK_INDEX go to this activity's own preferences, next
     * to the list position. The repeat and shuffle keys go to the shared file returned by
     * getPlayerPreferences.
     */
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Built on the thread that constructs the activity, which is the main thread. Work that task
     * callbacks post here therefore runs on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Started each time the cache service connects and cancelled in onStop; the loop inside checks
     * isCancelled before each item.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated by onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription hold what the track-info dialog shows. They are
     * written before showDialog(2), saved in onSaveInstanceState and restored in onCreate, so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while a fetch is pending, and it is
     * saved under "GettingTrackInfo" so a recreated activity knows a request was in flight.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared in isNewUrl; a live item equal to it skips the network fetch. volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBadUrl;

    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * selects the asynchronous load path in onCreate, enables saving in onStop and enables
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. It is set only on a
     * fresh launch that did not come from a notification, and it is cleared once handled.
     */
    private boolean autoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlay and is reset after its single attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * The toolbar refresh item, or null when the menu is not built yet or has no refresh action.
     * The refresh animation is shown through this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the menu existed, so onCreateOptionsMenu
     * can replay it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen. Both ways of dismissing the dialog
     * clear it, and onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It can be replaced by the service's own instance when both
     * describe the same list, so changes made through one are seen by the other.
     */
    private Playlist playlist;
    /**
     * The view fields below are looked up lazily on first use. onStop nulls titleView and seekBar
     * so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheObserver cacheObserver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    // Handler for blinking the current time with the title
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTime, so ticks that arrive before that
            // method has run do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        currentTimeVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every 1000 ms while the service reports playing. The
            // loop therefore ends by itself when playback pauses or stops, or when onStop has
            // nulled seekBar.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means there is no position, and the time label then reads
                // 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // The next tick is scheduled only while playing; refreshPlaybackUi starts the loop
                // again when the Playing state arrives.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. The result is null-checked below
            // before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and buttons reflect whatever the service
            // is already doing, before the playlist handling below runs.
            refreshPlaybackUi();

            // Update the blink code.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlayerState()
                            == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            // If the service holds the same list, the activity adopts the service's instance and
            // the adapter shows it. If the service has no list or an empty one, it receives this
            // screen's list. A different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.pendingSeek = 0;
                        audioService.setShouldResume(false);

                        // Force a UI reload with the service's playlist.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Audio service is playing nothing.
                    // Tell it what we've been playing all along.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    audioService.setShouldResume(false);
                }

                // If there's a pending track to play, start playing it now.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Auto-play waits for the binding because playTrack needs audioService. A
                    // requested track wins over plain auto-play, and both flags are cleared so
                    // refreshPlaylistView does not repeat it. As in refreshPlaylistView, it starts
                    // only when the service is stopped, or paused on a different list.
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    // Play the first track
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The merge is requested before this screen's cache file is selected. A new sync task
            // then runs with this activity attached, because it reads the playlist, the services
            // and the list view through that reference.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.selectCache("Audio515853_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio515853.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A dropped cache connection also drops cacheObserver.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Builds the "listening to" text for the given item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item or one with neither title nor URI still formats through
        // listening_to with empty text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Details are joined in artist, album, year order, and missing parts are skipped.
                // With title "Song": artist "A" and year "1999" give "Song (A, 1999)", album "B"
                // and year "1999" give "Song (B, 1999)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + item.artist;
                        if (hasAlbum) {
                            details = details + ", " + item.album;
                        }
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + item.year;
                        }
                    } else {
                        details = details + item.album;
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable URI is appended after a single space, so title T and URI U give "T
                // U".
                if (item.isShareableUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the URI alone is used; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs once write-settings is settled. The request is stored first because both the rationale
     * dialog and the system prompt finish asynchronously. The permission request code equals the
     * type (1, 2 or 3), which is the value onRequestPermissionsResult switches on.
     */
    private void requestSoundPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        // When storage is already granted, the sound is set immediately. Otherwise the request is
        // resolved later, from the rationale dialog or from onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission
                showMessageDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                // BUTTON_POSITIVE launches the system prompt with pendingType as
                                // the request code. The negative button also arrives here, because
                                // showMessageDialog gives both buttons this listener, and it
                                // clears the request in the default branch.
                                switch (index) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio515853.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Type 3 is passed on as sound type 4, because getSoundTypeLabel and
                // SetRingtoneService use 1, 2 and 4. Passing 3 would reach getSoundTypeLabel's
                // IllegalArgumentException on setSoundForItem's error paths.
                case 1: // Ringtone
                    setSoundForItem(itemIndex, 1);
                    break;
                case 2: // Notification
                    setSoundForItem(itemIndex, 2);
                    break;
                case 3: // Alarm
                    setSoundForItem(itemIndex, 4);
                    break;
            }
            // Cleared here because no later callback follows when the permission was already
            // granted.
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes 0 when track info is being restored and one day
     * otherwise. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.action.LOAD",
                null, this, Audio515853_PlaylistManager.class);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME",
                "Audio515853_playlist.json");
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows track info in the dialog
     */
    void showTrackInfo(
            final AudioItem item,
            final ShoutcastInfo info) {
        // Clearing the task and item first marks the fetch as finished, so a later
        // onSaveInstanceState does not save it as pending. Callers can run off the UI thread, so
        // all dialog work is posted to handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // The comparison is by reference against the shared empty instance, so only a
                    // real result adds the station details.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String metadataTitle = info.getName();
                        if (metadataTitle.length() > 0) {
                            // Example: item title "Show" and station name "Radio X" give "Show",
                            // two line separators, then "Radio X".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        int statusResId;

                        // Any non-zero online value counts as online.
                        statusResId = (info.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;

                        // Five lines are built in this order: status, current and unique
                        // listeners, peak, maximum, then bitrate. They are separated by the
                        // platform line separator, with none after the last line.
                        stringBuilder.append(getString(statusResId))
                                .append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners))
                                .append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners))
                                .append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners))
                                .append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_bitrate,
                                info.bitrate));

                        shoutcastInfo = stringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Stream info carries no artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields set above, so
                    // those fields must be written first.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The off state, SEQUENTIAL, is tinted with inactiveColor, which applyThemeColors derives
        // as the dimmed color. SHUFFLE uses activeColor.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever drawable is current and only re-tints it with
                // activeColor.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the shuffle mode
     *
     * @param mode
     * @param message
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode and keeps the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance, or its list already has the same
                // order, the shuffle just done on playlist is not repeated, which keeps both lists
                // aligned.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so getSavedShuffleMode sees the new value at once.
        // getShuffleMode reads the saved value first, which lets the next toggle in onClick flip
        // from the right state.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode without a message; the indicator button passes
        // text to toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // As with shuffle, OFF uses the dimmed inactiveColor and both repeat modes use activeColor.
        // ONE_TRACK also swaps in the repeat-one icon.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat is pushed to the service through setRepeatMode and stored on
        // playlist directly. It is then saved under PREF_REPEAT_MODE in the same way.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Shows a message dialog
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, so each listener must tell BUTTON_POSITIVE apart from the
        // negative index. cancelListener covers the back key and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Updates the Play button state
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the service is playing this screen's list; otherwise
        // play shows. When both views exist, exactly one of them is visible.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether a cached file exists for the given file name
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Requires the cache service to be bound as well as the path to exist on disk; a null or
        // empty path counts as unavailable. CacheSyncTask calls this from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Checks whether the URL of a radio station or show
     * is something that we haven't tried before
     */
    private boolean isNewUrl(String url) {
        // A null URL counts as not new. Any other URL is new unless it equals lastBadUrl.
        if (url != null
                && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Used on API 23 and later when canWriteSettings is false. It stores the request, shows an
     * explanation and opens the system write-settings screen for this package with request code
     * 50. onActivityResult continues with requestSoundPermission once that permission is granted.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        // Explain why we need the permission
        showMessageDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        switch (index) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garmezo.topsongsselenagomez"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Switches the audio service over to the given (re)loaded playlist,
     * keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without both a bound service and a loaded list. If the service has no
        // list at all, it simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                // If the service already shares this screen's instance, only the player state is
                // copied. If it holds another instance of a different list, the method returns and
                // leaves the service alone.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Preserve the service's current track index.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the item is looked up in the loaded list, first by item and then
                    // by URI. Example: a reload that moved the current song from row 3 to row 5
                    // ends with index 5.
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Find the current track in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceTrackIndex = loadedPlaylist.indexOfItem(audioItem);
                            if (serviceTrackIndex == -1) {
                                // Try again by comparing the URLs.
                                serviceTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves the loaded list's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(serviceTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            // Switch the audio service to this playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.pendingSeek = 0;
        }
    }

    /**
     * Shows a toast with the indicated message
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
     * -1 means no explicit color, so the text color is taken as the contrast to the toolbar theme
     * color. If the theme attribute is not set, activeColor keeps its previous value and
     * inactiveColor equals it. onCreate passes -1 until onToolbarSwatchReady supplies an accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Use the primary toolbar color
            int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapTheme(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is derived from it through the toolbar
        // theme when one is set, so it must be computed after activeColor.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, themeId), activeColor);
        }

        ImageView view;
        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get inactiveColor here. updateShuffleIndicator and updateRepeatIndicator
        // then tint them per mode.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets a sound for the given item
     */
    private void setSoundForItem(int itemIndex, int soundType) {
        // We must have external storage mounted.
        if (isExternalStorageMounted()) {
            // The checks run in order: playlist present, valid row, not a live stream, and for
            // ringtones (type 1) a phone radio. The first failing check shows its toast. Otherwise
            // SetRingtoneService receives the item, the playlist folder and the type, and its
            // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live streams can't be set as sounds.
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Tells the audio service to start playing when we're at the track
    // with the given index in the playlist
    private void playTrack(int trackIndex) {
        // The current index is set before the service is asked to play, so the selection follows
        // the chosen row even when nothing starts.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter, so recyclerView must already have one. Without an
        // item or a bound service, nothing is started.
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            // The service gets this screen's playlist before the play intent arrives, and the
            // TRACK_INDEX extra tells it which row to start.
            audioService.setPlaylist(playlist);
            audioService.pendingSeek = 0;
            audioService.setShouldResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Nulling titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text instead of keeping the old title.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI when the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the current time
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the label for the given sound type.
     */
    private String getSoundTypeLabel(int type) {
        // Only 1, 2 and 4 are valid. Any other value, including the menu type 3, throws
        // IllegalArgumentException, so callers translate 3 to 4 first.
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState and the
        // no_track comparisons see the latest title.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts expanding the playlist asynchronously
     */
    private void expandPlaylist() {
        // Builds a playlist without resources that carries this screen's name, id and current
        // modes, and sets it as the manager's current playlist. The intent then names the four
        // resource arrays and the JSON file, with SAVE_AFTER_EXPANDING set. The PLAYLIST_EXPANDED
        // broadcast later stops the refresh animation started here.
        Context context = getApplicationContext();
        Intent intent;
        intent = new Intent("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.action.EXPAND",
                null, context, Audio515853_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio515853/playlist_1";

        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio515853_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515853_track_files);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515853_track_titles);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515853_track_descriptions);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515853_track_types);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515853_playlist.json");
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as both click and context-menu listener.
        // Later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio515853));
        } else {
            AudioListAdapter adapter;
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, for example the row saved before a
        // refresh.
        restoreListPosition();

        // Check whether we should start playing a track
        if (playlist != null && audioService != null) {
            // Without a playlist or a service, the flags stay set so onServiceConnected can act on
            // them later. The start rule matches onServiceConnected: only a stopped service, or
            // one paused on another list, is taken over.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so there is no flag to clear.
                return;
            }
            autoPlay = false;
        }
    }

    /**
     * Opened by a fixed name, so the repeat and shuffle choices stored here are shared with any
     * code that opens the same preference file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.garmezo.topsongsselenagomez.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode defaults to OFF, so the fallbacks to the playlist and the service are
     * reached only when the preference file is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Loads the saved repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Loads the saved shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PREF_SHUFFLE_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Restores the state of the list
     */
    private void restoreListPosition() {
        // The list position lives in this activity's own preferences, separate from
        // getPlayerPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIx);
            }
        }
    }

    /**
     * Saves the state of the list
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The result is -1 when no row is fully visible; it is saved as 0, so restoring
            // scrolls to the top.
            int listIx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIx == -1) {
                listIx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIx);
                    if (playlist != null) {
                        // The player state name and the current index are stored beside the list
                        // position.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False without a bound service or a playlist; otherwise the lists are compared with
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }

        return result;
    }

    private boolean canWriteSettings() {
        boolean result;

        // Before API 23 (M), write-settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns true if the device has telephony hardware.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE means no
        // phone radio, as on a Wi-Fi-only tablet.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts blinking the current time with the title
     */
    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Checks whether external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshAnimation() {
        // Replaces the item's action view with the refresh_progress layout. If the menu is not
        // built yet, the request is deferred to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu hasn't been created yet. Start the animation when ready.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the normal refresh item. The deferred flag is
            // dropped in either case, so a later menu build does not restart the animation.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call. The method then mirrors the service when
        // it is playing this screen's list, or resets every control when it is not. It is called
        // from onStart, on connection, on the Playing state and after a playlist load.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Until the service is prepared, its duration is not read and the bar stays at 0.
                if (audioService.isPrepared()) {
                    // Restore the progress bar max value
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when none is shown, so a newer
                    // broadcast title is not overwritten. This happens after playTrack nulls
                    // titleView, or while no_track is displayed.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Restore the current position
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();

                    String totalTimeString;
                    if (totalTime != -1) {
                        totalTimeString = TimeFormat.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);

                    // Starts the once-per-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only drags by the user seek, and only
                // while the service is playing this list; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // Disable the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Update the list item views.
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The list is redrawn as well, so the rows reflect that nothing from this list is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.action.SAVE",
                null, this, Audio515853_PlaylistManager.class);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME",
                "Audio515853_playlist.json");
        // The playlist object travels through the manager's static current-playlist slot rather
        // than the intent; only the file name is an extra. setCurrentPlaylist must therefore run
        // before the service handles the intent.
        Audio515853_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the shuffle and repeat indicators
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops blinking the current time with the title
     */
    private void stopTitleBlink() {
        // Acts only when the view exists, and makes it visible again so a stop during the hidden
        // phase does not leave the time blank.
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView uses -1 to mean no position.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio515853");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row, which
        // onContextItemSelected reads back. For example, alarm on row 4 is group 3 with id 4. The
        // track-info entry appears only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515853_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestType, int result,
                                 Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant now exists, the stored request continues to the storage-permission step;
        // otherwise it is dropped.
        if (requestType == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1
                        && pendingItemIndex != -1) {
                    requestSoundPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestType, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play gives the service this list and starts at its current index, or at 0 when
                // there is no list, with PLAYER_TYPE 0. Nothing happens until the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio515853");
                }
            } else if (viewId == R.id.pause)
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop)
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev)
            {
                // When the service is on this list, it steps tracks itself. Otherwise only the
                // local selection moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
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
            } else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the row positions set in onCreateContextMenu. -1 is not a row and goes to
        // the superclass, as do unknown groups.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: // Track info
                // The progress dialog (id 3) starts the info fetch in onPrepareDialog, so
                // trackInfoItem must be set before showDialog is called.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 first need write-settings (API 23 and later), then storage.
                    // Each stage stores the type and row, so the chain can continue after its
                    // system screen returns.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    String contentText;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            contentText = buildNowPlayingText(audioItem);
                            // If the built text comes out empty, the share text names the app
                            // instead.
                            if (contentText.length() == 0) {
                                contentText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download and play builds a play intent for this row that carries the playlist id,
            // the manager's action prefix and a pending load intent. It wraps that intent in a
            // PendingIntent and hands it to the cache service as the autoplay target. Without a
            // bound cache service, the same request goes out as a DOWNLOAD intent.
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Fresh ids from IdGenerator give each PendingIntent its own request code,
                        // so the system does not match it to an earlier PendingIntent with an
                        // equal intent.
                        int pendingActionId = IdGenerator.nextId();

                        // Create an intent in case we want to set a
                        // cached item to playing as soon as it's ready.
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent(
                                "com.garmezo.topsongsselenagomez.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", position);
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio515853_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio515853_PlaylistManager.createLoadIntent(
                                this, "Audio515853_playlist.json");
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this,
                                pendingActionId,
                                intent,
                                0);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio515853");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Add to download queue
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Queuing calls the bound service directly, or else sends a DOWNLOAD
                        // intent with AUTOPLAY false so nothing plays when the download finishes.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio515853");
                break;

            case 16: // Pause
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.pendingSeek = 0;
                    audioService.setShouldResume(false);

                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.pendingSeek = 0;
                    audioService.setShouldResume(false);

                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // rewind to start
                // For other rows only the cache service's saved value, keyed by URI, is reset. The
                // list redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        audioService.pendingSeek = 0;
                        audioService.setShouldResume(false);
                        // For the current track, playback is rewound to 0 before its saved
                        // position is reset.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setValue(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setValue(playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        // Update the track list
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting uses the bound service when there is one, otherwise a DELETE
                        // intent.
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.garmezo.topsongsselenagomez.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true, so the superclass does not process the item as well.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515853_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (no id) keeps whatever id the inflated music_controls layout declares.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                // Hide the stub container
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes its clicks to this activity's onClick.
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

        // linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value that is already set is kept.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        // Restore the view position
        if (savedInstanceState != null) {
            // The keys read here match the ones written in onSaveInstanceState. restoringTrackInfo
            // becomes true if the dialog was showing or an info request was pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // A missing extra gives -1, which means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlay holds only for a fresh launch. A recreation, or a launch from the notification,
        // leaves playback as it is.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already busy, no new load is started. On a fresh launch,
        // expandability is still computed so the refresh action appears, and a running expansion
        // gets its animation.
        if (Audio515853_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio515853_track_types,
                        R.array.Audio515853_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Is the playlist being expanded?
            if (Audio515853_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable list is loaded from its saved JSON, and a plain list is
            // built synchronously from the four resource arrays with the saved modes.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio515853_track_types,
                    R.array.Audio515853_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // restoringTrackInfo is true when the track-info dialog was showing or a track-info
                // request was pending at save time. In that case maxAge 0 is passed, otherwise one
                // day (86400000 ms).
                if (showingTrackInfo ||
                        restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Here we don't need async playlist loading
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio515853/playlist_1";

                builder = builder.withResources(this,
                        R.array.Audio515853_track_files,
                        R.array.Audio515853_track_titles,
                        R.array.Audio515853_track_descriptions,
                        R.array.Audio515853_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                // Set the list adapter.
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Use the default toolbar color and accent colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                // Dialog 2 is built once and then reused by showDialog. Its view is kept in
                // trackInfoView so onPrepareDialog can fill it on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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

            case 3: { // Getting track info
                // Dialog 3 is removed after each fetch, so every showDialog(3) builds it anew and
                // onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and clears the pending item, so the
                        // item is neither saved nor resumed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Pending info work is cancelled so its callback does not open dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The blink would otherwise tick on for a screen that is gone.
        blinker.stop();
        // Later callbacks that check audioService then do nothing.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Initializes the contents of the activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With share enabled, the item is always shown as a toolbar action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. A deferred animation request
        // is honored now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Remember the current position.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio515853");
                result = true;
                break;

            // Shuffle menu choices pass null, so no toast appears, and leave result false, so the
            // superclass also sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            // Repeat menu choices apply only when a playlist is loaded; otherwise result stays
            // false and the superclass handles the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text when the service is
                // prepared, ignoring the no_track placeholder, and adds a shareable URI. Otherwise
                // it describes the selected playlist row, and with neither it names the app.
                String contentText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareableUrl()) {
                            if (contentText.length() > 0) {
                                contentText += " ";
                            }
                            contentText += currentItem.uri;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    contentText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (contentText.length() == 0) {
                    contentText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                startActivity(sendIntent);
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and player state current for
        // restoreListPosition.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Prepares to show the given dialog
     *
     * @param id The dialog ID
     * @param dialog The dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text;
        View headingView;
        View lineView;
        switch (id) {
            case 3: // Getting track info
                // Dialog 3 is the progress shown while track info is fetched. Preparing it starts
                // a fetch that depends on the item's source.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live streams fetch station details through StreamInfoTask, whose result
                        // goes to Audio515853_TrackInfoDownloadCallback. A URL equal to lastBadUrl
                        // skips the fetch and shows the dialog without station details.
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            // Automatic parsing of Shoutcast metadata.
                            StreamInfoTask task = new StreamInfoTask(new Audio515853_TrackInfoDownloadCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else { // Nothing new
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                // Null or empty metadata is passed on to
                                // Audio515853_TrackInfoLoadedCallback. Real metadata fills the
                                // dialog fields here, preferring the tag title over the item
                                // title.
                                if (metadata == null || metadata == TrackInfo.empty()) {
                                    new Audio515853_TrackInfoLoadedCallback(Audio515853.this, item).onTrackInfo(metadata);
                                    return;
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String metadataTitle = metadata.title;
                                            if (metadataTitle != null && metadataTitle.length() > 0) {
                                                trackInfoTitle = metadataTitle;
                                            } else {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are opened from the app's assets, with the playlist folder
                        // prefixed when it is set. For example, folder "songs" and URI "a.mp3"
                        // open "songs/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null
                                        && !"".equals(playlistFolder)) {
                                    fileName = playlistFolder + "/" + fileName;
                                }

                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // Audio515853_ShowTrackInfoRunnable is posted with the item.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio515853_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other items pass their URI to FileInfoTask, with the same callback.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Without an item, the progress dialog is removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                showToast(
                                        getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;

            case 2: // Track info
                // Dialog 2 is filled only while showingTrackInfo is set. Each section (artist,
                // album, year, station, description) shows its heading, divider and text when its
                // value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(R.string.track_has_no_title);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets it run after the dialog has laid out the
                                // text, so the offset saved by onSaveInstanceState can actually be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Prepares the menu before showing it
     *
     * @return true in order to show the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the current shuffle and repeat choices in their sub-menus, using the same
        // saved-first lookup as the indicators. Any repeat mode without its own case falls to the
        // off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu;
            submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestType,
            String[] permissions,
            int[] grantResults) {
        // Request codes are the sound types 1 to 3 set by requestSoundPermission, and type 3 maps
        // to sound 4. A denial does nothing. The pending request is cleared whatever the outcome,
        // including codes handled by the superclass.
        switch (requestType) {
            case 1: // Ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, 1);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, 2);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, 4);
                }
                break;
            default:
                // Other permissions
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded here. After an expansion the list is expanded
        // again; after a save, the saved file is loaded with a one-day age. Other statuses leave
        // the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status;
            status = Audio515853_PlaylistManager.readStatus(this);
            if (status
                    == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status
                    == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending; onCreate treats its presence as a
        // reason to restore track info.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no offset is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses a START action with PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if
        // needed, and onServiceConnected completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent;
            intent = new Intent("com.garmezo.topsongsselenagomez.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether bindService accepted the request. A failed bind is
            // therefore tried again on the next start, and onStop unbinds only a successful one.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED");
            filter.addAction("com.garmezo.topsongsselenagomez.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garmezo.topsongsselenagomez.broadcast.POSITION_CHANGED");
            filter.addAction("com.garmezo.topsongsselenagomez.broadcast.TRACK_CHANGED");
            filter.addAction("com.garmezo.topsongsselenagomez.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garmezo.topsongsselenagomez.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes at once from any service that is already bound; onServiceConnected refreshes
        // again once a new bind completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio515853_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are checked, so a bind that is still in progress is also undone.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are nulled so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(
            int toolbarColor,
            int primaryAccentColor) {
        // Handle the toolbar color.
        if (toolbarColor != -1) {
            // -1 means the swatch supplied no toolbar color, and the bar then keeps its current
            // background.
            this.toolbarColor = toolbarColor;

            LinearLayout bar = findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply the text color and the accents.
        applyThemeColors(primaryAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Handles the RINGTONE_SET intent
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.garmezo.topsongsselenagomez.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    // Handles PlaylistManager messages
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded list replaces the activity's list, takes the saved user modes, is synced
            // with the service, shown, indicated and saved, and then the controls are refreshed.
            if ("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Check whether the audio service is playing nothing
                // or the existing playlist.
                boolean playlistIsPlaying = false;

                // playlistIsPlaying is computed before playlist is replaced, because it compares
                // the service's list with the old list. It is also true when the service holds no
                // list.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistIsPlaying = servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist(playlist);
                }

                // The modes are read before the swap, so even the fallback path uses the old
                // list's modes rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update this playlist's repeat/shuffle mode with the mode
                // user last selected from the primary UI.
                Playlist loadedPlaylist = Audio515853_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already move the service onto the new list. The
                    // later setPlaylist repeats that whenever the old list was playing or the
                    // service had none.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    // Saved right away, so the file holds the modes just applied.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        // Switch the audio service back to the new version of the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                    // The controls are refreshed, and if the service is paused on this list the
                    // title blink resumes.
                    refreshPlaybackUi();

                    // Update the blink code.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() ==
                                    AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With nothing saved to load, the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Check whether the audio service is playing nothing
                // or the existing playlist.
                boolean playlistIsPlaying = false;

                // Same steps as for a loaded list, but without saving, since the expansion request
                // already asked for a save. The animation stops even when no list arrives.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistIsPlaying = servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update this playlist's repeat/shuffle mode with the
                // mode user last selected from the primary UI.
                Playlist loadedPlaylist = Audio515853_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (playlistIsPlaying) {
                        // Switch the audio service back to the new version of the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName;
                statusName = intent
                        .getStringExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS");

                // Only ERROR_EXPANDING stops the refresh animation. valueOf throws for a status
                // name that is not a PlaylistStatus constant.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Handles AudioCacheService messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    // Synchronizes the cached states with the playlist items
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The background loop reads the activity's playlist
         * and services through it, and onPostExecute reads its list view.
         */
        Audio515853 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatesMade = false;
            // Without a playlist or a bound cache service, nothing changes and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both connection checks are read once per run, not once per item.
                boolean canCache =
                        ConnectionUtils.isCachingEnabled();

                boolean canAutoDownload =
                        ConnectionUtils.isDownloadAllowed();

                // With a bound audio service, the current item comes from the service only when it
                // is playing this list; otherwise the rows are compared with AudioItem.empty().
                if (activity.audioService != null) {
                    boolean isLoadedPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isLoadedPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Bail out if the task was cancelled.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem =
                                item.isSameAs(currentItem);

                        // Cache entries are keyed by URI. Rows without an entry go straight to the
                        // current-item step below.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem matchingItem =
                                    activity.cacheService.getItem(uri);

                            // An available item is demoted unless canCache is true and its
                            // file exists. A DOWNLOADED item is made available when both hold, and
                            // is otherwise reset to NONE.
                            if (matchingItem.cached) {
                                if (!(canCache
                                        && activity.isCachedFileAvailable(matchingItem.path))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updatesMade = true;
                                }
                            } else if (matchingItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (canCache
                                        && activity.isCachedFileAvailable(matchingItem.path)) {
                                    activity.cacheService.setDownloaded(
                                            uri,
                                            true);
                                } else {
                                    activity.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }
                                updatesMade = true;
                            }

                            // After that, queued rows are downloaded when auto-download is allowed
                            // and the item is cacheable and not live. PLAYING or STREAMING marks
                            // left on rows other than the current one become STOPPED.
                            CacheItem.CacheState state =
                                    matchingItem.state;

                            // Queue up files to cache.
                            if (canAutoDownload &&
                                    state ==
                                    CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() &&
                                        !item.source.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (state ==
                                    CacheItem.CacheState.PLAYING ||
                                    state ==
                                    CacheItem.CacheState.STREAMING) {
                                // Keep the state only for the current item.
                                if (!isLoadedPlaylist || !isCurrentItem) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updatesMade = true;
                                }
                            }
                        }

                        // The current row is then set from the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged when stopped. Example: row 2
                        // is current and streaming while row 5 still says PLAYING; row 5 becomes
                        // STOPPED and row 2 becomes STREAMING.
                        if (isLoadedPlaylist &&
                                isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.STREAMING);
                                    updatesMade = true;
                                } else {
                                    activity.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.PLAYING);
                                    updatesMade = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(
                                        uri,
                                        CacheItem.CacheState.PAUSED);
                                updatesMade = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are reconciled, and
                    // play-state marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Bail out if the task was cancelled.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem matchingItem =
                                    activity.cacheService.getItem(uri);

                            if (matchingItem.cached) {
                                if (!(canCache
                                        && activity.isCachedFileAvailable(matchingItem.path))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updatesMade = true;
                                }
                            } else if (matchingItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (canCache
                                        && activity.isCachedFileAvailable(matchingItem.path)) {
                                    activity.cacheService.setDownloaded(
                                            uri,
                                            true);
                                } else {
                                    activity.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }
                                updatesMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // true when any cache state changed, which tells onPostExecute to redraw.
            return Boolean.valueOf(updatesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // Runs on the UI thread, and a cancelled task skips the redraw.
            Boolean result = (Boolean)resultObj;
            if (!this.isCancelled()) {
                if (result && activity.recyclerView != null) {
                    // The playlist view needs to be refreshed.
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts and mirrors them in the controls. It is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored entirely, errors included, while the service is not playing
            // this screen's list.
            if (!isPlayingCurrentPlaylist()) {
                // Not the current playlist
                return;
            }

            if ("com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.STATE");
                intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button early, and resets the
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing runs refreshPlaybackUi, which also restarts the once-per-second
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        break;

                    // Paused makes the time blink. Stopped resets the progress and blanks the
                    // title unless it already shows no_track.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list redraws after every state broadcast, including states without a case.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garmezo.topsongsselenagomez.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.garmezo.topsongsselenagomez.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a real title becomes
                // blank unless no_track is already shown.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() ==
                        AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.garmezo.topsongsselenagomez.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garmezo.topsongsselenagomez.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
