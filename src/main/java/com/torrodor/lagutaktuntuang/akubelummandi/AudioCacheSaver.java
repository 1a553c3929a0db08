/*
 * Persists a cache index on the service's worker thread. The AudioCacheMap from the AUDIO_CACHE
 * extra is serialised into the private file named by FILENAME, replacing its contents. The outcome
 * is broadcast so the sender learns when the write has finished.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's private files, then
 * broadcasts SAVED, or ERROR, with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				// A HashMap copy is written, which is the type AudioCacheLoader casts back to a
				// Map.
				out.writeObject(new HashMap<String, CacheItem>(cache.items));
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			// A missing AUDIO_CACHE extra gives a null cache, whose NullPointerException lands
			// here as ERROR.
			result = "ERROR";
		}
		Intent done = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
