import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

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
        phone.press(-5);
        phone.waitFor(() -> phone.i("GameCanvas", "targetScreen") == 40);
        assertTrue(phone.b("GameScreens", "soundOn"));
        phone.close();

        Phone second = Phone.start();
        second.press(-4);
        second.press(-5);
        second.waitFor(() -> second.i("GameCanvas", "targetScreen") == 40);
        assertFalse(second.b("GameScreens", "soundOn"));
        second.close();
    }
}
