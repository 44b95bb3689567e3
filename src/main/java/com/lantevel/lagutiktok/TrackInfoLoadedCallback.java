/*
 * Callback that closes dialog 3 and shows dialog 2 with the item's title and description plus
 * artist, album and year from the received track info.
 */
package com.lantevel.lagutiktok;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio270622 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio270622 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		Audio270622.access$5100(owner);
		
		owner.trackTitle = item.title;
		
		// A null info still shows the dialog, with artist, album and year left empty.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio270622.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio270622.access$5300(owner);
		owner.showDialog(2);
	}
}
