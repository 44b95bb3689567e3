package com.lantevel.lagutiktok;

import android.widget.Toast;

final class Audio270641$19 implements Runnable {
    final Audio270641 this$0;

    Audio270641$19(Audio270641 audio270641) {
        this.this$0 = audio270641;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
