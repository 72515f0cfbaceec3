import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of LevelManager.updatePlayer, played on level 1 with the game loop stopped: each test
 * drives update() itself, with the clock held still unless a test lets time pass.
 */
public class LevelRulesTest {
    private static final int T = 16; // tile size of level 1

    private static MapEvent player;
    private static MapEvent[] actors;

    @BeforeClass
    public static void startGame() {
        Game.startStopped();
    }

    @Before
    public void loadLevel() {
        Game.loadLevel(0);
        LevelManager.invulnerableTicks = 0; // loading a level keeps the old countdown
        player = LevelManager.player;
        actors = LevelManager.actors;
    }

    @After
    public void releaseKeys() {
        BaseCanvas.clearInput();
    }

    // One update with no time passing: both timers start an hour ahead.
    private static void tick() {
        tickAfter(-3600000L);
    }

    // One update after ms milliseconds on both the second and the tenth-second timer.
    private static void tickAfter(long ms) {
        LevelManager.levelStartTime = LevelManager.lastStepTime = System.currentTimeMillis() - ms;
        LevelManager.update();
    }

    // One update with the key held.
    private static void press(int key) {
        AeroMonkeyMIDlet.game.keyPressed(key);
        tick();
        AeroMonkeyMIDlet.game.keyReleased(key);
    }

    // Holds the key until the player sets off (or 30 updates), then lets it arrive and the rules
    // see it there.
    private static void move(int key) {
        int x = player.targetX, y = player.targetY;
        AeroMonkeyMIDlet.game.keyPressed(key);
        for (int i = 0; i < 30 && player.targetX == x && player.targetY == y; i++) {
            tick();
        }
        AeroMonkeyMIDlet.game.keyReleased(key);
        arrive();
        tick();
        arrive();
    }

    private static void arrive() {
        for (int i = 0; i < 30 && !player.atTarget(); i++) {
            tick();
        }
    }

    @Test
    public void unsupportedPlayerSpendsStaminaThenFallsAndRefillsOnTheGround() {
        move(Game.UP); // from (1,10) to (1,9), nothing below
        tickAfter(1000);
        assertEquals(6, LevelManager.stamina);
        assertEquals(9 * T, player.targetY);

        LevelManager.stamina = 1;
        tickAfter(1000);
        assertEquals(0, LevelManager.stamina);
        assertEquals(10 * T, player.targetY);

        arrive();
        tick(); // on the ground now
        tickAfter(300);
        assertEquals(3, LevelManager.stamina);
    }

    @Test
    public void supportsCarryThePlayerAndVanishWhenEntered() {
        actors[0] = null; // the rock on the 129
        for (int slot = 1; slot <= 2; slot++) { // 126 at (2,6), 129 at (3,6)
            MapEvent support = actors[slot];
            player.setPosition(support.targetX, support.targetY - T);
            LevelManager.stamina = 0; // only footing keeps the player up now
            tick();
            assertEquals("on " + support.commandType, support.targetY - T, player.targetY);
            move(Game.DOWN);
            assertNull("entered " + support.commandType, actors[slot]);
        }
    }

    @Test
    public void rockDropsWhenItsCellBelowEmptiesAndHitsThePlayerThroughInvulnerability() {
        MapEvent rock = actors[0]; // 127 at (3,5) on the 129 at (3,6)
        player.setPosition(3 * T, 7 * T);
        actors[2] = null;
        LevelManager.invulnerableTicks = 3;
        for (int i = 0; i < 40 && LevelManager.lives == 3; i++) {
            tick();
        }
        assertEquals(2, LevelManager.lives);
        assertEquals(6 * T, rock.targetY);
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals("hits once", 2, LevelManager.lives);
    }

    @Test
    public void pushMovesARestingRockOneCellUnlessSomethingIsBeyondIt() {
        MapEvent rock = actors[0]; // 127 at (3,5) on the 129
        player.setPosition(2 * T, 5 * T);
        press(Game.RIGHT);
        assertEquals(3 * T, player.targetX);
        assertEquals(4 * T, rock.targetX);
        assertEquals(5 * T, rock.targetY);

        rock.setPosition(2 * T, 10 * T); // the rescue at (3,10) is beyond it
        player.setPosition(T, 10 * T);
        move(Game.RIGHT);
        assertEquals(T, player.targetX);
        assertEquals(2 * T, rock.targetX);
    }

    @Test
    public void eachHazardTileCostsOneLifeAndPutsThePlayerBack() {
        // start cell and key for tiles 4 (below), 5 (left), 6 (above), 7 (right)
        int[][] cases = {{0, 10, Game.DOWN}, {1, 8, Game.LEFT}, {6, 4, Game.UP}, {14, 8, Game.RIGHT}};
        for (int[] c : cases) {
            LevelManager.lives = 3;
            LevelManager.invulnerableTicks = 0;
            player.setPosition(c[0] * T, c[1] * T);
            for (int entry = 0; entry < 2; entry++) { // the second one while invulnerable
                move(c[2]);
                assertEquals("lives after entry " + entry + " from " + c[0] + "," + c[1], 2, LevelManager.lives);
                assertEquals(c[0] * T, player.x);
                assertEquals(c[1] * T, player.y);
            }
        }
    }

