/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.lantevel.lagutiktok;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio270622 owner;
	
	TrackInfoErrorRunnable(final Audio270622 activity)
	{
		owner = activity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
