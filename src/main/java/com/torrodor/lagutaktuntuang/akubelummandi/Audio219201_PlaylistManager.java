/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a playlist from a
 * file, expands the current playlist from string-array resources, or saves it, and reports each
 * outcome by broadcast. onHandleIntent picks the job from the intent action, and every step
 * records a status through setStatus. That status is kept in a volatile field and in a private
 * SharedPreferences file, so the static getStatus helpers can read it from any context. A static
 * field holds the playlist shared across service instances: a load or expand fills it, and expand
 * and save read it, so one of those must run before them. Cancel intents are handled in
 * onStartCommand on the main thread, so they can reach a job that is already running.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219201_PlaylistManager extends IntentService
{

  /**
   * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
   * volatile.
   */
  private volatile PlaylistStatus status;

  /**
   * Set on the main thread by a cancel intent and checked by the worker after a load and before an
   * expansion.
   */
  private volatile boolean cancelRequested;

  /**
   * Hold the storage or expander of the current or most recent job so the cancel paths in
   * onStartCommand and onDestroy can reach it; each load, save or expand replaces them.
   */
  private volatile Playlist.PlaylistStorage storage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static so it outlives one service instance; callers read it through getCurrentPlaylist after a
   * loaded or expanded broadcast.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Returns UNKNOWN when the prefs or the key are missing; otherwise maps the stored name back to
   * the enum, which works because setStatus stores name().
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_MAIN,
        MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Reads the persisted status, so it reflects the last status written by any instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Plain static write with no locking; the worker sets it before it sends the loaded or expanded
   * broadcast.
   */
  static void setCurrentPlaylist(Playlist newCurrent) {
    currentPlaylist = newCurrent;
  }

  public Audio219201_PlaylistManager() {
    // The name is passed to IntentService for its worker thread; the status starts as UNKNOWN in
    // memory only, while the prefs keep the last written value.
    super(PLAYLIST_MANAGER_NAME);
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread when the intent arrives, before it is queued, so a cancel can flag a
    // load or expansion that the worker is still running; the cancel intent is still passed on to
    // super and later ignored in onHandleIntent.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelRequested = true;
        if (storage != null) {
          storage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Cancel loading or expanding that is still in progress
    if (status != PlaylistStatus.SAVING) {
      if (storage != null) {
        if (storage.isRunning() || storage.isPending()) {
          storage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is absent.
        long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, MILLISECS_PER_DAY);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The cancel check comes before the playlist check, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist was returned.
          if (cancelRequested || (storage != null && storage.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers can fetch the playlist with
              // getCurrentPlaylist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status left by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          // Reached for a missing or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist toExpand = getCurrentPlaylist();
        if (toExpand != null) {
          // Kept so the error broadcasts after expansion can still name the source playlist.
          String playlistId = toExpand.id;
          // These four resource ids default to 0 when absent, and getStringArray throws for id 0,
          // which ends in ERROR_EXPANDING.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          Playlist expandedPlaylist = null;
          String filenameAfterExpand = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpand = false;
          // A missing filename is null, not "", so the save flag is still read; savePlaylist then
          // rejects the null name with ERROR_SAVING.
          if (!"".equals(filenameAfterExpand)) {
            saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);
          }
          // A cancel that arrived before this point skips expansion.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field before expanding so a cancel on the main thread can stop
              // this expander.
              expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
              if (expander != null) {
                try {
                  String[] files    = resources.getStringArray(filesId);
                  String[] titles   = resources.getStringArray(titlesId);
                  String[] descriptions = resources.getStringArray(descriptionsId);
                  String[] trackTypes   = resources.getStringArray(trackTypesId);
                  // The expanded playlist takes these four fields from the source playlist.
                  expander.flags = toExpand.flags;
                  expander.options = toExpand.options;
                  expander.settings = toExpand.settings;
                  expander.extras = toExpand.extras;
                  expandedPlaylist = expander.
                      expand(files, titles, descriptions, trackTypes).
                      getPlaylist();
                } catch (Resources.NotFoundException nfe) {
                  nfe.printStackTrace();
                }
              }
            }
          }
          // A cancelled expansion takes precedence over any result it returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpand) {
              savePlaylist(expandedPlaylist, filenameAfterExpand);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist to expand, so the error broadcast carries no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        return; // Cancel request should have already been handled prior to this point.  Ignore intent.
      }
    }
  }

  /**
   * Returns the playlist only when it loads and is fresh, and leaves the status at FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms
   * before now, the age exceeds maxAge and the result is STALE with a null playlist.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    storage = new Playlist.PlaylistStorage();
    if (storage != null) {
      try {
        // Taken before the load so the time spent reading does not count toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        storage.load(Audio219201_PlaylistManager.this, filename);
        // A cancelled or idle storage after load ends in ERROR_LOADING here; onHandleIntent then
        // changes a cancel to CANCELLED_LOADING.
        if (!storage.isCancelled() && !storage.isIdle()) {
          long playlistAge = now - storage.timestamp;
          // A maxAge of zero or less turns off the age check; a negative age, from a timestamp
          // later than now, counts as stale.
          if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
            playlist = storage.getPlaylist(Audio219201_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ie) {
        ie.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Null playlist, null filename and empty filename all end in ERROR_SAVING with an error
    // broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // SAVING is set before the storage is created so onDestroy will not cancel this write.
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistStorage(playlist);
      if (storage != null) {
        try {
          storage.save(Audio219201_PlaylistManager.this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
        } catch (IOException ie) {
          ie.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is set first, then the prefs; commit writes synchronously, so getStatus sees the new
   * value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_MAIN,
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", newStatus.name());
        edit.commit();
      }
    }
  }

  /**
   * Reads the status field, so callers set the status before calling; the filename and id extras
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  private static final String PLAYLIST_MANAGER_NAME = "Audio219201_PlaylistManager";
  private static final String PLAYLIST_MANAGER_PREFS_MAIN = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager";
  /**
   * 86,400,000 ms; the int product fits, so the widening to long loses nothing.
   */
  private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_ERROR = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.ERROR";

  /**
   * These extra keys are shared by the loaded, not-loaded, saved, expanded and error broadcasts.
   */
  public static final String EXTRA_STATUS = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.PLAYLIST_ID";

  public static final String ACTION_LOAD = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.action.LOAD";
  public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String ACTION_SAVE = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.action.SAVE";

  public static final String ACTION_EXPAND = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Handled in onStartCommand; the queued copy is ignored by onHandleIntent.
   */
  public static final String ACTION_CANCEL = "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.action.CANCEL";

}
