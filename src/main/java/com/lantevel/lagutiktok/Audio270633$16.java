/*
 * Listener tied to one AudioItem during a metadata fetch: status codes -3 and -1 store their text
 * in the outer metadataError, and a finished download hands the item and result to the outer
 * showTrackInfo.
 */
package com.lantevel.lagutiktok;

final class Audio270633$16 implements MetadataFetchTask.DownloadListener {

	final Audio270633 outer;
	final AudioItem item;
	Audio270633$16(Audio270633 audio, AudioItem audioItem) 
	{
		this.outer = audio;
		this.item = audioItem;
	}
	
    @Override
    public final void onDownloadStatus(final String status, final int statusCode) {
        switch (statusCode) {
            // error codes: keep the status text
            case -3:
            case -1:
                outer.metadataError = status;
                break;
            // Any other code, such as 0, leaves metadataError unchanged.
            default:
                break;
        }
    }

    @Override
    public final void onDownloadComplete(final ShoutcastInfo shoutcastInfo) {
    	outer.showTrackInfo(item,shoutcastInfo);

    }
	
}
