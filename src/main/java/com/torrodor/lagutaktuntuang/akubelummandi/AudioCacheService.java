/*
 * Runs an Android service that owns the in-memory audio cache map and hands the slow work to three
 * other services: FileDownloader fetches files, AudioCacheSaver writes the map to a file, and
 * AudioCacheLoader reads it back. Callers bind to it or send start intents; download, deleteCache
 * and switchCache update the map and start the helper services. Three inner receivers, registered
 * in onCreate, catch the helpers' result broadcasts, update the map and rebroadcast them under
 * AudioCache actions. The loading and saving fields allow one outstanding load and one save, and
 * pendingFileName holds a cache file to load once the current save ends.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.torrodor.lagutaktuntuang.akubelummandi.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	
	/**
	 * Name of the file the current map was loaded from; it stays empty until the first LOADED
	 * result, and while it is empty switchCache loads directly instead of saving first.
	 */
	private String cacheFileName = "";
	/**
	 * Every AudioCache method below forwards to this map and returns a neutral value (empty item,
	 * "", false, NONE) when it is null, which happens after onDestroy; a successful load replaces
	 * the object.
	 */
	private AudioCache cache = new AudioCacheMap();
	
	private boolean loading, saving;
	/**
	 * These names let the receivers ignore results for files they did not request, and they stop a
	 * second request for the same file while one is outstanding.
	 */
	private String loadingFileName, savingFileName;
	/**
	 * Set by switchCache and consumed by AudioCacheSaverReceiver once the current save reports any
	 * outcome.
	 */
	private String pendingFileName = "";
	
	/**
	 * Outside observer; it gets each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private CacheListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients receive a ServiceBinder built around this instance, so they can call the
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the framework call onRebind, instead of onBind, when clients bind
		// again.
		return true;
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as an extra. It does nothing for a null or empty
	 * name, a null map, or a save already outstanding under the same name; the flags are cleared
	 * later by AudioCacheSaverReceiver.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast depends on the field only ever holding an AudioCacheMap, which onCreate and
			// the loader receiver ensure.
			saveIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(saveIntent);
		}
	}
	
	@Override
	public final CacheItem getItem(String fromUri) {
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final String getAudioCacheDir() {
		return (cache != null) ? cache.getAudioCacheDir() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) cache.setProgress(fromUri, progress);
	}
	
	@Override
	public final void setProgressWithStatus(String fromUri, int progress, Status status) {
		if (cache != null) cache.setProgressWithStatus(fromUri, progress, status);
	}

	@Override
	public final void setStatus(String fromUri, Status status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setPath(String fromUri, String path) {
		if (cache != null) cache.setPath(fromUri, path);
	}
	
	@Override
	public final void setPersisted(String fromUri, boolean persisted) {
		if (cache != null) cache.setPersisted(fromUri, persisted);
	}
	
	@Override
	public final boolean contains(String fromUri) {
		boolean success;
		success = (cache != null) ? cache.contains(fromUri) : false;
		return success;
	}

	/**
	 * Returns true when the file is already on disk or a download was started, and false for a
	 * null or empty URI, a null map, or when AutoSettings.isEnabled() is false. For example, a
	 * cached entry whose file was deleted outside the app skips the first branch and is queued
	 * again under a freshly generated path.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
		boolean success = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			boolean alreadyCached;
			// A cached entry is trusted only if its file still exists; with overwrite set the
			// check is skipped and the file is always fetched again.
			if (!overwrite && cache.isCached(fromUri)) {
				String path = cache.getPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(fromUri, Status.READY);
					Intent readyIntent = new Intent();
					readyIntent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.ALREADY_IN_CACHE");
					readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					readyIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", fromUri);
					readyIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH", path);
					readyIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", autoplay);
					// Listeners get the existing path and the autoplay flag, so they can play at
					// once without waiting for a download.
					sendBroadcast(readyIntent);
					alreadyCached = true; success = true;
				} else alreadyCached = false;
			} else alreadyCached = false;
			
			if (!alreadyCached) {			
				if (AutoSettings.isEnabled()) {		
					// The entry stays QUEUED until FileDownloader broadcasts DOWNLOADING.
					cache.setStatus(fromUri, Status.QUEUED);
				
					File dir = new File(cache.getAudioCacheDir());
					// The result of mkdirs is ignored, so a directory that already exists does not
					// stop the download.
					dir.mkdirs();
				
					String toPath = cache.generatePath(fromUri);
					// The path is stored in the map first and read back for the intent, so the map
					// and the downloader agree on the target file.
					cache.setPath(fromUri, toPath);
					
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH", cache.getPath(fromUri));
					downloadIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", autoplay);
					downloadIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.OVERWRITE", overwrite);
					
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					downloadIntent.putStringArrayListExtra(
						"com.torrodor.lagutaktuntuang.akubelummandi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable
					);
				
					startService(downloadIntent); success = true;
				} else success = false;
			}
		} else success = false; return success;
	}
	
	/**
	 * Generic error with an empty FILE extra, used when there is no message to give or a save or
	 * load fails.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastStatus(String fromUri, Status status) {
		Intent intent = new Intent();
		intent.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so receivers can turn it back with Status.valueOf.
		intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.STATUS", status.name());
		intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean isCached(String fromUri) {
		boolean isCached;
		isCached = (cache != null) ? cache.isCached(fromUri) : false;
		return isCached;
	}

	@Override
	public final CacheItem.Status getStatus(String fromUri) {
		CacheItem.Status status;
		status = (cache != null) ? cache.getStatus(fromUri) : Status.NONE;
		return status;
	}
	
	@Override
	public final String getPath(String fromUri) {
		return (cache != null) ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return (cache != null) ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String generatePath(String fromUri) {
		return (cache != null) ? cache.generatePath(fromUri) : "";
	}
	
	/**
	 * Turns FileDownloader results into map updates and AudioCache broadcasts. Results for URIs
	 * the map does not contain are ignored, so a broadcast arriving after a cache switch has no
	 * effect.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
				// The map is used without a null check here; onDestroy unregisters this receiver
				// before it clears the field.
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH");
					
					cache.setStatus(fromUri, Status.DOWNLOADING);
					
					Intent downloading = new Intent();
					downloading.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", fromUri);
					downloading.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH", toPath);
					sendBroadcast(downloading);
				}
			}
			
			if ("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH");
					
					// Persisted is set before the status, so anything reacting to the DOWNLOADED
					// status already finds the entry marked as persisted.
					cache.setPersisted(fromUri, true);
					cache.setStatus(fromUri, Status.DOWNLOADED);
					
					// The flag is read from the downloader's broadcast and passed on unchanged,
					// and it defaults to false when absent.
					boolean autoplay = intent.getBooleanExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", false);
					
					Intent downloaded = new Intent();
					downloaded.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.DOWNLOADED");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", fromUri);
					downloaded.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH", toPath);
					downloaded.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloaded);
				}
			} else
				if ("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String fromUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
						// Only the status changes; no AudioCache broadcast other than the
						// status-change one is sent for a cancelled download.
						cache.setStatus(fromUri, Status.CANCELLED);
					}
				} else
					if ("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.ERROR".equals(action)) {
						String fromUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
						if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
							cache.setStatus(fromUri, Status.ERROR);
							String errorMessage = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ERROR_MESSAGE");
							// With a message the error names the URI; without one the generic
							// broadcastError is sent instead.
							if (errorMessage != null && errorMessage.length() > 0) {
								Intent error = new Intent();
								error.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.ERROR");
								error.addCategory(Intent.CATEGORY_DEFAULT);
								error.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ERROR_MESSAGE", errorMessage);
								error.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILE", fromUri);
								sendBroadcast(error);
							} else broadcastError();
						}
					}
		}
		
	}

	/**
	 * Each of the three outcomes does the same thing once its file name matches savingFileName:
	 * report it, clear the save state, then start the load that switchCache deferred. So even a
	 * failed or cancelled save moves on to the new cache file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					Intent saved = new Intent();
					saved.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME", fileName);
					sendBroadcast(saved);
					saving = false; savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// loadCache clears the pending name itself when it matches, so the reset
						// here only covers a load that loadCache refused to start.
						loadCache(pendingFileName); pendingFileName = "";
					}
				}
				
			} else if ("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false; savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName); pendingFileName = "";
					}
				}
			} else if ("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false; savingFileName = "";
				
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName); pendingFileName = "";
					}
				}
			}
		}
		
	}

	/**
	 * On LOADED the parcel replaces the whole map and cacheFileName becomes the loaded name; for
	 * example, after switchCache("b.dat") while "a.dat" was active, this is where cacheFileName
	 * turns into "b.dat". CANCELLED and ERROR leave the old map and its name as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					cacheFileName = fileName;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUDIO_CACHE");
					
					if (fileName.equals(pendingFileName))
						pendingFileName = "";
					
					// A new map arrives without a listener, so the forwarding listener from
					// onCreate has to be installed again; without it status changes would no
					// longer be broadcast.
					cache.setListener(
						new CacheListener() {

							@Override
							public final void onStatusChanged(String fromUri, Status status) {
								broadcastStatus(fromUri, status);
								if (listener != null) listener.onStatusChanged(fromUri, status);
							}
						
						}
					);
					
					Intent loaded = new Intent();
					loaded.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME", fileName);
					sendBroadcast(loaded);
					// Load state is cleared only after LOADED has been broadcast, so a loadCache
					// call from a LOADED receiver is still refused for the same file name.
					loading = false; loadingFileName = "";
				}
				
			} else if ("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false; loadingFileName = "";
				}
			} else if ("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false; loadingFileName = "";
				}
			}
		}
		
	}

	/**
	 * Starts AudioCacheLoader for the file. It does nothing for a null or empty name, a null map,
	 * or a load already outstanding under the same name, and it removes the file from
	 * pendingFileName if it is the one being loaded.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loadIntent);
			
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	/**
	 * fileName must not be null, and an empty name does nothing. With no cache file yet, the new
	 * file loads at once. A different file is recorded as pending while the current map is saved,
	 * and the saver receiver starts the load afterwards. Asking for the current file only drops
	 * any pending switch.
	 */
	public final void switchCache(String fileName) {
		if (fileName.length() > 0) {
			if (cacheFileName == null || cacheFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(cacheFileName)) {
				// the current cache is saved first, the pending one is loaded once saving ends
				pendingFileName = fileName;
				saveCache(cacheFileName);
			} else pendingFileName = "";
		}
	}
	
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			Status status = cache.getStatus(fromUri);
			// Only an entry whose status is DOWNLOADING sends a CANCEL request; every other
			// status, QUEUED included, sends nothing.
			if (status == Status.QUEUED) {
				
			} else
				if (status == Status.DOWNLOADING) {
					// Explicit intent that carries the CANCEL action with no data URI, addressed
					// to FileDownloader.
					Intent cancel = new Intent(
							"com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class
					);
					cancel.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", fromUri);
					startService(cancel);
				}
		}
	}
	
	/**
	 * Returns true when a delete was started or nothing was left to delete, and false for bad
	 * input, AutoSettings.isEnabled() returning false, or an entry that is not cached. A true
	 * result after FileDeleter starts only means the request was made; the callback reports the
	 * real outcome later.
	 */
	public final boolean deleteCache(final String fromUri) {
		boolean success;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (AutoSettings.isEnabled() && cache.isCached(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleter deleter = new FileDeleter(
							new FileDeleter.Callback() {
								@Override
								public final void onDeleted(boolean result) {
									if (result) {
										// On success the entry stays in the map, marked READY and
										// not persisted, rather than being removed.
										cache.setPersisted(fromUri, false);
										cache.setStatus(fromUri, Status.READY);
										Intent deleted = new Intent();
										deleted.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.DELETED");
										deleted.addCategory(Intent.CATEGORY_DEFAULT);
										deleted.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", fromUri);
										deleted.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH", path);
										sendBroadcast(deleted);
									} else {
										// The message comes from a string resource with the path
										// filled in, so it is localized.
										String errorMessage = getString(R.string.unable_to_delete_file, path);
										Intent error = new Intent();
										error.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.ERROR");
										error.addCategory(Intent.CATEGORY_DEFAULT);
										error.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ERROR_MESSAGE", errorMessage);
										error.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILE", fromUri);
										sendBroadcast(error);
									}
								}
							}
						);
						deleter.execute(path);
						success = true;
					} else {
						// A file that is already missing is handled at once, with the same map
						// changes as a successful delete but no DELETED broadcast.
						cache.setPersisted(fromUri, false);
						cache.setStatus(fromUri, Status.READY);
						success = true;
					}
				} else success = true;
			} else success = false;
		} else success = false; return success;
	}
	
	/**
	 * Shared by the saver and loader receivers; the FILENAME extra tells which cache file was
	 * cancelled.
	 */
	final void broadcastCancelled(String fileName) {
		Intent cancelled = new Intent();
		cancelled.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME", fileName);
		sendBroadcast(cancelled);
	}
	
	@Override
	public void onCreate() {
		// The directory is a static field on AudioCacheMap, set here, under the app's private
		// cache directory, before any path can be generated.
		AudioCacheMap.audioCacheDir = new File(getCacheDir(), "audio").getPath();
		// A null or EMPTY_CACHE map is replaced by a new, writable one.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap();
		// Each status change is broadcast as STATUS_CHANGE and then passed to the outside
		// listener, if one is set.
		cache.setListener(
			new CacheListener() {

				@Override
				public final void onStatusChanged(final String fromUri, Status status) {
					broadcastStatus(fromUri, status);
					if (listener != null) listener.onStatusChanged(fromUri, status);
				}
			}
		);
		
		// Each receiver is created and registered once and set back to null in onDestroy;
		// registering resets the related state so a new instance starts idle.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter);
				saving = false; savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter);
				loading = false; loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed before the map is cleared, so no late broadcast can touch a
		// null map.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName here lets the final saveCache below go ahead even if a save
			// to the same file was outstanding.
			saving = false; savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false; loadingFileName = "";
		}
		
		// Writes the current map back to the file it came from; nothing is saved when no file was
		// ever loaded. The SAVED result of this save is no longer received, because the receiver
		// is gone.
		saveCache(cacheFileName);
		if (cache != null) cache.setListener(null);
		// From here on every AudioCache method returns its neutral value.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the start intent's action. START only brings the service up. SAVE_CACHE
		// and LOAD_CACHE fall back to a fixed default file name when none is given, and DOWNLOAD
		// and DELETE forward their extras to download and deleteCache.
		String action = intent.getAction();
		if (action.equals("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.START")) {
			
		} else if (action.equals("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.torrodor.lagutaktuntuang.akubelummandi_cache.dat";
			saveCache(fileName);
		} else if (action.equals("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.torrodor.lagutaktuntuang.akubelummandi_cache.dat";
			loadCache(fileName);
		} else if (action.equals("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
			deleteCache(fromUri);
		}
		// START_NOT_STICKY means the system does not restart the service after killing it unless
		// new intents arrive.
		return START_NOT_STICKY;
	}
}
