/*
 * A callback receiving a URI together with the status just assigned to it.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Told each time the status of a cached URI is set.
 */
interface CacheListener {
	void onStatusChanged(String fromUri, CacheItem.Status status);
}
