/*
 * Forwards download callbacks for one AudioItem to its Audio270630 activity: results go to
 * showTrackInfo, and the HTML from two status codes is kept on the activity.
 */
package com.lantevel.lagutiktok;

final class Audio270630$16 implements AudioDownloader.DownloadListener
{

    Audio270630$16(Audio270630 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        Audio270630.showTrackInfo(outer, item, audioresult);
    }

    @Override
    public final void onStatus(String html, int code)
    {
        switch(code)
        {
        default:
            break;

        // Only codes -1 and -3 keep the HTML, replacing any earlier lastBadHtml; every other code
        // is ignored.
        case -1: 
        case -3: 
            outer.lastBadHtml = html;
            break;
        }
    }

    final Audio270630 outer;
    final AudioItem item;
}
