package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.widget.Toast;

final class Audioplayer_1607436712_3f12c1087a$19 implements Runnable {
    final Audioplayer_1607436712_3f12c1087a player;

    Audioplayer_1607436712_3f12c1087a$19(Audioplayer_1607436712_3f12c1087a player) {
        super();

        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
