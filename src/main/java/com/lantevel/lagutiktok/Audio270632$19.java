/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270632$19
implements Runnable
{
    final Audio270632 outer;

    Audio270632$19(Audio270632 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
