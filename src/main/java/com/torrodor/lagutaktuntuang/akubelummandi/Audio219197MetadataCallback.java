/*
 * Receives a CacheCheckTask resolve for one item of an Audio219197 screen. A resolved result goes
 * to the owner's showTrackInfo together with the item the resolve was started for; a failing
 * resolve may record its URL in the owner's lastBadHtml.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Shows the resolved stream metadata for one item as track info.
 */
final class Audio219197MetadataCallback
implements com.torrodor.lagutaktuntuang.akubelummandi.CacheCheckTask.ResolveCallback {
	final Audio219197 owner;
	final AudioItem item;

	Audio219197MetadataCallback( Audio219197 owner, AudioItem audioItem ) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataResolved( final ShoutcastMetadata shoutcastMetadata ) {
		// The item is the one captured at construction, not read back from the owner.
		this.owner.showTrackInfo( this.item, shoutcastMetadata );
	}

	@Override
	public final void onResolveError( final String url, int responseCode ) {
		// Only codes -3 and -1 keep the failing stream URL in lastBadHtml. Other errors are dropped
		// silently.
		switch(responseCode) {
		case -3:		
		case -1:
			this.owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
