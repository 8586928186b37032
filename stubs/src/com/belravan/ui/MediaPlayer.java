// Stand-in for the pen's runtime: the pen's speaker. It reads the sound and prints that it played.
package com.belravan.ui;

import com.belravan.penlet.Penlet;

import java.io.IOException;
import java.io.InputStream;

public class MediaPlayer {
    private MediaPlayer() {
    }

    /** Needs nothing of the penlet, so it works before the penlet has its context. */
    public static MediaPlayer newInstance(Penlet penlet) {
        return new MediaPlayer();
    }

    public void play(InputStream sound, String mimeType, boolean loop) {
        try (InputStream in = sound) {
            int length = in.readAllBytes().length;
            System.out.println("[pen] played the sound (" + mimeType + ", " + length + " bytes)");
        } catch (IOException e) {
            System.out.println("[pen] cannot play the sound: " + e);
        }
    }
}
