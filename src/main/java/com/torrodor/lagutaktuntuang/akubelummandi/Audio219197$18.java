package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Shows track info built from the item alone. Every field that only a lookup could supply is
 * blanked.
 */
final class Audio219197$18
implements Runnable {
	final Audio219197 this$0;
	final AudioItem item;

	Audio219197$18( Audio219197 audio, AudioItem audioItem ) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
