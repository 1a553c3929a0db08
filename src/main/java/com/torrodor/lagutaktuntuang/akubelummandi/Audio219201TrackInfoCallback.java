/*
 * Bridges a TrackInfo lookup for one item to an Audio219201 screen. Dialog 3 is removed, the title
 * and description are taken from the item and the artist, album and year from the result, and then
 * dialog 2 is shown.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

// Shows the track info dialog once the track info has been fetched
final class Audio219201TrackInfoCallback implements TrackInfoCallback {

  final Audio219201 owner;

  final AudioItem item;

  Audio219201TrackInfoCallback(Audio219201 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    // Dialog 3 is removed before any field changes.
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year as empty strings rather
    // than null.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared on this path, even when trackInfo is present.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
