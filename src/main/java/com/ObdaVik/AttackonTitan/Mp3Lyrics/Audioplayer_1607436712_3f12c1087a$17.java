package com.ObdaVik.AttackonTitan.Mp3Lyrics;

final class Audioplayer_1607436712_3f12c1087a$17 implements DialogCallback {
    final Audioplayer_1607436712_3f12c1087a player;
    final AudioItem item;

    Audioplayer_1607436712_3f12c1087a$17(Audioplayer_1607436712_3f12c1087a player, AudioItem item) {
        super();

        this.player = player;
        this.item = item;
    }

    /**
     * Title and path always come from item, and comment is always cleared. A null trackInfo leaves
     * artist, album and year empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1607436712_3f12c1087a.access$4500(player);
        player.editTitle = item.title;
        if(trackInfo != null) {
            player.editArtist = trackInfo.artist;
            player.editAlbum = trackInfo.album;
            player.editYear = trackInfo.year;
        }
        else {
            player.editArtist = "";
            player.editAlbum = "";
            player.editYear = "";
        }

        player.editComment = "";
        player.editPath = item.path;
        Audioplayer_1607436712_3f12c1087a.access$4300(player);
        // The flag is set before showDialog(2).
        player.showingEditDialog = true;
        Audioplayer_1607436712_3f12c1087a.access$4700(player);
        player.showDialog(2);
    }
}
