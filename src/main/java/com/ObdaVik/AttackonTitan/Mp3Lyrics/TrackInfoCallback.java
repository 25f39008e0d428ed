/*
 * Callback for a finished track-info fetch that closes dialog 3 and stops the fetch. It copies
 * album, genre and year onto the player, takes title and artist from the item, then marks the
 * details ready, refreshes the views and shows dialog 2.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

final class TrackInfoCallback implements DialogCallback
{
	final Audioplayer_1609731940_cdaa6423dc outer;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1609731940_cdaa6423dc outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		
		outer.stopTrackInfoFetch();

		outer.trackTitle = item.title;

		// A null result leaves album, genre and year as empty strings, never null.
		if(trackInfo != null)
		{
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackYear = "";
		}
		
		outer.trackComment = "";
		outer.trackArtist = item.artist;

		outer.updateTrackIndex();
		// The ready flag is set before updateViews runs.
		outer.trackInfoReady = true;
		outer.updateViews();
		outer.showDialog(2);

	} // end method onTrackInfo(TrackInfo)
	
} // end class TrackInfoCallback
