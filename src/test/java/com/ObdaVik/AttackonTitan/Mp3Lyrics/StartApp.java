/*
 * Starts the launcher activity under Robolectric on a 411 by 731 dp screen with native graphics,
 * then drives it as a user would and reports what it shows. Each step waits through Host for a
 * condition read from the views or the latest AlertDialog before it goes on. Track rows are
 * clicked only once the grid has children, and the dialog is read only once its title matches. The
 * media player stub is set before the activity is built, so any playback the screen starts during
 * setup can be prepared.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher does, under Robolectric, with the content server running (see the
 * README): it waits for the playlist, taps and long-presses the first track, prints what the screen
 * shows and saves it as target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The host plays any data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.bindable(AudioCacheService.class);
        Audioplayer_1609731940_cdaa6423dc screen = Robolectric.buildActivity(Audioplayer_1609731940_cdaa6423dc.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.tracks);
        // Until the grid has a child, findViewHolderForAdapterPosition(0) below could return null.
        host.await("the playlist", () -> grid.getChildCount() > 0);
        for (AudioItem track : screen.currentPlaylist().tracks) {
            System.out.println("Track: " + track.title + " - " + track.description + " <" + track.uri + ">");
        }

        // A tap on the first row is what fills the lyrics view awaited next.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView lyrics = screen.findViewById(R.id.lyrics);
        host.await("the lyrics", () -> lyrics.length() > 0);
        System.out.println("Lyrics:\n" + lyrics.getText());

        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        host.await("dialog 2", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matching on the track_info title skips any other dialog that is still the latest
            // one, and isShowing skips one that was dismissed.
            return dialog != null && dialog.isShowing() && screen.getString(R.string.track_info).equals(shadowOf(dialog).getTitle());
        });
        // After the wait, the latest dialog is the one that matched.
        System.out.println("Dialog 2:\n" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        View root = screen.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the whole window, dialog excepted, is drawn at 4
        // bytes a pixel.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Throws if the target directory does not exist under the working directory.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
