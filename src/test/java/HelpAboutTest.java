/*
 * Walks from the main menu into Options, then Help and About, and checks them through
 * TextRenderer's private fields, read by reflection with Game.field. Help must move its text up
 * over six frames and let it go on Back; About must hold the version text.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 7: Help and About show a title and a scrolling text box; Back returns to Options.
public class HelpAboutTest {
    static int bubbleY() {
        return (Integer) Game.field(TextRenderer.class, "bubbleY");
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() {
        Game.toMainMenu();
        Game.choose(1);
        Game.waitForScreen(6);
        Game.choose(2);
        Game.waitForScreen(7);
        Game.frames(2);
        // Scrolling up lowers bubbleY, so this reading must exceed one taken six frames later.
        int y = bubbleY();
        Game.frames(6);
        assertTrue("the help text scrolls up", bubbleY() < y);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(6);
        assertFalse("the help text is let go", (Boolean) Game.field(TextRenderer.class, "active"));

        Game.choose(3);
        Game.waitForScreen(11);
        Game.frames(2);
        assertTrue(((String) Game.field(TextRenderer.class, "currentText")).contains("VERSION 1.0.0"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(6);
    }
}
