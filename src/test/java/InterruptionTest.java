import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

// Job 15: a level hidden and shown again, or turned on its side and tapped, comes back on the
// pause menu.
public class InterruptionTest {
    @Test
    public void hiddenOrTurnedLevelComesBackPaused() throws ReflectiveOperationException {
        Game.toLevel();
        Game.closeMessage();
        AeroMonkeyMIDlet.game.hideNotify();
        AeroMonkeyMIDlet.game.showNotify();
        Game.waitForScreen(8);
        Game.frames(6);
        Game.choose(0);
        Game.waitForScreen(10);

        // The phone turned on its side shows the upright notice; a tap brings the level back
        // paused.
        MonkeyGameScreen game = AeroMonkeyMIDlet.game;
        int width = game.getWidth(), height = game.getHeight();
        turn(height, width);
        Game.frames(2);
        Game.tap(64, 80);
        Game.waitForScreen(8);
        turn(width, height);
        Game.frames(6);
        Game.choose(0);
        Game.waitForScreen(10);
    }

    private static void turn(int width, int height) throws ReflectiveOperationException {
        Field w = Displayable.class.getDeclaredField("width"), h = Displayable.class.getDeclaredField("height");
        w.setAccessible(true);
        h.setAccessible(true);
        synchronized (AeroMonkeyMIDlet.game) {
            w.setInt(AeroMonkeyMIDlet.game, width);
            h.setInt(AeroMonkeyMIDlet.game, height);
        }
    }
}
