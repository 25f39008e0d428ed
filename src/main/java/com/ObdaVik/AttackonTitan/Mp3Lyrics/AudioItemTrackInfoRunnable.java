package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/** Remembers an AudioItem and shows the info dialog for it with empty track
 *  info fields.
 */
final class AudioItemTrackInfoRunnable implements Runnable {

	final Audioplayer_1606116447_9d8aaa73af owner;
	final AudioItem item;

	AudioItemTrackInfoRunnable(Audioplayer_1606116447_9d8aaa73af owner,
		AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as AudioItemTrackInfoCallback but with every track field empty.
		owner.removeDialog(3);
		owner.stopTrackInfoFetch();
		owner.infoUri = item.uri;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		// The description still comes from the item.
		owner.infoLyrics = "";
		owner.infoDescription = item.description;

		owner.updateTrackIndex();

		owner.infoDialogShown = true;

		owner.updateViews();

		owner.showDialog(2);
	}

}
