/*
 * Runs an audio player screen: a track list above a control bar, driven by a bound playback
 * service and a bound cache service. The playlist either comes straight from resource arrays in
 * onCreate or is loaded or expanded by the playlist manager service and delivered later through
 * PlaylistManagerReceiver. Whichever list is current is handed to the playback service with
 * setPlaylist, and most UI updates are gated on isServicePlayingPlaylist, so the controls only
 * mirror the service while it holds the same list. onStart binds both services and registers three
 * local receivers, and onStop releases them in the same pairing. Ringtone, notification and alarm
 * actions pass through a write-settings step and then a storage-permission step, carrying
 * pendingRequestType and pendingTrackIndex across the callbacks.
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
 * Acts as click listener for the control bar and as item-click and context-menu listener for
 * AudioListAdapter, so every user action on the list or controls lands in this class.
 */
public class Audio515521 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * These menu group ids serve three purposes: onCreateContextMenu adds items under them,
	 * onContextItemSelected switches on them, and ensureStoragePermissionThenSet reuses them as
	 * runtime permission request codes.
	 */
	private static final int SET_AS_RINGTONE_MENU_ID = 1;
	private static final int SET_AS_NOTIFICATION_SOUND_MENU_ID = 2;
	private static final int SET_AS_ALARM_MENU_ID = 3;
	private static final int SHARE_MENU_ID = 4;

	/**
	 * Ids for the deprecated showDialog mechanism; onCreateDialog builds and onPrepareDialog fills
	 * or starts the matching dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_FETCH_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone request.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;

	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen and backs
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * Held so onPrepareDialog can fill the track-info layout and onSaveInstanceState can read its
	 * scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is saved under "GettingTrackInfo" so a recreated
	 * screen can restart the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last stream whose info fetch failed with code -1 or -3; isNewFailedUrl skips a
	 * new fetch for that URL. Volatile makes a write from any thread visible to later reads.
	 */
	volatile String lastFailedUrl;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification; cleared once the screen decides
	 * whether to auto-play track 0.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshSpinner runs before the options menu exists; onCreateOptionsMenu then
	 * shows the spinner and clears it.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the refresh action stays in the options menu; true for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheObserver cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks the accent color as not yet resolved; onCreate resolves it once.
	 */
	int accentColor = -1;
	/**
	 * -1 in this field and the next means no ringtone-type request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start at the same value and are overwritten by applyThemeColors, which onCreate
	 * calls.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is true between bindService and onStop, so onStart does not bind twice while
	 * a connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean currentTimeVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * wins over auto-playing track 0.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles this screen with the playback service once it connects: adopts or installs the
	 * playlist, refreshes the controls, then applies any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef via get(); the null checks below
			// allow for get() yielding null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// A service already paused on this list restarts the blinking time display, as the
			// Paused broadcast would.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds an equal list, the service's instance
					// replaces the local one, so both share the same current index and player
					// state, and the adapter is rebound to it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.pendingSeek = 0;
						audioService.setShouldResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.pendingSeek = 0;
					audioService.setShouldResume(false);
				}
				// A track index from the launching intent takes precedence over auto-playing track
				// 0. As in refreshPlaylistAdapter, it plays only when the service is stopped, or
				// paused on a different playlist. Both flags are cleared here, so a later reconnect
				// does not start playback again.
				boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn after the service is known, since currentRepeatMode and
			// currentShuffleMode can fall back to the service when no playlist is set.
			refreshPlaylistSelection();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, its cache files are merged and selected in that order, and
	 * only then does a CacheSyncTask start, because the task does nothing while audioCacheService
	 * is null.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Audio515521_cache.dat");
			cacheTask = new CacheSyncTask(Audio515521.this);
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	// toggles the current time on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time if currentTimeVisible is true, hides it otherwise, then
			// flips the flag. With the flag starting false, the first tick hides the time and the
			// second shows it again.
			if (currentTimeView != null) {
				if (currentTimeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays: it sets the seek bar and time text, then
	 * re-posts itself only while isPlaying is true, so the loop ends by itself on pause or stop.
	 * refreshPlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 still goes to the seek bar, but the text shows "0:00"
					// instead of a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio515521.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1 from a recycled row, are ignored so no track index below
		// zero reaches playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio515521");
	}

	/**
	 * Lower-cases the type name and appends "_event", giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioItem != null) {
			// Group 6 routes to the track-info branch of onContextItemSelected; it is only offered
			// when the item exists.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}

		// The ringtone entry is offered only on devices that report telephony.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(SET_AS_RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(SET_AS_NOTIFICATION_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(SET_AS_ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515521_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission moves on to the
		// storage-permission step with the stored request; a refusal drops it. The pending values
		// are kept on success because ensureStoragePermissionThenSet resets them itself.
		switch (requestCode) {
			case SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						ensureStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the local playlist to the service and starts it at the list's current
				// index, or 0 when there is no playlist, with player type 0.
				audioService.setPlaylist(playlist);
				audioService.pendingSeek = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio515521");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service holds this list, prev and next go to the service; otherwise only
			// the local current index moves and the list redraws, without starting playback.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, saving and announcing each change
			// through setShuffleMode.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
			// with its own toast.
			Playlist.RepeatMode mode = currentRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case SET_AS_RINGTONE_MENU_ID:
					// Setting a sound needs write-settings access first; without it the request is
					// stored and the system screen is offered, and with it the flow goes straight
					// to the storage-permission step.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(SET_AS_RINGTONE_MENU_ID, index);
						} else {
							requestWriteSettingsPermission(SET_AS_RINGTONE_MENU_ID, index);
						}
					}
					break;

				case SET_AS_NOTIFICATION_SOUND_MENU_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(SET_AS_NOTIFICATION_SOUND_MENU_ID, index);
						} else {
							requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_MENU_ID, index);
						}
					}
					break;

				case SET_AS_ALARM_MENU_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(SET_AS_ALARM_MENU_ID, index);
						} else {
							requestWriteSettingsPermission(SET_AS_ALARM_MENU_ID, index);
						}
					}
					break;

				case SHARE_MENU_ID:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// Shares the item's now-playing text; an empty result falls back
								// to a listening-to line naming the app.
								String details = buildNowPlayingText(audioItem);
								if (details.length() == 0) {
									details = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, details);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual info fetch.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(TRACK_INFO_FETCH_DIALOG);
						}
					}
					break;

				// Download-and-play for cacheable, non-live items: a play intent carrying track
				// index, playlist id, manager prefix and title is wrapped in a PendingIntent and
				// handed to the cache service, which receives it as the autoplay intent.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							// Two separate codes from IdGenerator keep the play and load
							// PendingIntents apart. PendingIntent.getService reuses an existing
							// token when both code and intent match, and with flags 0 it keeps the
							// old extras.
							int requestCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.garmezo.topsongsselenagomez.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_MANAGER_PREFIX", Audio515521_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.garmezo.topsongsselenagomez.extra.TITLE", title);
							}
							// A PendingIntent for the manager's load intent travels inside the
							// play intent, using its own request code from IdGenerator.
							Intent loadIntent = Audio515521_PlaylistManager.createLoadIntent(this, "Audio515521_playlist.json");
							playIntent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same URI and autoplay extras starts the service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent intent = new Intent("com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", true);
									intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio515521");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Plain download of a cacheable, non-live item, with autoplay false when the
				// service must be started by intent.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							AudioCacheService cacheService = audioCacheService;
							if (cacheService == null) {
								Intent intent = new Intent("com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null) {
						AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

				// Resets a track's stored position to 0. For the service's current track on this
				// list it also seeks to 0; for other tracks only the cached value changes, and
				// only when the cache service is bound. The list redraws only if a reset happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.pendingSeek = 0;
							audioService.setShouldResume(false);
							audioService.seekTo(0);
							AudioCacheService cacheService = audioCacheService;
							if (cacheService != null) {
								cacheService.setValue(playlist.getUri(index), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setValue(playlist.getUri(index), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 14:
				case 15:
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio515521");
					break;

				// Pause and stop from the menu act only on the service's current track of this
				// same list; other rows are ignored.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.pendingSeek = 0;
						audioService.setShouldResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.pendingSeek = 0;
						audioService.setShouldResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// Deletes the downloaded file through the bound cache service, or through a DELETE
				// intent when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							AudioCacheService cacheService = audioCacheService;
							if (cacheService != null) {
								cacheService.deleteDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.garmezo.topsongsselenagomez.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio515521_activity_title);

		// inflate the music controls and attach listeners
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the inflated layout with its own root id.
			stub.setInflatedId(-1);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		boolean restoringTrackInfo = false;
		// restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
		// progress, which later forces a zero max age on the playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation after a configuration change brings a saved state, and notification launches
		// set fromNotification, so neither auto-plays.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is already loading or expanding, no new request is made; the result
		// still arrives through PlaylistManagerReceiver.
		if (!Audio515521_PlaylistManager.isLoadingOrExpanding(this)) {
			// isExpandable decides whether the track list must be expanded. An expandable
			// list is loaded through the playlist manager and arrives later by broadcast; a plain
			// list is built here synchronously.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515521_track_types, R.array.Audio515521_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the expanded playlist
				long maxAge = (!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L); // milliseconds
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio515521/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio515521_track_files, R.array.Audio515521_track_titles, R.array.Audio515521_track_descriptions, R.array.Audio515521_track_types);
				resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the restored
			// playlistExpandable and needRefreshAction stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio515521_track_types, R.array.Audio515521_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio515521_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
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
				}

			case TRACK_INFO_FETCH_DIALOG: {
					final ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(id);
							}
						}
					});
					return progressDialog;
				}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshSpinner();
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
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// The blink would otherwise tick on for a screen that is gone.
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// show a little hint
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the list scroll position first, then asks the manager to rebuild the playlist
			// from resources.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio515521");
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Prefers the service's now-playing text when it is prepared, skipping the no-track
			// placeholder, and appends the current item's URI if shareable; e.g. "Song" and a
			// shareable URI give the listening-to line plus " " and the URI. Without a prepared
			// service the local current item is used, and an empty result names the app.
			case R.id.share:
				String details = "";
				String current = null;
				if (audioService != null && audioService.isPrepared()) {
					current = audioService.getNowPlayingText();
					if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
						details = getString(R.string.listening_to, current);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareableUrl()) {
						if (details.length() > 0) {
							details += " ";
						}
						details += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					details = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (details.length() == 0) {
					details = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, details);
				startActivity(sendIntent);
				handled = true;
				break;

			// These two cases leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each optional section (artist, album, year, stream info, description) has a
				// heading, a divider and a text view; all three are hidden when the value is null
				// or empty and shown otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out the
						// description; trackInfoScrollY holds the offset saved across recreation.
						ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView sv = scrollView;
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == TRACK_INFO_FETCH_DIALOG) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is fetched again only when its URL differs from the last failed
				// one; a repeat of that URL shows the dialog straight away with empty stream info.
				if (item.source.isLive()) {
					if (isNewFailedUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask.DownloadCallback infoCallback = new StreamInfoTask.DownloadCallback() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 record the URL as failed; other codes leave
								// lastFailedUrl unchanged.
								if (code == -3 || code == -1) {
									lastFailedUrl = url;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(infoCallback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					// The callback builds the basic info first, which blanks artist, album and
					// year, then overlays those three from the fetched info when it is non-null.
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_FETCH_DIALOG);
							fillTrackInfo(Audio515521.this, item, null);
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;
						try {
							String fileName = item.uri;
							// Asset paths join folder and file name: folder "music" and file
							// "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
							String folderName = playlist.folder;
							String path;
							if (folderName == null || "".equals(folderName)) {
								path = fileName;
							} else {
								path = folderName + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_FETCH_DIALOG);
										fillTrackInfo(Audio515521.this, item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						FileInfoTask remoteTask = new FileInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later message rather than inside its own prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_FETCH_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int menuItemId = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem(menuItemId);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeMenuItem = repeatModeMenu.findItem(menuItemId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_AS_RINGTONE_MENU_ID:
				// pendingTrackIndex is the track index stored before the request. Only a granted
				// first result counts; an empty result array sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_AS_NOTIFICATION_SOUND_MENU_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_AS_ALARM_MENU_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio515521_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // milliseconds
				loadPlaylistWithMaxAge(maxAge);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.garmezo.topsongsselenagomez.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// cacheServiceBound takes bindService's return value, so a failed bind is retried on
			// the next onStart.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garmezo.topsongsselenagomez.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio515521_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		// Dropping these view references makes the next refreshPlayerUi look them up again and,
		// with trackTitleView null, replace the title with the service's text.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryTextColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present: title "A", artist "B",
	 * year "2010" give "A (B, 2010)"; with only year "2010", "A (2010)". A shareable item gets " "
	 * and its URI appended; with no title only the URI is used. The result is always wrapped in
	 * the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the manager to load the saved playlist file with the given max age;
	 * PlaylistManagerReceiver handles the loaded and not-loaded replies.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.action.LOAD", null, this, Audio515521_PlaylistManager.class);
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515521_playlist.json");
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Static helper that writes straight into the activity's trackInfo fields. Artist, album and
	 * year are always blanked here, so callers with better data set them afterwards.
	 */
	static void fillTrackInfo(Audio515521 activity, AudioItem item, ShoutcastInfo result) {
		String shoutcastInfo = "";
		// The result is compared by reference with ShoutcastInfo.empty(). Both null and that
		// result show the title only.
		if (result == null || result == ShoutcastInfo.empty()) {
			activity.trackInfoTitle = item.title;
		} else {
			String lineEnd = System.getProperty("line.separator");
			// A non-empty stream name goes below the title after two line separators; otherwise
			// the title stands alone.
			activity.trackInfoTitle = (result.getName().length() > 0 ? item.title + lineEnd + lineEnd + result.getName() : item.title);
			shoutcastInfo = activity.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				lineEnd +
				activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
				lineEnd +
				activity.getString(R.string.metadata_peak_listeners, result.peakListeners) +
				lineEnd +
				activity.getString(R.string.metadata_max_listeners, result.maxListeners) +
				lineEnd +
				activity.getString(R.string.metadata_bitrate, result.bitrate);
		}
		activity.trackInfoShoutcast = shoutcastInfo;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch at once, then builds and shows the info dialog on the handler's
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metaData) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_FETCH_DIALOG);
					fillTrackInfo(Audio515521.this, item, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImageButton = findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and the service's list, then saves it under
	 * "PLAYLIST_MODE" and shows the message if any. The service's list is shuffled only when its
	 * order differs from the local one, so a list already in the same order is not reshuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(mode);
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
	 * Off and one-track modes use distinct icons; one-track and all-tracks are tinted with the
	 * active color, off with the inactive one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (mode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the mode on the service, the local list and under "REPEAT_MODE", where
	 * savedRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service holds
	 * this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();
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
	 * A cached file counts only while the cache service is bound and the path names an existing
	 * file.
	 */
	private static boolean isFileCached(Audio515521 activity, String fileName) {
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Null counts as not new, so no fetch is started for a missing URL.
	 */
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	/**
	 * Stores the request, then asks before opening the system write-settings screen for this
	 * package; the answer returns through onActivityResult with SETTINGS_REQUEST_CODE. Any other
	 * button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int requestedIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = requestedIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garmezo.topsongsselenagomez"));
						startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						break;

					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	// brings the given playlist in line with the one the service is playing
	private static void syncPlaylistFromService(Audio515521 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkIntegrity();
				// When the service holds a different instance, it must be the same list or the
				// method returns without handing anything over. The service's current track is
				// then located in the new list, by item and then by URI, and becomes its current
				// index if valid.
				if (!servicePlaylist.isSameInstance(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOfItem(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied onto the list before the list is given to
				// the service.
				playlist.playerState = activity.audioService.getPlayerState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.pendingSeek = 0;
		}
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
	 * toasts.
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
	 * With -1 the active color comes from the toolbar theme's primary text color; if the theme
	 * attribute resolves to 0, activeColor keeps its previous value. The inactive color is then
	 * derived from the active one when the theme is available.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapTheme(this, themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, themeResId), activeColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones; each failure shows its own toast. Success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setAsRingtoneOrSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.garmezo.topsongsselenagomez.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local current index even when playback cannot start. Playback needs both a row at
	 * that position and a service; if the service is not bound, it is bound with the play intent
	 * and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingSeek = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garmezo.topsongsselenagomez.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view lets refreshPlayerUi replace the title with the new track's
			// text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	/**
	 * statusText keeps the shown title so it survives recreation and can be compared with the
	 * no-track placeholder.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registers a playlist built with the current modes and no tracks as the manager's current
	 * list, then asks the manager to expand it from the four resource arrays and save the result.
	 * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515521_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio515521/playlist_0";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.playlistId = getClass().getName();
		Audio515521_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515521_track_files);
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515521_track_titles);
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515521_track_descriptions);
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515521_track_types);
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515521_playlist.json");
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or rebinds it, restores the scroll position, then applies
	 * auto-play under the rule used on service connect: with autoPlayTrack 3 and a stopped
	 * service, track 3 plays.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515521));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without pending auto-play the method returns here, leaving autoPlayPending
				// untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.garmezo.topsongsselenagomez.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saved preferences win; since savedRepeatMode falls back to OFF when the key is absent, the
	 * playlist and service fallbacks apply only when preferences are unavailable.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();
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

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = savedShuffleMode();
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
	 * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, default 0, as written by
	 * saveListState.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// With no fully visible row the result is -1, stored as 0 so restoreListPosition
			// scrolls to the top.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Static helper that looks up the seek bar if needed, then shows position 0 and "0:00".
	 */
	private static void resetSeekBarDisplay(Audio515521 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * The gate for most UI updates: true only with a service and a local list that reports the
	 * service's list as the same playlist.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item yet, the request is remembered in startProgressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	/**
	 * Looks up the seek bar again on every call. While the service holds this list, it fills
	 * duration, position, time texts and title, starts the one-second updater when playing, and
	 * installs a seek listener; otherwise it resets the whole control bar to the no-track state.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is held or the current text is
					// missing or the no-track placeholder, so an error message already shown
					// stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still holds this list; the time
				// text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager takes the list through its static setter before the SAVE intent starts, so the
	 * list must be set first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.action.SAVE", null, this, Audio515521_PlaylistManager.class);
		intent.putExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME", "Audio515521_playlist.json");
		Audio515521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistSelection() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	private void resetTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void ensureStoragePermissionThenSet(int requestCode, int requestedIndex) {
		// pendingRequestType holds the menu group id (1 to 3), which doubles as the runtime
		// permission request code. pendingTrackIndex holds the track index. -1 in both means
		// nothing is pending.
		pendingRequestType = requestCode;
		pendingTrackIndex = requestedIndex;
		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one; otherwise the permission is requested directly, and the result arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The rationale dialog reads pendingRequestType at click
								// time, so it must still be set when the user answers.
								ActivityCompat.requestPermissions(Audio515521.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case SET_AS_RINGTONE_MENU_ID:
					setAsRingtoneOrSound(requestedIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_AS_NOTIFICATION_SOUND_MENU_ID:
					setAsRingtoneOrSound(requestedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_AS_ALARM_MENU_ID:
					setAsRingtoneOrSound(requestedIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared only on the direct path; the request paths clear the pair when their answer
			// arrives.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts onto the control bar; every broadcast is ignored while the
	 * service holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.garmezo.topsongsselenagomez.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.STATE");
				intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				// Paused starts the blinking time; Stopped resets the bar and blanks the title
				// unless it already shows the placeholder; Preparing shows the new title and the
				// pause button; Playing does a full refresh.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					case Stopped:
						resetSeekBarDisplay(Audio515521.this);
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garmezo.topsongsselenagomez.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.garmezo.topsongsselenagomez.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			} else if ("com.garmezo.topsongsselenagomez.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. A stopped service turns any other
				// text into an empty title, unless the placeholder is already showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlayerState playerState = audioService.getPlayerState();
					if (playerState == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.garmezo.topsongsselenagomez.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garmezo.topsongsselenagomez.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives playlist manager results: loaded and expanded lists replace the local one, a failed
	 * load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = true;
				// The service counts as playing this list unless it is absent or holds a different
				// non-null list; with a service but no list yet, the new list is still handed over
				// below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playing = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The new list takes the modes read before the swap, is reconciled with the
				// service's current track, then bound to the adapter. After a load it is also
				// saved back, and the player UI and pause blink are refreshed.
				Playlist fullPlaylist = Audio515521_PlaylistManager.getCurrentPlaylist();
				if (fullPlaylist != null) {
					playlist = fullPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistFromService(Audio515521.this, playlist);

					refreshPlaylistAdapter();
					refreshPlaylistSelection();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isServicePlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playing = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist fullPlaylist = Audio515521_PlaylistManager.getCurrentPlaylist();
				if (fullPlaylist != null) {
					playlist = fullPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistFromService(Audio515521.this, playlist);

					refreshPlaylistAdapter();
					refreshPlaylistSelection();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideRefreshSpinner();
			} else if ("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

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
	 * Reconciles each track's cache entry with the files on disk and with the service's playback
	 * state, off the UI thread. The result is a Boolean that is true when any entry changed, which
	 * makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
				if (cacheService != null) {
					boolean canCache = ConnectionUtils.isCachingEnabled();
					boolean canAutoDownload = ConnectionUtils.isDownloadAllowed();
					AudioService service = activity.audioService;
					boolean playing = false;
					if (service != null) {
						playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// When the service plays another list, playingItem is AudioItem.empty().
						// isCurrentItem is only acted on when playing is true.
						AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int count = activity.playlist.size();
						for (int i = 0; i < count; i++) {
							if (!isCancelled()) {
								AudioItem audioItem = activity.playlist.getItem(i);
								if (audioItem != null) {
									String fromUri = audioItem.uri;
									boolean isCurrentItem = audioItem.isSameAs(playingItem);
									if (activity.audioCacheService.hasItem(fromUri)) {
										CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
										// Entries marked cached lose that mark when caching is off
										// or the file is gone. Entries in DOWNLOADED state without
										// the mark gain it if the file exists, or fall back to
										// NONE.
										if (cacheItem.cached) {
											if (!(canCache && Audio515521.isFileCached(activity, cacheItem.path))) {
												activity.audioCacheService.setDownloaded(fromUri, false);
												changed = true;
											}
										} else {
											if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
												if (canCache && Audio515521.isFileCached(activity, cacheItem.path)) {
													activity.audioCacheService.setDownloaded(fromUri, true);
												} else {
													activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
												}
												changed = true;
											}
										}
										CacheItem.CacheState state = cacheItem.state;
										// A QUEUED, cacheable, non-live item starts downloading
										// when auto-download is allowed. Otherwise a PLAYING or
										// STREAMING entry that is not the service's current track
										// on this list is set to STOPPED.
										if (!canAutoDownload || state != CacheItem.CacheState.QUEUED) {
											if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
												if (!playing || !isCurrentItem) {
													activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
													changed = true;
												}
											}
										} else if (audioItem.isCacheable()) {
											if (!audioItem.source.isLive()) {
												activity.audioCacheService.downloadFile(audioItem.uri);
											}
										}
									}
									// The service's current track on this list takes STREAMING or
									// PLAYING while it plays, PAUSED while paused, and keeps its
									// state when stopped.
									if (playing && isCurrentItem) {
										if (activity.audioService.isPlaying()) {
											if (activity.audioService.isStreaming()) {
												activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
											} else {
												activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
											}
											changed = true;
										} else if (activity.audioService.isPaused()) {
											activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
											changed = true;
										}
									}
								}
							} else {
								break;
							}
						}
					} else {
						int count = activity.playlist.size();
						for (int i = 0; i < count; i++) {
							if (!isCancelled()) {
								AudioItem audioItem = activity.playlist.getItem(i);
								if (audioItem != null) {
									String fromUri = audioItem.uri;
									if (activity.audioCacheService.hasItem(fromUri)) {
										CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
										if (cacheItem.cached) {
											if (!(canCache && Audio515521.isFileCached(activity, cacheItem.path))) {
												activity.audioCacheService.setDownloaded(fromUri, false);
												changed = true;
											}
										} else {
											if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
												if (canCache && Audio515521.isFileCached(activity, cacheItem.path)) {
													activity.audioCacheService.setDownloaded(fromUri, true);
												} else {
													activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
												}
												changed = true;
											}
										}
									}
								}
							} else {
								break;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		CacheSyncTask(Audio515521 activity) {
			this.activity = activity;
		}

		Audio515521 activity;
	}
}
