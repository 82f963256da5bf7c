package com.melberio.alonalaonwae;

final class Audioplayer_1595998173_8e0519f135$17
	implements Id3TagListener
{

	@Override
	public final void onTagRead(Id3Tag info)
	{
		// The progress dialog closes before fields are filled; a null info leaves artist, album
		// and genre empty instead of stale.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		this$0.trackTitle = val$item.title;
		if (info != null)
		{
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackGenre = info.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;
		this$0.updateTrackInfoViews();
		// The flag is set before the dialog opens so dialog creation sees loaded data.
		this$0.trackInfoLoaded = true;
		this$0.resetTrackInfoDialog();
		this$0.showDialog(2);
	}

	final Audioplayer_1595998173_8e0519f135 this$0;
	final AudioItem val$item;

	 Audioplayer_1595998173_8e0519f135$17(Audioplayer_1595998173_8e0519f135 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
}
