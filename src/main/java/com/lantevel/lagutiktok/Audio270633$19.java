/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270633$19 implements Runnable {
    final Audio270633 outer;

    Audio270633$19(Audio270633 paramOuter) {
      outer = paramOuter;
    }
    @Override
    public final void run() {
    	

    	
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }
 }
