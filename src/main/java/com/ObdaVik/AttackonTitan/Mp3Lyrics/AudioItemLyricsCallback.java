package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/** Passes the fetch result for a specific AudioItem back to the player. */
final class AudioItemLyricsCallback implements LyricsFetcher.LyricsCallback {

	/**
	 * Kept so that the result is reported for the item that was requested, not whatever is current
	 * when it arrives.
	 */
	final Audioplayer_1606116447_9d8aaa73af owner;
	final AudioItem item;

	AudioItemLyricsCallback(Audioplayer_1606116447_9d8aaa73af owner,
		AudioItem itemToFetch) {

		this.owner = owner;
		this.item = itemToFetch;
	}

	@Override
	public final void onResult(LyricsResult result) {
		owner.showLyrics(item, result);
	}

	/**
	 * Other codes are ignored, leaving any earlier message in place.
	 */
	@Override
	public final void onState(String message, int state) {
		// Only codes IO_ERROR and NOT_FOUND keep the message.
		if (state == LyricsFetcher.IO_ERROR || state == LyricsFetcher.NOT_FOUND) owner.fetchErrorMessage = message;
	}

}
