/*
 * Drives the main menu with keys and then with the pointer, checking the selected index and which
 * screen each choice opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 5: Play, Options, Exit; arrows and 2/8 move one step a press; FIRE, 5, the left soft key,
// hover and tap select.
public class MainMenuTest {
    @Test
    public void keysAndTouchMoveAndSelect() {
        Game.toMainMenu();
        Game.menuReady();
        assertArrayEquals("Play, Options, Exit", new int[] {12, 15, 0}, MenuScreen.getItemIds());
        // Trace: DOWN goes from 0 to 1, '8' from 1 to 2, DOWN wraps from 2 to 0, UP wraps from 0
        // to 2 and '2' goes from 2 to 1, so '8' steps down and '2' steps up.
        Game.press(Game.DOWN);
        assertEquals(1, MenuScreen.selectedIndex);
        Game.press('8');
        assertEquals(2, MenuScreen.selectedIndex);
        Game.press(Game.DOWN);
        assertEquals("wraps to the top", 0, MenuScreen.selectedIndex);
        Game.press(Game.UP);
        Game.press('2');
        assertEquals(1, MenuScreen.selectedIndex);
        Game.press('5');
        Game.waitForScreen(6);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);

        Game.menuReady();
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(13);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);

        // the items are 100x14, one every 15 pixels from y 58
        Game.menuReady();
        MonkeyGameScreen game = AeroMonkeyMIDlet.game;
        // The 128x160 layout is centred on the canvas, and dx and dy turn its coordinates into
        // canvas ones. The tap aims at x 64, the items' middle, and at y 58 + 2*15 + 7 = 95, the
        // middle of the 14-high third item (Exit).
        int dx = (game.getWidth() - 128) / 2;
        int dy = (game.getHeight() - 160) / 2;
        game.pointerPressed(64 + dx, 58 + 2 * 15 + 7 + dy);
        Game.frames(2);
        assertEquals("hovering selects", 2, MenuScreen.selectedIndex);
        game.pointerReleased(64 + dx, 58 + 2 * 15 + 7 + dy);
        Game.waitForScreen(15);
    }
}
