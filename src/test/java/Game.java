import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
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

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + BaseCanvas.currentScreen + ")");
            }
            sleep(20);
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

    // Waits a few frames so that what the last input started has happened.
    public static void frames(int count) {
        sleep(count * 1000 / 15 + 30);
    }

    public static void press(int keyCode) {
        AeroMonkeyMIDlet.game.keyPressed(keyCode);
        frames(1);
        AeroMonkeyMIDlet.game.keyReleased(keyCode);
        frames(2);
    }

    public static void hold(int keyCode, long millis) {
        AeroMonkeyMIDlet.game.keyPressed(keyCode);
        sleep(millis);
        AeroMonkeyMIDlet.game.keyReleased(keyCode);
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
        try {
            Field field = BaseCanvas.class.getDeclaredField("view");
            field.setAccessible(true);
            return (Image) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        view().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static void save(String file) {
        int[] rgb = new int[128 * 160];
        view().getRGB(rgb, 0, 128, 0, 0, 128, 160);
        BufferedImage image = new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 128, 160, rgb, 0, 128);
        try {
            ImageIO.write(image, "png", new File(file));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
