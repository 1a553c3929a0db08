/*
 * Loads a saved cache index on the service's worker thread. It reads the HashMap that
 * AudioCacheSaver writes from the file named in the FILENAME extra. It always broadcasts a result,
 * LOADED or ERROR, carrying the file name and an AudioCacheMap in the AUDIO_CACHE extra.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads an AudioCacheMap from the named file in the app's private files and broadcasts LOADED
 * with it, or ERROR, with the file name. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
		Intent done = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.LOADED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME", fileName);
		AudioCacheMap cache = new AudioCacheMap();
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				// The unchecked cast is why @SuppressWarnings is there. A file holding another
				// type fails here with ClassCastException, a RuntimeException, and is reported as
				// ERROR.
				cache.items.putAll((Map<String, CacheItem>) in.readObject());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// no index saved under this name yet: the cache starts empty
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			done.setAction("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheLoader.broadcast.ERROR");
		}
		// The map is attached on every path, including ERROR and a missing file.
		done.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUDIO_CACHE", cache);
		sendBroadcast(done);
	}
}
