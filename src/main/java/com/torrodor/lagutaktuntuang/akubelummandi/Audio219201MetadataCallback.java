/*
 * Carries one item of an Audio219201 screen through a CacheCheckTask resolve. The result goes to
 * the owner's showTrackInfo, and some failures record their URL in the owner's lastBadHtml.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

// Callback for a background resolve
final class Audio219201MetadataCallback implements CacheCheckTask.ResolveCallback
{
  /**
   * The screen whose fields and methods the callbacks reach.
   */
  final Audio219201 owner;

  final AudioItem item;

  Audio219201MetadataCallback(Audio219201 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataResolved(ShoutcastMetadata metadata) {
    // Receives the result of a background resolve; a successful result is passed to the owner
    // together with the item it was started for.
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onResolveError(String url, int code) {
    // Only codes -3 and -1 keep the stream URL in lastBadHtml; any other code is dropped and
    // leaves lastBadHtml unchanged.
    switch (code) {
    case -3:
    case -1:
      owner.lastBadHtml = url;
      break;
    default:
      break;
    }
  }

}
