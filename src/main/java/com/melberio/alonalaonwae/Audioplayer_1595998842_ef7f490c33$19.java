package com.melberio.alonalaonwae;

import android.widget.Toast;

final class Audioplayer_1595998842_ef7f490c33$19 implements Runnable {
    final Audioplayer_1595998842_ef7f490c33 activity;

    Audioplayer_1595998842_ef7f490c33$19(Audioplayer_1595998842_ef7f490c33 audioplayer_1595998842_ef7f490c33) {
        activity = audioplayer_1595998842_ef7f490c33;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
