/*
 * Plays level 1 to its end through the running game, then jumps to the last level. Walking right
 * to column 7 delivers both rescues for 220 points, and the test follows the screens from the
 * level (10) to the stats card (22), whose left soft key loads the next level and saves it. A save
 * at level index 43, the 44th, is then continued from the main menu. Clearing that level leads
 * past the stats card to screen 21 and back to the main menu (4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 11: all rescues delivered -> "LEVEL COMPLETE", the bars, the stats card, the next level
// with the progress saved; after level 44 the end screen, then the main menu.
public class LevelClearedTest {
    @Test
    public void clearLevelOneThenTheLastLevel() {
        Game.toLevel();
        Game.closeMessage();
        Game.walk(Game.RIGHT, 7);
        assertTrue(LevelManager.allEnemiesDefeated());
        assertEquals(220, LevelManager.score);
        Game.frames(2);
        assertEquals("still on the level while LEVEL COMPLETE shows", 10, BaseCanvas.currentScreen);
        Game.waitForScreen(19);
        Game.waitForScreen(22);
        Game.frames(2);
        assertEquals("the stats card's border", 0xA0A0FF, Game.pixel(9, 33));
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(10);
        assertEquals(1, LevelManager.level);
        byte[] record = Game.record();
        assertEquals("level saved", 1, record[15]);
        assertEquals("score carried", 220, BaseCanvas.readInt(record, 2));
        // The int at offset 6 is the one saveData fills from s_totalMoves; after this level it
        // holds 2.
        assertEquals("rescues so far", 2, BaseCanvas.readInt(record, 6));

        Game.closeMessage();
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(8);
        Game.choose(3);
        Game.waitForScreen(24);
        Game.choose(1);
        Game.waitForScreen(4);
        // Puts level index 43 in the save so that Continue, chosen below, starts the last level.
        Game.saved(0, 43, 0);
        Game.choose(0);
        Game.waitForScreen(13);
        Game.choose(1);
        Game.waitFor("level 44", () -> BaseCanvas.currentScreen == 10 && LevelManager.level == 43);
        Game.walk(Game.RIGHT, 9);
        Game.waitForScreen(22);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(21);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
    }
}
