package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/**
 * Callback for a lyrics fetch started for item.
 */
final class Audioplayer_1607436712_3f12c1087a$16 implements LyricsFetcher.LyricsCallback {
    final Audioplayer_1607436712_3f12c1087a player;
    final AudioItem item;

    Audioplayer_1607436712_3f12c1087a$16(Audioplayer_1607436712_3f12c1087a player, AudioItem item) {
        super();

        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LyricsResult result) {
        Audioplayer_1607436712_3f12c1087a.access$2900(player, item, result);
    }

    @Override
    public final void onState(String url, int code) {
        // Only codes -3 and -1 store the url. Other codes leave lyricsUrl unchanged.
        if((code == -3) || (code == -1)) {
            player.lyricsUrl = url;
        }
    }
}
