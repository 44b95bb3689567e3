/*
 * Handles a failed track-info request by closing dialog 3 and showing a long toast to the user.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270642$19 implements Runnable {
    final /* synthetic */ Audio270642 activity;
    
    Audio270642$19(final Audio270642 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
