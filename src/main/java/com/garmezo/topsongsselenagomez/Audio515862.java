/*
 * Shows a playlist of audio tracks, controls playback through a bound AudioService and tracks
 * per-track download state through a bound AudioCacheService. The playlist is built in onCreate
 * from string-array resources or, when those are expandable, loaded, expanded and saved by
 * Audio515862_PlaylistManager, which replies with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so every service call tolerates a null audioService or cacheService. Service
 * state comes back through AudioServiceReceiver and a one-second progress poll to the seek bar,
 * labels and buttons, while context-menu actions pass through permission dialogs.
 */
package com.garmezo.topsongsselenagomez;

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
import android.graphics.Bitmap;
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

public class Audio515862 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable passes this activity
     * and the "material" argument to it.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();
    /**
     * Set only when the palette swatch supplies a colour other than -1, and painted at once onto
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved as "StatusText", and comparisons with the no_track string decide whether
     * refreshPlaybackUi, the Stopped broadcast and NOW_PLAYING_TEXT_CHANGED may overwrite the
     * title.
     */
    private String statusText;
    /**
     * Assigned in playbackConnection.onServiceConnected and set to null in onDestroy; it stays
     * null until the first connection, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart and is set again on connection; it keeps onStart
     * from binding a second time and tells onStop whether unbindService is needed.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It survives rotation through the saved bundle and is
     * reapplied by a posted scrollTo once the description text is set; fresh info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the dialog's content. showTrackInfo, ResourceInfoCallback and
     * the no-item path fill them before showDialog(2), and all are saved in onSaveInstanceState so
     * the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before showDialog(3) and cleared when
     * the fetch delivers, fails or is cancelled; a non-null value restored from the bundle marks
     * onCreate as restoring.
     */
    AudioItem pendingItem;
    /**
     * Current background fetch for the info dialog, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI remembered after a failed metadata query; isNewUrl compares against it. Being volatile,
     * a write made on one thread is visible to reads on another, and the value is carried across
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need expanding by Audio515862_PlaylistManager. It decides
     * whether onRestart reloads, whether onStop saves, and is saved across rotation.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 on a fresh launch that did not come from the notification. The
     * first refreshAdapter call or service connection that has both a playlist and a service
     * consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu runs with needRefresh set; until then refresh animation
     * requests are only recorded in startProgressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    /**
     * Whether the refresh action is kept in the options menu; set only for expandable playlists
     * and preserved across rotation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is on screen; its OK and cancel handlers clear it, and it
     * is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds the same playlist, onServiceConnected
     * replaces it with the service's own instance, so later index and mode changes made here are
     * the ones the service sees.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor = -1;
    /**
     * A ringtone request waiting on a permission or settings dialog. The type is 1 for ringtone, 2
     * for notification and 3 for alarm, matching context menu groups 1 to 3 and the permission
     * request codes; -1 in both fields means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start from the same fixed value. applyThemeColors replaces activeColor with the theme
     * or palette colour and derives shuffleRepeatTint from it; the indicator methods pick
     * activeColor for an enabled mode and shuffleRepeatTint otherwise.
     */
    private int activeColor = -536870913;
    private int shuffleRepeatTint = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested marks
     * a bind already issued, so onStart does not bind a second time and onStop still unbinds a
     * connection that has not yet arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries built in onCreateContextMenu and the matching
     * handlers in onContextItemSelected; each starts true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu as an always-visible action; false removes the
     * item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase of the current time label, flipped by each blinker tick.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread that
     * owns the views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read in onCreate; -1 means
     * none. It takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service object is taken from the binder's serviceRef, so audioService may still
            // be null here; the checks below guard that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing first brings the seek bar, labels and buttons in line with the service
            // before the playlists are reconciled below.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the same blinking time label that a
            // Paused broadcast would start.
            if ((audioService != null) && isThisPlaylistPlaying()
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist matches is adopted, so its
                // current index and state win over the one built here, and the adapter switches to
                // it. An empty or missing service playlist is replaced with this screen's; a
                // non-empty different one is left alone. The first two paths zero pendingSeek and
                // clear shouldResume.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.pendingSeek = 0;
                        audioService.setShouldResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    audioService.setShouldResume(false);
                }
                // Auto-play runs once. An explicit track from the launching intent wins over the
                // first-track default, and both values are cleared so a reconnect does not start
                // playback again. As in refreshAdapter, it starts only when the service is stopped,
                // or paused on another playlist.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With serviceBound false, the next playTrack binds again instead of only refreshing
            // the UI, while audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // mergeCache and selectCache both run before the sync task starts, so the task's
            // hasItem, getItem and setState calls go to the cache file selected here for this
            // screen.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.selectCache("Audio515862_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reaches the playlist and both services through this field, so it must
            // be set before execute.
            cacheSyncTask.activity = Audio515862.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label may not have been found yet; the tick then does nothing and the phase is
            // left unchanged.
            if (currentTimeView != null)
            {
                if (currentTimeHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE rather than GONE keeps the label's space, so the control row does
                    // not shift on each tick.
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run reads the position from the service and reposts itself after 1000 ms only
            // while the service is playing, so polling ends by itself on pause or stop;
            // refreshPlaybackUi and the Playing broadcast start it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        // A position of -1 is handed to the bar unchanged while the label shows
                        // 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. With a title, any of artist, album and year are added
     * in parentheses: title T, artist A, album B, year Y gives "T (A, B, Y)"; album and year alone
     * give "T (B, Y)"; year alone gives "T (Y)". A shareable URI follows after a space. Without a
     * title the URI alone is used, and a null item or empty URI leaves the text empty; the result
     * is always wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        // No artist and no album: only the year, if present, goes inside the
                        // parentheses.
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isShareableUrl())
                {
                    text = ((title.length() > 0)? title + " ": title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lower-cases the fixed word and appends the suffix, giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null value that differs from the stored lastBadUrl; null never counts
     * as new.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * False when the cache service is not bound or the path is empty; otherwise the stored file
     * is checked on disk. This does disk I/O and is also called from CacheSyncTask's worker
     * thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(path).exists();
    }

    /**
     * Called with fetched stream metadata, or with ShoutcastInfo.empty() when the query is
     * skipped. It clears the fetch state immediately and posts the dialog switch to handler, which
     * runs it on the main thread where the managed dialogs live.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // removeDialog discards the managed progress dialog, so it is neither shown
                    // again nor restored after a configuration change.
                    removeDialog(3);
                    // A null info and the instance returned by ShoutcastInfo.empty(), compared by
                    // reference, both mean no metadata: the title is the item's alone and the
                    // metadata string is empty, which hides that section.
                    if ((info == null) || (info == ShoutcastInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        if (info.getName().length() > 0)
                        {
                            // A non-empty station name goes under the track title after one blank
                            // line: title, two line separators, then the name.
                            trackInfoTitle = item.title + separator + separator + info.getName();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero online field selects the online text; the lines below fill
                        // format strings with the listener counts and bitrate, one per line.
                        sb.append(getString(info.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are cleared because stream metadata supplies none of
                    // them; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields above must be set before this call, because onPrepareDialog reads
                    // them to fill each section and to show or hide it.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Stores the request first, since onRequestPermissionsResult receives only the request code
     * and grant results and takes the track from pendingRequestTrack. With storage write access
     * already granted it acts at once: code 1 sets a ringtone, 2 a notification sound, 3 an alarm
     * sound, and the pending request is cleared.
     */
    private void requestPermissionAndSet(int requestCode, int trackIndex)
    {
        pendingRequestType = requestCode;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, a confirm dialog explains first; OK requests
            // the permission with the pending type as request code, while Cancel or dismissal
            // clears the pending request so a later result finds nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio515862.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            }
            else
            {
                // Without a rationale the system dialog is requested directly; the outcome arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks Audio515862_PlaylistManager to load the saved playlist file with a maximum age in
     * milliseconds; onCreate passes 86400000 (one day) on a fresh start and 0 when restoring the
     * info dialog. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.action.LOAD", null, this,
                Audio515862_PlaylistManager.class);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515862_playlist.json");
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Request codes 1 to 3 are the ringtone types set by requestPermissionAndSet. An empty grant
     * array counts as a denial. The track comes from pendingRequestTrack, and the pending request
     * is cleared for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneType(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneType(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneType(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it as
     * "REPEAT_MODE", which getRepeatMode reads first, so the stored value is what later lookups
     * and restarts use. commit writes synchronously. A toast appears only for a non-empty message:
     * the indicator button passes one, the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE reshuffles this screen's playlist each time it is chosen. A service playlist takes
     * the mode too and is shuffled separately only when there is no local playlist or hasSameOrder
     * reports a different order. The mode is stored as "PLAYLIST_MODE", which getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick successive messages replace its text
     * instead of queueing separate toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * holds this playlist, play otherwise. Missing views are looked up and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isThisPlaylistPlaying();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause? View.GONE: View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause? View.VISIBLE: View.GONE);
        }
    }

    // Moves the service onto the given playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist; a service that holds no playlist
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkIntegrity();
                // When the service holds an object other than this screen's playlist, it must be
                // the same playlist logically or the method returns, leaving the service
                // untouched. The service's index is kept if the item there is still its current
                // item; otherwise that item is looked up in newPlaylist by item, then by URI.
                // Example: the service plays index 3 and the reloaded list has one new track
                // before it, so the lookup finds it at 4. A result of -1 leaves newPlaylist's own
                // index.
                if (!current.isSameInstance(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto newPlaylist before the swap, also when
                // index matching was skipped.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeek = 0;
        }
    }

    /**
     * Null only when preferences are unavailable; a missing key yields OFF. A stored name that is
     * not an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same rules as readRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode readShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The stored preference wins. Because readRepeatMode returns a mode whenever preferences
     * exist, the playlist, service and OFF fallbacks apply only when getPlayerPreferences yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The file holds both mode keys and is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.garmezo.topsongsselenagomez.AudioActivity", 0);
    }

    /**
     * Reads the row index saved by saveListScroll from this activity's own preferences; 0 when
     * none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index. onPause calls it, and so does the
     * refresh action before expanding.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * seekBar is cleared in onStop, so it is looked up again here when needed.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     * The result hides the ringtone menu entry and refuses ringtone requests on such devices.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * setAsRingtoneType refuses unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Until the refresh menu item exists, startProgressPending records the request, and
     * onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Replacing the item's action view with the refresh_progress layout shows the spinner;
            // stopRefreshAnimation restores the plain item by setting the view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * startProgressPending is always cleared, so a stop before the menu exists also cancels the
     * deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setLastPlaylist before the service starts, the same static slot through which loaded and
     * expanded playlists come back.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.action.SAVE", null, this,
                Audio515862_PlaylistManager.class);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515862_playlist.json");
        Audio515862_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Sends an EXPAND request with the application context. The playlist built here carries
        // only name, policy, modes and an id equal to this class's name; the manager fills it from
        // the four track resource arrays and, with SAVE_AFTER_EXPANDING, saves it to the same
        // file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515862_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio515862/playlist_3";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio515862_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515862_track_files);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515862_track_titles);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515862_track_descriptions);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515862_track_types);
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515862_playlist.json");
        intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the saved
     * scroll is restored. Autoplay runs here or in onServiceConnected, whichever first has both a
     * playlist and a service. Example: launched with AutoPlayTrack 4 while the service is stopped,
     * track 4 plays; while the service plays another playlist nothing plays, but both autoplay
     * values are still cleared.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio515862));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track or a pending request there is nothing to start, and
                // the method returns before autoPlayPending is touched.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and for ringtones a telephony-capable device. Each failure shows a
     * long toast; success hands item, folder and type to SetRingtoneService, whose broadcasts go
     * to SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String ringtoneTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The view is looked up lazily and cached; the text is dropped if the view does not exist.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved title stays right even while the
     * view is missing. playTrack and onStop clear titleView, forcing a fresh lookup.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Stopping the blink and forcing VISIBLE keeps a blink halted mid-cycle from leaving the label
     * hidden.
     */
    private void showCurrentTime()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up anew each time. When the service holds this playlist the bar is
     * enabled, and for a prepared track its range, position and both time labels come from the
     * service, with polling started while playing. Otherwise the bar, labels and buttons are
     * reset, the title shows no_track and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isThisPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used when no title has been shown or only no_track is
                    // shown; a null titleView also qualifies, which is why playTrack clears it, so
                    // a newly started track replaces the previous one's text.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of a formatted time.
                    setTotalTime((duration != -1)? TimeFormat.format(duration): "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh. Only user drags act:
                // they seek the service if it still holds this playlist, and the current time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isThisPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No service, or a service on another playlist: every control returns to the idle
            // look.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio515862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 means the swatch gave no toolbar colour, and the controls bar keeps its
     * background. The accentColor parameter hides the field of the same name and goes to
     * applyThemeColors, where -1 in turn selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or an
     * outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With sharing enabled the share item is shown as an always-visible action with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefresh is set, and a
     * spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = true;
        // Runs each time the menu opens, checking the sub-menu entry that matches the current
        // modes. Shuffle maps SEQUENTIAL to off and any other mode to on; repeat stays on the off
        // entry unless the mode is ONE_TRACK or ALL_TRACKS.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
     * drawable and takes activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageView view = findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = shuffleRepeatTint;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; OFF ends with
     * the inactive tint and the two repeating modes with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = shuffleRepeatTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 asks for the toolbar theme's colour; if the theme attribute does not resolve, activeColor
     * keeps its previous value. shuffleRepeatTint starts equal to activeColor and is replaced by
     * the theme's inactive tint when one is available. Called from onCreate with -1 and again
     * when the palette swatch is ready.
     */
    private void applyThemeColors(int paletteColor)
    {
        if (paletteColor == -1)
        {
            int resId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                Context themedContext = ThemeAttrs.wrapTheme(this, resId);
                int defaultColor = ThemeAttrs.getPrimaryTextColor(themedContext);
                activeColor = defaultColor;
            }
        }
        else
        {
            activeColor = paletteColor;
        }
        // shuffleRepeatTint is derived only after activeColor is settled, so the inactive tint
        // follows the colour chosen just above; each control below is tinted only if its view
        // exists.
        shuffleRepeatTint = activeColor;
        int resId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            Context themedContext = ThemeAttrs.wrapTheme(this, resId);
            shuffleRepeatTint = ThemeAttrs.getInactiveColor(themedContext, activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Stop sends the service its stop action as a start command. Refresh saves the list position
     * and re-expands the playlist. goto_current_track only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                saveListScroll();
                expandPlaylist();
                String event = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio515862");
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The share text prefers the service when it has a prepared track: listening_to around
            // its now-playing text, unless that is empty or no_track, followed by the item's URI
            // when shareable. Without a prepared track the playlist's current item goes through
            // buildTrackTitle. An empty result falls back to listening_to around the app name.
            case R.id.share:
            {
                String trackTitle = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableUrl())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = buildTrackTitle(audioItem);
                }
                if (trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat items count as handled only with a playlist; without one nothing changes
                // and super receives the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Items come from menu.add(group, index, ...), so the item id carries the track index and the
     * group the action. An id of -1 goes straight to super. Unlisted groups return super's result;
     * every listed group reports handled, whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1: // set as ringtone
                {
                    // Ringtone-style actions first need system-settings write access, then storage
                    // write permission; each step may show a dialog and resume from
                    // onActivityResult or onRequestPermissionsResult with the stored type and
                    // track.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionAndSet(1, index);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;
                }
                case 2: // set as notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionAndSet(2, index);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;
                }
                case 3: // set as alarm sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionAndSet(3, index);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String trackTitle = buildTrackTitle(audioItem);
                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Only cacheable, non-live tracks. A PLAY intent for AudioService, carrying the
                // index, playlist id, manager prefix and title, is wrapped in a PendingIntent with
                // a fresh IdGenerator request code, so it does not replace an earlier download's
                // PendingIntent. It also carries a second PendingIntent that reloads this screen's
                // playlist file.
                case 11: // download and play when ready
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            int requestCode = IdGenerator.nextId();
                            Playlist plist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.garmezo.topsongsselenagomez.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", index);
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
                            if (plist != null)
                            {
                                intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_ID", plist.id);
                            }
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio515862_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                intent.putExtra("com.garmezo.topsongsselenagomez.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio515862_PlaylistManager.createLoadIntent(this,
                                    "Audio515862_playlist.json");
                            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // A bound cache service takes the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                            // AUTOPLAY_INTENT starts AudioCacheService.
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                String event = analyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio515862");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // download without playing
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            // Same two routes as the download above, but with AUTOPLAY false and
                            // no PendingIntent.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the chosen track and log a Play event.
                case 14:
                case 15: // play
                {
                    playTrack(index);
                    String event = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio515862");
                    break;
                }
                case 16: // pause
                {
                    Intent intent = null;
                    // Pause acts only when the service holds this playlist and the index is valid;
                    // a pending seek and resume are cleared before the pause action is sent.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isValidIndex(index))
                    {
                        audioService.pendingSeek = 0;
                        audioService.setShouldResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }

                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }
                case 17: // stop
                {
                    Intent intent = null;
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isValidIndex(index))
                    {
                        audioService.pendingSeek = 0;
                        audioService.setShouldResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }

                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }
                case 18: // rewind to start
                {
                    // The service is rewound only when it holds this playlist and the index is
                    // valid; the stored value for the track is reset to 0 whenever the cache
                    // service is bound. Either change redraws the list.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isValidIndex(index))
                        {
                            audioService.pendingSeek = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setValue(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setValue(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete cached file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Same bound-or-intent split as the downloads, using the DELETE
                            // action.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.garmezo.topsongsselenagomez.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist).
     * Previous and next go to the service when it holds this playlist; otherwise they move this
     * playlist's own index and redraw the list, selecting a track without playing it.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX",
                                (playlist != null)? playlist.getCurrentIndex(): 0);
                        intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        String event = analyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio515862");
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (isThisPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isThisPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                case R.id.indicator_shuffle:
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whatever the player
     * state, so paused and stopped services count too.
     */
    private boolean isThisPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrack(position);
            String event = analyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio515862");
        }
    }

    /**
     * The index is set on the playlist first, so it changes even when nothing is played. Playback
     * needs an adapter item at that index and a service. The same play intent is used to bind when
     * not bound; otherwise the UI refreshes at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.pendingSeek = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next refreshPlaybackUi take the title from the service.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds the screen in order: inflate the controls and attach listeners, set up the list,
     * restore saved state, read the launch intent, choose the playlist source, then set the volume
     * stream, ad, rotation and colours, the last of which needs the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515862_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // receiving one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        // restoring becomes true when the info dialog was open or a fetch was pending; it makes
        // loadPlaylist receive 0 instead of a one-day age.
        boolean restoring = false;
        if (savedInstanceState != null)
        {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch not from the notification asks for autoplay; recreation from saved state
        // or a notification launch does not.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, expandable resources start a load whose result arrives by
        // broadcast, while a non-expandable playlist is built directly from the four arrays and
        // shown at once. While the manager is busy, its broadcast delivers the playlist; on a
        // fresh start needRefresh follows expandability, and an expansion in progress starts the
        // spinner.
        if (!Audio515862_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515862_track_types, R.array.Audio515862_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist((!showingTrackInfo && !restoring)? 86400000L: 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio515862/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio515862_track_files, R.array.Audio515862_track_titles,
                        R.array.Audio515862_track_descriptions, R.array.Audio515862_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515862_track_types, R.array.Audio515862_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio515862_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Binds with a START intent and player type 0; bindRequested is set before binding so a second
     * onStart before connection does not bind again. Receivers are registered only when null, and
     * onStop unregisters and clears them, so each start and stop pair registers once;
     * LocalBroadcastManager limits them to in-process broadcasts.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.garmezo.topsongsselenagomez.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter playbackFilter = new IntentFilter(
                    "com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.garmezo.topsongsselenagomez.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garmezo.topsongsselenagomez.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }
        // Shows the current state now; without a connected service this resets the controls to
        // idle until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the check returns true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                Settings.System.canWrite(this): true;
    }

    /**
     * Stores the request and offers to open the system write-settings page for this package with
     * request code 50; onActivityResult then rechecks the grant. Cancel or dismissal clears the
     * request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index)
    {
        pendingRequestType = requestCode;
        pendingRequestTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garmezo.topsongsselenagomez"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * resultCode is not consulted; the grant is read again instead. If granted and a request is
     * stored, it continues to the storage permission step, otherwise the request is dropped. super
     * still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
                    {
                        requestPermissionAndSet(pendingRequestType, pendingRequestTrack);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies only to expandable playlists: ads resume, then an EXPANDED status triggers another
     * expansion and SAVED a load with a one-day age; any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio515862_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll is read from the live view only while it is showing; otherwise
     * TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync with interruption, unbinds, unregisters, drops cached views and stops the
     * spinner, undoing onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio515862_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind whose connection has not arrived yet, which still needs
        // unbindService.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and drops the pending item before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The blink would otherwise tick on for a screen that is gone.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    /**
     * For dialog 2, each section (artist, album, year, metadata, description) shows its heading,
     * divider line and text only when its string is non-empty, and otherwise sets all three to
     * GONE; an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0))
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier would measure against the old content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Preparing the progress dialog starts the fetch. Live items query the stream; other
            // items read tags from an asset or a file through ResourceInfoCallback.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live URI equal to the stored lastBadUrl skips the query and shows the
                    // dialog without stream metadata.
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio515862_TrackInfoDownloadCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    ResourceInfoCallback callback = new ResourceInfoCallback(item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset names get playlist.folder as prefix when it is non-empty:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String fileName = ((folder != null) && !"".equals(folder))?
                                    (folder + "/" + uri): uri;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // Audio515862_ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio515862_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, the progress dialog is replaced by the info dialog with
                // the no_track_info title and every section empty.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            trackInfoTitle = getString(R.string.no_track_info);
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Managed dialogs are created once and prepared on every show. Dialog 3 is an indeterminate
     * progress dialog whose cancel acts only while a task is running. Dialog 2 inflates a fresh
     * trackInfoView; OK and cancel clear showingTrackInfo so a recreated activity does not treat
     * it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Each entry uses the track index as its item id and an action group read back in
     * onContextItemSelected: 6 track info (only with an item), 1 ringtone (also needs telephony),
     * 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute.
         */
        Audio515862 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on a worker thread but reads the activity's fields and calls the bound services
         * directly. Per cached entry: a persistent entry loses its flag when canCache is off or
         * its file is missing. A DOWNLOADED entry becomes persistent if canCache is on and its
         * file exists; otherwise it returns to NONE. The loop stops early once the task is
         * cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null))
            {
                boolean canCache = ConnectionUtils.isCachingEnabled();
                boolean canAutoDownload = ConnectionUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // The current item is matched only when the service holds this playlist;
                    // otherwise currentItem is AudioItem.empty(), and every currentTrack test is
                    // also combined with thisRunning.
                    boolean thisRunning = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = (thisRunning)?
                            activity.audioService.getCurrentItem(): AudioItem.empty();
                    // With a player present, further rules apply. Queued downloads are queued again
                    // when canAutoDownload is set. PLAYING or STREAMING marks on any track except
                    // the service's current one fall back to STOPPED. The current track takes its
                    // mark from the player.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean cacheMissing = !canCache
                                            || !activity.isCachedFileAvailable(cacheItem.path);
                                    if (cacheMissing)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheAvailable = canCache
                                            && activity.isCachedFileAvailable(cacheItem.path);
                                    if (cacheAvailable)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canAutoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable() && !item.source.isLive()))
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!(thisRunning && currentTrack))
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current track, playing marks STREAMING or PLAYING
                            // depending on isStreaming, paused marks PAUSED, and any other state
                            // leaves the entry unchanged through continue.
                            if (thisRunning && currentTrack)
                            {
                                CacheItem.CacheState newState = null;
                                AudioCacheService cache = null;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cache = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cache = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cache = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                cache.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; queued and playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean cacheAvailable = canCache
                                            && activity.isCachedFileAvailable(cacheItem.path);
                                    if (!cacheAvailable)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheAvailable = canCache
                                            && activity.isCachedFileAvailable(cacheItem.path);
                                    if (cacheAvailable)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * controls and then redraw the list for all states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isThisPlaylistPlaying())
            {
                return;
            }
            if ("com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.STATE");
                int type = intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button early, takes the title from the service and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title to an empty string unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which restarts the one-second poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused keeps the position and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garmezo.topsongsselenagomez.broadcast.POSITION_CHANGED".equals(action))
            {
                // The bar and label follow the SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.garmezo.topsongsselenagomez.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.NOW_PLAYING_TEXT");
                String title = null;
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // and the title is not no_track clears the title instead, matching the Stopped
                // case.
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null)
                            && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                    else
                    {
                        title = text;
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }
            else if ("com.garmezo.topsongsselenagomez.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garmezo.topsongsselenagomez.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garmezo.topsongsselenagomez.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // serviceRunning is computed before playlist is replaced, so it compares the
                // service against the old playlist; a service with no playlist also counts.
                boolean serviceRunning = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515862_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded playlist takes the stored modes, so preferences win over the
                    // file. It is synced to the service, shown (which may autoplay), indicators
                    // redrawn, saved back, and handed to the service again when serviceRunning.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                    refreshPlaybackUi();
                    // Must now check to see if paused...
                    if ((audioService != null) && isThisPlaylistPlaying())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built again from the resources.
                expandPlaylist();
            }
            else if ("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load but without saving, since the expansion itself saves;
                // the spinner stops whether or not a playlist came back.
                boolean serviceRunning = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515862_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; a status name that is not an enum
                    // constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private class ShoutcastCallback implements StreamInfoTask.DownloadCallback
    {
        private AudioItem item;

        private ShoutcastCallback(AudioItem item)
        {
            super();
            this.item = item;
        }

        @Override
        public void onError(String url, int code)
        {
            // Recording the failing URL makes isNewUrl false for it, so the next info request for
            // that stream shows the dialog without a query.
            lastBadUrl = url;
        }

        public void favicon(String html, Bitmap bitmap)
        {

        }

        @Override
        public void onResult(ShoutcastInfo info)
        {
            showTrackInfo(item, info);
        }
    }

    /**
     * Collects tags field by field as a task reports them. error clears the fetch state and posts
     * the fallback runnable; onTrackInfo hands the result to Audio515862_TrackInfoLoadedCallback.
     */
    private class ResourceInfoCallback implements TrackInfoCallback
    {
        private AudioItem item;
        private ResourceInfoCallback(AudioItem item)
        {
            super();
            this.item = item;
        }

        public void artist(String artist)
        {
            trackInfoArtist = artist;
        }

        public void album(String album)
        {
            trackInfoAlbum = album;
        }

        public void year(String year)
        {
            trackInfoYear = year;
        }

        public void description(String description)
        {
            trackInfoDescription = description;
        }

        public void error(final Exception e)
        {
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null)
            {
                handler.post(new Audio515862_ShowTrackInfoRunnable(Audio515862.this, item));
            }
        }

        public void onTrackInfo(TrackInfo info)
        {
            new Audio515862_TrackInfoLoadedCallback(Audio515862.this, item).onTrackInfo(info);
        }
    }
}
