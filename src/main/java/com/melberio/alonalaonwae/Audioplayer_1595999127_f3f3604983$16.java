package com.melberio.alonalaonwae;

/**
 * Forwards track details to the outer player and keeps only some error messages.
 */
final class Audioplayer_1595999127_f3f3604983$16 implements PlaylistCallbacks.Listener {
   final Audioplayer_1595999127_f3f3604983 outer;
   final AudioItem item;

   Audioplayer_1595999127_f3f3604983$16(Audioplayer_1595999127_f3f3604983 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackDetails trackInfo) {
      this.outer.showTrackDetails(this.item, trackInfo);
   }

   @Override
   public final void onError(String msg, int code) {
      // Only error codes -3 and -1 store their message; any other code is ignored.
      if (code == -3 || code == -1) {
         this.outer.lastErrorMessage = msg;
      }

   }
}
