package com.melberio.alonalaonwae;

/**
 * Fills the outer player's track fields from read tags and then opens dialog 2.
 */
final class Audioplayer_1595999127_f3f3604983$17 implements Id3TagListener {
   final Audioplayer_1595999127_f3f3604983 outer;
   final AudioItem item;

   Audioplayer_1595999127_f3f3604983$17(Audioplayer_1595999127_f3f3604983 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTagRead(Id3Tag trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.outer.removeDialog(3);
      this.outer.cancelTrackInfoLookup();
      this.outer.trackTitle = this.item.title;
      if (trackInfo != null) {
         this.outer.trackArtist = trackInfo.artist;
         this.outer.trackAlbum = trackInfo.album;
         this.outer.trackGenre = trackInfo.genre;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackGenre = "";
      }

      // Tags carry no comment here, so it is always cleared.
      this.outer.trackComment = "";
      this.outer.trackFile = this.item.location;
      this.outer.updateTrackInfoViews();
      this.outer.trackInfoLoaded = true;
      this.outer.resetTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
