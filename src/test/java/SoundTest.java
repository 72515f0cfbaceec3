/*
 * Follows the sound setting from the first question through Options to the level's music. Private
 * arrays of SoundPlayer are read by reflection: slot 0 is the music channel, holding its Player
 * and the id it plays. Turning sound off leaves that Player null across screens until sound is
 * turned back on, which restarts id 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// Job 3: the sound question, Options -> Sound, menu music 1 and the level's music.
public class SoundTest {
    static Player music() {
        return ((Player[]) Game.field(SoundPlayer.class, "players"))[0];
    }

    static int musicId() {
        return ((int[]) Game.field(SoundPlayer.class, "playing"))[0];
    }

    // Leftmost white pixel of the first menu item's label, inside the item's outline.
    static int labelLeft() {
        // Scans row 58 from x 16 to 111 and returns -1 if no white pixel is found.
        for (int x = 16; x < 112; x++) {
            if (Game.pixel(x, 58) == 0xFFFFFF) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void soundQuestionOptionsToggleAndMusic() {
        Game.start();
        Game.waitForScreen(1);
        Game.choose(0);
        Game.waitForScreen(2);
        Game.choose(1);
        Game.waitForScreen(3);
        assertTrue(MonkeyGameScreen.s_sndOn);
        assertEquals(Player.STARTED, music().getState());
        assertEquals("menu music", 1, musicId());

        Game.press(Game.FIRE);
        Game.waitForScreen(4);
        Game.choose(1);
        Game.waitForScreen(6);
        Game.frames(3);
        int yesLeft = labelLeft();
        Game.choose(0);
        assertEquals(false, MonkeyGameScreen.s_sndOn);
        assertNull("music stops", music());
        assertTrue("\": NO\" is shorter than \": YES\"", labelLeft() > yesLeft);

        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        Game.frames(3);
        assertNull("nothing starts while sound is off", music());

        Game.choose(1);
        Game.waitForScreen(6);
        Game.choose(0);
        assertEquals(1, musicId());
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        Game.choose(0);
        Game.waitForScreen(13);
        // Here New game goes straight to the help screen (7), with no question screen.
        Game.choose(0);
        Game.waitForScreen(7);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(10);
        Game.frames(2);
        assertEquals("level music of tier 0", 2, musicId());
    }
}
