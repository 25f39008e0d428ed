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

		owner.infoUri = item.uri;

		// It's best to show useful info, but an empty string isn't useless.
		if (trackInfo != null) {
			owner.infoTitle
				= trackInfo.title;
			owner.infoArtist
				= trackInfo.artist;
			owner.infoAlbum
				= trackInfo.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		// Lyrics are always cleared here, even when track info arrived.
		owner.infoLyrics = "";
		owner.infoDescription = item.description;

		// Runs before showDialog so the dialog sees the current index.
		owner.updateTrackIndex();

		owner.infoDialogShown = true;

		owner.updateViews();

		owner.showDialog(2);
	}

}