    @Test
    public void fireDropsABombThatBurstsIntoNineSparksAroundIt() {
        press(Game.FIRE); // at (1,10)
        assertEquals(3, LevelManager.ammo);
        assertEquals(1, LevelManager.projectiles.size());
        MapEvent bomb = (MapEvent) LevelManager.projectiles.elementAt(0);
        assertEquals(114, bomb.commandType);
        assertEquals(T, bomb.targetX);
        assertEquals(10 * T, bomb.targetY);

        player.setPosition(8 * T, 3 * T); // out of the blast
        for (int i = 0; i < 100 && !LevelManager.projectiles.isEmpty(); i++) {
            tick();
        }
        assertEquals(9, LevelManager.particles.size());
        boolean[] covered = new boolean[9]; // cells (0..2, 9..11)
        for (Object o : LevelManager.particles) {
            MapEvent spark = (MapEvent) o;
            assertEquals(117, spark.commandType);
            covered[(spark.targetY / T - 9) * 3 + spark.targetX / T] = true;
        }
        for (boolean cell : covered) {
            assertTrue(cell);
        }

        LevelManager.ammo = 0;
        press(Game.FIRE);
        assertTrue(LevelManager.projectiles.isEmpty());
    }

    @Test
    public void finishedSparksClearRocksWalkersAndRescuesAndChainThroughBombs() {
        // Around (8,8): rock, rescue and bomb; the walker at (10,8), boxed in by the bomb and the
        // wall, is reached only by the bomb's own burst. Delivery, key and gate stay.
        actors[0].setPosition(7 * T, 8 * T); // 127 on the floor
        actors[7].setPosition(8 * T, 7 * T); // 110
        actors[3].setPosition(9 * T, 8 * T); // 112 on the floor
        actors[5].setPosition(10 * T, 8 * T); // 128
        actors[9].setPosition(7 * T, 7 * T); // 115
        actors[11].setPosition(9 * T, 7 * T); // 131
        actors[12].setPosition(8 * T, 8 * T); // 132
        LevelManager.spawnSparks(8 * T, 8 * T);
        for (int i = 0; i < 100 && !LevelManager.particles.isEmpty(); i++) {
            tick();
        }
        assertEquals(300, LevelManager.score);
        assertEquals(2, LevelManager.lives);
        assertEquals(1, LevelManager.enemyTotal);
        for (int slot : new int[] {0, 3, 5, 7}) {
            assertNull("slot " + slot, actors[slot]);
        }
        for (int slot : new int[] {9, 11, 12}) {
            assertNotNull("slot " + slot, actors[slot]);
        }
    }

    @Test
    public void gateBlocksUntilItsKeyIsTakenThenOpensAndGoes() {
        MapEvent gate = actors[12]; // kind 0 at (12,10)
        actors[11].setPosition(13 * T, 9 * T); // its key, above the cell right of the gate
        player.setPosition(13 * T, 10 * T);
        move(Game.LEFT);
        assertEquals(13 * T, player.targetX);
        assertSame(gate, actors[12]);

        move(Game.UP);
        assertNull(actors[11]);
        assertTrue(LevelManager.keysCollected[0]);

        move(Game.DOWN); // next to the gate again
        assertEquals(100, LevelManager.score);
        assertFalse(LevelManager.keysCollected[0]);
        assertSame(gate, actors[12]);
        for (int i = 0; i < 100 && actors[12] != null; i++) {
            tick();
        }
        assertNull(actors[12]);
    }

    @Test
    public void rescuesAreCarriedToTheDeliveryFor110Each() {
        move(Game.RIGHT);
        move(Game.RIGHT); // over the first rescue at (3,10)
        assertNull(actors[7]);
        assertEquals(1, LevelManager.pendingCombo);
        for (int i = 0; i < 3; i++) {
            move(Game.RIGHT);
        }
        assertEquals(2, LevelManager.pendingCombo);
        assertFalse(LevelManager.allEnemiesDefeated());

        move(Game.RIGHT); // onto the delivery at (7,10)
        assertEquals(220, LevelManager.score);
        assertEquals(2, LevelManager.comboTotal);
        assertEquals(0, LevelManager.pendingCombo);
        assertTrue(LevelManager.allEnemiesDefeated());
    }

    @Test
    public void extraLifeOnlyBelowThreeLivesButAlwaysFiftyPoints() {
        for (int lives = 2; lives <= 3; lives++) {
            LevelManager.lives = lives;
            actors[13] = new MapEvent(new short[] {133, 14 * T, 10 * T, 0});
            player.setPosition(13 * T, 10 * T);
            int score = LevelManager.score;
            move(Game.RIGHT);
            assertEquals(3, LevelManager.lives);
            assertEquals(score + 50, LevelManager.score);
            assertNull(actors[13]);
        }
    }

    @Test
    public void walkerStrikesAnOverlappingPlayerOnceTheStrikeEnds() {
        MapEvent walker = actors[5]; // 128 at (7,8)
        player.setPosition(7 * T, 8 * T);
        press(Game.UP); // still overlapping, but bound for the row above
        assertFalse(striking(walker));

        walker.setPosition(7 * T, 8 * T);
        player.setPosition(7 * T, 8 * T);
        for (int strike = 0; strike < 2; strike++) { // the second one while invulnerable
            tick();
            assertTrue(striking(walker));
            assertEquals(0, walker.moveSpeed);
            for (int i = 0; i < 60 && striking(walker); i++) {
                tick();
            }
            assertEquals(7 * T, walker.x);
            assertEquals(2, LevelManager.lives);
        }
    }

    private static boolean striking(MapEvent walker) {
        return walker.animIndex == 2 || walker.animIndex == 3;
    }

    @Test
    public void cellsOutsideTheMapAreSolidAndEmptyCellsInsideAreNull() {
        player.setPosition(0, 0);
        MapEvent left = LevelManager.getNeighbor(player, 2);
        assertEquals(999, left.commandType);
        assertEquals(-T, left.targetX);
        assertSame(left, LevelManager.getNeighbor(player, 0));
        assertEquals(-T, left.targetY);
        assertNull(LevelManager.getNeighbor(player, 3));
    }
}
