import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 12: with the lives gone text 33 shows, then the bars and the fade, and the level starts
// again with 3 lives.
public class LivesGoneTest {
    @Test
    public void losingEveryLifeRestartsTheLevel() {
        Game.toLevel();
        Game.closeMessage();
        Game.walk(Game.LEFT, 0);
        // above the floor spikes of (0, 11): each step down into them costs a life
        Game.waitFor("the lives to run out", () -> {
            if (LevelManager.invulnerableTicks <= 0) {
                Game.press(Game.DOWN);
            }
            return LevelManager.isGameOver();
        });
        assertEquals(0, LevelManager.lives);
        Game.frames(2);
        assertEquals(10, BaseCanvas.currentScreen);
        Game.waitForScreen(19);
        Game.waitForScreen(18);
        Game.waitForScreen(10);
        assertEquals(3, LevelManager.lives);
        assertEquals("back at the start", 16, LevelManager.player.targetX);
        Game.waitFor("the intro message again", () -> LevelManager.isMessageHidden());
    }
}
