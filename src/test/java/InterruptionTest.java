import org.junit.Test;

// Job 15: a level hidden and shown again comes back on the pause menu.
public class InterruptionTest {
    @Test
    public void hiddenLevelComesBackPaused() {
        Game.toLevel();
        Game.closeMessage();
        AeroMonkeyMIDlet.game.hideNotify();
        AeroMonkeyMIDlet.game.showNotify();
        Game.waitForScreen(8);
        Game.frames(6);
        Game.choose(0);
        Game.waitForScreen(10);
    }
}
