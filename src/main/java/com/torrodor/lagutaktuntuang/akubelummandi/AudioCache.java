/*
 * Lets the cache's users read and change per-URI download state without knowing how it is stored;
 * the URI string is the key of every method.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * A map of audio URIs to their cache entries and the files they are downloaded to.
 */
interface AudioCache {
	CacheItem getItem(String fromUri);
	/** The folder cached audio files go to. */
	String getAudioCacheDir();
	void setListener(CacheListener listener);
	void setProgress(String fromUri, int progress);
	void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status);
	void setStatus(String fromUri, CacheItem.Status status);
	void setPath(String fromUri, String path);
	void setPersisted(String fromUri, boolean persisted);
	/**
	 * contains says an entry exists, which may still be a partial or failed download; isCached is
	 * the stronger test.
	 */
	boolean contains(String fromUri);
	/** True once the whole file of the URI is downloaded. */
	boolean isCached(String fromUri);
	CacheItem.Status getStatus(String fromUri);
	String getPath(String fromUri);
	String getFileName(String fromUri);
	/** A path in the cache folder for the file of the URI. */
	String generatePath(String fromUri);
}
