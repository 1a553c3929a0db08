/*
 * A Serializable record with package-visible mutable fields; empty() gives status NONE, path "",
 * persisted false and progress 0.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import java.io.Serializable;

/**
 * The cache entry of one URI: its status, the file it is cached to, whether that file holds the
 * whole download (persisted) and the playback progress kept for it.
 */
class CacheItem implements Serializable {

	/** Fixed, so index files saved by this version keep loading. */
	private static final long serialVersionUID = 1L;

	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	Status status = Status.NONE;
	String path = "";
	boolean persisted;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
