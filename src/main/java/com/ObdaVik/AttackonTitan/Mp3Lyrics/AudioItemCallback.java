package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/**
 * This forwards a lyrics result to outer for the given item. It also records the url of failed
 * states.
 */
final class AudioItemCallback implements LyricsFetcher.LyricsCallback
{
	final Audioplayer_1609731940_cdaa6423dc outer;
	final AudioItem item;	
	
	AudioItemCallback(Audioplayer_1609731940_cdaa6423dc outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(LyricsResult result)
	{
		outer.showLyrics(item, result);
	}
	
	@Override
	public final void onState(String url, int state)
	{
		// Only states IO_ERROR and NOT_FOUND store the url. All other states are ignored.
		if(state == LyricsFetcher.IO_ERROR || state == LyricsFetcher.NOT_FOUND)
		{
			// Cache that something happened with this url
			outer.lyricsErrorUrl = url;
		}
	}
	
} // end class AudioItemCallback
