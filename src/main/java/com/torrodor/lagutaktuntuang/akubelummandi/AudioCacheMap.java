/*
 * Holds the audio cache index in memory and moves it between components as a Parcelable. Entries
 * live in a concurrent map keyed by URI, setters change them in place, and a CacheListener set
 * with setListener hears every status change. generatePath gives each URI a stable file name in
 * the shared cache folder. The parcel form carries a copy of the entries only.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: one CacheItem per URI. setStatus and setPath add the entry of an unknown
 * URI; the other setters change known entries only. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * The folder for cached audio, shared by every map; AudioCacheService sets it, since a map has
	 * no Context.
	 */
	static volatile String audioCacheDir = "";

	/** Read on the UI thread and on the screens' background sync tasks. */
	final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Unknown URIs get CacheItem.empty() rather than null, so the getters below need no null
		// check. The returned item is not added to the map.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public final String getAudioCacheDir() {
		return audioCacheDir;
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		CacheItem item = items.get(fromUri);
		// An unknown URI is ignored: progress alone never creates an entry.
		if (item != null) item.progress = progress;
	}

	@Override
	public final void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
		// Status goes first because setStatus creates a missing entry, which the following
		// setProgress needs; in the other order a new URI would lose its progress.
		setStatus(fromUri, status);
		setProgress(fromUri, progress);
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.Status status) {
		obtain(fromUri).status = status;
		// The listener hears each call, even when the status is unchanged or the entry was just
		// created.
		if (listener != null) listener.onStatusChanged(fromUri, status);
	}

	@Override
	public final void setPath(String fromUri, String path) {
		obtain(fromUri).path = path;
	}

	@Override
	public final void setPersisted(String fromUri, boolean persisted) {
		CacheItem item = items.get(fromUri);
		if (item != null) item.persisted = persisted;
	}

	@Override
	public final boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public final boolean isCached(String fromUri) {
		return getItem(fromUri).persisted;
	}

	@Override
	public final CacheItem.Status getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public final String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public final String getFileName(String fromUri) {
		return new File(getPath(fromUri)).getName();
	}

	/**
	 * A name derived from the whole URI, so different URIs get different files, keeping the
	 * extension of its last path segment.
	 */
	@Override
	public final String generatePath(String fromUri) {
		String name = UUID.nameUUIDFromBytes(fromUri.getBytes()).toString();
		String segment = Uri.parse(fromUri).getLastPathSegment();
		int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		return new File(audioCacheDir, (dot >= 0) ? name + segment.substring(dot) : name).getPath();
	}

	private CacheItem obtain(String fromUri) {
		// Creates and stores an empty CacheItem for an unknown URI, so setStatus and setPath
		// always have an entry to write.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes a HashMap snapshot of the entries as one Serializable, which createFromParcel
		// casts back to a Map.
		dest.writeSerializable(new HashMap<String, CacheItem>(items));
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			map.items.putAll((Map<String, CacheItem>) source.readSerializable());
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
