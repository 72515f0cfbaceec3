import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    private static Sprite font;

    @BeforeClass
    public static void start() {
        Game.startStopped();
        BaseCanvas.openResource("/48");
        font = new Sprite();
        font.loadSprite(BaseCanvas.readResource(0), 0);
        byte[] charMap = BaseCanvas.readResource(1);
        BaseCanvas.closeResource();
        font.loadFont(charMap);
    }

    private static int width(String text) {
        font.measureText(text, null);
        return Sprite.getLastTextWidth();
    }

    private static int height(String text) {
        font.measureText(text, null);
        return Sprite.getLastTextHeight();
    }

    @Test
    public void parsingGivesTheFrameSizesAndAnimationsOfTheData() {
        BaseCanvas.openResource("/1");
        Sprite item = new Sprite();
        item.loadSprite(BaseCanvas.readResource(1), 0);
        BaseCanvas.closeResource();
        assertEquals(6, item.getFrameCount());
        assertEquals(25, item.getFrameWidth(0));
        assertEquals(100, item.getFrameWidth(3));
        assertEquals(14, item.getFrameHeight(3));
        assertEquals(4, item.getFrameFlag(0));
        assertEquals(1, item.getCellPixel(0, 3));
        assertEquals(2, item.getFrameFlag(1));
        assertEquals(4, item.getCellPixel(1, 1));
    }

    @Test
    public void widthAddsGlyphWidthsSpacingAndSpaces() {
        assertEquals(11, width("AB"));
        assertEquals(10, width("A I"));
        assertEquals(13, width("A-1."));
    }

    @Test
    public void heightGrowsByTenPerNewlineAndWidthIsTheWidestLine() {
        assertEquals(8, height("A"));
        assertEquals(18, height("A\nB"));
        assertEquals(28, height("AB\n\nA"));
        assertEquals(11, width("AB\n\nA"));
    }

    @Test
    public void wrapBreaksAtTheLastSpaceThatFits() {
        // Each letter takes 6 with its spacing and a space 3: "AB " is 15, "AB CD " 30.
        assertEquals("AB \nCD EF", font.wrapString("AB CD EF", 29));
        assertEquals("AB CD \nEF", font.wrapString("AB CD EF", 30));
    }

    @Test
    public void wrapKeepsExplicitNewlines() {
        assertEquals("AB\nCD EF", font.wrapString("AB\nCD EF", 100));
        assertEquals("AB\n\nCD", font.wrapString("AB\n\nCD", 100));
    }

    @Test
    public void everyCharacterOfTheFontIsFound() throws Exception {
        Method lookup = Sprite.class.getDeclaredMethod("lookupChar", int.class);
        lookup.setAccessible(true);
        // Part 2 is the space, 3 the 1 px glyphs, 4 '.' and ',', 5 '-' and '_', 0 the 5 px glyph.
        // '!' (33), '1' (49) and 'A' (65) share bucket 1 with 'Q', 'Ñ', 'Á' and '¡'.
        String[] byPart = {
            "ABCDEFGHJKLMNOPQRSTUVWXYZ023456789\"#$%&()*+/=?@ÀÁÂÄÇÈÉÊËÍÎÏÑÓÔÖÙÚÛÜ¿",
            "", " ", "I1!¡':;|", ".,", "-_"};
        for (int part = 0; part < byPart.length; part++) {
            for (char c : byPart[part].toCharArray()) {
                assertEquals("glyph of '" + c + "'", part, lookup.invoke(font, (int) c));
            }
        }
    }

    @Test
    public void wrapMeasuresAGlyphEscapeAsMeasureTextDoes() {
        // Code 2 makes the next char the part index: three 1 px glyphs and a space measure 8.
        String s = "\u0002\u0003\u0002\u0003 \u0002\u0003";
        assertEquals(8, width(s));
        assertEquals(s, font.wrapString(s, 9));
        assertEquals("\u0002\u0003\u0002\u0003 \n\u0002\u0003", font.wrapString(s, 8));
    }

    /**
     * A sprite with image modules of the given sizes and paletteCount palettes of the one 1-5-5-5
     * colour, as loadSprite reads it: header, modules, no parts, frames, cells or animations, then
     * the palettes, the encoding and each module's pixel bytes after their size.
     */
    private static Image[][] images(int paletteCount, int colour, int encoding, int[][] sizes, byte[][] pixels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); out.write(0);
        out.write(0); out.write(0); out.write(0); out.write(1);
        out.write(sizes.length); out.write(0);
        for (int[] size : sizes) {
            out.write(0); out.write(size[0]); out.write(size[1]);
        }
        for (int i = 0; i < 8; i++) {
            out.write(0);
        }
        out.write(0x15); out.write(0x55); out.write(paletteCount); out.write(1);
        for (int p = 0; p < paletteCount; p++) {
            out.write(colour); out.write(colour >> 8);
        }
        out.write(encoding); out.write(encoding >> 8);
        for (byte[] block : pixels) {
            out.write(block.length); out.write(0);
            out.write(block, 0, block.length);
        }
        Sprite sprite = new Sprite();
        sprite.loadSprite(out.toByteArray(), 0);
        return (Image[][]) Game.field(Sprite.class, sprite, "images");
    }

    private static int rgb(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void alphaRunLengthEncodingsBuildTheirImages() {
        // 4 pixels of index 0 in each encoding, then one alpha record for all 4.
        int[] encodings = {-22976, -24281, -23978};
        byte[][] runs = {{3}, {(byte) 0x84, 0}, {4, 0}};
        for (int i = 0; i < encodings.length; i++) {
            byte[] block = new byte[runs[i].length + 3];
            System.arraycopy(runs[i], 0, block, 0, runs[i].length);
            block[runs[i].length] = (byte) 254;
            block[runs[i].length + 1] = 4;
            block[runs[i].length + 2] = (byte) 255;
            Image[][] images = images(1, 0xFC00, encodings[i], new int[][] {{2, 2}}, new byte[][] {block});
            assertNotNull("encoding " + encodings[i], images[0][0]);
        }
    }

    @Test
    public void seventeenPalettesLoad() {
        assertNotNull(images(17, 0xFC00, 22018, new int[][] {{1, 1}}, new byte[][] {{0}})[0][0]);
    }

    @Test
    public void anEmptyFirstModuleLeavesThePaletteToTheNextImage() {
        Image red = images(1, 0xFC00, 22018, new int[][] {{1, 1}}, new byte[][] {{0}})[0][0];
        Image green = images(1, 0x83E0, 22018, new int[][] {{0, 0}, {1, 1}}, new byte[][] {{}, {0}})[0][1];
        assertEquals(0xF80000, rgb(red));
        assertEquals(0x00F800, rgb(green));
    }
}
