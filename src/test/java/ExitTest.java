import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 14: Exit asks; No goes back to the main menu, Yes ends the MIDlet.
public class ExitTest {
    @Test
    public void exitAsksThenEnds() {
        Game.toMainMenu();
        Game.choose(2);
        Game.waitForScreen(15);
        Game.choose(0);
        Game.waitForScreen(4);
        Game.choose(2);
        Game.waitForScreen(15);
        Game.choose(1);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AeroMonkeyMIDlet.instance);
        assertEquals(-1, BaseCanvas.currentScreen);
    }
}
