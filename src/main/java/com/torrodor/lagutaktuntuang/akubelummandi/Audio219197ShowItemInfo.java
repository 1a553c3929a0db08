/*
 * A Runnable that fills the owner's track info fields from the item alone and shows dialog 2 in
 * place of dialog 3.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Shows track info built from the item alone. Every field that only a lookup could supply is
 * blanked.
 */
final class Audio219197ShowItemInfo
implements Runnable {
	final Audio219197 owner;
	final AudioItem item;

	Audio219197ShowItemInfo( Audio219197 owner, AudioItem audioItem ) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 goes first, and every field is written before showDialog(2) is called.
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
