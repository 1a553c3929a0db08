/*
 * A Runnable for an Audio219201 screen that puts the item's own texts into the owner's track info
 * fields and swaps dialog 3 for dialog 2.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Shows the track info dialog with only the item's title and description; the other fields are
 * blanked.
 */
final class Audio219201ShowItemInfo implements Runnable {
  final Audio219201 owner;

  final AudioItem item;

  Audio219201ShowItemInfo(Audio219201 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // All fields are written before showDialog(2) is called.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
