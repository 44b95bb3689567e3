/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270630$19 implements Runnable
{

    Audio270630$19(Audio270630 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio270630 outer;
}
