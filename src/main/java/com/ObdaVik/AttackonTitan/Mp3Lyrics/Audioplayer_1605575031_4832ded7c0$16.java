package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/**
 * Lyrics callback tied to one player and the item the lyrics were requested for.
 */
final class Audioplayer_1605575031_4832ded7c0$16 implements LyricsFetcher.LyricsCallback
{
    final Audioplayer_1605575031_4832ded7c0 owner;
    final AudioItem item;

    Audioplayer_1605575031_4832ded7c0$16(Audioplayer_1605575031_4832ded7c0 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LyricsResult result)
    {
        // Passes on the item captured at request time, not whatever is playing when the result
        // arrives.
        Audioplayer_1605575031_4832ded7c0.access$2900(owner, item, result);
    }

    @Override
    public final void onState(String text, int errorHandling)
    {
        boolean accepted;

        // only codes -1 and -3 update the shown message
        switch(errorHandling)
        {
            case -1:
                accepted = true;
                break;

            default:
                accepted = false;
                break;

            case -3:
                accepted = true;
                break;
        }

        if(accepted)
        {
            // Other codes leave the previous message in place.
            owner.lyricsMessage = text;
        }
    }
}
