/*
 * Runnable that, when run, removes the owner's dialog 3 and shows the unable_to_get_track_info
 * string in a long toast.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    
    /**
     * <p>Activity that requested the information.</p>
     */
    final Audio270640 owner;
    
    TrackInfoFailureTask(final Audio270640 audio) {
	owner = audio;
    }
    
    /**
     * <p>Handle failure to acquire information.</p>
     */
    @Override
    public final void run() {
	owner.removeDialog(3);
	// The owning activity serves as the Context that Toast.makeText requires.
	Toast.makeText(owner,
		       R.string.unable_to_get_track_info,
		       Toast.LENGTH_LONG).show();
    }
}
