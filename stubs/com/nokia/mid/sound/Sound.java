/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: plays a ringing tone through
 * MIDP 2.0's media API where the host offers a player for it, and stays silent where it does not.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private Player player;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        try {
            stop();
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-tone-seq");
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
