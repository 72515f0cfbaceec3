/*
 * Static helpers for the game's bitmap-font text and screen utilities. A one-slot Sprite array
 * holds the font that loadSprite reads from package "/48"; drawText, measureText and the bubble
 * methods all draw through the slot that setIndex selects, so loadSprite must run first. loadTexts
 * fills the string table from Package_Text for getText. A scrolling text box runs as showBubble,
 * then tickBubble each frame, then drawBubble, and ends with hideBubble. The file also holds a
 * blink timer, resource loading, rectangle intersection, string splitting and replacing, and
 * random numbers. Clipping always assumes a 128x160 screen.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renderer class for drawing shapes and text
public class TextRenderer {
    /**
     * Taken from BaseCanvas.getSeed when the class loads.
     */
    public static int seed;

    private static long lastTickTime;

    // Buffer for text operations
    public static StringBuffer textBuffer;

    // Loaded sprites
    private static Sprite[] sprites;
    /**
     * Selects the sprite slot. The array has one slot, so only 0 is valid.
     */
    private static int currentIndex;
    /**
     * counter counts drawBlinking calls since the last toggle, and frame is the toggle period.
     * setTimer stores step and mode, but the blink logic shown here reads only counter and frame.
     */
    public static int counter;
    public static int mode;
    public static int step;
    public static int frame;
    public static boolean blinkOn;
    private static boolean active;
    private static String currentText;
    /**
     * Height of the wrapped bubble text; scrolling restarts once the text has moved up this far.
     */
    private static int maxY;
    /**
     * Current top of the bubble text. It starts at the box bottom and moves up.
     */
    private static int bubbleY;
    /**
     * Frame divider, so the bubble moves one pixel every second tick.
     */
    private static int tick;
    private static int bubbleX;
    private static int bubbleTop;
    private static int bubbleWidth;
    private static int bubbleHeight;
    /**
     * Filled by loadTexts; a zero-length entry stays null.
     */
    public static String[] texts;
    /**
     * End offset of each string inside the decoded text block.
     */
    private static short[] textEnds;
    /**
     * Read cursor into the Package_Text bytes, advanced by readShort.
     */
    private static int readPos;
    public static boolean enabled;
    private static long timeA;
    private static long timeB;
    private static long timeC;
    private static boolean timerPaused;
    private static StringBuffer digitBuffer;
    private static Random random;
    private static long seedState;

    // static setup block
    static {
        seed = BaseCanvas.getSeed();
        lastTickTime = 0;
        textBuffer = new StringBuffer(200);
        currentIndex = 0;
        counter = 0;
        mode = 0;
        step = 1;
        frame = 0;
        blinkOn = true;
        active = false;
        currentText = null;
        maxY = 0;
        bubbleY = 0;
        tick = 0;
        bubbleX = 0;
        bubbleTop = 0;
        bubbleWidth = 0;
        bubbleHeight = 0;
        enabled = true;
        timeA = 0;
        timeB = 0;
        timeC = 0;
        timerPaused = false;
        digitBuffer = new StringBuffer(5);
        random = new Random();
        seedState = 0;
    }

    /**
     * Intersecting with the full screen keeps the clip on screen. For example, setClipRect(g, 100,
     * 0, 50, 20) leaves a clip 28 pixels wide.
     */
    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.clipRect(0, 0, 128, 160);
    }

    /**
     * A square canvas counts as portrait.
     */
    public static final boolean isPortrait(Canvas canvas) {
        if (canvas.getWidth() <= canvas.getHeight()) {
            return true;
        }
        return false;
    }

    public static final void log(String message) {
    }

    /**
     * Prints a framed report; the stack trace is printed only when error is not null.
     */
    public static final void logError(String prefix, String message, Throwable error) {
        System.out.println("-------------------------------------------------");
        System.out.println("-> Function " + prefix);
        System.out.println("-> Message: " + message);
        if (error != null) {
            System.out.println("--> Exception: ");
            error.printStackTrace();
        }
        System.out.println("-------------------------------------------------");
    }

    public static final void collectGarbage() {
        System.gc();
    }

    public static final InputStream openResource(String fileName) {
        // The game's own class reaches the game's resources; the leading slash makes the name
        // absolute to the jar root.
        return TextRenderer.class.getResourceAsStream("/" + fileName);
    }

    /**
     * Reads entry index from package basePath and closes the package before decoding the bytes
     * into an image.
     */
    public static final Image loadImage(String basePath, int index) {
        BaseCanvas.openResource(basePath);
        byte[] data = BaseCanvas.readResource(index);
        BaseCanvas.closeResource();
        return Image.createImage(data, 0, data.length);
    }

    // index setter
    public static final void setIndex(int index) {
        currentIndex = index;
    }

    public static final int getSpriteHeight(int index) {
        return sprites[index].getFontHeight();
    }

    public static final int getCurrentSpriteHeight() {
        return getSpriteHeight(currentIndex);
    }

    /**
     * The width comes back through Sprite's static last-measured width, measured with the current
     * sprite.
     */
    public static final int measureText(String text) {
        sprites[currentIndex].measureText(text, null);
        return Sprite.getLastTextWidth();
    }

    public static final boolean isLoaded(int index) {
        return sprites != null && sprites[currentIndex] != null;
    }

    /**
     * The array is made lazily. Package "/48" is opened, its entries are read, then it is closed.
     */
    public static final void loadSprite(int index) {
        if (sprites == null) {
            sprites = new Sprite[1];
        }
        if (isLoaded(index)) {
            return;
        }
        BaseCanvas.openResource("/48");
        Sprite sprite = new Sprite();
        sprite.loadSprite(BaseCanvas.readResource(index), 0);
        // Entry index holds the frame data and entry index+1 holds the font's character map, so
        // both are read before the package is closed.
        byte[] charMap = BaseCanvas.readResource(index + 1);
        BaseCanvas.closeResource();
        sprite.loadFont(charMap);
        sprites[index] = sprite;
    }

    /**
     * A positive maxWidth wraps the text within that width; callers pass -1 for a single unbounded
     * line.
     */
    public static final void drawText(String text, Graphics g, int maxWidth, int x, int y, int anchor) {
        Sprite sprite = sprites[currentIndex];
        if (maxWidth > 0) {
            sprite.drawString(g, text, x, y, maxWidth, anchor);
        } else {
            sprite.drawStringAt(g, text, x, y, anchor);
        }
    }

    // Set up timer for blinking text
    public static final void setTimer(int initial, int stepVal, int modeVal) {
        // counter and frame both start at initial, so the first drawBlinking call toggles at once.
        counter = initial;
        frame = initial;
        step = stepVal;
        mode = modeVal;
    }

    // Draw blinking text effect
    public static final void drawBlinking(Graphics g, String text, int maxWidth, int x, int y, int anchor) {
        // With setTimer(5, ...), the first call toggles and leaves counter at 1. Calls then raise
        // it to 5, so the text toggles once every 5 calls.
        if (frame <= counter) {
            counter = 0;
            blinkOn = !blinkOn;
        }
        if (blinkOn) {
            drawText(text, g, maxWidth, x, y, anchor);
        }
        counter++;
    }

    // Show scrolling text in the default box
    public static final void drawHint(String text, int height) {
        // A box 112 wide at x 8 leaves 8 pixels each side of a 128-wide screen; its top sits two
        // font lines down.
        showBubble(text, 112, height, 8, 2 * getSpriteHeight(0));
    }

    public static final void drawAt(String text, int height, int x, int y) {
        showBubble(text, 120, height, x, y);
    }

    // Wraps the text to the box width and starts scrolling it up from the box bottom
    public static final void showBubble(String text, int width, int height, int x, int y) {
        // tick starts at 2, so the first tickBubble moves the text straight away.
        active = true;
        setIndex(0);
        Sprite sprite = sprites[currentIndex];
        currentText = sprite.wrapString(text, width);
        sprite.measureText(currentText, null);
        maxY = Sprite.getLastTextHeight();
        tick = 2;
        // This early assignment is replaced below once the new box geometry is set.
        bubbleY = bubbleTop + bubbleHeight;
        bubbleX = x;
        bubbleTop = y;
        bubbleWidth = width;
        bubbleHeight = height;
        bubbleY = bubbleTop + bubbleHeight;
    }

    // Advance bubble animation
    public static final boolean tickBubble() {
        // Returns false only while no bubble is active.
        if (!active) {
            return false;
        }
        boolean updated = true;
        tick++;
        if (2 <= tick) {
            tick = 0;
            bubbleY--;
            updated = true;
        }
        // The text restarts once it has scrolled maxY pixels above the box top. With top 20,
        // height 40 and maxY 30, bubbleY runs from 60 down to -10, then resets to 60: 140 calls
        // per cycle.
        if (bubbleTop - bubbleY >= maxY) {
            bubbleY = bubbleTop + bubbleHeight;
        }
        return updated;
    }

    // Render bubble at its position
    public static final void drawBubble(Graphics g, Image bgImage, int extra) {
        if (!active) {
            return;
        }
        // The background is drawn at the origin under the box clip, so only the box part shows;
        // the full-screen clip is restored afterwards.
        setClipRect(g, bubbleX, bubbleTop, bubbleWidth, bubbleHeight);
        if (bgImage != null) {
            g.drawImage(bgImage, 0, 0, 0);
        }
        setIndex(0);
        // The text is centred across the box, with its top at the scroll position.
        sprites[currentIndex].drawString(g, currentText, bubbleX + bubbleWidth / 2, bubbleY, bubbleWidth, Graphics.HCENTER | Graphics.TOP);
        setClipRect(g, 0, 0, 128, 160);
    }

    public static final void hideBubble() {
        active = false;
        currentText = null;
    }

    public static String formatText(String text, int width) {
        return sprites[currentIndex].wrapString(text, width);
    }

    public static int getSpriteFrames(int index) {
        return sprites[index].getFrameCount();
    }

    /**
     * Reads an unsigned little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234.
     */
    private static int readShort(byte[] data) {
        return (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
    }

    /**
     * Returns "" before loadTexts has run; a loaded entry can still be null when its string was
     * empty.
     */
    public static final String getText(int index) {
        if (texts == null) {
            return "";
        }
        return texts[index];
    }

    /**
     * A table with a single entry counts as not loaded.
     */
    public static final boolean isTextLoaded() {
        return texts != null && textEnds != null && texts.length > 1;
    }

    // Loads the string table at the given position in Package_Text
    public static final void loadTexts(int count) {
        // Reads the whole of Package_Text, then skips count earlier tables. It then reads a short
        // it ignores, the text size, the UTF-8 text block, another ignored short, the string count
        // and count-1 end offsets.
        readPos = 0;
        InputStream stream = openResource("Package_Text");
        byte[] data = null;
        try {
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();
        } catch (Exception ex) {
            logError("loadTexts", "reading file", ex);
        }
        // Each table it skips is a 16-bit length followed by that many bytes.
        for (int i = 0; i < count; i++) {
            int skip = readShort(data);
            readPos += skip;
        }
        readShort(data);
        int textSize = readShort(data);
        byte[] textData = new byte[textSize];
        System.arraycopy(data, readPos, textData, 0, textSize);
        readPos += textSize;
        readShort(data);
        int textCount = (data[readPos++] & 255) | ((data[readPos++] & 255) << 8);
        texts = new String[textCount];
        textEnds = new short[textCount];
        for (int i = 0; i < textCount - 1; i++) {
            textEnds[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
        }
        // The last end offset is not stored in the file; it equals the size of the text block.
        textEnds[textCount - 1] = (short) textSize;
        for (int i = 0; i < textCount; i++) {
            // The mask reads stored offsets above 32767 as positive. For example, 40000 is stored
            // as -25536 and read back as 40000.
            int start = i == 0 ? 0 : textEnds[i - 1] & 0xFFFF;
            int length = (textEnds[i] & 0xFFFF) - start;
            if (length != 0) {
                try {
                    texts[i] = new String(textData, start, length, "UTF-8");
                } catch (Exception ex) {
                    logError("loadTexts", "parsing byte array", ex);
                }
            }
        }
    }

    /**
     * The result lies in 0..range inclusive: range 5 gives abs(nextInt() % 6), so 0 to 5.
     */
    public static final int randomInt(int range) {
        // The reduction keeps the seed product below inside long range and grows with each call.
        seedState = (seedState + range) % 999999999L;
        random.setSeed(new Object().toString().hashCode() * seedState);
        return Math.abs(random.nextInt() % (range + 1));
    }

    // Check if a rectangle is valid
    public static final boolean isValidRect(int[] rect) {
        // Rectangles are {left, top, right, bottom}, and both width and height must be positive,
        // so a rectangle with zero width fails.
        return rect != null && rect.length == 4 && rect[2] - rect[0] > 0 && rect[3] - rect[1] > 0;
    }

    /**
     * Takes the larger left and top and the smaller right and bottom. {0,0,10,10} with {5,5,20,20}
     * gives {5,5,10,10}. The result is null if either input is invalid or the overlap is empty.
     */
    public static final int[] intersectRects(int[] rectA, int[] rectB) {
        boolean validA = isValidRect(rectA);
        boolean validB = isValidRect(rectB);
        int[] result = new int[4];
        if (!validA || !validB) {
            return null;
        }
        if (validA && validB) {
            result[0] = rectA[0] < rectB[0] ? rectB[0] : rectA[0];
            result[1] = rectA[1] < rectB[1] ? rectB[1] : rectA[1];
            result[2] = rectA[2] < rectB[2] ? rectA[2] : rectB[2];
            result[3] = rectA[3] < rectB[3] ? rectA[3] : rectB[3];
        }
        if (isValidRect(result)) {
            return result;
        }
        return null;
    }

    public static boolean rectsIntersect(int[] rectA, int[] rectB) {
        if (intersectRects(rectA, rectB) != null) {
            return true;
        }
        return false;
    }

    /**
     * Replaces only the first match, literally: ("a-b-c", "-", "+") gives "a+b-c".
     */
    public static final String replaceFirst(String source, String oldVal, String newVal) {
        if (source.indexOf(oldVal) >= 0) {
            return source.substring(0, source.indexOf(oldVal)) + newVal + source.substring(source.indexOf(oldVal) + oldVal.length());
        }
        return source;
    }

    /**
     * Draws nothing unless sprite layer 12 is loaded. The title is centred, and the body starts
     * two font lines lower, wrapped to cardW minus padding on both sides.
     */
    public static final void drawCard(Graphics g, String body, String title, int x, int cardY, int cardW, int cardH, int padding) {
        Sprite sprite = LevelManager.layers[12];
        if (sprite == null) {
            return;
        }
        SoundPlayer.drawFrame(g, sprite, x, cardY, x + cardW, cardY + cardH, 8, 0, 1, 3, 2, 4, 5, 6, 7);
        int textY = cardY + padding;
        if (title != null && !title.equals("")) {
            drawText(title, g, cardW, x + cardW / 2, textY, Graphics.HCENTER);
            textY += getCurrentSpriteHeight() * 2;
        }
        drawText(body, g, cardW - padding * 2, x + padding, textY, 0);
    }

    /**
     * Makes two passes, one to count the parts and one to fill them. Empty fields are kept: "a,,b"
     * split on "," gives {"a", "", "b"}, and input with no delimiter gives one element.
     */
    public static final String[] splitString(String input, String delimiter) {
        int count = 1;
        int index = 0;
        int length = delimiter.length();
        int pos = 0;
        while ((index = input.indexOf(delimiter, pos)) >= 0) {
            count++;
            pos = index + length;
        }
        String[] parts = new String[count];
        int start = 0;
        int partIdx = 0;
        pos = 0;
        while ((index = input.indexOf(delimiter, pos)) >= 0) {
            parts[partIdx] = input.substring(start, index);
            start = index + length;
            pos = index + length;
            partIdx++;
        }
        parts[partIdx] = input.substring(start, input.length());
        return parts;
    }
}
