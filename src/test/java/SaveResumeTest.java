import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 13: the record store keeps language, carried score and level; Play offers to continue the
// saved level.
public class SaveResumeTest {
    @Test
    public void continueTheSavedLevel() {
        Game.toMainMenu(1, 2, 500);
        assertEquals("Quitter", TextRenderer.getText(0));
        Game.choose(0);
        Game.waitForScreen(13);
        Game.menuReady();
        assertArrayEquals("New game, Continue", new int[] {24, 26}, MenuScreen.getItemIds());
        Game.choose(1);
        Game.waitForScreen(10);
        assertEquals(2, LevelManager.level);
        assertEquals("the carried score", 500, LevelManager.score);
    }
}
