package com.ObdaVik.AttackonTitan.Mp3Lyrics;

final class Audioplayer_1605575031_4832ded7c0$18
implements Runnable
{
    final Audioplayer_1605575031_4832ded7c0 owner;
    final AudioItem item;

    Audioplayer_1605575031_4832ded7c0$18(Audioplayer_1605575031_4832ded7c0 audioplayer, AudioItem audio_item)
    {
        owner = audioplayer;
        item = audio_item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1605575031_4832ded7c0.access$4500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1605575031_4832ded7c0.access$4300(owner);
        owner.trackInfoShown = true;
        Audioplayer_1605575031_4832ded7c0.access$4700(owner);
        owner.showDialog(2);
    }
}
