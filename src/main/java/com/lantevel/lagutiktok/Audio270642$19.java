package com.lantevel.lagutiktok;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast. showingTrackInfo stays unchanged.
 */
final class Audio270642$19 implements Runnable {
    final /* synthetic */ Audio270642 this$0;
    
    Audio270642$19(final Audio270642 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
