import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas every screen runs on. Once onStart has run, a thread renders frameRate frames a
 * second: each frame takes the keys pressed since the last one, opens the clip of buffer to the
 * whole view, calls onRender, which draws into the view image behind buffer, and puts that image
 * in the middle of the screen. Key codes become game keys 1 to 19 through the map built by
 * mapGameKey. The pointer is kept in view coordinates, -1 when there is none. When currentScreen
 * turns -1 the loop stops and the MIDlet ends.
 *
 * A package, as openResource reads it, is a little-endian 16-bit entry count, then each entry's
 * 32-bit length, then the entries one after another.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public static int currentScreen = 0;
    public static Graphics buffer;
    public static BaseCanvas canvas;
    public static int pointerX = -1;
    public static int pointerY = -1;
    /**
     * Set when the pointer is lifted, so a press has come down and gone up at pointerX, pointerY.
     * Until then the pointer is held there.
     */
    public static boolean pointerDown = false;

    private static int viewWidth;
    private static int viewHeight;
    private static Image view;
    private static int frameRate = 15;
    private static int tickPeriod;
    private static boolean loaded = false;
    private static byte[] resource;

    // Game keys as bits: physically down, held for play, pressed and tapped since the last
    // frame, and pressed and tapped in this frame. A tap is a release of a key that was not down.
    private static int keysDown;
    private static int keysHeld;
    private static int keysPending;
    private static int keysPendingTaps;
    private static int keysPressed;
    private static int keysTapped;

    private final Object midlet;
    private final Object display;
    private final Hashtable keyMap = new Hashtable();
    private boolean running;

    public BaseCanvas(Object midlet, Object display) {
        this.midlet = midlet;
        this.display = display;
        canvas = this;
    }

    public abstract void onRender();

    public void onShow() {
    }

    public void onHide() {
    }

    public void onStart() {
        setFullScreenMode(true);
        ((Display) display).setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                keysPressed = keysPending;
                keysTapped = keysPendingTaps;
                keysPending = 0;
                keysPendingTaps = 0;
                buffer.setClip(0, 0, viewWidth, viewHeight);
                onRender();
                running = currentScreen != -1;
            }
            repaint();
            serviceRepaints();
            long wait = 1000 / frameRate - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        ((MIDlet) midlet).notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(view, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    protected synchronized void showNotify() {
        onShow();
    }

    protected synchronized void hideNotify() {
        onHide();
    }

    public static void setViewWidth(int width) {
        viewWidth = width;
        createView();
    }

    public static void setViewHeight(int height) {
        viewHeight = height;
        createView();
    }

    private static void createView() {
        if (viewWidth > 0 && viewHeight > 0) {
            view = Image.createImage(viewWidth, viewHeight);
            buffer = view.getGraphics();
        }
    }

    public static void setFrameRate(int framesPerSecond) {
        frameRate = framesPerSecond;
    }

    public static void setTickPeriod(int milliseconds) {
        tickPeriod = milliseconds;
    }

    // --- keys ---

    public void resetKeyMap() {
        keyMap.clear();
    }

    /**
     * Maps a key code, or with gameAction set a game action's key code, to a game key.
     */
    public void mapGameKey(boolean gameAction, int code, int gameKey) {
        keyMap.put(new Integer(gameAction ? getKeyCode(code) : code), new Integer(gameKey));
    }

    private int gameKeyBit(int keyCode) {
        Integer gameKey = (Integer) keyMap.get(new Integer(keyCode));
        return gameKey == null ? 0 : 1 << gameKey.intValue();
    }

    public synchronized void keyPressed(int keyCode) {
        int bit = gameKeyBit(keyCode);
        keysDown |= bit;
        keysHeld |= bit;
        keysPending |= bit;
    }

    public synchronized void keyRepeated(int keyCode) {
        keysPending |= gameKeyBit(keyCode);
    }

    /**
     * A release of a key that was never down, as a tap on a soft-key panel sends, counts as a
     * press of that key.
     */
    public synchronized void keyReleased(int keyCode) {
        int bit = gameKeyBit(keyCode);
        if ((keysDown & bit) == 0) {
            keysPendingTaps |= bit;
        }
        keysDown &= ~bit;
        keysHeld &= ~bit;
    }

    // Pressed or tapped in this frame: one press, one step.
    public static boolean isKeyDown(int gameKey) {
        return ((keysPressed | keysTapped) & 1 << gameKey) != 0;
    }

    // Held, or pressed in this frame even if already let go.
    private static boolean isKeyHeld(int gameKey) {
        return ((keysHeld | keysPressed) & 1 << gameKey) != 0;
    }

    public static boolean isOkPressed() {
        return isSelectPressed() || isKeyDown(18);
    }

    public static boolean isBackPressed() {
        return isKeyDown(19);
    }

    public static boolean isUpPressed() {
        return isKeyDown(1) || isKeyDown(8);
    }

    public static boolean isDownPressed() {
        return isKeyDown(2) || isKeyDown(14);
    }

    public static boolean isSelectPressed() {
        return isKeyDown(5) || isKeyDown(11);
    }

    public static boolean isUpHeld() {
        return isKeyHeld(1) || isKeyHeld(8);
    }

    public static boolean isDownHeld() {
        return isKeyHeld(2) || isKeyHeld(14);
    }

    public static boolean isLeftHeld() {
        return isKeyHeld(3) || isKeyHeld(10);
    }

    public static boolean isRightHeld() {
        return isKeyHeld(4) || isKeyHeld(12);
    }

    public static boolean isFireHeld() {
        return isKeyHeld(5) || isKeyHeld(11);
    }

    public static void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        keysTapped = 0;
    }

    // --- pointer ---

    protected synchronized void pointerPressed(int x, int y) {
        pointerDragged(x, y);
        pointerDown = false;
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointerX = x - (getWidth() - viewWidth) / 2;
        pointerY = y - (getHeight() - viewHeight) / 2;
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerDragged(x, y);
        pointerDown = true;
    }

    public static void resetInput() {
        pointerX = -1;
        pointerY = -1;
        pointerDown = false;
    }

    public static boolean wasTapped(int x, int y, int width, int height) {
        return pointerDown && isPointerIn(x, y, width, height);
    }

    public static boolean isPointerOver(int x, int y, int width, int height) {
        return !pointerDown && isPointerIn(x, y, width, height);
    }

    private static boolean isPointerIn(int x, int y, int width, int height) {
        return pointerX >= x && pointerY >= y && pointerX < x + width && pointerY < y + height;
    }

    // --- resources ---

    public static byte[] loadData(String path) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            InputStream in = BaseCanvas.class.getResourceAsStream(path);
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                data.write(chunk, 0, n);
            }
            in.close();
        } catch (IOException e) {
            report(false, "Cannot read " + path + ": " + e);
        }
        return data.toByteArray();
    }

    public static void openResource(String path) {
        resource = loadData(path);
    }

    public static byte[] readResource(int index) {
        int count = (resource[0] & 255) + ((resource[1] & 255) << 8);
        int offset = 2 + 4 * count;
        for (int i = 0; i < index; i++) {
            offset += readInt(resource, 2 + 4 * i);
        }
        byte[] entry = new byte[readInt(resource, 2 + 4 * index)];
        System.arraycopy(resource, offset, entry, 0, entry.length);
        return entry;
    }

    public static void closeResource() {
        resource = null;
    }

    public static void setLoaded(boolean isLoaded) {
        loaded = isLoaded;
    }

    // Until setLoaded(true), each load step reports the free memory.
    public static void traceLoad() {
        if (!loaded) {
            report("load: " + Runtime.getRuntime().freeMemory() + " bytes free");
        }
    }

    // --- bytes, little-endian ---

    public static int readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static void writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> 8 * i);
        }
    }

    // --- the rest ---

    public static int getSeed() {
        return (int) System.currentTimeMillis();
    }

    public static void report(String message) {
        System.out.println(message);
    }

    public static void report(boolean ok, String message) {
        if (!ok) {
            report(message);
        }
    }
}
