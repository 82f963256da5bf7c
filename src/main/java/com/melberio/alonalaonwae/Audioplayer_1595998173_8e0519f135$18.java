package com.melberio.alonalaonwae;

final class Audioplayer_1595998173_8e0519f135$18
	implements Runnable
{

	@Override
	public final void run()
	{
		// Fallback when no info is available: only title and location are kept, the rest cleared.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		this$0.resetTrackInfoDialog();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;
		this$0.updateTrackInfoViews();
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}

	final Audioplayer_1595998173_8e0519f135 this$0;
	final AudioItem val$item;

	 Audioplayer_1595998173_8e0519f135$18(Audioplayer_1595998173_8e0519f135 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
}
