/*
 * Runnable that closes dialog 3 on the owner activity, fills its track fields from the audio item
 * alone, and shows dialog 2.
 */
package com.lantevel.lagutiktok;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio270622 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio270622 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio270622.access$5100(owner);
		Audio270622.access$5300(owner);
		
		owner.trackTitle = item.title;
		// Fields the item does not hold are blanked so values from an earlier track are not shown.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		Audio270622.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
