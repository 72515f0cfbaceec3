/*
 * Plays level 1 through the running game: it pages the intro message, moves with both key sets,
 * drops a bomb, steers by pointer and checks the camera and HUD. Positions are in pixels with
 * 16-pixel cells, and the player starts at (16, 160), which is cell (1, 10).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 9: the intro message pages, moving with arrows and 2/4/6/8, a bomb, touch steering, the
// HUD and the camera.
public class PlayLevelTest {
    static MapEvent player() {
        return LevelManager.player;
    }

    static void step(int keyCode, int x, int y) {
        Game.press(keyCode);
        Game.waitFor("the player at " + x + "," + y, () -> player().atTarget() && player().targetX == x && player().targetY == y);
    }

    @Test
    public void playLevelOne() {
        Game.toLevel();
        assertEquals(0, LevelManager.messageBox.page);
        Game.press(Game.LEFT_SOFT);
        assertEquals("the left soft key turns the page", 1, LevelManager.messageBox.page);
        Game.press('5');
        assertFalse("after the last page play goes on", LevelManager.isMessageHidden());

        step(Game.RIGHT, 32, 160);
        // Column 3 holds the first rescue, so this step picks it up.
        step('6', 48, 160);
        assertEquals("a rescue is carried", 1, LevelManager.pendingCombo);
        step('4', 32, 160);
        step(Game.UP, 32, 144);
        step('8', 32, 160);
        // On the level '8' moves down and '2' moves up, as in the menu.
        step('2', 32, 144);
        step(Game.DOWN, 32, 160);

        Game.press(Game.FIRE);
        assertEquals(3, LevelManager.ammo);
        assertEquals("a bomb lies at the player's cell", 32, ((MapEvent) LevelManager.projectiles.elementAt(0)).targetX);
        // The bomb lies at column 2 and bursts over columns 1 to 3, so walking to column 4 keeps
        // the player clear of the blast.
        Game.walk(Game.RIGHT, 4);
        Game.waitFor("the bomb to burst", () -> LevelManager.projectiles.isEmpty());

        // hold the pointer on cell (4, 8), two above the player, until the player is there
        MonkeyGameScreen game = AeroMonkeyMIDlet.game;
        // The centre of cell (4, 8) is at 4*16+8 = 72 and 8*16+8 = 136 in level pixels. The camera
        // offset is subtracted and the offset of the centred 128x160 area is added.
        int x = (game.getWidth() - 128) / 2 + 4 * 16 + 8 - LevelManager.cameraX;
        int y = (game.getHeight() - 160) / 2 + 8 * 16 + 8 - LevelManager.cameraY;
        game.pointerPressed(x, y);
        Game.waitFor("the player to fly to (4, 8)", () -> player().atTarget() && player().targetY == 128);
        game.pointerReleased(x, y);
        Game.frames(8);
        assertEquals("steering stops on the pointer's cell", 128, player().targetY);
        step(Game.DOWN, 64, 144);
        step(Game.DOWN, 64, 160);

        Game.walk(Game.RIGHT, 6);
        assertEquals(2, LevelManager.pendingCombo);
        assertTrue("the camera follows", LevelManager.cameraX > 0);
        assertEquals(LevelManager.cameraX, SoundPlayer.getViewX(0));
        assertEquals("the HUD shows three lives", 0xFF3060, Game.pixel(23, 5));
    }
}
