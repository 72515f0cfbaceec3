/*
 * Checks MapEvent on its own: stepping toward a target, animation timing and loops, switching
 * commands, and paging a message card. Each event is built from a short array whose first value
 * selects the command, and the menu-item sprite gives animations of known length.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapEventTest {
    @BeforeClass
    public static void start() {
        Game.startStopped();
    }

    // A menu item (sprite 1): animation 0 has 4 frames of 1 tick, animation 1 has 2 frames of 4.
    private static MapEvent item() {
        return new MapEvent(new short[] {1, 0, 0});
    }

    /**
     * Builds an item at (x, y), points it at a new target and takes one step of at most 8 pixels.
     */
    private static MapEvent stepped(int x, int y, int toX, int toY) {
        MapEvent e = item();
        e.setPosition(x, y);
        e.targetX = toX;
        e.targetY = toY;
        e.moveToward(8);
        return e;
    }

    private static void advance(MapEvent e, int times) {
        for (int i = 0; i < times; i++) {
            e.advance();
        }
    }

    @Test
    public void moveTowardMovesYBeforeX() {
        MapEvent e = stepped(0, 0, 10, 20);
        assertArrayEquals(new int[] {10, 8, 1}, new int[] {e.x, e.y, e.moveDirection});
    }

    @Test
    public void moveTowardStopsAtTheTargetInEachDirection() {
        // The direction codes traced here are 0 up, 1 down, 2 left and 3 right. A step of 8 toward
        // a target only 5 away ends on the target: y 30 heading for 25 stops at 25, not 22.
        MapEvent up = stepped(0, 30, 0, 25);
        MapEvent down = stepped(0, 0, 0, 5);
        MapEvent left = stepped(30, 0, 25, 0);
        MapEvent right = stepped(0, 0, 5, 0);
        assertArrayEquals(new int[] {0, 25, 0}, new int[] {up.x, up.y, up.moveDirection});
        assertArrayEquals(new int[] {0, 5, 1}, new int[] {down.x, down.y, down.moveDirection});
        assertArrayEquals(new int[] {25, 0, 2}, new int[] {left.x, left.y, left.moveDirection});
        assertArrayEquals(new int[] {5, 0, 3}, new int[] {right.x, right.y, right.moveDirection});
        assertTrue(right.atTarget());
    }

    @Test
    public void animationWithLoopsMinusOneNeverFinishes() {
        MapEvent e = item();
        e.setAnimation(0, -1);
        // Animation 0 has 4 one-tick frames, so 9 advances end on frame 9 mod 4 = 1.
        for (int i = 0; i < 9; i++) {
            e.advance();
            assertFalse(e.isAnimationDone());
        }
        assertEquals(1, e.animFrame);
    }

    @Test
    public void animationWithLoopsNIsIdleAfterNPlays() {
        MapEvent e = item();
        e.setAnimation(1, 2);
        // Two plays of 2 frames x 4 ticks: the 16th advance spends the last loop.
        advance(e, 15);
        assertFalse(e.isIdle());
        // Once the loops are spent, the event stays on the last frame, 1, instead of wrapping back
        // to 0.
        e.advance();
        assertTrue(e.isIdle());
        assertEquals(1, e.animFrame);
    }

    @Test
    public void setAnimationAgainKeepsTheFrameUnlessIndexOrLoopsChange() {
        MapEvent e = item();
        e.setAnimation(0, -1);
        advance(e, 2);
        // With the same index and loops, frame 2 is kept. Changing only the loops, or only the
        // index, resets to frame 0.
        e.setAnimation(0, -1);
        assertEquals(2, e.animFrame);
        e.setAnimation(0, 3);
        assertEquals(0, e.animFrame);
        advance(e, 2);
        e.setAnimation(1, 3);
        assertEquals(0, e.animFrame);
    }

    @Test
    public void aNewCommandDropsTheAnimationOfTheOldOne() {
        MapEvent e = new MapEvent(new short[] {102, 0, 0});
        // The rectangle command clears the old animation, so measureBounds leaves the passed
        // bounds untouched and nothing animates.
        e.applyCommand(new short[] {100, 8, 16, 0, 20, 10});
        int[] bounds = {1, 2, 3, 4};
        e.measureBounds(bounds);
        assertArrayEquals(new int[] {1, 2, 3, 4}, bounds);
        assertFalse(e.isAnimating());
    }

    @Test
    public void rectangleStaysAtItsOrigin() {
        MapEvent e = new MapEvent(new short[] {100, 8, 16, 0, 20, 10});
        e.update();
        assertArrayEquals(new int[] {8, 16, 8, 16}, new int[] {e.x, e.y, e.targetX, e.targetY});
    }

    @Test
    public void messageCardWithTitleHoldsFiveLinesAPage() {
        MapEvent card = new MapEvent(new short[] {52, 0, 32, 0});
        card.title = "Note";
        // Lines are upper-cased and grouped five to a page, each ending in a newline. 11 lines
        // give pages of 5, 5 and 1 lines, while 10 lines give exactly 2 pages and no empty third.
        card.setText("a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk");
        assertArrayEquals(new String[] {"A\nB\nC\nD\nE\n", "F\nG\nH\nI\nJ\n", "K\n"}, card.pages);
        card.setText("a\nb\nc\nd\ne\nf\ng\nh\ni\nj");
        assertEquals(2, card.pages.length);
    }
}
