/*
 * Runnable that stops the track-info fetch, resets the player's track fields to the item's title
 * and artist with album, genre, year and comment blank, marks them ready, refreshes the views and
 * replaces dialog 3 with dialog 2.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

final class ResetTrackInfoTask implements Runnable
{
	final Audioplayer_1609731940_cdaa6423dc outer;
	final AudioItem item;

	ResetTrackInfoTask(Audioplayer_1609731940_cdaa6423dc outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		outer.stopTrackInfoFetch();

		outer.trackTitle = item.title;

		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackArtist = item.artist;

		outer.updateTrackIndex();
		outer.trackInfoReady = true;
		outer.updateViews();
		outer.showDialog(2);

	} // end method run()
	
} // end class ResetTrackInfoTask
