import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// Job 6: Sound, Language, Help, About; the right soft key, or a tap on its panel, goes back.
public class OptionsTest {
    @Test
    public void optionsListAndBack() {
        Game.toMainMenu();
        Game.choose(1);
        Game.waitForScreen(6);
        Game.menuReady();
        assertArrayEquals("Sound, Language, Help, About", new int[] {9, 2, 1, 20}, MenuScreen.getItemIds());
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);

        Game.choose(1);
        Game.waitForScreen(6);
        Game.tap(120, 154);
        Game.waitForScreen(4);
    }
}
