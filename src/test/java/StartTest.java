/*
 * Starts the game and, on a second thread, polls BaseCanvas.currentScreen every 2 ms until screen
 * 1 appears, recording each change of screen id in order. While screen 9 shows, it also tracks the
 * highest animFrame of the first m_loadSprites entry and stamps the time screen 9 was entered. The
 * main thread checks splash pixels, waits for screen 1, then asserts the recorded sequence, splash
 * length, spinner motion and language items.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// Job 1: splash, loading screen, then the language menu on a first start.
public class StartTest {
    @Test
    public void splashThenLoadingThenLanguageMenu() {
        List<Integer> screens = new ArrayList<>();
        // One-element arrays let the lambda write results that the test thread reads afterwards.
        long[] splashEnd = {0};
        int[] spinnerFrame = {0};
        Thread watcher = new Thread(() -> {
            for (int screen = BaseCanvas.currentScreen; screen != 1; screen = BaseCanvas.currentScreen) {
                // Only changes are recorded, so repeated polls of one screen add nothing.
                if (screens.isEmpty() || screens.get(screens.size() - 1) != screen) {
                    screens.add(screen);
                    if (screen == 9) {
                        splashEnd[0] = System.currentTimeMillis();
                    }
                }
                MapEvent spinner = ((MapEvent[]) Game.field(MonkeyGameScreen.class, "m_loadSprites"))[0];
                if (screen == 9 && spinner != null) {
                    spinnerFrame[0] = Math.max(spinnerFrame[0], spinner.animFrame);
                }
                Game.sleep(2);
            }
            // The loop ends on screen 1 before recording it, so it is appended here.
            screens.add(1);
        });
        Game.start();
        watcher.start();
        Game.waitFor("the splash", () -> Game.pixel(64, 80) == 0x2060A0);
        assertEquals("white around the splash image", 0xFFFFFF, Game.pixel(2, 2));

        Game.waitForScreen(1);
        // Gives the watcher, polling every 2 ms, time to append screen 1 and exit before screens
        // is read.
        Game.sleep(100);
        assertEquals("[0, 9, 1]", screens.toString());
        // Time screen 9 was entered minus s_splashStart must be at least 3000 ms.
        assertTrue("the splash stays 3 s", splashEnd[0] - (Long) Game.field(MonkeyGameScreen.class, "s_splashStart") >= 3000);
        assertTrue("the spinner turns", spinnerFrame[0] > 0);
        assertArrayEquals("English, Francais, Espanol", new int[] {4, 5, 6}, MenuScreen.getItemIds());
    }
}
