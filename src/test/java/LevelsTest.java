/*
 * Loads each level in turn with the game loop stopped and checks that holding RIGHT clears it. The
 * test drives update() directly, up to 600 times a level, and releases the key before the next
 * level loads so it does not carry over.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Every level's data loads, and its rescues can be carried to the delivery point.
public class LevelsTest {
    @BeforeClass
    public static void startGame() {
        Game.startStopped();
    }

    @Test
    public void everyLevelLoadsAndCanBeCleared() {
        for (int level = 0; level < LevelManager.levelPaths.length; level++) {
            Game.loadLevel(level);
            assertTrue("level " + (level + 1) + " has rescues", LevelManager.enemyTotal > 0);
            AeroMonkeyMIDlet.game.keyPressed(Game.RIGHT);
            for (int i = 0; i < 600 && !LevelManager.allEnemiesDefeated(); i++) {
                LevelManager.update();
            }
            AeroMonkeyMIDlet.game.keyReleased(Game.RIGHT);
            assertTrue("level " + (level + 1) + " cleared", LevelManager.allEnemiesDefeated());
        }
    }
}
