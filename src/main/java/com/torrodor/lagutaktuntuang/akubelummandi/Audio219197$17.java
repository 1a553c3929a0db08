package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Fills the track info from a lookup result. A null result leaves artist, album and year as empty
 * strings.
 */
final class Audio219197$17
implements TrackInfoCallback {
	final Audio219197 this$0;
	final AudioItem item;

	Audio219197$17( Audio219197 audio, AudioItem audioItem ) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived( final TrackInfo trackInfo ) {
		// Dialog 3 is closed before dialog 2 opens with the new fields.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
