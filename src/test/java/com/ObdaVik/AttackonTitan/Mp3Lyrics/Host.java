package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Does the host's part under Robolectric: runs the main looper while the app's threads work. */
final class Host {
    private Host() {
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
