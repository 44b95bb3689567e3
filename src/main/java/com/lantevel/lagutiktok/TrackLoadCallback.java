/*
 * Download listener that forwards shoutcast info for its item to the owner activity and stores the
 * response text for some download states.
 */
package com.lantevel.lagutiktok;

final class TrackLoadCallback implements MetadataFetchTask.DownloadListener
{
	final Audio270622 owner;
	final AudioItem item;
	
	TrackLoadCallback(final Audio270622 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcast)
    {
    	Audio270622.access$3100(owner, item, shoutcast);
    }
	
	@Override
    public final void onDownloadState(final String html, final int state)
    {
		// keep the response text for these states
		switch (state)
		{
			case -3:
			case -1:
				// Other states leave the previous lastBadHtml in place.
				owner.lastBadHtml = html;
		}
    }
}
