package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Shows the resolved stream metadata for one item as track info.
 */
final class Audio219197$16
implements com.torrodor.lagutaktuntuang.akubelummandi.CacheCheckTask.ResolveCallback {
	final Audio219197 this$0;
	final AudioItem val$item;

	Audio219197$16( Audio219197 audio219197, AudioItem audioItem ) {
		this.this$0 = audio219197;
		this.val$item = audioItem;
	}

	@Override
	public final void onMetadataResolved( final ShoutcastMetadata shoutcastMetadata ) {
		this.this$0.showTrackInfo( this.val$item, shoutcastMetadata );
	}

	@Override
	public final void onResolveError( final String lastBadHtml11, int responseCode ) {
		// Only codes -3 and -1 keep the failing response in lastBadHtml. Other errors are dropped
		// silently.
		switch(responseCode) {
		case -3:		
		case -1:
			this.this$0.lastBadHtml = lastBadHtml11;
			break;
		default:
			break;
		}
	}

}
