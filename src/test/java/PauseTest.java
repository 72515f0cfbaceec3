/*
 * Walks two cells on level 1, then uses each pause-menu item in turn. On Restart's question (23),
 * the first choice returns to the pause menu (8) and the second restarts the level. Help (7) goes
 * back to the pause menu, and the second choice on Quit's question (24) ends on the main menu with
 * the level released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 10: the pause menu: Resume, Restart (asks first), Help, Quit to the main menu (asks first).
public class PauseTest {
    static void pause() {
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(8);
    }

    @Test
    public void resumeRestartHelpQuit() {
        Game.toLevel();
        Game.closeMessage();
        Game.walk(Game.RIGHT, 2);
        pause();
        Game.choose(0);
        Game.waitForScreen(10);
        assertEquals("resumed where it was", 32, LevelManager.player.targetX);

        pause();
        Game.choose(1);
        Game.waitForScreen(23);
        Game.choose(0);
        Game.waitForScreen(8);
        Game.choose(1);
        Game.waitForScreen(23);
        Game.choose(1);
        // 16 is start column 1 times the 16-pixel tile, so this waits for the player to be back at
        // the start.
        Game.waitFor("the level to start again", () -> BaseCanvas.currentScreen == 10 && LevelManager.player.targetX == 16);

        Game.closeMessage();
        pause();
        Game.choose(2);
        Game.waitForScreen(7);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(8);

        Game.choose(3);
        Game.waitForScreen(24);
        Game.choose(1);
        Game.waitForScreen(4);
        assertTrue("the level is let go", LevelManager.player == null);
    }
}
