/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast. It records progress as a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getters. The loaded or
 * expanded playlist is kept in a static field: EXPAND works on whatever LOAD or setCurrentPlaylist
 * left there, and SAVE writes it out. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flags the running storage or expander task while onHandleIntent is still busy.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219197_PlaylistManager extends IntentService {
	
	public Audio219197_PlaylistManager() {
		// call the super IntentService constructor with the name for the worker thread
		super("Audio219197_PlaylistManager");				
	}

	/**
	 * Volatile because onStartCommand on the main thread cancels these tasks while onHandleIntent
	 * uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to prefs; broadcastError and PLAYLIST_NOT_LOADED send this
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist
	 * without one.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return Audio219197_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio219197_PlaylistManager.currentPlaylist = currentPlaylist;
	}
		
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance; a
	 * missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = Audio219197_PlaylistManager.getStatus(context);
		// EXPANDING is reported by both isLoading and isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio219197_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio219197_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because IntentService runs onHandleIntent one intent at a time, so a CANCEL
		// left for it would wait until the current work finished.
		if (intent != null && "com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loadTask != null) {
				this.loadTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);	
				final String filename = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day; loadPlaylist treats 0 or less
				// as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if	(	this.cancelled ||
							(this.loadTask != null && this.loadTask.isCancelled()) ||
							(this.expandTask != null && this.expandTask.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {							
							if (playlist != null) {								
								final Intent resultIntent = new Intent();
								resultIntent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers can read it through
								// getCurrentPlaylist.
								Audio219197_PlaylistManager.currentPlaylist = playlist;
								resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME", filename);
								// Broadcasts the Intent to receivers in this context's package
								this.sendBroadcast(resultIntent);
							}
						} else {
							// A null playlist sends along whatever status loadPlaylist set:
							// NOT_FOUND, STALE or ERROR_LOADING.
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(resultIntent);
						}
					}
				}
			} else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expands the shared current playlist, so a LOAD or setCurrentPlaylist must come
				// first; with none, the action ends in ERROR_EXPANDING with no ids.
				final Playlist playlist = Audio219197_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Missing resource extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException; that ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {					
						final Resources res = getResources();
						if (res != null) {					
							// The expander takes the source playlist's id, title, flags, options,
							// settings and extras, and builds a new playlist from four string
							// arrays.
							this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expandTask != null) {							
								try {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);							
									this.expandTask.flags = playlist.flags;
									this.expandTask.options = playlist.options;
									this.expandTask.settings = playlist.settings;
									this.expandTask.extras = playlist.extras;		
									expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();																	
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}					
					}
					// Cancellation takes precedence over a finished expansion.
					if	(	this.expandTask != null && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {								
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast.
							Audio219197_PlaylistManager.currentPlaylist = expandedPlaylist;
							resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							// Broadcasts the Intent to receivers in this context's package
							this.sendBroadcast(resultIntent);	
						}	
						// Saving after the broadcast moves the status from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (saveExpanded) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);	
				final String filename = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, or with no filename, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio219197_PlaylistManager.currentPlaylist, filename);					
			} else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}		
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		this.loadTask = new Playlist.PlaylistStorage();
		if (this.loadTask != null) {
			try {					
				// The time is taken before the load, so the load's duration does not add to the
				// age.
				final long now = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				// An idle or cancelled load leaves the result null and the status ERROR_LOADING;
				// onHandleIntent then reports a cancelled one as CANCELLED_LOADING.
				if (loadTask.isCancelled() || loadTask.isIdle()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, a playlist saved 90000000 ms ago with the one-day default is
					// STALE; a timestamp in the future also counts as stale.
					final long age = now - this.loadTask.timestamp;
					if	(	maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loadTask.getPlaylist( this );							
						this.setStatus(PlaylistStatus.FRESH);						
					}					
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if	(	playlist == null ||
				filename == null ||
				"".equals(filename)) {		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {				
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loadTask field lets CANCEL flag the save; onDestroy leaves it alone
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistStorage(playlist);
			if (loadTask != null) {		
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent resultIntent = new Intent();
					resultIntent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME", filename);
					// Broadcasts the Intent to receivers in this context's package
					sendBroadcast(resultIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}					
			}
		}
	}
	
	/**
	 * The status extra carries the current field value, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcasts the Intent to receivers in this context's package
		this.sendBroadcast(resultIntent);
	}	

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, while a load or expansion that is
		// running or pending is.
		if (status != PlaylistStatus.SAVING) {
			if (this.loadTask != null) {
				if (this.loadTask.isRunning() || this.loadTask.isPending()) {
					this.loadTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
				}
			}
		}
		if (this.expandTask != null) {
			if (this.expandTask.isRunning() || this.expandTask.isPending()) {
				this.expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences( "com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {			
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the following broadcast goes out.
				edit.commit();
			}			
		}
	}
}
