package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.widget.Toast;

final class Audioplayer_1605575031_4832ded7c0$19
implements Runnable
{
    final Audioplayer_1605575031_4832ded7c0 owner;

    Audioplayer_1605575031_4832ded7c0$19(Audioplayer_1605575031_4832ded7c0 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
