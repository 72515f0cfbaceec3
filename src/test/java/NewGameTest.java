/*
 * Starts from a save at level index 3 and checks that New game asks before replacing it. On the
 * question screen (16), the first choice goes back to Play's menu (13) and the second goes on to
 * the intro help (7). From there the left soft key leads through loading into level 1, and the new
 * game is saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// Job 8: Play -> New game asks first over a saved level, then intro help, loading, the fade and
// level 1.
public class NewGameTest {
    @Test
    public void newGameOverASavedLevel() {
        Game.toMainMenu(0, 3, 0);
        Game.choose(0);
        Game.waitForScreen(13);
        Game.menuReady();
        assertArrayEquals("New game, Continue", new int[] {24, 26}, MenuScreen.getItemIds());
        Game.choose(0);
        Game.waitForScreen(16);
        Game.choose(0);
        Game.waitForScreen(13);
        Game.choose(0);
        Game.waitForScreen(16);
        Game.choose(1);
        Game.waitForScreen(7);

        List<Integer> screens = new ArrayList<>();
        Game.press(Game.LEFT_SOFT);
        // Samples the screen every 5 ms until the level (10) shows, recording each new screen once
        // and skipping the help screen it starts on, so only the order of screens is compared.
        for (int screen = BaseCanvas.currentScreen; screen != 10; screen = BaseCanvas.currentScreen) {
            if (screen != 7 && (screens.isEmpty() || screens.get(screens.size() - 1) != screen)) {
                screens.add(screen);
            }
            Game.sleep(5);
        }
        assertEquals("loading, then the fade", "[9, 18]", screens.toString());
        assertEquals(0, LevelManager.level);
        assertEquals("the new game is saved", 0, Game.record()[15]);
    }
}
