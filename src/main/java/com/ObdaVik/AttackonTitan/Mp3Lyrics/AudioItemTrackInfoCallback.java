package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/** Remembers the AudioItem for which track info was requested and shows the
 *  info dialog for it once the TrackInfo arrives.
 */
final class AudioItemTrackInfoCallback implements DialogCallback {

	final Audioplayer_1606116447_9d8aaa73af owner;
	final AudioItem item;

	AudioItemTrackInfoCallback(Audioplayer_1606116447_9d8aaa73af owner,
		AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the fetch stopped before the info fields are filled, so dialog 2
		// opens with this item's data.
		owner.removeDialog(3);
		owner.stopTrackInfoFetch();

		AudioItem item = this.item;

		Audioplayer_1606116447_9d8aaa73af audioPlayer = owner;

		String audioUriStr = item.uri;

		audioPlayer.infoUri = audioUriStr;

		// It's best to show useful info, but an empty string isn't useless.
		if (trackInfo != null) {
			audioPlayer.infoTitle
				= trackInfo.title;
			audioPlayer.infoArtist
				= trackInfo.artist;
			audioPlayer.infoAlbum
				= trackInfo.album;
		} else {
			audioPlayer.infoTitle = "";
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
		}
		// Lyrics are always cleared here, even when track info arrived.
		audioPlayer.infoLyrics = "";
		audioPlayer.infoDescription = item.description;

		// Runs before showDialog so the dialog sees the current index.
		audioPlayer.updateTrackIndex();

		audioPlayer.infoDialogShown = true;

		audioPlayer.updateViews();

		audioPlayer.showDialog(2);
	}

}
