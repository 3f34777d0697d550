/*
 * Loads sound effects from one packed stream into Nokia Sound objects, and keeps MMAPI MIDI
 * players that other code starts and stops. The stream holds a count byte, then that many 4-byte
 * lengths, then the sound data blocks in the same order.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound2 {

    static int count = 0;
    public static Sound[] sounds;
    static int[] lengths;
    /**
     * Three fixed slots, filled by loadMidi at a given index.
     */
    static Player[] players = new Player[3];

    static void loadSounds(DataInputStream dis) {
        try { //sound

            byte[] tempBuffer = new byte[1];
            // readFully() waits for every byte asked for, where read() may return fewer.
            dis.readFully(tempBuffer, 0, 1);
            // The masking in bytesToInt makes the count 0 to 255.
            count = bytesToInt(tempBuffer, 1);

            lengths = new int[count];
            sounds = new Sound[count];

            for (int i = 0; i < count; i++) {
                tempBuffer = new byte[4];
                dis.readFully(tempBuffer, 0, tempBuffer.length);
                lengths[i] = bytesToInt(tempBuffer, 4);
            }
            for (int i = 0; i < count; i++) {
                byte[] sound = new byte[lengths[i]];
                dis.readFully(sound, 0, sound.length);
                sounds[i] = new Sound(sound, 5);
            }
            // Reached only when every sound was read.
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure is swallowed and leaves players[index] as it was. index must be 0 to 2.
     */
    static void loadMidi(InputStream is, int index) {
        try {
            players[index] = Manager.createPlayer(is, "audio/midi");
        } catch (IOException ex) {
        } catch (MediaException ex) {
        }
    }

    // combines bytes 0, 2 and 3 when len is 4; byte 1 is not read
    static int bytesToInt(byte[] sb, int len) {

        // With len 4 and bytes 0x00, 0x7F, 0x01, 0x02, the result is (0x00 << 8 | 0x01) << 8 |
        // 0x02 = 258. With len 1 the result is byte 0, read as unsigned.
        int it = 0;

        byte b = 0;

        it = (0x000000FF & sb[b]);

        if (len == 4) {
            it = it << 8;
            b += 2;
            it = it + (0x000000FF & sb[b]);
            it = it << 8;
            b++;
            it = it + (0x000000FF & sb[b]);
        }
        return it;
    }
}
