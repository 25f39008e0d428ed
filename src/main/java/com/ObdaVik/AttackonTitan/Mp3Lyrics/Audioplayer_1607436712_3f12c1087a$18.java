package com.ObdaVik.AttackonTitan.Mp3Lyrics;

final class Audioplayer_1607436712_3f12c1087a$18 implements Runnable {
    final Audioplayer_1607436712_3f12c1087a player;
    final AudioItem item;

    Audioplayer_1607436712_3f12c1087a$18(Audioplayer_1607436712_3f12c1087a player, AudioItem item) {
        super();

        this.player = player;
        this.item = item;
    }

    /**
     * Opens dialog 2 with only title and path from item, and with artist, album, year and comment
     * empty.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1607436712_3f12c1087a.access$4500(player);
        player.editTitle = item.title;
        player.editArtist = "";
        player.editAlbum = "";
        player.editYear = "";
        player.editComment = "";
        player.editPath = item.path;
        Audioplayer_1607436712_3f12c1087a.access$4300(player);
        player.showingEditDialog = true;
        Audioplayer_1607436712_3f12c1087a.access$4700(player);
        player.showDialog(2);
    }
}
