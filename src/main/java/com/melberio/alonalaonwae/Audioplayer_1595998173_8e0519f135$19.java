package com.melberio.alonalaonwae;

import android.widget.Toast;

final class Audioplayer_1595998173_8e0519f135$19
	implements Runnable
{

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast so the failure is not hidden behind it.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1595998173_8e0519f135 this$0;

	 Audioplayer_1595998173_8e0519f135$19(Audioplayer_1595998173_8e0519f135 activity)
	{
		this$0 = activity;
	}
}
