/*
 * Checks two things about a fresh game start. First, that it loads every text, sprite sheet and
 * sound, that sound loading gives the same lengths when the stream yields one byte per read, and
 * that the key pressed at the sound question sets soundOn. Second, that a sprite sheet built from
 * hand-written bytes draws its cell into the offscreen image. Each test starts its own Phone and
 * closes it before another is started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsWithEveryResourceAndAsksForSound() throws Exception {
        Phone phone = Phone.start();
        assertEquals(132 + 3, Array.getLength(phone.get("GameCanvas", "texts")));
        Object sprites = phone.get("GameCanvas", "sprites");
        for (int i = 0; i < 4; i++) {
            assertNotNull(phone.field("SpriteSheet", "indexTable").get(Array.get(sprites, i)));
        }
        Object sounds = phone.get("Sound2", "sounds");
        assertTrue(Array.getLength(sounds) >= 4);
        for (int i = 0; i < Array.getLength(sounds); i++) {
            assertNotNull(Array.get(sounds, i));
        }
        // The lengths are cloned because loadSounds may write into the same array, and the
        // comparison needs the values from the normal load.
        int[] lengths = ((int[]) phone.get("Sound2", "lengths")).clone();
        // Each read gives back at most one byte, so the reload matches only if loadSounds keeps
        // reading until it has every byte instead of relying on one read to fill its buffer.
        InputStream oneByteAtATime = new FilterInputStream(phone.midlet.getClass().getResourceAsStream("/sound.bin")) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        phone.call("Sound2", null, "loadSounds", new Class<?>[]{DataInputStream.class}, new DataInputStream(oneByteAtATime));
        assertArrayEquals(lengths, (int[]) phone.get("Sound2", "lengths"));
        phone.press(-5);
        phone.waitFor(() -> phone.i("GameCanvas", "targetScreen") == 40);
        assertTrue(phone.b("GameScreens", "soundOn"));
        phone.close();

        // On a second fresh start, pressing -4 before -5 at the same question leaves sound off.
        Phone second = Phone.start();
        second.press(-4);
        second.press(-5);
        second.waitFor(() -> second.i("GameCanvas", "targetScreen") == 40);
        assertFalse(second.b("GameScreens", "soundOn"));
        second.close();
    }

    @Test
    public void spritePiecesDrawFromHighCellIndexesWideCellsAndAcrossTheBottomEdge() throws Exception {
        Phone phone = Phone.start();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The values 130, 129 and 150 lie above 127, so these records reach the high cell indexes
        // and wide cells that the test name refers to.
        data.write(new byte[]{(byte) 130, 0});
        data.write(new byte[6 * 129]);
        data.write(new byte[]{0, 0, 0, 0, (byte) 150, 20});
        data.write(new byte[]{1, 0, 1, (byte) 129, 0, 0, 0, 0, 0, 0, 0});
        Object sheet = phone.type("SpriteSheet").getConstructor(String.class).newInstance("/map/First.png");
        phone.call("SpriteSheet", sheet, "loadData", new Class<?>[]{InputStream.class}, new ByteArrayInputStream(data.toByteArray()));
        Graphics g = (Graphics) phone.get("GameCanvas", "offscreenGraphics");
        g.setColor(0x010203);
        // The flat 0x010203 fill shows wherever nothing gets drawn.
        g.fillRect(0, 0, 176, 248);
        // Drawn at y 195, the piece runs past the bottom edge, so offscreen row 205 should hold
        // row 10 of the sheet image (195 + 10).
        phone.call("SpriteSheet", sheet, "drawFrame", new Class<?>[]{int.class, int.class, boolean.class, boolean.class, int.class}, 0, 195, true, false, 0);
        int[] drawn = new int[1];
        int[] cell = new int[1];
        ((Image) phone.get("GameCanvas", "offscreenImage")).getRGB(drawn, 0, 1, 140, 205, 1, 1);
        ((Image) phone.get(sheet, "image")).getRGB(cell, 0, 1, 140, 10, 1, 1);
        assertEquals(cell[0], drawn[0]);
        phone.close();
    }
}
