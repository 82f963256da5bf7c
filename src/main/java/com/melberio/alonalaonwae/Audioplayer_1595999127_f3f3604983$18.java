package com.melberio.alonalaonwae;

/**
 * Fallback that shows dialog 2 with only the item's title and file, every tag field empty.
 */
final class Audioplayer_1595999127_f3f3604983$18 implements Runnable {
   final Audioplayer_1595999127_f3f3604983 outer;
   final AudioItem item;

   Audioplayer_1595999127_f3f3604983$18(Audioplayer_1595999127_f3f3604983 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.cancelTrackInfoLookup();
      // Runs resetTrackInfoDialog before the fields are set, unlike the tag listener which runs it after.
      this.outer.resetTrackInfoDialog();
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackFile = this.item.location;
      this.outer.updateTrackInfoViews();
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
