import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator in this JVM, with no display, and plays it the way a player
 * does: key codes as the emulator sends them, taps in view coordinates.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    public static MonkeyGameScreen start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AeroMonkeyMIDlet", "--propertiesjad", "aeromonkey.jad"});
        waitFor("the game canvas", () -> AeroMonkeyMIDlet.game != null);
        return AeroMonkeyMIDlet.game;
    }

    // The main menu of a first start, in English, with sound off.
    public static void toMainMenu() {
        start();
        waitForScreen(1);
        choose(0);
        fromSoundQuestion();
    }

    // The main menu of a start that finds a save record (written during the splash): the game
    // skips the language menu.
    public static void toMainMenu(int language, int level, int score) {
        start();
        saved(language, level, score);
        fromSoundQuestion();
    }

    private static void fromSoundQuestion() {
        waitForScreen(2);
        choose(0);
        waitForScreen(3);
        press(FIRE);
        waitForScreen(4);
    }

    // From the main menu into level 1, its intro message up.
    public static void toLevel() {
        toMainMenu();
        choose(0);
        waitForScreen(13);
        choose(0);
        waitForScreen(7);
        press(LEFT_SOFT);
        waitFor("level 1", () -> BaseCanvas.currentScreen == 10 && LevelManager.isMessageHidden());
    }

    public static void closeMessage() {
        waitFor("the intro message", () -> LevelManager.isMessageHidden());
        while (LevelManager.isMessageHidden()) {
            press(LEFT_SOFT);
        }
    }

    // Waits until every item of the menu has come in and it takes keys. The items are read
    // between frames, as a frame may be filling them.
    public static void menuReady() {
        waitFor("the menu", () -> {
            synchronized (AeroMonkeyMIDlet.game) {
                MapEvent[] items = (MapEvent[]) field(MenuScreen.class, "items");
                return items != null && items[items.length - 1].animIndex != 0;
            }
        });
    }

    public static void choose(int index) {
        menuReady();
        while (MenuScreen.selectedIndex != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Starts the game, lets it load its font, texts and sounds, and stops its loop, so that a test
     * can drive the game's classes itself.
     */
    public static void startStopped() {
        start();
        waitForScreen(1);
        BaseCanvas.currentScreen = -1;
        waitFor("the loop to stop", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != AeroMonkeyMIDlet.instance);
    }

    // Loads level index as the loading screen does, with the loop stopped.
    public static void loadLevel(int index) {
        LevelManager.setLevel(index);
        for (int state = 0; state <= 9; state++) {
            LevelManager.advanceTo(state);
        }
    }

    public static Object field(Class<?> owner, String name) {
        return field(owner, null, name);
    }

    public static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + BaseCanvas.currentScreen + ")");
            }
            sleep(20);
        }
        synchronized (AeroMonkeyMIDlet.game) {
            // the frame that met the condition has ended
        }
    }

    public static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> BaseCanvas.currentScreen == screen);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Waits until the loop has run count more frames, however slow the machine, or has ended: each
    // frame takes the pending key bits, so one that no game key uses marks a frame as begun.
    public static void frames(int count) {
        try {
            Field pending = BaseCanvas.class.getDeclaredField("keysPending");
            pending.setAccessible(true);
            for (int i = 0; i < count; i++) {
                synchronized (AeroMonkeyMIDlet.game) {
                    pending.setInt(null, pending.getInt(null) | 1 << 30);
                }
                waitFor("a frame", () -> ((Integer) field(BaseCanvas.class, "keysPending") & 1 << 30) == 0
                        || BaseCanvas.currentScreen == -1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // A short press: down and up before the next frame, which still sees it.
    public static void press(int keyCode) {
        AeroMonkeyMIDlet.game.keyPressed(keyCode);
        AeroMonkeyMIDlet.game.keyReleased(keyCode);
        frames(3);
    }

    // Holds the key until the player's target reaches column col, then lets the player arrive.
    public static void walk(int keyCode, int col) {
        AeroMonkeyMIDlet.game.keyPressed(keyCode);
        waitFor("column " + col, () -> LevelManager.player.targetX == col * 16);
        AeroMonkeyMIDlet.game.keyReleased(keyCode);
        waitFor("the player to arrive", () -> LevelManager.player.atTarget());
    }

    // Writes the save record as the game does, while the splash shows.
    public static void saved(int language, int level, int score) {
        synchronized (AeroMonkeyMIDlet.game) {
            MonkeyGameScreen.s_language = language;
            LevelManager.level = level;
            LevelManager.savedScore = score;
            MonkeyGameScreen.saveData(true);
        }
    }

    public static byte[] record() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("/aero_monkey.sav", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    // A tap at view coordinates (x, y).
    public static void tap(int x, int y) {
        MonkeyGameScreen game = AeroMonkeyMIDlet.game;
        int dx = (game.getWidth() - 128) / 2;
        int dy = (game.getHeight() - 160) / 2;
        game.pointerPressed(x + dx, y + dy);
        frames(1);
        game.pointerReleased(x + dx, y + dy);
        frames(2);
    }

    public static Image view() {
        return (Image) field(BaseCanvas.class, "view");
    }

    // A pixel of the view between two frames, never of one half drawn.
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        synchronized (AeroMonkeyMIDlet.game) {
            view().getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xFFFFFF;
    }
}
