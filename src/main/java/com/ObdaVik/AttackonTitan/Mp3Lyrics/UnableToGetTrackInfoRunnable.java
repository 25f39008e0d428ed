/*
 * Dismisses the owner's dialog 3, then shows a long toast saying track info could not be obtained.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	/**
	 * The player whose dialog is removed; it is also the Context for the toast.
	 */
	final Audioplayer_1606116447_9d8aaa73af owner;

	UnableToGetTrackInfoRunnable(Audioplayer_1606116447_9d8aaa73af audioPlayer) {
		this.owner = audioPlayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}

}
