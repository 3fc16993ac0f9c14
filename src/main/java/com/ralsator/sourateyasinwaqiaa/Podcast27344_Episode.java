/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, AudioService and AudioCacheService. onStart resolves the playlist
 * and track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them, so the service references are non-null only between those
 * calls and every use is null-checked. Play and pause buttons, a context menu and an options menu
 * turn user actions into direct service calls or start-service intents, choosing between local or
 * asset playback, a cached copy, streaming or downloading. Broadcasts about player state,
 * position, downloads and cache status flow back into the seek bar, time labels, status text,
 * download progress bar and menu visibility, with per-file events filtered to the displayed
 * track's URI.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast27344_Episode extends AndromoActivity {

	/**
	 * -1 means the parent activity index has not been looked up yet.
	 */
	int parentActivityIndex = -1;
	/**
	 * Index into playlist of the episode on screen; stays -1 until showTrack accepts an index that
	 * has an item, and is saved under "Track" so a recreated activity reopens the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share entry from the inflated menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and the Play context entry; onStart reloads it from
	 * PodcastPreferences every time, so the STREAM default only applies before the first onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Comes from Podcast27344_PlaylistManager or, when the bound AudioService holds a matching
	 * playlist, is replaced by the service's own instance so both share current index and state.
	 */
	private Playlist playlist;
	/**
	 * Static, so one checker serves every instance of this screen; used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Runs the delayed status refresh posted after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * ARGB tint for the control icons and labels; applyToolbarColor overwrites it from the toolbar
	 * theme or the palette swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * Background of the media toolbar and episode header, set only when a swatch colour other than
	 * -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * One listener instance each, reused when updatePlayPauseButtons swaps the handler on the
	 * buttons area.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Captured in onCreateOptionsMenu; null until the menu exists, which is why every visibility
	 * update checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily with findViewById and cached; seekBar and statusView are cleared in onStop
	 * so they are looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private ProgressBar downloadProgress;

	/**
	 * Set by the service connections and cleared on disconnect or onStop; the pending flags record
	 * a bindService call that has not connected yet, so onStart does not bind a second time.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean audioBound;
	private boolean cacheBound;
	private boolean audioBindPending;
	private boolean cacheBindPending;
	/**
	 * In-process broadcast bus used to register and unregister the three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Static flag shared by all instances; when false the Download and Download-and-Play context
	 * entries and the download menu items stay hidden.
	 */
	private static boolean downloadEnabled;

	/**
	 * Runs when AudioService connects: records the service, refreshes the seek bar, then
	 * reconciles this screen's playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference whose get() can return null; in that case the
			// connection is ignored and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null)
				return;
			audioBound = true;

			setupSeekBar();

			if (playlist != null) {
				Playlist pl = audioService.getPlaylist();
				// The service has nothing queued, so it takes this playlist and player type 2, the
				// value this screen passes in all of its intents.
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// Same playlist content: adopt the service's instance so the current index
					// seen here is the one the service advances.
					if (playlist.matches(pl))
						playlist = pl;
					else {
						// A different playlist is swapped in only while the service is not
						// preparing, playing or paused, so active playback started elsewhere keeps
						// running.
						if (pl.playerState != AudioService.State.Preparing
								&& pl.playerState != AudioService.State.Playing
								&& pl.playerState != AudioService.State.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Rebuilds the options menu so items that depend on the binding, such as
				// go-to-current-track, are recalculated.
				supportInvalidateOptionsMenu();

				// When the service is paused on exactly the item shown, the time label starts
				// blinking just as a Paused broadcast would make it.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getState() == AudioService.State.Paused) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null && current.isSameItem(audioService.getCurrentItem()))
						startBlinking();
				}
				return;
			}

			// With no playlist yet, the service's playlist is adopted only if player type is 2 and
			// its owner matches this class by full name or by containing ownerName; then its
			// current track is shown.
			Playlist pl = audioService.getPlaylist();
			if (pl != null && pl.size() > 0) {
				if (audioService.playerType == 2) {
					String className = Podcast27344_Episode.this
							.getClass().getName();
					if (className.equals(pl.ownerClassName)
							|| className.contains(pl.ownerName)) {
						playlist = pl;
						Podcast27344_Episode.this.showTrack(playlist
								.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};
	/**
	 * Runs when AudioCacheService connects: loads the cache files, shows the cache status of the
	 * displayed track and restores its saved position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService == null)
				return;

			// Loads the shared audio_cache.dat and selects the per-podcast file; onStart repeats
			// the same pair when the service is already bound.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectFile("Podcast27344_cache.dat");
			if (playlist != null) {
				AudioItem current = playlist.getItem(trackIndex);
				if (current != null) {
					Podcast27344_Episode.this.refreshCacheStatus(current.uri);

					// Saved progress is restored only when the audio service is not already on
					// this track, since setupSeekBar then shows the live position instead.
					boolean isAtRightPos = false;
					if (audioService != null)
						isAtRightPos = playlist.matches(audioService
								.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
					if (!isAtRightPos)
						Podcast27344_Episode.this.restoreSavedProgress(current.uri);
				}

				// Download, cancel and delete visibility depend on cache state, which is known
				// only from this point.
				Podcast27344_Episode.this.updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Colour -1 means derive the text colour from the toolbar_theme attribute; if that attribute
	 * resolves to 0 the previous textColor is kept. The result tints the play and pause icons and
	 * the time, status, track and date labels.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getColorScheme(
						Podcast27344_Episode.this,
						toolbarThemeId));
			}
		} else
			textColor = color;

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(textColor);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(textColor);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(textColor);
		TextView nowPlayingText = (TextView) findViewById(R.id.track_text);
		if (nowPlayingText != null)
			nowPlayingText.setTextColor(textColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(textColor);
	}

	/**
	 * Chooses how to play trackIndex: local files and assets play directly; remote files play the
	 * cached copy if present, stream in STREAM mode, and otherwise start a download. Each playing
	 * path sends a PLAY intent carrying track index, player type 2 and the seek bar position, and
	 * records that position in the cache so it survives restarts. Example: a remote, uncached item
	 * in a download mode with the seek bar at 42000 stores 42000 as the cache index and queues the
	 * download.
	 */
	private void startPlayback(PlaybackMode playMode) {
		if (this.playlist != null) {
			// An index with no playlist entry does nothing.
			if (!playlist.isValidIndex(trackIndex))
				return;
			// The bound service gets this playlist and foreground mode before the PLAY intent
			// arrives, so the index in that intent refers to this playlist.
			if (this.audioService != null) {
				this.audioService.setPlaylist(playlist);
				this.audioService.playerType = 2;
				this.audioService.setForegroundMode(true);
			}
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null) {

				// Local and asset items need no cache check; their status is set to PLAYING right
				// away.
				if (current.isLocalFile() || current.isAsset()) {
					Intent startupIntent = new Intent(
							"com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					startupIntent.putExtra(
							"com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
					startupIntent
							.putExtra(
									"com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE",
									2);
					int position = getSeekProgress();
					startupIntent.putExtra(
							"com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO", position);

					if (this.audioCacheService != null)
						this.audioCacheService.setCacheIndex(
								current.uri, position);

					this.updateStatusText(CacheItem.Status.PLAYING);

					startPlaybackService(startupIntent);
					return;
				} else if (current.type.isLiveStream())
					;
				else if (current.isRemoteFile()) {
					// Remote files need the cache service to know whether a copy exists; without
					// it only an error toast is shown.
					if (audioCacheService != null) {
						// See if it's cached
						boolean cached = audioCacheService
								.isDownloaded(current.uri);
						// A cached copy is played whatever the mode; the label reads STREAMING
						// only if the service is still streaming this same file, otherwise
						// PLAYING.
						if (cached) {
							Intent startupIntent = new Intent(
									"com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null,
									getApplicationContext(),
									AudioService.class);
							startupIntent.putExtra(
									"com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX",
									trackIndex);
							startupIntent
									.putExtra(
											"com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE",
											2);
							int position = getSeekProgress();
							startupIntent.putExtra(
									"com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO",
									position);

							this.audioCacheService.setCacheIndex(
									current.uri, position);

							this.updateStatusText(audioService != null
									&& isCurrentFile(audioService
											.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheItem.Status.STREAMING
									: CacheItem.Status.PLAYING);
							startPlaybackService(startupIntent);
							return;

						}
						// STREAM mode plays from the network; the label reads PLAYING only when
						// the service is already playing a cached copy of this same file.
						if (playMode == PlaybackMode.STREAM) {
							Intent startupIntent = new Intent(
									"com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							startupIntent.putExtra(
									"com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
							startupIntent
									.putExtra(
											"com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE",
											2);
							int position = getSeekProgress();
							startupIntent.putExtra(
									"com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO", position);

							this.audioCacheService.setCacheIndex(
									current.uri, position);

							this.updateStatusText(audioService != null
									&& isCurrentFile(audioService
											.getCurrentItem().uri)
									&& audioService.isPlayingCachedFile() ? CacheItem.Status.PLAYING
									: CacheItem.Status.STREAMING);

							startPlaybackService(startupIntent);

							return;
						}

						// Any other mode downloads instead of playing, and only when the cache
						// status is not already queued, downloading, downloaded or playing.
						if (canDownload(current.uri)) {
							String fromUri = current.uri;
							if (fromUri != null && fromUri.length() > 0) {
								if (NetworkPolicy.isExternalStorageAvailable()) {
									// The current seek position is stored first so playback of the
									// downloaded file can resume there.
									this.audioCacheService.setCacheIndex(
											current.uri,
											getSeekProgress());
									// A false return means the download could not be queued,
									// reported by toast.
									boolean show = this.audioCacheService.startDownload(
											fromUri, true);
									if (!show) {
										Toast toast = Toast
												.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG);
										toast.show();
									}
								} else {
									Toast toast = Toast
											.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					} else {
						Toast toast = Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG);
						toast.show();

					}
				}
			}
		}
	}

	/**
	 * Starts the service before binding so it runs as a started service, not only as a bound one;
	 * an existing binding just refreshes the seek bar.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the surrounding buttons area
	 * performs the action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseListener
					: playListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Null and empty are rejected first, so the empty string getCurrentFile returns when no track
	 * is shown never counts as a match.
	 */
	private boolean isCurrentFile(String currentFile) {
		return currentFile != null && currentFile.length() > 0
				&& currentFile.equals(getCurrentFile());
	}

	/**
	 * True when the service holds a matching playlist and sits on the displayed index;
	 * isPlayingPlaylist below drops the index check, and isCurrentTrack compares only the
	 * playlist's own current index.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * False without the cache service; otherwise true for every status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, PAUSED, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheItem.Status s = audioCacheService
				.getStatus(currentFile);
		return s != CacheItem.Status.QUEUED
				&& s != CacheItem.Status.DOWNLOADING
				&& s != CacheItem.Status.DOWNLOADED
				&& s != CacheItem.Status.PLAYING;
	}

	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheItem.Status s = audioCacheService
				.getStatus(currentFile);
		return s == CacheItem.Status.QUEUED
				|| s == CacheItem.Status.DOWNLOADING;
	}

	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheItem.Status s = audioCacheService
				.getStatus(currentFile);
		return s == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * Pauses only when the service is on the displayed track; the cache status is set to PAUSED
	 * before the PAUSE intent so the status survives in the cache file.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isAtRightPos = playlist.matches(audioService
					.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
			if (isAtRightPos) {
				if (audioCacheService != null)
					audioCacheService.setStatus(this.getCurrentFile(),
							CacheItem.Status.PAUSED);

				Intent startupIntent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(startupIntent);

			}
		}
	}

	private SeekBar getSeekBar() {
		if (this.seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		SeekBar seekBar = getSeekBar();
		return seekBar != null ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message) {
		if (this.statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}

	/**
	 * Returns "" instead of null when there is no playlist or no item at trackIndex; callers
	 * compare against it with equals.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null)
				return current.uri;
		}
		return "";
	}

	/**
	 * STOPPED and READY clear the label; every other status shows its own label text.
	 */
	private void updateStatusText(CacheItem.Status s) {
		if (this.statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			if (s == CacheItem.Status.STOPPED || s == CacheItem.Status.READY)
				statusView.setText("");
			else
				statusView.setText(s.getLabel(this));
		}
	}

	private void refreshCacheStatus(String currentFile) {
		if (audioCacheService != null)
			updateStatusText(audioCacheService
					.getStatus(currentFile));
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The cache index is a position in milliseconds; 0 or less leaves the seek bar and time label
	 * unchanged.
	 */
	private void restoreSavedProgress(String currentFile) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getCacheIndex(currentFile);
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					String text = FormatUtils.formatMilliseconds(progress);
					setCurrentTime(text);
				}
			}
		}
	}

	/**
	 * Visible only when bound, a track is shown, the service plays this playlist and its current
	 * index differs from the one displayed; the menu is invalidated only on an actual change.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean checkVisible = audioService != null && trackIndex != -1
					&& isPlayingPlaylist() && !isCurrentTrack();
			if (isVisible != checkVisible) {
				gotoCurrentItem.setVisible(checkVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String s) {
		if (this.timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	private void setTotalTime(String s) {
		if (this.timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(s);
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only when one of
	 * them changed, avoiding repeated rebuilds from frequent progress broadcasts. Here cancel is
	 * shown only while DOWNLOADING, whereas onPrepareOptionsMenu also shows it for QUEUED and
	 * additionally requires downloadEnabled.
	 */
	private void updateMenuItems() {
		boolean menuUpdateRequired = false;
		if (audioCacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();
			AudioItem current = playlist.getItem(trackIndex);
			// Downloadable means a remote item with no completed copy; delete is offered in the
			// opposite case.
			boolean downloadable = (current != null && current.isRemoteFile() && !audioCacheService
					.isDownloaded(currentFile));
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean checkVisible = (downloadable && canDownload(currentFile));
				if (isVisible != checkVisible) {
					downloadItem.setVisible(checkVisible);
					menuUpdateRequired = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean checkVisible = (downloadable && isDownloading(currentFile));
				if (isVisible != checkVisible) {
					cancelDownloadItem.setVisible(checkVisible);
					menuUpdateRequired = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean checkVisible = (current != null && current.isRemoteFile() && audioCacheService
						.isDownloaded(getCurrentFile()));
				if (isVisible != checkVisible) {
					deleteItem.setVisible(checkVisible);
					menuUpdateRequired = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuUpdateRequired = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuUpdateRequired = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuUpdateRequired = true;
			}
		}
		if (menuUpdateRequired)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Makes index the displayed episode and fills title, position, date, description, cache
	 * status, saved progress and duration; an index with no item leaves the screen and trackIndex
	 * unchanged.
	 */
	private void showTrack(int trackIndex) {
		if (this.playlist != null) {
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null) {
				this.trackIndex = trackIndex;
				String title = current.title;
				String description = current.description;
				String date = "";
				// An empty date leaves date as "", which hides the date row below.
				if (current.date == null || current.date.length() <= 0)
					;
				else {
					// Parsed dates are shown relative to now at minute resolution with abbreviated
					// units; a date the parser cannot read is shown as its raw string.
					Date published = DateParser.parse(current.date);
					Date today = new Date();
					if (published != null)
						date = DateUtils.getRelativeTimeSpanString(
								published.getTime(), today.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					else
						date = current.date;
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);

				textView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && this.playlist != null) {
					// The counter is 1-based: index 2 in a 5-item playlist is shown as item 3 of 5
					// through the x_of_y string.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1,
							playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (date == null || date.length() <= 0) {
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(description != null ? description
							: getString(R.string.no_description));

				// Artist line
				String artistLine = "";

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if (artistLine.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(artistLine);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				refreshCacheStatus(current.uri);
				CacheItem.Status status = getCacheStatus(current.uri);
				// The download bar stays only while this item is downloading; any other status
				// hides it.
				if (status != CacheItem.Status.DOWNLOADING)
					hideDownloadProgress();
				restoreSavedProgress(current.uri);
				// Item duration is in seconds while the seek bar works in milliseconds: a
				// 300-second episode gets max 300000 and a label from formatSeconds(300).
				if (current.duration > 0) {
					setTotalTime(FormatUtils.formatSeconds(current.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
						seekBar.setMax(current.duration * 1000);
				}

				updateGotoCurrentItem();
				updateMenuItems();
				updateControls();

				String activityTitle = getActivityTitleForAnalytics();
				String activitySource = "Podcast ("
						+ AppHelper.getActivityLabel(this,
								parentActivityIndex) + ")";

			}
		}
	}

	/**
	 * Menu group 0 and order 0; the id check prevents duplicates when several conditions in
	 * onCreateContextMenu add the same entry.
	 */
	private static void addMenuItem(final ContextMenu menu, int itemId, int textId) {
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, textId);
	}

	private CacheItem.Status getCacheStatus(String reference) {
		return audioCacheService != null ? audioCacheService
				.getStatus(reference) : CacheItem.Status.NONE;
	}

	/**
	 * A NONE status, or no cache service, falls back to resolvedStatus, so an uncached stream
	 * reads PLAYING or STOPPED while a cached one shows its cache status.
	 */
	private CacheItem.Status resolveCacheStatus(String currentFile, CacheItem.Status resolvedStatus) {
		CacheItem.Status s = audioCacheService != null ? audioCacheService
				.getStatus(currentFile) : CacheItem.Status.NONE;
		return s != CacheItem.Status.NONE ? s : resolvedStatus;
	}

	/**
	 * normalColor -1 leaves the toolbar and header backgrounds unchanged; lightColor is passed on,
	 * where -1 again means use the toolbar theme text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int normalColor, int lightColor) {
		if (normalColor != -1) {
			toolbarColor = normalColor;
			LinearLayout mediaToolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaToolbar != null)
				mediaToolbar.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(lightColor);
		
	}

	/**
	 * Hooks for AndromoActivity: analytics title and type, detail-screen and toolbar settings, and
	 * the parent class names and reachability used for up navigation.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27344_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Brings the buttons, blinking and status text in line with the service's current state, using
	 * the same per-state rules as the STATE_CHANGED handler in AudioServiceReceiver.
	 */
	private void updateControls() {
		if (this.audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.State playerState = audioService.getState();
			CacheItem.Status status;
			if (playerState == AudioService.State.Playing) {
				setupSeekBar();
				stopBlinking();
				status = resolveCacheStatus(getCurrentFile(),
						CacheItem.Status.PLAYING);
				updateStatusText(status);
			} else if (playerState == AudioService.State.Paused) {
				startBlinking();
				status = CacheItem.Status.PAUSED;
				updateStatusText(status);
			} else if (playerState == AudioService.State.Stopped) {
				resetProgress();
				stopBlinking();
				status = resolveCacheStatus(getCurrentFile(),
						CacheItem.Status.STOPPED);
				updateStatusText(status);
			} else if (playerState == AudioService.State.Preparing) {
				stopBlinking();
				// While preparing, "buffering" appears only for a remote item with no cached copy,
				// since a cached file loads from storage.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isRemoteFile()) {
						boolean isCached = false;
						if (audioCacheService != null)
							isCached = audioCacheService.isDownloaded(playlistItem.uri);
						if (!isCached)
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Fallback used when playback stops or a state event is for another track.
	 */
	private void resetProgress() {
		if (this.seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again because onStop clears the field. When the service is
	 * prepared on this track the bar shows live duration and position and, while playing,
	 * schedules progressUpdater one second later; otherwise it shows the position saved in the
	 * cache, or 0.
	 */
	private void setupSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			boolean isAtRightPos = playlist != null
					&& playlist.matches(audioService
							.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isAtRightPos) {
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if (position > 0) {
					this.seekBar.setProgress(position);
					String time = FormatUtils.formatMilliseconds(position);
					setCurrentTime(time);
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = this.audioService.getDuration();
				setTotalTime(duration > 0 ? FormatUtils
						.formatMilliseconds(duration) : "0:00");

				if (this.audioService.isPlaying())
					this.seekBar.postDelayed(this.progressUpdater, 1000);
			} else {
				AudioItem currentItem = playlist != null ? playlist
						.getItem(trackIndex) : null;
				if (this.audioCacheService != null && currentItem != null) {
					// Restore saved progress for current item
					int progress = audioCacheService
							.getCacheIndex(currentItem.uri);
					if (progress > 0) {
						this.seekBar.setProgress(progress);
						String text = FormatUtils.formatMilliseconds(progress);
						setCurrentTime(text);
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					this.seekBar.setProgress(0);
			}
			// A new listener is installed on each call, replacing the old one.
			this.seekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Programmatic updates from the updater and broadcasts pass fromUser
							// false and are ignored, so they do not seek the player back.
							if (fromUser) {
								if (audioService != null) {
									boolean isAtRightPos = playlist != null
											&& playlist
													.matches(audioService
															.getPlaylist())
											&& audioService.currentTrackIndex == trackIndex;
									// The player seeks only when it is on this track, but the time
									// label and the cached position update either way, so a drag
									// before playback sets the start point.
									if (isAtRightPos)
										audioService
												.seekTo(progress);
									setCurrentTime(FormatUtils
											.formatMilliseconds(progress));

									if (audioCacheService != null) {
										String currentFile = getCurrentFile();
										audioCacheService
												.setCacheIndex(currentFile,
														progress);
									}
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

					});

			// Pause is shown only while the service plays this exact track; playback of another
			// track shows play here.
			updatePlayPauseButtons(this.audioService.isPlaying() ? isAtRightPos
					: false);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Needs both the timer and the label; the label is forced visible because blinking may have
	 * stopped it in the invisible phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && this.timeCurrentView != null) {
			blinkTimer.stop();

			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 14:
			// Stream
			this.startPlayback(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();

			return true;
		case 15:
			// Play
			this.startPlayback(playerMode);
			getActivityTitleForAnalytics();

			return true;
		case 16:
			// Pause
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
		case 17:
			// Stop
			if (isPlayingPlaylist()) {
				Intent startupIntent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.STOP",
						null, Podcast27344_Episode.this
								.getApplicationContext(), AudioService.class);
				startService(startupIntent);
			}

			return true;
		case 18:
			// Start from Beginning
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);

				if (this.audioCacheService != null && playlist != null) {
					// The position reset goes to the playlist's current item, the one the service
					// is playing, while the seek bar resets only if that is also the displayed
					// track.
					AudioItem current = playlist.getCurrentItem();
					if (current != null)
						audioCacheService.setCacheIndex(current.uri, 0);
				}
				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 11:
			// Download and Play
			if (playlist != null) {
				AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
				if (currentPlaylistItem != null) {
					// A fresh notification id per request, used in the pending intent that starts
					// playback once the download finishes.
					int notifId = NotificationIds.nextId();
					PendingIntent startupIntent = Podcast27344.buildPlayPendingIntent(this,
							playlist, trackIndex,
							currentPlaylistItem.title, notifId);

					// When bound, the cache service is called directly; otherwise a DOWNLOAD
					// intent carries the same URI, autoplay flag and pending intent so the service
					// can start playback on completion.
					if (audioCacheService != null)
						audioCacheService.startDownload(this.getCurrentFile(), false, true,
								startupIntent);
					else {
						Intent downloadIntent = new Intent(
								"com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI",
								this.getCurrentFile());
						downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY",
								true);
						downloadIntent.putExtra(
								"com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT",
								startupIntent);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			// Download
			if (audioCacheService != null)
				audioCacheService.startDownload(this.getCurrentFile(), false);
			else {
				Intent downloadIntent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI",
						this.getCurrentFile());
				downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case 13:
			// Cancel Download
			if (audioCacheService != null)
				audioCacheService.cancelDownload(this.getCurrentFile());
			return true;
		case 19:
			// Delete
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(this.getCurrentFile());
			else {
				Intent deleteIntent = new Intent(
						"com.ralsator.sourateyasinwaqiaa.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI",
						this.getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the layout, buttons and context menus, finds the parent activity index, restores the
	 * saved track, loads the banner ad and routes volume keys to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast27344_activity_title);

		// The stub is replaced by episode_controls; NO_ID lets the inflated view keep the id from
		// its own layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);

			View v = controlsStub.inflate();
			if (v == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Play, pause and the buttons area all open the same context menu on long press.
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The parent index is looked up once and reused for the analytics label in showTrack.
		if (parentActivityIndex == -1)
			parentActivityIndex = AppHelper.getActivityIndex(this, "com.ralsator.sourateyasinwaqiaa.Podcast27344");

		if (savedInstanceState != null) {
			// getInt returns 0 if "Track" was never written; showTrack here needs an existing
			// playlist, so otherwise onStart shows the restored index.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Runs only when a playlist is already present and no track was restored; the intent's
		// TRACK_INDEX then selects the episode.
		if (playlist != null && trackIndex == -1) {
			// Get the data from the intent
			Intent detailsIntent = getIntent();
			if (detailsIntent != null) {
				int selectedTrackIndex = detailsIntent.getIntExtra(
						"TRACK_INDEX", -1);
				playlist = Podcast27344_PlaylistManager
						.getCurrentPlaylist();
				showTrack(selectedTrackIndex);
			}
		}
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyToolbarColor to take the text colour from the toolbar theme until a
		// palette swatch arrives.
		applyToolbarColor(-1);

	}

	/**
	 * Builds the long-press menu from current state; without the cache service or a playlist it
	 * shows only the header. Entries for a playable item differ from those for a downloadable one.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = (currentItem != null && currentItem.isRemoteFile() && !audioCacheService
					.isDownloaded(getCurrentFile()));
			// A local item or a remote item already downloaded offers play, plus pause and stop
			// when the service is playing or paused on this track.
			if (!downloadable) {

				if (audioService == null) {
					// isPlayingCurrentTrack returns false when audioService is null, so this
					// branch always adds Play.
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if ((isPlayingCurrentTrack() && (audioService.isPlaying() || audioService
							.isPaused())))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Remote items not yet downloaded offer downloads only when downloadEnabled and
				// canDownload allow.
				if (Podcast27344_Episode.downloadEnabled) {
					boolean useDownload = canDownload(getCurrentFile());
					if (useDownload) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = true;
				if (audioCacheService != null) {
					CacheItem.Status s = audioCacheService.getStatus(this.getCurrentFile());
					canStream = !(s == CacheItem.Status.STREAMING
							|| s == CacheItem.Status.DOWNLOADING
							|| s == CacheItem.Status.DOWNLOADED
							|| s == CacheItem.Status.PLAYING || s == CacheItem.Status.PAUSED);
				}
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);

			}

			// Start From Beginning
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.isDownloaded(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);

		}
	}

	/**
	 * Keeps references to the four items whose visibility changes later; share is removed entirely
	 * when disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (this.shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Reuses this instance for a new episode selection: refreshes the playlist from the manager,
	 * keeping the old one if the manager returns null, and shows TRACK_INDEX when present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast27344_PlaylistManager
					.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectedTrackIndex != -1) {
				showTrack(selectedTrackIndex);
			}
		}
	}

	/**
	 * Handles toolbar actions; stop, rewind, download, cancel and delete mirror the context menu
	 * entries, while share, preferences and go-to-current-track exist only here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.stop:
			if (isPlayingPlaylist()) {
				intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.STOP",
						null, Podcast27344_Episode.this
								.getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);

				if (this.audioCacheService != null && playlist != null) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null)
						audioCacheService.setCacheIndex(current.uri, 0);
				}
				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.goto_current_track:
			// -1 means no error; otherwise the string id chosen below is shown as a toast.
			int error = -1;
			Toast toast = null;
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else
					error = R.string.no_current_track;
			} else
				error = R.string.error_no_playlist;

			if (error != -1) {
				toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
				toast.show();
			}
			return true;
		case R.id.share:
			// Share text is built as title, then optional "(artist, album, date)", then the item
			// URI, e.g. "Ep (Ann, Show, <date>) uri"; with none of the three it is just "Ep uri".
			// A date that does not parse adds nothing to the bracket.
			String fullLink = "";
			String baseString = getTitle().toString();
			if (playlist != null) {
				AudioItem current = playlist.getItem(trackIndex);
				if (current != null) {
					String title = current.title;
					String group = current.album;
					String author = current.artist;
					String date = current.date;
					boolean hasContributors = author != null
							&& author.length() > 0;
					boolean hasGroup = group != null && group.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasContributors || hasGroup || hasDate) {
						baseString = title + " (";
						if (hasContributors) {
							baseString += author;
							if (hasGroup)
								baseString += ", " + group;
							if (hasDate) {
								Date postDate = DateParser.parse(date);
								if (postDate != null)
									baseString += ", "
											+ DateUtils
													.formatDateTime(
															this,
															postDate.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasGroup) {
							baseString += group;
							if (hasDate) {
								Date postDate = DateParser.parse(date);
								if (postDate != null)
									baseString += ", "
											+ DateUtils
													.formatDateTime(
															this,
															postDate.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasDate) {
							Date postDate = DateParser.parse(date);
							if (postDate != null)
								baseString += DateUtils
										.formatDateTime(
												this,
												postDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
						}
						title = baseString + ")";
					}
					fullLink = title + " ";
					fullLink += current.uri;
				}
				// With a playlist but no item at trackIndex the shared text becomes ""; without a
				// playlist the activity title is used instead.
				baseString = fullLink;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, baseString));
			startActivity(intent);
			return true;
		case R.id.preferences:
			intent = new Intent(Podcast27344_Episode.this,
					PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.download:
			if (audioCacheService != null)
				audioCacheService.startDownload(this.getCurrentFile(), false);
			else {
				intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI",
						this.getCurrentFile());
				intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(this.getCurrentFile());
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(this.getCurrentFile());
			else {
				intent = new Intent(
						"com.ralsator.sourateyasinwaqiaa.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI",
						this.getCurrentFile());
				startService(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes go-to-current-track and the download items each time the menu is shown; go-to is
	 * visible when the service plays this playlist and its current index is set and differs from
	 * the one displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isAtRightPos = playlist.matches(audioService
						.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isAtRightPos
						&& currentTrackIndex != -1
						&& currentTrackIndex != trackIndex);
			} else
				gotoCurrentItem.setVisible(false);
		}
		// Download items are visible only when downloadEnabled is set and the cache service and
		// playlist exist.
		if (Podcast27344_Episode.downloadEnabled && audioCacheService != null
				&& playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem current = playlist.getItem(trackIndex);
			boolean downloadable = (current != null && current.isRemoteFile() && !audioCacheService
					.isDownloaded(currentFile));
			if (downloadItem != null)
				downloadItem.setVisible(downloadable
						&& canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable
						&& isQueuedOrDownloading(currentFile));
			if (deleteItem != null)
				deleteItem.setVisible(current != null && current.isRemoteFile()
						&& audioCacheService.isDownloaded(getCurrentFile()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with getInt("Track") in onCreate.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Resolves the playlist and shown track, reloads the play mode, binds both services, registers
	 * the receivers and refreshes the seek bar; onStop undoes the binding and registration.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast27344_PlaylistManager
					.getCurrentPlaylist();
		if (playlist != null) {
			int selectedTrackIndex = -1;
			// A track already shown is redrawn; otherwise the intent's TRACK_INDEX selects it, and
			// -1 leaves the screen empty.
			if (this.trackIndex != -1)
				showTrack(selectedTrackIndex = trackIndex);
			else {
				// Get the data from the intent
				Intent detailsIntent = getIntent();
				if (detailsIntent != null) {
					selectedTrackIndex = detailsIntent
							.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrackIndex != -1)
						showTrack(selectedTrackIndex);
				}
			}
		}
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; a START intent with player type 2
		// identifies the client, and startPlaybackService starts it later.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent startupIntent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			startupIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE",
					2);
			bindService(startupIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			// The cache service is both started and bound; BIND_IMPORTANT raises its priority
			// while this screen holds the binding.
			cacheBindPending = true;
			Intent startupIntent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(startupIntent);
			bindService(
					startupIntent,
					cacheConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else {
			// Already bound from a previous start: reload the cache files so changes made
			// elsewhere are merged in.
			if (cacheBound && this.audioCacheService != null) {
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService
						.selectFile("Podcast27344_cache.dat");
			}
		}
		// Each receiver is created and registered once per start; onStop sets it back to null so
		// the next onStart registers it again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver,
						filter);
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver,
						filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR"); filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED"); filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver,
						filter);
		}
		// Runs last so the seek bar reflects any service already connected.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the cache before audioCacheService is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Pending flags are reset with the bound flags so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next start looks these views up again.
		statusView = null;
		seekBar = null;

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);

	}

	// Toggles the current-time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {

				// Each tick flips the current-time label between visible and invisible; nothing
				// happens while the label has not been looked up.
				@Override
				public void run() {
					if (!(timeCurrentView == null)) {
						timeCurrentView
								.setVisibility(Podcast27344_Episode.this.blinkVisible ? View.VISIBLE
										: View.INVISIBLE);
						Podcast27344_Episode.this.blinkVisible = !Podcast27344_Episode.this.blinkVisible;
					}
				}
			});
	/**
	 * Phase of the blink: true means the next tick shows the label.
	 */
	private boolean blinkVisible;

	/**
	 * Refreshes the seek bar and time label from the service position and posts itself again every
	 * 1000 ms only while playing, so the loop ends on pause or stop; setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (!(seekBar == null || audioService == null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isAtRightPos = playlist != null
							&& playlist.matches(audioService
									.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
					// Position is read only while the service is on this track, so another
					// episode's progress never appears here.
					if (isAtRightPos) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							String text = FormatUtils.formatMilliseconds(position);
							setCurrentTime(text);
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Handles AudioService broadcasts: player state, position, track change and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE",
						0);
				AudioItem currentItem = intent
						.getParcelableExtra("com.ralsator.sourateyasinwaqiaa.extra.CURRENT_ITEM");
				// Events for another player type, another track or an unknown item reset this
				// screen to a stopped look.
				if (playerType != 2
						|| playlist == null
						|| currentItem == null
						|| !(playlist.getCurrentIndex() == trackIndex && currentItem
								.isSameItem(playlist.getCurrentItem()))) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				// The STATE extra must be the exact name of an AudioService.State constant, as
				// Enum.valueOf throws for null or unknown names.
				AudioService.State newState = AudioService.State
						.valueOf(stateString);
				updatePlayPauseButtons(newState == AudioService.State.Playing);
				CacheItem.Status status;
				if (newState == AudioService.State.Playing) {
					setupSeekBar();
					stopBlinking();
					status = resolveCacheStatus(getCurrentFile(),
							CacheItem.Status.PLAYING);
					updateStatusText(status);
					updateGotoCurrentItem();
				} else if (newState == AudioService.State.Paused) {
					startBlinking();
					status = CacheItem.Status.PAUSED;
					updateStatusText(status);

				} else if (newState == AudioService.State.Stopped) {

					resetProgress();
					stopBlinking();
					status = resolveCacheStatus(getCurrentFile(),
							CacheItem.Status.STOPPED);
					updateStatusText(status);

				} else if (newState == AudioService.State.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null && playlistItem.isRemoteFile()) {
							boolean isCached = false;
							if (audioCacheService != null)
								isCached = audioCacheService
										.isDownloaded(playlistItem.uri);
							if (!isCached)
								setStatusMessage(getString(R.string.buffering));
						}
					}
				}

			} else if ("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for the displayed file move the seek bar and are also stored in
				// the cache, keeping the saved resume point current while playing.
				String currentFile = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILE");
				if (isCurrentFile(currentFile)) {
					int position = intent.getIntExtra(
							"com.ralsator.sourateyasinwaqiaa.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						String text = FormatUtils.formatMilliseconds(position);
						setCurrentTime(text);
					}
					if (audioCacheService != null)
						audioCacheService.setCacheIndex(currentFile,
								position);
				}
			} else if ("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Now-playing text changes are not shown on this screen

			} else if ("com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED".equals(action)) {
				// A local variable shadowing the field; the screen follows the service to its new
				// track whenever the index differs.
				int trackIndex = intent.getIntExtra(
						"com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast27344_Episode.this.trackIndex)
					showTrack(trackIndex);
			} else if ("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound.
				if (audioService != null)
					updateStatusText(CacheItem.Status.ERROR);

			}
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Podcast27344_Episode.this.pausePlayback();
		}
	}

	/**
	 * Starts playback in the preferred mode from preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Podcast27344_Episode.this.startPlayback(Podcast27344_Episode.this.playerMode);
			Podcast27344_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles AudioCacheService broadcasts; per-file events take effect only for the displayed
	 * track's URI, read from FROM_URI or, for ERROR and STATUS_CHANGE, from FILE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILENAME");
				// Only the two cache files this screen uses trigger a menu refresh.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName
								.equals("Podcast27344_cache.dat")))
					Podcast27344_Episode.this.updateMenuItems();
			} else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
					Podcast27344_Episode.this.updateMenuItems();
			} else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.Status.DOWNLOADED);

					// The last known playback position is stored together with DOWNLOADED. Unless
					// the audio service is on this track, only the status is set and the saved
					// position is left as it was.
					if (Podcast27344_Episode.this.audioCacheService != null
							&& playlist != null) {
						// -1 marks "no live position", which keeps the saved position and changes
						// only the status.
						int position = isPlayingCurrentTrack() ? audioService
								.getPosition() : -1;
						if (position != -1)
							Podcast27344_Episode.this.audioCacheService
									.setCacheIndex(fromUri, position,
											CacheItem.Status.DOWNLOADED);
						else
							Podcast27344_Episode.this.audioCacheService.setStatus(
									fromUri, CacheItem.Status.DOWNLOADED);
					}
				}
			} else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// "Deleted" stays for 4500 ms; then the label shows playing, paused or the
					// cache status, and the menu is refreshed.
					if (Podcast27344_Episode.this.uiHandler != null)
						Podcast27344_Episode.this.uiHandler.postDelayed(
								new Runnable() {

									@Override
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying())
												updateStatusText(CacheItem.Status.PLAYING);
											else if (audioService.isPaused())
												updateStatusText(CacheItem.Status.PAUSED);
											else if (audioCacheService != null)
												updateStatusText(audioCacheService
														.getStatus(getCurrentFile()));
										} else if (audioCacheService != null)
											updateStatusText(audioCacheService
													.getStatus(getCurrentFile()));
										updateMenuItems();
									}
								}, 4500);
					Toast toast = Toast
							.makeText(
									Podcast27344_Episode.this,
									context.getString(R.string.downloaded_file_deleted),
									Toast.LENGTH_LONG);
					toast.show();
				}
			} else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheItem.Status.CANCELLED);
					Podcast27344_Episode.this.updateMenuItems();
				}
			} else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String errorMessage = intent
							.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					else
						updateStatusText(CacheItem.Status.ERROR);
					Podcast27344_Episode.this.updateMenuItems();
				}
			} else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String newStatusString = intent
							.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.STATUS");
					if (newStatusString != null) {
						// The STATUS extra must name a CacheItem.Status constant, since valueOf
						// throws for unknown names.
						CacheItem.Status newStatus = CacheItem.Status
								.valueOf(newStatusString);
						updateStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for the displayed file: progress text and bar,
	 * cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra(
							"com.ralsator.sourateyasinwaqiaa.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.ralsator.sourateyasinwaqiaa.extra.TOTAL_BYTES", 0);
					// A total of 0 means unknown size, so only the downloaded amount is shown and
					// the bar is left unchanged.
					if (totalBytes > 0) {
						String statusMsg = FormatUtils.formatDownloadProgress(context,
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(statusMsg);
						// Byte counts are converted to progress units, keeping values within the
						// int range of ProgressBar; the bar hides once progress reaches max.
						int progress = FormatUtils.toProgressUnits(progressBytes);
						int max = FormatUtils.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress
									.setVisibility(progress < max ? View.VISIBLE
											: View.GONE);
						}
					} else {
						String statusMsg = FormatUtils.formatDownloadSize(context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(statusMsg);
					}
					Podcast27344_Episode.this.updateMenuItems();
				}
			} else if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheItem.Status.CANCELLED);

					hideDownloadProgress();
					Podcast27344_Episode.this.updateMenuItems();
				}
			} else if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String errorMessage = intent
							.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					else
						updateStatusText(CacheItem.Status.ERROR);
					hideDownloadProgress();
					Podcast27344_Episode.this.updateMenuItems();
				}
			}
		}
	}

}
