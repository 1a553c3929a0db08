/*
 * Receives a TrackInfo lookup for one item of an Audio219197 screen and shows it in dialog 2. The
 * title and description come from the item; the artist, album and year come from the result.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Fills the track info from a lookup result. A null result leaves artist, album and year as empty
 * strings.
 */
final class Audio219197TrackInfoCallback
implements TrackInfoCallback {
	final Audio219197 owner;
	final AudioItem item;

	Audio219197TrackInfoCallback( Audio219197 owner, AudioItem audioItem ) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived( final TrackInfo trackInfo ) {
		// Dialog 3 is closed before dialog 2 opens with the new fields.
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			// Values are copied as they are, so a result whose artist, album or year is null
			// leaves that field null.
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Cleared on this path whatever the result holds.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
