package com.melberio.alonalaonwae;

final class Audioplayer_1595998173_8e0519f135$16
	implements PlaylistCallbacks.Listener
{

	@Override
	public final void onLoaded(TrackDetails result)
	{
		this$0.showTrackDetails(val$item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 replace the activity's status message; others are ignored.
		if (i == -3 || i == -1)
		{
			this$0.statusMessage = s;
		}
	}

	final Audioplayer_1595998173_8e0519f135 this$0;
	final AudioItem val$item;

	 Audioplayer_1595998173_8e0519f135$16(Audioplayer_1595998173_8e0519f135 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
}
