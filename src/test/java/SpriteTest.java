import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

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
}
