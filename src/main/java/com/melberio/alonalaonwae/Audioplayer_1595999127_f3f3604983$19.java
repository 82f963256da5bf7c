package com.melberio.alonalaonwae;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audioplayer_1595999127_f3f3604983$19 implements Runnable {
   final Audioplayer_1595999127_f3f3604983 outer;

   Audioplayer_1595999127_f3f3604983$19(Audioplayer_1595999127_f3f3604983 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
