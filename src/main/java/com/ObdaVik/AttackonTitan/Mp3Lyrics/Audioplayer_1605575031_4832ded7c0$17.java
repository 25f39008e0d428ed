package com.ObdaVik.AttackonTitan.Mp3Lyrics;

final class Audioplayer_1605575031_4832ded7c0$17
implements DialogCallback
{
    final Audioplayer_1605575031_4832ded7c0 owner;
    final AudioItem item;

    Audioplayer_1605575031_4832ded7c0$17(Audioplayer_1605575031_4832ded7c0 audioplayer, AudioItem audio_item)
    {
        owner = audioplayer;
        item = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1605575031_4832ded7c0.access$4500(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1605575031_4832ded7c0.access$4300(owner);
        // Every info field and trackInfoShown is set before showDialog(2) is called.
        owner.trackInfoShown = true;
        Audioplayer_1605575031_4832ded7c0.access$4700(owner);
        owner.showDialog(2);
    }
}
