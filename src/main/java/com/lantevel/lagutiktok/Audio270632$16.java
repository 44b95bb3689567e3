/*
 * Download callback tied to one AudioItem: a result is passed with that item to
 * Audio270632.access$3100, and for errors only codes -1 and -3 keep the returned html in
 * outer.lastBadHtml.
 */
package com.lantevel.lagutiktok;

final class Audio270632$16
implements Downloader.LoadCallback
{
    final Audio270632 outer;
    final AudioItem item;

    Audio270632$16(Audio270632 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloadResult(AudioResult audioresult)
    {
        Audio270632.access$3100(outer, item, audioresult);
    }

    @Override
    public final void onDownloadError(String html, int code)
    {
        switch(code)
        {
            // Any other error code returns without changing the activity.
            default:
                return;

            case -1:
            case -3: 
                outer.lastBadHtml = html;
                return;
        }
    }
}
