package com.lantevel.lagutiktok;

/**
 * Pairs each fetch with its item so the owner receives results together with the item they were
 * fetched for.
 */
final class MetadataCallback implements ShoutcastInfoFetcher.DownloadListener {
    
    /**
     * <p>Activity that receives the results.</p>
     */
    final Audio270640 owner;
    
    /**
     * <p>The audio item the metadata is fetched for.</p>
     */
    final AudioItem item;
    
    MetadataCallback(final Audio270640 audio, final AudioItem mediaItem) {
	owner = audio;
	item = mediaItem;
    }
    
    /**
     * <p>Handle a successful metadata fetch.</p>
     */
    @Override
    public final void onInfo(ShoutcastInfo shoutcast) {
	owner.receiveShoutcastInfo(item, shoutcast);
    }
    
    /**
     * <p>Handle a result code of the metadata fetch; for codes -3 and -1 the text is kept on the owner.</p>
     */
    @Override
    public final void onResult(String result, int type) {
	switch (type) {
	// Only codes -3 and -1 keep the text on the owner; all other codes are ignored.
	case -3:
	case -1:
	    owner.lastBadHtml = result;
	    break;
	default:
	    break;
	}
    }
}
