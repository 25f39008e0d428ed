/*
 * Runnable that closes dialog 3 on the player and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable
{
	final Audioplayer_1609731940_cdaa6423dc outer;

	ShowTrackErrorTask(Audioplayer_1609731940_cdaa6423dc outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
		
	} // end method run()
	
} // end class ShowTrackErrorTask
