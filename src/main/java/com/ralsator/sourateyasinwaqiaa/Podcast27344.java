/*
 * Shows a podcast playlist in a RecyclerView and forwards the user's playback, download, share and
 * ringtone actions to a bound audio playback service and a bound audio cache service, mostly as
 * start intents. The playlist comes from one of two places. It is either built directly from four
 * string-array resources, or loaded, expanded and saved as a JSON file by a playlist manager
 * service that reports back through local broadcasts. onStart binds both services and registers
 * four local receivers, and onStop saves the playlist, unbinds the services and unregisters the
 * receivers. Each service connection reconciles the activity's playlist with the service's
 * playlist and starts a background task that matches cache status to the files on disk and the
 * live player state. Permission and settings flows keep the pending action in two shared fields
 * while dialogs, system screens and callbacks run.
 */
package com.ralsator.sourateyasinwaqiaa;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast27344 extends AndromoActivity
  implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ItemContextListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener
{
  /**
   * Controls whether the context menu offers the download and download-and-play entries. Because
   * the field is static, every instance of this activity shares its value.
   */
  private static boolean downloadFeatureEnabled;
  /**
   * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * The last text passed to showStatusText, such as a playback error. It is written to the saved
   * instance state and shown again in onCreate, so the message survives recreation.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every caller checks
   * it for null, because the connection arrives asynchronously after bindService.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBound and cacheBindRequested together stop onStart from binding the cache service a
   * second time while an earlier bind request is still waiting for its connection callback. onStop
   * resets both.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the most recently started refresh task, so onStop can cancel it. Each call to
   * startCacheRefresh replaces it with a new instance.
   */
  private Podcast27344.CacheRefreshTask cacheRefreshTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
   * onPrepareDialog applies it after layout. A fresh result resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are filled by applyTrackInfo and read by onPrepareDialog. A null or
   * empty value hides that section of the dialog, and all six values are saved and restored with
   * the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3), parcelled into the saved
   * state while the fetch runs, and cleared once a result is shown or the fetch is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info loader. Cancelling the progress dialog or destroying the activity cancels it
   * and sets this field to null.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * URI of the last live stream whose metadata came back empty. isNewBadHtml compares against it
   * so that the same stream is not fetched again. It is kept across recreation under the
   * saved-state key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist is managed by the playlist manager service rather than built once from
   * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Requests playback from the first track once both a playlist and the service are present.
   * onCreate sets it to false, and refreshList and the service connection consume it.
   */
  private boolean startPlaybackPending;
  private boolean retainingConfiguration;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action can be asked to animate before the options menu exists. progressWhenReady
   * records that request until onCreateOptionsMenu finds the refresh item. needRefreshAction
   * decides whether the refresh item stays in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible. It is saved across recreation and
   * cleared when the dialog's OK button or cancel is used.
   */
  boolean showingTrackInfo;
  /**
   * The playlist the list shows. It can be replaced by the service's matching playlist on
   * connection, or by the manager's playlist after a load or expand broadcast.
   */
  private Playlist playlist;
  private CacheHandle cacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * -1 means the app-name index has not been looked up yet. onCreate fills it once, and the share
   * actions use it for the fallback text.
   */
  int appNameIndex = -1;
  /**
   * The pending permission flow: request code 1, 2 or 3 for ringtone, notification or alarm, plus
   * the playlist position it applies to. -1 in either field means nothing is pending. Both values
   * outlive the rationale dialog, the system settings screen and the permission callback, and
   * every one of those paths resets them.
   */
  private int permissionRequestCode = -1;
  private int permissionItemIndex = -1;
  /**
   * Reloaded from the podcast preferences at each onStart.
   */
  private PlaybackMode playerMode = PlaybackMode.STREAM;
  /**
   * One toast is created lazily and reused by setRepeatMode, so repeated taps update the same
   * toast's text instead of creating new toasts.
   */
  private Toast toast = null;
  private int unusedColorA = -536870913;
  private int unusedColorB = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbinding. serviceStartRequested marks a
   * bindService call that is still waiting. Together they stop onStart and playTrackAt from
   * binding twice.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share context-menu actions (groups 1 to
   * 4) and the share option in the toolbar menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuVisible = false;
  private boolean textVisible = false;
  /**
   * Created when the activity is constructed, so it posts to that thread's looper. Dialog work
   * triggered by the info loaders is posted through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate. It stays -1 if the display could not be obtained.
   */
  private int displayRotation = -1;
  /**
   * Playlist position to start automatically, taken from the launch intent's "AutoPlayTrack"
   * extra. -1 means none. It is cleared after its first use.
   */
  private int autoPlayTrackIndex = -1;
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService. Any
      // other binder type makes the cast throw.
      Podcast27344.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Podcast27344.this.serviceBound = true;
      if ((Podcast27344.this.playlist != null) && (Podcast27344.this.audioService != null))
      {
        Playlist servicePlaylist = Podcast27344.this.audioService.getPlaylist();
        // If the service already holds a non-empty playlist, the activity adopts it only when it
        // matches its own, so the list shows the service's current index and state. A non-matching
        // playlist is left playing and untouched. If the service holds no playlist, or an empty
        // one, it receives this activity's playlist instead.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Podcast27344.this.playlist.matches(servicePlaylist))
          {
            Podcast27344.this.playlist = servicePlaylist;
            Podcast27344.this.audioService.playerType = 2;
            Podcast27344.this.audioService.setForegroundMode(true);
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast27344.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Podcast27344.this.audioService.setPlaylist(Podcast27344.this.playlist);
          Podcast27344.this.audioService.playerType = 2;
          Podcast27344.this.audioService.setForegroundMode(true);
        }
        // The cache connection also starts a refresh, so whichever connection arrives second runs
        // the task with both services present.
        Podcast27344.this.startCacheRefresh();
        // An explicit autoplay index wins over startPlaybackPending. Both flags are cleared so the
        // start happens once. As in refreshList, it plays only when the service is stopped, or
        // paused on a different playlist.
        boolean idle = (Podcast27344.this.audioService.isStopped()) || ((Podcast27344.this.audioService.isPaused())
            && (!Podcast27344.this.playlist.matches(Podcast27344.this.audioService.getPlaylist())));
        if (Podcast27344.this.autoPlayTrackIndex >= 0)
        {
          if (idle) Podcast27344.this.playTrackAt(Podcast27344.this.autoPlayTrackIndex);
          Podcast27344.this.autoPlayTrackIndex = -1;
          Podcast27344.this.startPlaybackPending = false;
        }
        else if (Podcast27344.this.startPlaybackPending)
        {
          if (idle) Podcast27344.this.playTrackAt(0);
          Podcast27344.this.startPlaybackPending = false;
        }
      }
      // Invalidates the options menu so onPrepareOptionsMenu recomputes the "go to current track"
      // visibility now that a service is available.
      Podcast27344.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag changes here. The audioService field keeps its reference until
      // onDestroy sets it to null.
      Podcast27344.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Merges the shared index file and then selects this playlist's own cache file. onStart
      // repeats the same two calls, in the same order, when the service is already bound.
      Podcast27344.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Podcast27344.this.cacheBound = true;
      Podcast27344.this.cacheService.loadAndMerge("audio_cache.dat");
      Podcast27344.this.cacheService.selectFile("Podcast27344_cache.dat");
      // Foreground mode is requested only when the service is playing this activity's playlist.
      if ((Podcast27344.this.audioService != null) && (Podcast27344.this.playlist != null)
          && (Podcast27344.this.playlist.matches(Podcast27344.this.audioService.getPlaylist()))) {
        Podcast27344.this.audioService.setForegroundMode(true);
      }
      // Hands the cache service to the adapter so that each row can show its download state. A
      // null adapter is skipped, and refreshList passes the handle later.
      PlaylistAdapter adapter = (PlaylistAdapter) Podcast27344.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheHandle(Podcast27344.this.cacheService);
      }
      // The task reads both service fields once. If the audio service has not connected yet, it
      // runs only the disk checks.
      Podcast27344.this.startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The adapter loses its cache handle at the same time, so rows stop querying a service that
      // is gone.
      Podcast27344.this.cacheBound = false;
      Podcast27344.this.cacheHandle = null;
      PlaylistAdapter adapter = (PlaylistAdapter) Podcast27344.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheHandle(null);
      }
    }
  };
  // Makes the elapsed-time label blink by toggling its visibility.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast27344.this.currentTimeView != null)
      {
        // textVisible flips after every run, so the label alternates between shown and hidden.
        if (Podcast27344.this.textVisible) {
          Podcast27344.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Podcast27344.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Podcast27344.this.textVisible = !Podcast27344.this.textVisible;
      }
    }
  });
  /**
   * Reads the service position, updates the seek bar and time label, and reposts itself on the
   * seek bar every 1000 ms while the service reports that it is playing. When playback stops the
   * loop stops too. A position of -1 is passed to the seek bar as -1, and the label shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Podcast27344.this.audioService != null) && (Podcast27344.this.seekBar != null))
      {
        int position = Podcast27344.this.audioService.getPosition();
        if (position != -1)
        {
          Podcast27344.this.seekBar.setProgress(position);
          Podcast27344.this.setCurrentTimeText(FormatUtils.formatMilliseconds(position));
        }
        else
        {
          Podcast27344.this.seekBar.setProgress(position);
          Podcast27344.this.setCurrentTimeText("0:00");
        }
        if (Podcast27344.this.audioService.isPlaying()) {
          Podcast27344.this.seekBar.postDelayed(Podcast27344.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Wraps buildPlayIntent in a service PendingIntent. PendingIntent matching ignores extras, so
   * callers pass a fresh request code, for example from NotificationIds.nextId(), to keep each
   * track's play intent distinct.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
  }

  /**
   * Builds the PLAY intent that the cache service can fire after a download. Player type is 2, the
   * title is added only when non-empty, and the playlist id only when a playlist is given. It also
   * carries a nested PendingIntent that starts a playlist-manager load of
   * "Podcast27344_playlist.json".
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYLIST_MANAGER_PREFIX", Podcast27344_PlaylistManager.getActionPrefix());
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TITLE", title);
    }
    Intent loadIntent = Podcast27344_PlaylistManager.createLoadIntent(context, "Podcast27344_playlist.json");
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, NotificationIds.nextId(), loadIntent, 0));
    return intent;
  }

  /**
   * Builds the share text "title (artist, album, date) uri", leaving out empty parts. For example,
   * title "Ep 1", artist "Ann", no album and a parsable date give "Ep 1 (Ann, <formatted date>) "
   * followed by the URI. With a title but no details the result is "Ep 1 " plus the URI. With no
   * title the URI alone is used. The result always goes through R.string.listening_to, even for a
   * null item, which yields that string with empty text.
   */
  private String buildListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        // A date counts only when DateParser accepts it. An unparsable date is dropped without
        // error, and the date is parsed a second time when formatted.
        boolean hasDate = (date != null) && (date.length() > 0) && (DateParser.parse(date) != null);
        if ((hasArtist) || (hasAlbum) || (hasDate))
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (!hasAlbum)
          {
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else
          {
            details = details + album;
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title = details + ")";
        }
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the code and position first, because the rationale dialog and
   * onRequestPermissionsResult read them back from the fields. When write-external-storage is
   * already granted, the action for codes 1 to 3 runs right away and both fields are reset.
   */
  private void requestStorageAccess(int requestCode, int itemIndex)
  {
    this.permissionRequestCode = requestCode;
    this.permissionItemIndex = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When Android advises a rationale, a dialog explains the request first. Only its positive
      // button goes on to the system prompt, using the stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The positive button goes on to the system permission prompt. The negative and any
            // other button drop the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Podcast27344.this.permissionRequestCode = -1;
              Podcast27344.this.permissionItemIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Podcast27344.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast27344.this.permissionRequestCode);
              return;
            default:
              Podcast27344.this.permissionRequestCode = -1;
              Podcast27344.this.permissionItemIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast27344.this.permissionRequestCode = -1;
            Podcast27344.this.permissionItemIndex = -1;
          }
        });
        return;
      }
      // No rationale is needed, so the system prompt is shown directly. onRequestPermissionsResult
      // finishes the action and clears the fields.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1:
      setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.permissionRequestCode = -1;
    this.permissionItemIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed
   * unchanged. onCreate passes one day, or 0 when track info is involved. The result arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.action.LOAD", null, this, Podcast27344_PlaylistManager.class);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", "Podcast27344_playlist.json");
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from the loaders' listeners. The pending fields are cleared at once, so a saved state
   * taken after this point does not restart the fetch. The dialog changes are posted to the
   * handler, which runs them on its looper.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing dialog 3 discards the progress dialog. showDialog(2) then triggers
          // onPrepareDialog, which renders the fields applyTrackInfo has just filled, starting at
          // scroll 0.
          Podcast27344.this.removeDialog(3);
          Podcast27344.this.applyTrackInfo(item, streamInfo);
          Podcast27344.this.trackInfoScrollY = 0;
          Podcast27344.this.showingTrackInfo = true;
          Podcast27344.this.showDialog(2);
          // A stream whose metadata could not be read is remembered, so it is not fetched again.
          if ((streamInfo == null || streamInfo == StreamInfo.empty()) && Podcast27344.this.isNewBadHtml(item.uri)) {
            Podcast27344.this.lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * Applies the repeat mode to the service and the local playlist, then commits it synchronously
   * under "REPEAT_MODE" in the named preferences file. The toast appears only for a non-empty
   * message, so the options-menu callers, which pass null, change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralsator.sourateyasinwaqiaa.SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * With real stream info, the title becomes the item title, two line separators and the stream
   * title, unless the stream title is empty. The SHOUTCAST section then lists five lines: status,
   * current and unique listeners, peak, maximum and bitrate. Without it, only the item title and
   * description are set. Artist, album and year are always reset to "", so onPrepareDialog hides
   * those sections.
   */
  private void applyTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    String shoutcastText;
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle() : item.title;
      shoutcastText = getString(streamInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
          + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
          + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
          + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
          + getString(R.string.metadata_bitrate, streamInfo.bitrate);
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * The same click listener serves both buttons, so it tells them apart by the `which` argument. A
   * back press or outside tap goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and the file at the cache
   * service's path for that URI exists. The background refresh task calls it with each cache
   * item's file path.
   */
  private boolean isCachedFile(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getCacheFilePath(uri)).exists());
  }

  /**
   * A null URI counts as not new, so no fetch starts for it. Any URI other than the last failed
   * one counts as new.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * On OK, opens the system screen that manages write-settings access for this package, with
   * request code 50. onActivityResult resumes the flow from there. Cancel or dismissal clears the
   * pending request.
   */
  private void requestWriteSettingsAccess(int requestCode, int itemIndex)
  {
    this.permissionRequestCode = requestCode;
    this.permissionItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Podcast27344.this.permissionRequestCode = -1;
          Podcast27344.this.permissionItemIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.ralsator.sourateyasinwaqiaa"));
          Podcast27344.this.startActivityForResult(intent, 50);
          return;
        default:
          Podcast27344.this.permissionRequestCode = -1;
          Podcast27344.this.permissionItemIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast27344.this.permissionRequestCode = -1;
        Podcast27344.this.permissionItemIndex = -1;
      }
    });
  }

  /**
   * Moves the service's current track and player state into a newly loaded playlist, then gives
   * that playlist to the service. If the service's playlist differs from both the shown playlist
   * and the new one, the method returns early and the service is not touched.
   */
  private void syncPlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.beginSync();
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when its item equals the service's current item.
          // Otherwise the current item is looked up in the new list by identity, then by URI. For
          // example, if the service is at index 3 but its track moved to 5 in the new list,
          // indexOfItem returns 5, and an invalid index leaves the new playlist's index alone.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The state is copied whenever the service has a playlist, including when it equals the
        // one shown. If the service had no playlist, the new one is handed over without any index
        // or state.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * Looks up the title view lazily and caches it. playTrackAt and onStop set the cache to null, so
   * the next call finds the view again.
   */
  private void showStatusText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Marks the track current, gets its item from the adapter and starts the service's play action
   * at that index. Nothing is sent when there is no adapter, no item or no service. A stored cache
   * index of 0 or more for the URI, which the rewind action resets to 0, is passed as SEEK_TO. If
   * the service is not bound, the same intent is also used to bind it.
   */
  private void playTrackAt(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    } else {
      item = null;
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setForegroundMode(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
      if (this.cacheService != null)
      {
        int seekTo = this.cacheService.getCacheIndex(item.uri);
        if (seekTo >= 0) {
          intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO", seekTo);
        }
      }
      startService(intent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceStartRequested = true;
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks run in this order, each failure shown as a long toast: storage mounted, playlist
   * present, valid item, not a live stream, and, for ringtones only, a device with telephony. The
   * item and playlist folder go to SetRingtoneService, whose result is broadcast to
   * SetRingtoneReceiver.
   */
  private void setAsRingtoneOrSound(int itemIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to its label string. Types other than ringtone, notification and
   * alarm throw IllegalArgumentException.
   */
  private String ringtoneTypeLabel(int ringtoneType)
  {
    int labelId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      labelId = R.string.alarm_sound;
    }
    return getString(labelId);
  }

  /**
   * Lower-cases the type name, giving "podcast_event".
   */
  private static String analyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Starts the playlist manager's EXPAND action on the four string-array resources and saves the
   * result to the JSON file. The playlist settings travel through the static setCurrentPlaylist,
   * not through the intent. Completion arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
   * refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27344_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Podcast27344/podcast_playlist_3";
    builder.refreshMode = Playlist.RefreshMode.MANUAL;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.episodeClassName = "com.ralsator.sourateyasinwaqiaa.Podcast27344_Episode";
    Podcast27344_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27344_track_files);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27344_track_titles);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27344_track_descriptions);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27344_track_types);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", "Podcast27344_playlist.json");
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist and cache handle,
   * then restores the saved scroll position. Autoplay follows the same rule as the service
   * connection. The pending flags are consumed only when both the playlist and the service exist,
   * so an early call leaves them for onServiceConnected.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast27344));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.cacheService != null) {
          adapter.setCacheHandle(this.cacheService);
        }
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrackAt(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.startPlaybackPending) {
          // Nothing is pending. The flag is already false, so returning here skips only the
          // redundant reset below.
          return;
        }
        boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrackAt(0);
        }
      }
      this.startPlaybackPending = false;
    }
  }

  /**
   * The local variable is set to SEQUENTIAL before the null test, so this method returns
   * SEQUENTIAL. The playlist builders and the manager receiver use its result.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Reads "listIndex" from this activity's private preferences, defaulting to the top row 0, and
   * scrolls there without animation.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with the
   * playlist's player state name and current index. The values are committed synchronously.
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds a playlist that matches this one. The prev and
   * next buttons and AudioServiceReceiver use it to decide whether to involve the service.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23, modifying system settings needs no runtime grant, so the check passes there.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * An AsyncTask instance can run only once, so a new task is made for each call. An earlier task
   * is not cancelled here. On platforms where execute() uses the serial executor, the tasks run
   * one after another.
   */
  private void startCacheRefresh()
  {
    this.cacheRefreshTask = new CacheRefreshTask();
    if (this.cacheRefreshTask != null) {
      this.cacheRefreshTask.execute(new Void[0]);
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
   * blocks setting a ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh action view right away when the menu item is known. Otherwise
   * progressWhenReady is set, and onCreateOptionsMenu starts the animation once it finds the item.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  /**
   * Publishes the current playlist through the static setCurrentPlaylist and then asks the manager
   * to write it to the JSON file. The manager answers with PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.action.SAVE", null, this, Podcast27344_PlaylistManager.class);
    intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", "Podcast27344_playlist.json");
    Podcast27344_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  public final void openEpisode(int position)
  {
    // A negative position, such as a row with no adapter position, is ignored.
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast27344_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    // The episode screen reads the playlist from the static holder and the position from
    // "TRACK_INDEX". The launch is routed through the ad manager's interstitial wrapper.
    Podcast27344_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdManager.showInterstitial(this, new ActivityLaunchRequest(this, intent));
  }

  // Context menu groups: 4 share, 11 download and play, 12 download, 13 cancel download,
  // 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete download.
  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    // Builds the menu only for a valid position. Playback and cache entries need a bound cache
    // service. Share is added independently of that.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.cacheService != null)
      {
        boolean isCurrentTrack = true;
        // This branch covers remote, non-live items that are not yet downloaded. Their entries
        // depend on the cache status. Any other item, or a null one, uses the else branch below.
        if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()) && (!this.cacheService.isDownloaded(item.uri)))
        {
          if (downloadFeatureEnabled)
          {
            boolean canDownload = false;
            if (this.cacheService != null)
            {
              CacheItem.Status status = this.cacheService.getStatus(item.uri);
              // Download is offered only while the status is none of QUEUED, DOWNLOADING,
              // DOWNLOADED or PLAYING. Download-and-play is also hidden while the item is
              // STREAMING.
              canDownload = (status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING)
                  && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING);
            }
            if (canDownload)
            {
              if (this.cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if ((this.cacheService != null) && (this.cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          boolean canStream = false;
          if (this.cacheService != null)
          {
            CacheItem.Status status = this.cacheService.getStatus(item.uri);
            canStream = (status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING)
                && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING);
          }
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // A row counts as the current track only when the service is non-null, plays this
          // playlist and the row is the playlist's current index. This is why the audioService
          // calls that follow need no extra null check.
          if ((!((this.audioService != null) && (this.playlist.matches(this.audioService.getPlaylist())))) || (!this.playlist.isCurrentIndex(position))) {
            isCurrentTrack = false;
          }
          if ((isCurrentTrack) && (this.audioService.isPlaying())) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.cacheService.getCacheIndex(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // For local, live, downloaded or null items, the play and pause choices come from the
          // playlist's recorded playerState rather than from querying the service.
          if ((!((this.audioService != null) && (this.playlist.matches(this.audioService.getPlaylist())))) || (!this.playlist.isCurrentIndex(position))) {
            isCurrentTrack = false;
          }
          AudioService.State state = this.playlist.playerState;
          if ((!isCurrentTrack) || (state != AudioService.State.Playing)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack)
          {
            if ((state == AudioService.State.Playing) || (state == AudioService.State.Preparing)) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.State.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.cacheService.getCacheIndex(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          if ((item != null) && (this.cacheService.isDownloaded(item.uri))) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is appended last whenever the flag is set, whatever the cache state.
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast27344_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 returns from the write-settings screen. If access was granted and a request
    // is still pending, the flow continues with the storage-permission step. Otherwise the pending
    // request is dropped. super runs in both cases.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.permissionRequestCode != -1) && (this.permissionItemIndex != -1)) {
          requestStorageAccess(this.permissionRequestCode, this.permissionItemIndex);
        }
      }
      else
      {
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play sends the playlist's current index, or 0 without a playlist.
   * Pause and stop go straight to the service.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this playlist, it moves to the previous track. Otherwise only the
        // local index moves and the list is redrawn. Next below follows the same rule.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
        // mode. Without a playlist the cycle starts from OFF.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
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
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // Menu entries carry the playlist position as the item id and the action as the group id, as
    // listed above populateContextMenu. An id of -1 is left to the superclass.
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Group 6 asks for track info. The item is stored first, because onPrepareDialog for the
    // progress dialog reads it to choose and start a loader.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.pendingTrackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Setting a sound needs write-settings access first, then storage access. When write-settings
    // access is missing, the settings screen flow runs and onActivityResult continues with
    // requestStorageAccess.
    case 1:
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          requestStorageAccess(1, itemId);
        } else {
          requestWriteSettingsAccess(1, itemId);
        }
      }
      break;
    case 2:
      if (this.notificationEnabled)
      {
        if (canWriteSettings()) {
          requestStorageAccess(2, itemId);
        } else {
          requestWriteSettingsAccess(2, itemId);
        }
      }
      break;
    case 3:
      if (this.alarmEnabled)
      {
        if (canWriteSettings()) {
          requestStorageAccess(3, itemId);
        } else {
          requestWriteSettingsAccess(3, itemId);
        }
      }
      break;
    case 4:
      if (this.shareEnabled)
      {
        // Sends the item as plain text through ACTION_SEND. A missing item or playlist shows a
        // toast instead, and nothing is started.
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            String text = buildListeningText(item);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppHelper.getAppName(this, this.appNameIndex)) : text;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
        {
          // A fresh id per download keeps its play PendingIntent from matching another track's, so
          // after downloading, the cache service can start playback of exactly this track.
          int requestCode = NotificationIds.nextId();
          PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
          if (playIntent != null)
          {
            // A bound cache service is called directly. Otherwise the same request goes as a
            // DOWNLOAD start intent with the URI, the autoplay flag and the play intent as extras.
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(item.uri, false, true, playIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.cacheService.startDownload(item.uri, false);
          }
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          this.cacheService.cancelDownload(item.uri);
        }
      }
      break;
    case 14:
    // Stream and Play both go through playTrackAt, which lets the service pick the source and
    // resume point.
    case 15:
      playTrackAt(itemId);
      analyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only when the chosen row is the current track of the service's matching
      // playlist. Otherwise the entry does nothing.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setForegroundMode(true);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setForegroundMode(true);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18:
      // For the playing track, the service seeks to 0 and the stored cache index is reset. For any
      // other row only the stored index is reset, which needs the cache service. The list is
      // redrawn only when one of these happened.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean rewound = false;
        if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 2;
          this.audioService.setForegroundMode(true);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setCacheIndex(this.playlist.getItemUri(itemId), 0);
          }
          rewound = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setCacheIndex(this.playlist.getItemUri(itemId), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          // Without a bound cache service, the deletion is sent as a DELETE start intent. Both
          // paths lead to a DELETED broadcast, which AudioCacheServiceReceiver turns into a toast.
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
          else
          {
            this.cacheService.deleteCachedFile(item.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast27344_activity_title);
    // The RecyclerView and its layout manager are set up before any refreshList call below,
    // because refreshList and restoreScrollPosition return early or skip work while they are null.
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameIndex == -1) {
      this.appNameIndex = AppHelper.getAppNameIndex(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        showStatusText(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // Reads the autoplay position requested by the launching intent. -1 means none.
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.startPlaybackPending = false;
    // When the manager is idle, either a load is requested or the playlist is built from resources
    // at once. When it is busy loading or expanding, no new request is made and the result comes
    // in through PlaylistManagerReceiver after onStart registers it.
    if (!Podcast27344_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27344_track_types, R.array.Podcast27344_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The age is one day, or 0 when track info is showing or being restored.
        requestPlaylistLoad((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A playlist that cannot expand is built directly from the four string arrays, with manual
        // refresh, repeat off and the episode screen class, and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast27344/podcast_playlist_3";
        Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this, R.array.Podcast27344_track_files, R.array.Podcast27344_track_titles, R.array.Podcast27344_track_descriptions, R.array.Podcast27344_track_types);
        trackBuilder.refreshMode = Playlist.RefreshMode.MANUAL;
        trackBuilder.shuffleMode = currentShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.episodeClassName = "com.ralsator.sourateyasinwaqiaa.Podcast27344_Episode";
        this.playlist = trackBuilder.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // On a fresh start both flags come from the resources. After recreation, the saved values
        // restored above are kept.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27344_track_types, R.array.Podcast27344_track_files);
      }
      // An expansion already in progress shows the refresh animation, which may wait for the menu
      // through progressWhenReady.
      if (Podcast27344_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
  }

  // Dialog 2 shows the track information, dialog 3 is shown while it loads.
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialogs are created once and reused by showDialog until removeDialog drops them. That is why
    // showTrackInfo removes dialog 3 each time.
    Dialog dialog;
    switch (id)
    {
    case 2:
      // The inflated view is kept in a field. onPrepareDialog fills it and onSaveInstanceState
      // reads its scroll position.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Podcast27344.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Podcast27344.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the running loader, clears the pending item and
      // removes the dialog, so the next request builds a fresh one.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Podcast27344.this.trackInfoTask != null)
          {
            Podcast27344.this.trackInfoTask.cancel(true);
            Podcast27344.this.trackInfoTask = null;
            Podcast27344.this.pendingTrackInfoItem = null;
            Podcast27344.this.removeDialog(3);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    // Share appears as a toolbar icon only when the shareMenuVisible flag is set, and is removed
    // otherwise.
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is remembered only when the playlist can be refreshed. An animation
    // requested earlier starts here.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info loader and drops the service reference, so later callbacks see no
   * service.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = true;
    switch (menuItem.getItemId())
    {
    // Opens the episode screen for the current track only when the service is playing this
    // playlist with a valid index. In every other case a "no current track" toast is shown.
    case R.id.goto_current_track:
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((isCurrentPlaylist) && (currentIndex != -1))
        {
          Intent intent = new Intent(this, Podcast27344_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast27344_PlaylistManager.setCurrentPlaylist(this.playlist);
          startActivity(intent);
          break;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, so the rebuilt list can scroll back to it
      // in refreshList.
      saveScrollPosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;
    case R.id.share:
      String text = "";
      // When the service is active, the share text is its now-playing title, unless it is the "no
      // track" placeholder, followed by the current URI. Otherwise it comes from the playlist's
      // current item. If the text is empty, the app name is used.
      if ((this.audioService != null) && (this.audioService.isActive()))
      {
        String nowPlaying = this.audioService.getNowPlayingTitle();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildListeningText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppHelper.getAppName(this, this.appNameIndex)) : text;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      break;
    // Both shuffle items leave handled false, so they fall through to the superclass.
    case R.id.shuffle_mode_off:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      handled = false;
      break;
    }
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      handled = false;
      break;
    }
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The scroll row, player state and current index are stored each time the screen leaves the
    // foreground.
    saveScrollPosition();
    this.retainingConfiguration = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each of the five sections has a heading, a divider line and a text view. A section is shown
    // only when its text is non-empty and is otherwise set to GONE. Views missing from the layout
    // are skipped.
    if (id == 2)
    {
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so that it runs after the description text has been laid out.
            // Otherwise the saved offset could exceed the content height and be clamped.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Podcast27344.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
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
    else if (id == 3)
    {
      // Dialog 3 chooses the loader. A live stream gets a metadata fetch, unless it failed before,
      // in which case empty info is shown at once. An asset is read through its file descriptor.
      // Any other item is probed by URI. Each loader reports through showTrackInfo.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewBadHtml(item.uri))
          {
            this.pendingTrackInfoItem = item;
            TrackInfoLoader.Listener streamListener = new TrackInfoLoader.Listener()
            {
              @Override
              public void onTrackInfoLoaded(StreamInfo streamInfo)
              {
                Podcast27344.this.showTrackInfo(item, streamInfo);
              }
            };
            MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
            this.trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        TrackInfoLoader.Listener fileListener = new TrackInfoLoader.Listener()
        {
          @Override
          public void onTrackInfoLoaded(StreamInfo streamInfo)
          {
            Podcast27344.this.showTrackInfo(item, streamInfo);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(fileListener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist.folder;
            // The playlist folder, when set, prefixes the asset path. For example, folder "sounds"
            // and URI "a.mp3" give "sounds/a.mp3", while an empty folder gives "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException exception)
          {
            exception.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Podcast27344.this.removeDialog(3);
                  Podcast27344.this.applyTrackInfo(item, StreamInfo.empty());
                  Podcast27344.this.trackInfoScrollY = 0;
                  Podcast27344.this.showingTrackInfo = true;
                  Podcast27344.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        StreamInfoTask streamTask = new StreamInfoTask(fileListener);
        this.trackInfoTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }
      // No pending item, for example after a cancel, so an error toast is shown and the progress
      // dialog is removed through the handler.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Toast.makeText(Podcast27344.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            Podcast27344.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // "Go to current track" is visible under the same condition its handler checks: the service
    // plays this playlist and it has a current index.
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null)
    {
      boolean visible = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((isCurrentPlaylist) && (currentIndex != -1)) {
          visible = true;
        }
      }
      menuItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The result carries only the request code, so the target position comes from the stored
    // field. Anything other than an explicit grant in the first slot does nothing, and both fields
    // are reset on every path.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtoneOrSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtoneOrSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtoneOrSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.permissionRequestCode = -1;
    this.permissionItemIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to a managed playlist, an EXPANDED status triggers a new expansion and a SAVED
    // status a load limited to one day. Any other status does nothing. The interstitial is reset
    // in both cases.
    if (this.playlistExpandable)
    {
      AdManager.resetInterstitial();
      PlaylistStatus playlistStatus = Podcast27344_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change. onPause sets the flag back to false.
    this.retainingConfiguration = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The pending item is written only while a fetch is running. Its presence makes onCreate treat
    // track info as being restored.
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is captured only while the dialog is showing. Otherwise the last value in
    // the field is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The default play mode is re-read on each start, so a change made in the preferences screen
    // applies on return.
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceStartRequested))
    {
      this.serviceStartRequested = true;
      // The audio service is only bound here with the START action, not started. The cache service
      // is both started and bound, so it keeps running after onStop unbinds it.
      Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    if ((!this.cacheBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.cacheService != null))
    {
      this.cacheService.loadAndMerge("audio_cache.dat");
      this.cacheService.selectFile("Podcast27344_cache.dat");
    }
    // Each receiver is registered only when its field is null. onStop unregisters it and sets the
    // field back to null, so each start has exactly one registration. The actions listed are the
    // ones the matching onReceive handles.
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // A managed playlist is saved unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Podcast27344_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheRefreshTask != null)
    {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceStartRequested = false;
    }
    // The adapter loses its cache handle before the cache service is unbound below.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheHandle(null);
    }
    // The save request is made before the unbind, while the field still holds the bound service,
    // which may be null if it never connected.
    AudioCacheService.requestSave(this, this.cacheService);
    if (this.cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.cacheService = null;
    }
    if (this.cacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cached views are dropped, so the next start looks them up again. Any refresh animation
    // is collapsed.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int titleTextColor)
  {
    // -1 means no swatch color was found, so the previous toolbar color is kept.
    if (color != -1) {
      this.toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ralsator.sourateyasinwaqiaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralsator.sourateyasinwaqiaa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Only a service whose playlist differs from the one shown before this broadcast keeps its
      // own playlist. The check runs before the field is replaced. A missing service also skips
      // reassignment, and a service with no playlist gets the new one.
      boolean reassignToService = true;
      if ("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ((Podcast27344.this.audioService == null)
            || ((Podcast27344.this.audioService.getPlaylist() != null) && (!Podcast27344.this.audioService.getPlaylist().matches(Podcast27344.this.playlist)))) {
          reassignToService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast27344.this.currentShuffleMode();
        Playlist loadedPlaylist = Podcast27344_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The manager's static playlist replaces the shown one, with repeat forced to OFF and
          // the current shuffle mode. It is synced with the service, shown and saved back to the
          // JSON file.
          Podcast27344.this.playlist = loadedPlaylist;
          Podcast27344.this.playlist.repeatMode = repeatMode;
          Podcast27344.this.playlist.shuffleMode = shuffleMode;
          Podcast27344.this.syncPlaylist(Podcast27344.this.playlist);
          Podcast27344.this.refreshList();
          Podcast27344.this.savePlaylist();
          if (reassignToService)
          {
            Podcast27344.this.audioService.setPlaylist(Podcast27344.this.playlist);
            Podcast27344.this.audioService.playerType = 2;
          }
          Podcast27344.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      // No saved playlist could be loaded, so one is built from the resources by expansion.
      if ("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Podcast27344.this.expandPlaylist();
        return;
      }
      // Same as a load, except nothing is saved, since the expansion request already asked for
      // that, and the refresh animation stops.
      if ("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Podcast27344.this.audioService == null)
            || ((Podcast27344.this.audioService.getPlaylist() != null) && (!Podcast27344.this.audioService.getPlaylist().matches(Podcast27344.this.playlist)))) {
          reassignToService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast27344.this.currentShuffleMode();
        Playlist loadedPlaylist = Podcast27344_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Podcast27344.this.playlist = loadedPlaylist;
          Podcast27344.this.playlist.repeatMode = repeatMode;
          Podcast27344.this.playlist.shuffleMode = shuffleMode;
          Podcast27344.this.syncPlaylist(Podcast27344.this.playlist);
          Podcast27344.this.refreshList();
          if (reassignToService)
          {
            Podcast27344.this.audioService.setPlaylist(Podcast27344.this.playlist);
            Podcast27344.this.audioService.playerType = 2;
          }
          Podcast27344.this.supportInvalidateOptionsMenu();
        }
        Podcast27344.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // The status extra names a PlaylistStatus constant. valueOf throws
        // IllegalArgumentException for a name that matches none. Only ERROR_EXPANDING has an
        // effect here: it stops the refresh animation.
        String status = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            Podcast27344.this.stopRefreshAnimation();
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
      String action = intent.getAction();
      // A status change redraws the whole list, because any row's download label may have changed.
      if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast27344.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED".equals(action))
          && (!"com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        // A toast is shown only when the deleted URI belongs to this playlist.
        if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (Podcast27344.this.playlist != null)
              && (Podcast27344.this.playlist.indexOfUri(uri) != -1)) {
            Toast.makeText(Podcast27344.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        // Only loads of the shared cache file or this playlist's cache file start a new refresh
        // and a redraw.
        if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILENAME");
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast27344_cache.dat"))))
          {
            Podcast27344.this.startCacheRefresh();
            RecyclerView.Adapter adapter = Podcast27344.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        // A cache error shows its message as a long toast when the message is non-empty. A
        // cancellation needs no UI change.
        if ((!"com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED".equals(action))
            && ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR".equals(action)))
        {
          String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Toast.makeText(Podcast27344.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (Podcast27344.this.playlist != null)) {
        Podcast27344.this.playlist.indexOfUri(uri);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this playlist, so another screen's
      // playback does not change this list.
      if (!Podcast27344.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.STATE");
        intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast27344.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position updates move the seek bar and time label only when a seek bar is attached.
      if ("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Podcast27344.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_POSITION", 0);
          Podcast27344.this.seekBar.setProgress(position);
          Podcast27344.this.setCurrentTimeText(FormatUtils.formatMilliseconds(position));
        }
        return;
      }
      if ("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      // Player errors replace the track title text through showStatusText, which also keeps the
      // message for recreation.
      if ((!"com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED".equals(action))
          && ("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Podcast27344.this.showStatusText(errorMessage);
        }
      }
    }
  }

  // Brings the cache status of every playlist item in line with the files on disk and the player state.
  final class CacheRefreshTask extends AsyncTask
  {
    public CacheRefreshTask() {}

    /**
     * Returns a Boolean that is true when any cache item was changed. onPostExecute uses it to
     * decide whether to redraw.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs on a background thread. The services are read once, since onStop and onDestroy null
      // their fields on the main thread. Cancellation is checked once per item, so onStop's
      // cancel(true) ends the loop at the next item.
      Playlist currentPlaylist = Podcast27344.this.playlist;
      AudioCacheService cacheService = Podcast27344.this.cacheService;
      AudioService audioService = Podcast27344.this.audioService;
      boolean changed = false;
      if ((currentPlaylist != null) && (cacheService != null))
      {
        // Storage and network policy are read once per run and applied to every item.
        boolean storageAvailable = NetworkPolicy.isExternalStorageAvailable();
        boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
        if (audioService != null)
        {
          boolean isCurrentPlaylist = Podcast27344.this.playlist.matches(audioService.getPlaylist());
          // When the service plays another playlist, every item is compared against an empty item
          // rather than the service's current one.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = Podcast27344.this.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = Podcast27344.this.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameItem(currentItem);
              if (cacheService.isInCache(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                // A flag marked downloaded is cleared when storage is unavailable or the file is
                // missing.
                if (cacheItem.downloaded)
                {
                  if (!((storageAvailable) && (Podcast27344.this.isCachedFile(cacheItem.filePath))))
                  {
                    cacheService.setFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if ((storageAvailable) && (Podcast27344.this.isCachedFile(cacheItem.filePath))) {
                    cacheService.setFlag(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                // The status is read from the cache item fetched before the updates above.
                CacheItem.Status status = cacheItem.status;
                // Queued items start downloading only when the policy allows it and the item is
                // remote and not live.
                if ((downloadAllowed) && (status == CacheItem.Status.QUEUED))
                {
                  if ((item.isRemote()) && (!item.type.isLiveStream())) {
                    cacheService.startDownload(item.uri, false);
                  }
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current item's status mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused. When the player is neither, the status is left unchanged.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                CacheItem.Status playbackStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    playbackStatus = CacheItem.Status.STREAMING;
                  } else {
                    playbackStatus = CacheItem.Status.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  playbackStatus = CacheItem.Status.PAUSED;
                }
                cacheService.setStatus(uri, playbackStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a playback service, only the disk checks run. Player-related statuses are left
          // as they are.
          int count = Podcast27344.this.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = Podcast27344.this.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (cacheService.isInCache(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (Podcast27344.this.isCachedFile(cacheItem.filePath))) {
                    continue;
                  }
                  cacheService.setFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (Podcast27344.this.isCachedFile(cacheItem.filePath))) {
                    cacheService.setFlag(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.Status.NONE);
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
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Runs on the main thread. The list is redrawn only when the task was not cancelled,
      // something changed and the view still exists.
      if ((!isCancelled()) && (changed) && (Podcast27344.this.recyclerView != null))
      {
        RecyclerView.Adapter adapter = Podcast27344.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
