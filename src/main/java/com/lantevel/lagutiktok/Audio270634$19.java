package com.lantevel.lagutiktok;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
final class Audio270634$19 implements Runnable {
    final /* synthetic */ Audio270634 outer;

    Audio270634$19(Audio270634 outer_) {
        outer = outer_;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
