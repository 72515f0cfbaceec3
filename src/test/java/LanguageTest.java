import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 2: a saved language is read back at start; Options -> Language changes and saves it.
public class LanguageTest {
    @Test
    public void savedLanguageSkipsTheMenuAndOptionsChangeIt() {
        Game.toMainMenu(2, 0, 0);
        assertEquals("Salir", TextRenderer.getText(0));
        Game.choose(1);
        Game.waitForScreen(6);
        Game.choose(1);
        Game.waitForScreen(1);
        Game.choose(1);
        Game.waitForScreen(6);
        assertEquals("Quitter", TextRenderer.getText(0));
        assertEquals("the record keeps French", 1, Game.record()[1]);
    }
}
