/*
 * Stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no public registry serves:
 * the sound's bytes (a WAV file for type 5) are handed on to MMAPI on each play.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private final byte[] data;

    /**
     * The type is ignored and the data is always played as WAV, unlike the Nokia class, which also
     * plays type 1 tone data.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // no audio line on this machine: the game plays on silently
        }
    }
}
