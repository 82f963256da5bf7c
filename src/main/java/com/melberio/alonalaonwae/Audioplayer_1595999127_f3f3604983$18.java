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
      Audioplayer_1595999127_f3f3604983.access$5300(this.outer);
      // Runs access$5500 before the fields are set, unlike the tag listener which runs it after.
      Audioplayer_1595999127_f3f3604983.access$5500(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackFile = this.item.file;
      Audioplayer_1595999127_f3f3604983.access$5100(this.outer);
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
