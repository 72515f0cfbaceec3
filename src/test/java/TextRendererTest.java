/*
 * Checks TextRenderer's language loading, rectangle helpers and string helpers as plain static
 * calls. One setup call starts the game before any test runs. Rectangles are arrays ordered left,
 * top, right, bottom.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest {
    @BeforeClass
    public static void start() {
        Game.startStopped();
    }

    @Test
    public void eachLanguageBlockGivesItsOwnStrings() {
        String[][] expected = {{"Quitter", "Jouer"}, {"Salir", "Jugar"}, {"Exit", "Play"}};
        // Language 1 yields French and 2 yields Spanish; entries 0 and 12 are read from each
        // block.
        int[] languages = {1, 2, 0};
        for (int i = 0; i < languages.length; i++) {
            TextRenderer.loadTexts(languages[i]);
            assertEquals(expected[i][0], TextRenderer.getText(0));
            assertEquals(expected[i][1], TextRenderer.getText(12));
        }
    }

    @Test
    public void emptyEntriesStayNull() {
        // Loads language 0 itself, since test order is not fixed and another test may leave a
        // different language loaded.
        TextRenderer.loadTexts(0);
        assertNull(TextRenderer.getText(3));
        assertNull(TextRenderer.getText(10));
        assertNull(TextRenderer.getText(11));
    }

    @Test
    public void validRectsHaveWidthAndHeight() {
        assertTrue(TextRenderer.isValidRect(new int[] {0, 0, 1, 1}));
        // Left equals right here, so the width is zero and the rect is invalid; the next case
        // fails for zero height.
        assertFalse(TextRenderer.isValidRect(new int[] {5, 0, 5, 10}));
        assertFalse(TextRenderer.isValidRect(new int[] {0, 5, 10, 5}));
        assertFalse(TextRenderer.isValidRect(new int[] {0, 0, 10}));
        assertFalse(TextRenderer.isValidRect(null));
    }

    @Test
    public void overlappingAndContainedRectsIntersect() {
        int[] a = {0, 0, 10, 10};
        // Intersection takes the larger left/top and the smaller right/bottom: {5,5,10,10} from
        // {0,0,10,10} and {5,5,20,20}.
        assertArrayEquals(new int[] {5, 5, 10, 10}, TextRenderer.intersectRects(a, new int[] {5, 5, 20, 20}));
        assertArrayEquals(new int[] {2, 3, 4, 5}, TextRenderer.intersectRects(a, new int[] {2, 3, 4, 5}));
        assertTrue(TextRenderer.rectsIntersect(new int[] {2, 3, 4, 5}, a));
    }

    @Test
    public void touchingRectsDoNotIntersect() {
        int[] a = {0, 0, 10, 10};
        // Sharing only the edge x=10 gives zero width, so the result is null.
        assertNull(TextRenderer.intersectRects(a, new int[] {10, 0, 20, 10}));
        assertFalse(TextRenderer.rectsIntersect(a, new int[] {0, 10, 10, 20}));
    }

    @Test
    public void replaceFirstReplacesOnlyTheFirst() {
        assertEquals("1.0 {_V_}", TextRenderer.replaceFirst("{_V_} {_V_}", "{_V_}", "1.0"));
        assertEquals("none", TextRenderer.replaceFirst("none", "{_V_}", "1.0"));
    }

    @Test
    public void splitStringKeepsEmptyParts() {
        // Leading, trailing and doubled separators each give an empty string; the separator may be
        // several characters long.
        assertArrayEquals(new String[] {"", "a", "", "b", ""}, TextRenderer.splitString("\na\n\nb\n", "\n"));
        assertArrayEquals(new String[] {"a", "b"}, TextRenderer.splitString("a::b", "::"));
    }
}
