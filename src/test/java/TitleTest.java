import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 4: the title image with blinking text; Back (like OK) leads to the main menu.
public class TitleTest {
    @Test
    public void titleBlinksAndBackOpensTheMainMenu() {
        Game.start();
        Game.waitForScreen(1);
        Game.choose(0);
        Game.waitForScreen(2);
        Game.choose(0);
        Game.waitForScreen(3);
        Game.frames(2);
        assertEquals("title image", 0x308030, Game.pixel(64, 40));
        boolean shown = false;
        boolean hidden = false;
        for (int i = 0; i < 60; i++) {
            boolean white = false;
            synchronized (AeroMonkeyMIDlet.game) { // the whole row of one frame
                for (int x = 0; x < 128; x++) {
                    white |= Game.pixel(x, 156) == 0xFFFFFF;
                }
            }
            shown |= white;
            hidden |= !white;
            Game.frames(1);
        }
        assertTrue("the text blinks", shown && hidden);

        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
    }
}
