/*
 * Runs one level of a grid-based action game: loading, spawning, per-frame rules, camera and
 * drawing. advanceTo is stepped through states 2, 3, 4, 7, 8 and 9 to load the map arrays, tile
 * sheet and script, then spawn actors, build HUD metrics and place the camera. After that, update
 * advances the timers, runs player input and every actor's rule through updatePlayer, and scrolls
 * the camera, while drawLevel paints the background, tiles, actors and HUD. All state is static and
 * shared by every method, so only one level exists at a time. SoundPlayer holds the tile layer and
 * view offset, and MapEvent instances carry every on-map object.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelManager {

    // --- game timing / level state fields ---
    public static long frameTicks = 0L;
    /**
     * Index into levelPaths and levelResources; setLevel keeps it and tier in step.
     */
    public static int level = 0;
    /**
     * Derived from level in setLevel and read back through getTier and getEffectId.
     */
    public static int tier = 0;
    /**
     * Becomes 0 in setLevel; nothing in this class reads it.
     */
    public static int phase = -1;
    public static int subPhase = 0;
    public static int previousLevel = 0;

    // --- render buffers ---
    public static Image bufferImage;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;

    // --- index into backgroundFrames, set by the level script's type 50 entry ---
    public static int backgroundIndex = 0;

    // --- resource path of each level ---
    public static String[] levelPaths = {"/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14",
            "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29",
            "/30", "/31", "/32", "/33", "/34", "/35", "/36", "/37", "/38", "/39", "/40", "/41", "/42", "/43", "/44",
            "/45"};

    // --- tile sheet entry of "/46" used by each level ---
    public static int[] levelResources = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    // --- background frame of "/47", indexed by backgroundIndex ---
    public static int[] backgroundFrames = {2, 3, 4, 5};

    // Spare two-element buffer
    public static int[] tmpPair = new int[2];

    // moveSpeed given to the player for a full step (a fifth of a tile)
    public static int fullSpeed = 0;

    // moveSpeed given to the other actors (a tenth of a tile)
    public static int slowSpeed = 0;

    // --- collision scratch boxes (allocated once, reused every frame) ---
    public static int[] scratchBox = new int[4];
    public static int[] probeBox = new int[4];

    // --- tile grid held per loaded level ---
    public static byte[] mapCells;
    public static byte[] mapFlags;
    public static byte[] mapTiles;

    // --- pixel dimensions of one tile in world-space ---
    public static int tileWidth = 0;
    public static int tileHeight = 0;

    // --- sprite sheet used to render tiles ---
    public static Sprite tileMap;

    // --- spare four-element buffer ---
    public static int[] spareBox = {0, 0, 0, 0};

    // --- raw script bytes for the current level ---
    public static byte[] levelData;

    // --- all active map objects (player, enemies, pickups, etc.) ---
    public static MapEvent[] actors;

    // --- the player-controlled actor (type 102) ---
    public static MapEvent player;

    // --- dynamic collections rebuilt each level ---
    public static Vector projectiles, particles, popups;

    // --- recycling pool to avoid allocations ---
    public static ObjectPool actorPool;

    // --- actors stored from the script, delivered and carried type 110 actors, type 110 actors left ---
    public static int actorCount = 0, comboTotal = 0, pendingCombo = 0, enemyTotal = 0;

    // --- type 110 actors at level start / collected this level ---
    public static int enemyStart = 0, enemiesKilled = 0;

    // --- running score this session ---
    public static int score = 0;

    // --- score persisted across levels ---
    public static int savedScore = 0;

    // --- lives / attempts remaining ---
    public static int lives = 0;

    // --- ammo counter ---
    public static int ammo = 0;

    // --- wall-clock timestamps of the last second tick and the last tenth-second tick ---
    public static long levelStartTime = 0L, lastStepTime = 0L;

    // --- elapsed seconds since level start ---
    public static int elapsedSeconds;

    // --- per-slot key pickup flags (indexed by key type offset) ---
    public static boolean[] keysCollected;

    // --- message box actor; flag 64 is set while it is hidden ---
    public static MapEvent messageBox;

    // --- invulnerability countdown after a hit ---
    public static int invulnerableTicks;

    // --- stamina pool (0 = exhausted, 7 = full) ---
    public static int stamina;

    // --- true while the player has no support below; stamina drains while set ---
    public static boolean isUnsupported;

    // --- mapping from key-type index to layer frame for HUD key icons ---
    public static final int[] keyOrder = {0, 1, 4, 2, 3, 5};

    // --- reusable dummy actor returned by getNeighbor for solid tiles ---
    private static MapEvent scratchActor = new MapEvent(new short[]{999, 0, 0, 0, 0});

    public static boolean waitingForPlayer = false;

    private static int pushStep = 0;

    // HUD sprite layers
    public static Sprite[] layers;

    public static final void setLevel(int level) {
        // Saved before releaseResources and before the new value is stored, so callers can still
        // see which level was left.
        previousLevel = LevelManager.level; 
        releaseResources();
        // Reset level state
        phase = 0;
        subPhase = 0;
        LevelManager.level = level;
        frameTicks = 0;
    
        // Determine tier based on level ranges
        if (level >= 34) {
            tier = 4;
        } else if (level >= 24) {
            tier = 3;
        } else if (level >= 14) {
            tier = 2;
        } else if (level >= 4) {
            tier = 1;
        } else {
            tier = 0;
        }
    }
    
    /**
     * The numbered states must run in rising order, because each one uses what the earlier ones
     * loaded. State 3 needs the map arrays from state 2. State 7 needs levelData from state 4 and
     * tileWidth from state 3. State 9 needs the player found by state 7. Any exception is
     * swallowed, so a failed step leaves the fields as they were and the caller never finds out.
     */
    public static final void advanceTo(int state) {
        try {
            if (state == 0) {
                if (bufferImage == null) {
                }
            } else if (state == 2) {
                // Fills mapCells, mapFlags and mapTiles, which loadTileMap then gives to
                // SoundPlayer.
                loadLevelData();
            } else if (state == 3) {
                loadTileMap();
            } else if (state == 4)
                loadScript();
            else if (state == 5)
                onBlankEvent();
            else if (state == 1) {
                // no work for this state
            } else if (state == 6) {
                onNoopEvent();
            } else if (state == 7) {
                // Initialize actors/map and set backgroundImage
                enemyTotal = 0;
                spawnActors();
                comboTotal = 0;
                pendingCombo = 0;
                enemiesKilled = 0;
                // The carried-over score is cleared only on level 0. Later levels start from
                // whatever savedScore holds.
                if (level == 0) {
                    savedScore = 0;
                }
                lives = 3;
                ammo = 4;
                score = savedScore;
                levelStartTime = 0;
                lastStepTime = 0;
                elapsedSeconds = 0;
                // Load the background frame chosen by the level script
                backgroundImage = TextRenderer.loadImage("/47", backgroundFrames[backgroundIndex]);
                // Initialize keysCollected array
                keysCollected = new boolean[]{false, false, false, false, false, false};
                waitingForPlayer = false;
                stamina = 7;
                isUnsupported = false;
            } else if (state == 8) {
                onSkipEvent();

                // The HUD sprite from entry 10 of "/1" supplies the frame sizes that drawHud later
                // uses to lay out its pieces.
                loadSprite(10);
                final Sprite layer = layers[10];
                if (layer != null) {
                    livesPanelWidth = layer.getFrameWidth(10);
                    livesPanelHeight = layer.getFrameHeight(10);
                    remainingIconWidth = layer.getFrameWidth(11);
                    remainingIconHeight = layer.getFrameHeight(11);
                    ammoIconWidth = layer.getFrameWidth(12);
                    ammoIconHeight = layer.getFrameHeight(12);
                    gaugeWidth = layer.getFrameWidth(13);
                    gaugeHeight = layer.getFrameHeight(13);

                    keyStepX = layer.getFrameWidth(0);
                    keyStepY = layer.getFrameHeight(0);

                    // A single text-drawing actor, reused by drawHud for both the ammo and the
                    // remaining-count numbers.
                    final short[] payload = {51, 0, 0, 0};
                    infoText = new MapEvent(payload);
                }
            } else if (state == 9) {
                //camera
                resetCamera();
                // Puts the player's tile in the middle of the 128x160 screen. With tileWidth 16
                // and player at x 200, cameraX = 200 - 56 = 144, so the tile spans 56..72 on
                // screen around the centre at 64. The value is not clamped here; centerCameraOn
                // clamps it on the next update.
                cameraX = player.targetX - ((128 - tileWidth) / 2);
                cameraY = player.targetY - ((160 - tileHeight) / 2);
                setCamera(cameraX, cameraY);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Paint order sets what covers what: background image, then the tile layer, then the actors,
     * then the HUD on top.
     */
    public static void drawLevel(Graphics g, boolean clip) {
        if (clip) {
            g.setClip(0, 0, 128, 160);
        }

        g.drawImage(backgroundImage, 0, 0, 0);

        drawTiles(g);
        drawActors(g);

        drawHud(g);
    }

    public static void update() {
        // Zero means the timers have not started yet, so the first update after a reset starts
        // both clocks at the current time.
        if (levelStartTime == 0) {
            levelStartTime = System.currentTimeMillis();
        }
        
        if (lastStepTime == 0) {
            lastStepTime = levelStartTime;
        }
        
        // Calculate elapsed time
        long currentTime = System.currentTimeMillis();
        int timeElapsed = (int) ((currentTime - levelStartTime) / 1000); // whole seconds since the last second tick
        // Counts tenths of a second since the last step tick. It is used only to refill stamina.
        int stepElapsed = (int) ((currentTime - lastStepTime) / 100);
        
        // Only update every second
        if (timeElapsed >= 1) {
            elapsedSeconds += timeElapsed;
            levelStartTime = currentTime;
            if (invulnerableTicks > 0) {
                invulnerableTicks -= timeElapsed;
            }
            
            // Stamina drains one unit per second while the player has no support (isUnsupported).
            // From full, 7 unsupported seconds empty it, and then updatePlayer makes the player fall.
            if (stamina > 0 && isUnsupported) {
                stamina -= timeElapsed;
            }
        }

        if (stepElapsed >= 1) {
            lastStepTime = currentTime;

            // Supported players regain one unit per tenth of a second, clamped at 7, so an empty
            // pool refills in about 0.7 s.
            if (!isUnsupported && stamina < 7) {
                stamina += stepElapsed;
                if (stamina > 7) {
                    stamina = 7;
                }
            }
        }

        frameTicks++;
        updatePlayer();
    
        // The camera follows drawX/drawY after the player's update, so it tracks the on-screen
        // position instead of the destination cell.
        centerCameraOn(player);
    }

    // Resets all level data and drops heavy resources
    public static void releaseResources() {
        // Called from setLevel and then re-filled by the advanceTo sequence. Every field set to
        // null here must be rebuilt by those states before drawLevel or update runs.
        bufferImage = null;
        bufferGraphics = null;
        backgroundImage = null;

        resetMap();
        clearLists();
        // This frees all 13 HUD layers through unloadSprite. Layer 10 is loaded again in state 8.
        unloadLayers();

        player = null;
        
        // The old sheet is told to release its frames before the reference is dropped.
        if(tileMap != null)
            tileMap.onFrameChanged();
        
        tileMap = null;
        infoText = null;
        messageBox = null;
    }

    public static void loadLevelData() {
        // Level map (cells/flags/tiles) is read from resource entries 0, 2 and 1.
        BaseCanvas.openResource(levelPaths[level]);
        // Resource entries 0, 2 and 1 of the level file give cells, flags and tiles, in that
        // order.
        mapCells = BaseCanvas.readResource(0);
        mapFlags = BaseCanvas.readResource(2);
        mapTiles = BaseCanvas.readResource(1);
        BaseCanvas.closeResource();
    }

    // Loads the tile sheet and calls SoundPlayer.loadMap
    public static void loadTileMap() {
        tileMap = new Sprite();
        BaseCanvas.openResource("/46");
        // levelResources picks the sheet per level: levels 0-13 use entry 0, 14-23 entry 1, 24-33
        // entry 2, and 34-43 entry 3.
        byte[] module = BaseCanvas.readResource(levelResources[level]);
        tileMap.loadSprite(module, 0);
        tileMap.ensureImages(0, 0, -1, 0);
        BaseCanvas.closeResource();

        // The size of module 0 sets the grid size for the whole level. Every cell conversion,
        // snap, speed and push step depends on these two values.
        tileWidth = tileMap.getModuleWidth(0);
        tileHeight = tileMap.getModuleHeight(0);

        // Partial step used for the tile kinds 4 to 7. With tileWidth 18 it is 6, so three pushes
        // cover one tile.
        pushStep = tileWidth / 3;

        // The screen is always 128 by 160, the same constants used by drawLevel, centerCameraOn and the
        // camera set-up.
        SoundPlayer.initView(128, 160, tileWidth, tileHeight);

        // Map layer 0 inside SoundPlayer
        SoundPlayer.loadMap(0, mapTiles, mapCells, mapFlags, tileMap, -1, 16, 0, 0);

        SoundPlayer.setView(0, 30, 100);
    }

    private static void drawTiles(Graphics g) {
        SoundPlayer.drawTiles(g, 0);
    }

    private static void resetMap() {
        // Map management is fully delegated to SoundPlayer
        SoundPlayer.clearMap(0);
    }

    public static void loadScript() {
        BaseCanvas.openResource(levelPaths[level]);
        levelData = BaseCanvas.readResource(3);
        BaseCanvas.closeResource();
    }

    /**
     * The script is a run of records. Each record starts with a count byte recordLength, followed
     * by recordLength-1 little-endian 16-bit values, with two extra bytes skipped before the second
     * value. For recordLength = 4 that is 1 + 2 + 2 + 2 + 2 = 9 bytes. Each record becomes one
     * MapEvent, is snapped to the grid and is filed as the player, as the backgroundIndex source or as a
     * stored actor. Then the effect lists, the pool and the message box actor are built fresh.
     */
    public static void spawnActors() {
        // Hard cap of 350 stored actors. Records past that are logged and dropped, though they are
        // still counted if they are type 110.
        actors = new MapEvent[350];

        short[] params = new short[10];

        int pos = 0;
        int i;
        byte recordLength = 0;
        int end = levelData.length;

        actorCount = 0;

        // Movement speeds scale with the tile. With tileWidth 20, fullSpeed is 4 and slowSpeed is
        // 2 pixels, so a full step takes 5 or 10 moves.
        fullSpeed = tileWidth / 5;
        slowSpeed = tileWidth / 10;

        int[] bounds = new int[4];

        // Parse the script from the beginning to the end.
        while (pos < end) {
            recordLength = levelData[pos++];

            for (i = 0; i < (recordLength - 1); i++) {
                // The second parameter is preceded by two skipped bytes
                if (i == 1) {
                    pos += 2;
                }
                // The high byte is shifted without a mask, so it keeps its sign. Bytes 0x10 0x01
                // read as 16 + 256 = 272.
                params[i] = (short) ((levelData[pos++] & 255) + (levelData[pos++] << 8));
                TextRenderer.log("PARAM[" + i + "]:" + params[i]);
            }

            MapEvent event = new MapEvent(params);

            // Snap to the grid, rounding up within the last fifth of a tile
            event.targetX = (toCellX(event.targetX) + (((event.targetX % tileWidth) >= ((tileWidth * 4) / 5)) ? 1 : 0)) * tileWidth;
            event.targetY = (toCellY(event.targetY) + (((event.targetY % tileHeight) >= ((tileHeight * 4) / 5)) ? 1 : 0)) * tileHeight;
            // The actor starts resting on its cell, so atTarget holds until something moves its
            // target.
            event.x = event.targetX;
            event.y = event.targetY;

            // The player record also falls through to the else branch below, so it is stored in
            // actors too and its moveSpeed ends as slowSpeed until updatePlayer assigns a speed.
            if (event.commandType == 102) {
                player = event;
                player.moveSpeed = fullSpeed;
            }

            // A type 50 record only chooses the background frame through its value and never
            // becomes an actor.
            if (event.commandType == 50) {
                backgroundIndex = event.value;
            } else if (actorCount >= actors.length) {
                TextRenderer.log("MAX actors reached!!");
            } else {
                actors[actorCount++] = event;
                event.moveSpeed = slowSpeed;
            }

            if (event.commandType == 110) {
                enemyTotal++;
            }

            // These types skip centring. Every other type gets an offset computed from its
            // measured frame bounds so the sprite sits inside its cell. bounds[2] and bounds[3] are
            // cleared first, so an actor without a sprite or animation gets no width or height term.
            if (event.commandType == 102 || event.commandType == 127 || event.commandType == 126 || event.commandType == 129 || event.commandType == 128 || event.commandType == 134) {
            } else {
                // Center the sprite inside its tile.
                bounds[2] = 0;
                bounds[3] = 0;
                if (event.sprite != null) {
                    if (event.animIndex >= 0) {
                        event.sprite.measureFrame(bounds, event.animIndex, 0, 0, 0, 0);
                    } else if (event.animFrame >= 0) {
                        event.sprite.measureFrameSimple(bounds, event.animFrame, 0, 0, 0);
                    }
                }
                event.setOffset((tileWidth - bounds[2] + bounds[0]) / 2, (tileHeight - bounds[3] + bounds[1]) / 2);
            }
        }

        projectiles = new Vector();
        particles = new Vector();
        popups = new Vector();

        // The pool is pre-filled with 50 blank MapEvents. Sparks, shots and popups take from it
        // and give back to it, so no new objects are made while playing.
        actorPool = new ObjectPool(50);

        for (int idx = 0; idx < 50; idx++) {
            actorPool.release(new MapEvent());
        }

        // Keeps the starting count, because enemyTotal drops whenever a type 110 actor is
        // destroyed.
        enemyStart = enemyTotal;

        final short[] messageBoxPayload = {52, 0, 32, 0};
        messageBox = new MapEvent(messageBoxPayload);
        messageBox.setPosition(8, messageBox.targetY);
        // updatePlayer runs only while flag 64 is set, so this lets play begin. showMessage(true,
        // ...) clears it to freeze play.
        messageBox.addFlags(64);
    }

    /**
     * Direction codes say where other must be, relative to event, in whole tiles by target
     * position: 0 one tile above, 1 one below, 2 one to the left, 3 one to the right, -1 the same
     * cell. Any other code, or a null argument, gives false.
     */
    public static boolean isAdjacent(MapEvent event, MapEvent other, int direction) {
        if (event == null || other == null) {
            return false;
        }
        if (direction == 1) {
            return event.targetX == other.targetX && (event.targetY + tileHeight) == other.targetY;
        } else if (direction == 0) {
            return event.targetX == other.targetX && (event.targetY - tileHeight) == other.targetY;
        } else if (direction == 2) {
            return (event.targetX - tileWidth) == other.targetX && event.targetY == other.targetY;
        } else if (direction == 3) {
            return (event.targetX + tileWidth) == other.targetX && event.targetY == other.targetY;
        } else if (direction == -1) {
            return event.targetX == other.targetX && event.targetY == other.targetY;
        } else {
            return false;
        }
    }

    /**
     * Looks one cell away in direction (0 up, 1 down, 2 left, 3 right; any other value such as
     * -1 means the object's own cell). A solid tile wins over actors and projectiles. The cell
     * index starts from drawX/drawY, while the world position compared with other objects starts
     * from targetX/targetY, so the two match only when the object has reached its target. Returns
     * null when the cell is empty.
     */
    public static MapEvent getNeighbor(MapEvent event, int direction) {
        int currentCellX = toCellX(event.x);
        int currentCellY = toCellY(event.y);

        int neighborWorldX = event.targetX;
        int neighborWorldY = event.targetY;
        int neighborCellX = currentCellX;
        int neighborCellY = currentCellY;

        // Based on the direction, adjust the world position and cell indices.
        if (direction == 1) { // down
            neighborWorldY = event.targetY + tileHeight;
            neighborCellY = currentCellY + 1;
        } else if (direction == 0) { // up
            neighborWorldY = event.targetY - tileHeight;
            neighborCellY = currentCellY - 1;
        } else if (direction == 2) { // left
            neighborWorldX = event.targetX - tileWidth;
            neighborCellX = currentCellX - 1;
        } else if (direction == 3) { // right
            neighborWorldX = event.targetX + tileWidth;
            neighborCellX = currentCellX + 1;
        }

        // If the neighbor cell contains a tile (not 255), we return a dummy actor.
        int tileIndex = SoundPlayer.getTile(0, neighborCellX, neighborCellY);
        // 255 means an empty cell. For any other tile, one shared placeholder actor is moved there
        // and returned. Every call reuses it, so a caller must not keep it across calls.
        if (tileIndex != 255) {
            scratchActor.setPosition(neighborWorldX, neighborWorldY);
            return scratchActor;
        }

        // Check for an actor at the neighbor position.
        for (int j = 0; j < actors.length; j++) {
            MapEvent actor = actors[j];
            if (actor != event && actor != null && neighborWorldX == actor.targetX && neighborWorldY == actor.targetY) {
                return actor;
            }
        }
        // Also check projectiles.
        for (int j = 0; j < projectiles.size(); j++) {
            MapEvent proj = (MapEvent) projectiles.elementAt(j);
            if (proj != null && neighborWorldX == proj.targetX && neighborWorldY == proj.targetY) {
                return proj;
            }
        }
        return null;
    }

    /**
     * True means the object may be entered or pushed in the given direction. It is true for null
     * (empty), for loopMode 1 objects, and for a type 128 while the player is invulnerable. A
     * loopMode 2 object is pushable only when the cell beyond it in that direction is empty.
     * Everything else is false.
     */
    public static boolean isPassable(MapEvent event, int direction) {
        if (event == null || event.loopMode == 1 || event.commandType == 128 && invulnerableTicks > 0) {
            return true;
        }
        if (event != null && event.loopMode == 2) {
            return getNeighbor(event, direction) == null;
        }
        return false;
    }

    /**
     * Spawns nine type 117 effects covering the 3x3 block of cells centred on (x, y), the centre
     * first, each taken from actorPool. Ten sparks can drain part of the 50-object pool at once.
     */
    public static void spawnSparks(int x, int y) {
        // Payload: [type, posX, posY, 0, 0]
        short[] payload = {117, (short) x, (short) y, 0, 0};
        MapEvent spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        // Spawn additional spark effects on the eight surrounding tiles
        payload[1] = (short) (x - tileWidth);
        payload[2] = (short) y;
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        payload[1] = (short) (x + tileWidth);
        payload[2] = (short) y;
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        payload[1] = (short) (x - tileWidth);
        payload[2] = (short) (y - tileHeight);
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        payload[1] = (short) x;
        payload[2] = (short) (y - tileHeight);
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        payload[1] = (short) (x + tileWidth);
        payload[2] = (short) (y - tileHeight);
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        payload[1] = (short) (x - tileWidth);
        payload[2] = (short) (y + tileHeight);
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        payload[1] = (short) x;
        payload[2] = (short) (y + tileHeight);
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);

        payload[1] = (short) (x + tileWidth);
        payload[2] = (short) (y + tileHeight);
        spark = actorPool.acquire();
        spark.applyCommand(payload);
        particles.addElement(spark);
    }

    /**
     * Projectiles and sparks run on the same tick as the actors. Sparks only do damage once their
     * animation has finished, and while one is still playing on the player's cell, player input is
     * paused through waitingForPlayer.
     */
    public static void updateEffects() {
        // Move and check projectiles
        for (int idx = 0; idx < projectiles.size(); idx++) {
            MapEvent proj = (MapEvent) projectiles.elementAt(idx);
            proj.update();
            // When the projectile has finished, it bursts into sparks:
            if (proj.isIdle()) {
                spawnSparks(proj.targetX, proj.targetY);
                // Remove the projectile from the vector and release it to the pool.
                projectiles.removeElementAt(idx);
                actorPool.release(proj);
                idx--;
            }
        }

        // Process spark effects (move & check collision) without releasing until finished.
        for (int idx = 0; idx < particles.size(); idx++) {
            MapEvent particle = (MapEvent) particles.elementAt(idx);
            particle.update();
            // Collision with player
            if (particle.targetX == player.targetX && particle.targetY == player.targetY && invulnerableTicks <= 0) {
                // Only kill if animation is done.
                if (particle.isAnimationDone()) {
                    killPlayer(true);
                    waitingForPlayer = false;
                } else {
                    waitingForPlayer = true;
                }
            }
            // Now, when animation is finished, perform collision resolution:
            if (particle.isAnimationDone()) {
                for (int j = 0; j < actors.length; j++) {
                    MapEvent actor = actors[j];
                    if (actor == null) {
                        continue;
                    }

                    // Types 115, 132 and 131 are immune, and the player is never removed from
                    // actors. A type 112 caught here bursts again, so sparks can chain across a
                    // row of them.
                    if (particle.targetX == actor.targetX && particle.targetY == actor.targetY && actor.commandType != 115 && actor.commandType != 132 && actor.commandType != 131) {
                        if (actor.commandType == 110) {
                            // A type 110 actor caught by the sparks costs a life.
                            killPlayer(false);
                            enemyTotal--;
                        } else if (actor.commandType == 112) {
                            spawnSparks(actor.targetX, actor.targetY);
                        }

                        if (actor.commandType != 102) {
                            actors[j] = null;
                            if (actor.commandType == 127 || actor.commandType == 128) {
                                // Types 127 and 128 destroyed by sparks are worth 150 points each,
                                // shown as a rising popup.
                                score += 150;
                                spawnPopup(150, actor.targetX, actor.targetY);
                            }
                        }
                    }
                }
                // Now remove the spark from the vector and release it back to the pool.
                particles.removeElementAt(idx);
                actorPool.release(particle);
                // Stepping back after removeElementAt keeps the element that moved into this slot
                // from being skipped.
                idx--;
            }
        }
    }

    /**
     * Chooses between the two sets of player animations: the animIndex values listed, or
     * moveDirection 3, select the "tall" frames (5, 2 and 7) over the others (0, 1 and 4).
     */
    private static final boolean isPlayerTall() {
        return player.animIndex == 2 && player.moveDirection != 2
                || player.animIndex == 5 || player.animIndex == 6
                || player.animIndex == 7
                || player.moveDirection == 3;
    }

    /**
     * Runs one gameplay tick. It resolves what shares the player's cell, reads input when the
     * player is settled, and then applies each actor's type-specific rule against the player.
     * Actors are read and changed in place in actors, so rules later in the loop see removals made
     * earlier in the same tick. It ends by advancing effects and popups.
     */
    private static final void updatePlayer() {

        // While flag 64 on the message box actor is clear, the whole world is frozen: no input, no
        // actor rules, no effects.
        if (!messageBox.hasFlag(64)) {
            return;
        }

        MapEvent actor = null;
        int tile = -1;
        // Whatever shares the player's cell: a solid tile placeholder, another actor or a
        // projectile.
        actor = getNeighbor(player, -1);
        if (actor != null && actor.atTarget() && !isPassable(actor, player.moveDirection)) {
            // A settled pushable object on the player's cell shoves the player one tile: up for
            // moveDirection 1, right for 2, left for 3. setPosition then snaps the drawn position
            // to the new target at once.
            if (actor.loopMode == 2) {
                switch (player.moveDirection) {
                    case 1:
                        player.targetY -= tileHeight;
                        break;
                    case 2:
                        player.targetX = player.targetX + tileWidth;
                        break;
                    case 3:
                        player.targetX = player.targetX - tileWidth;
                        break;
                }
                // Move the player onto its adjusted target
                player.setPosition(player.targetX, player.targetY);
            } else if (player.atTarget()) {
                // Standing in a cell whose tile is 5 or 6 pushes the player a third of a tile
                // right or down and costs a life. The push moves the player off the tile, and the
                // invulnerability set by killPlayer(true) keeps this from firing again on the next
                // frames.
                tile = SoundPlayer.getTile(0, toCellX(actor.targetX), toCellY(actor.targetY));
                if (tile != -1) {
                    switch (tile) {
                        case 5:
                            player.targetX += pushStep;
                            killPlayer(true);
                            break;
                        case 6:
                            player.targetY += pushStep;
                            killPlayer(true);
                            break;
                    }
                }
            }
        }

        // Skip input while the hit animation (4 or 7) is still playing
        if (!((player.animIndex == 4 || player.animIndex == 7) && !player.isAnimationDone() && player.isAnimating()) && !waitingForPlayer && player.atTarget()) {

            // Only some actor types give support below the player
            MapEvent support = getNeighbor(player, 1);
            // Only tile placeholders (999) and types 126, 129 and 127 count as support. Any other
            // object below is treated as empty.
            if (support != null && support.commandType != 126 && support.commandType != 129 && support.commandType != 999 && support.commandType != 127) {
                support = null;
            }
            // The player falls only when both support and stamina are gone. With stamina left, an
            // unsupported player hangs in place while it drains.
            final boolean falling = support == null && stamina <= 0;

            // Tile index under the supporting object, or -1 when there is none. Tile 4 counts as
            // unsafe footing throughout the rest of this block.
            final int below = support != null ? SoundPlayer.getTile(0, toCellX(support.targetX), toCellY(support.targetY)) : -1;
            if (support != null && below != 4) {
                player.setAnimation(isPlayerTall() ? 5 : 0, -1);
            } else {
                player.setAnimation(isPlayerTall() ? 2 : 1, -1);
            }

            // Tile 7 to the right pushes the player back and costs a life
            if (SoundPlayer.getTile(0, toCellX(player.targetX + tileWidth - pushStep), toCellY(player.targetY)) == 7) {
                player.targetX -= pushStep;
                killPlayer(true);
            }

            // Tile 4 below costs a life
            if (SoundPlayer.getTile(0, toCellX(player.targetX), toCellY((player.targetY + tileHeight) - pushStep)) == 4 || stamina <= 0 && below == 4) {
                if (stamina > 0) {
                    player.targetY -= pushStep;
                } else {
                    stamina = 7;
                }
                killPlayer(true);
            }

            // Handle movement
            if (player.atTarget()) {

                MapEvent neighbor;
                // Climbing up needs the cell above to be empty, a loopMode 1 object, or tile 6.
                // Tile 6 allows only a third-of-a-tile step, and targetY is clamped at the map
                // top.
                if (!falling && MonkeyGameScreen.isUpHeld() && ((neighbor = getNeighbor(player, 0)) == null || neighbor.loopMode == 1 || (tile = SoundPlayer.getTile(0, toCellX(neighbor.targetX), toCellY(neighbor.targetY))) == 6)) {
                    player.setAnimation(isPlayerTall() ? 2 : 1, -1);
                    if (tile != 6) {
                        player.targetY -= tileHeight;
                    } else {
                        player.targetY -= pushStep;
                    }
                    if (player.targetY < 0) {
                        player.targetY = 0;
                    }
                    player.moveSpeed = fullSpeed;
                } else if ((MonkeyGameScreen.isDownHeld() || falling) && (isPassable(support, 1) || below == 4)) {
                    if (falling) {
                        player.setAnimation(isPlayerTall() ? 5 : 0, -1);
                    } else {
                        player.setAnimation(isPlayerTall() ? 2 : 1, -1);
                    }

                    if (below != 4) {
                        player.targetY += tileHeight;
                    } else {
                        player.targetY += pushStep;
                    }

                    if (support != null && support.loopMode == 2) {
                        player.moveSpeed = slowSpeed;
                        isUnsupported = false;
                    } else {
                        player.moveSpeed = fullSpeed;
                    }

                    // A target below the map bottom is pulled back to 20 pixels above the map
                    // height.
                    if (player.targetY > SoundPlayer.getMapHeight(0)) {
                        player.targetY = SoundPlayer.getMapHeight(0) - 20;
                    }
                } else {
                    MapEvent sideNeighbor;
                    // Moving left needs a passable cell or tile 5. A settled pushable object that
                    // has something under it is shoved one tile left along with the player, at the
                    // slower speed and with animation 8. Otherwise the step runs at full speed,
                    // and x is clamped at 0.
                    if (!falling && MonkeyGameScreen.isLeftHeld() && (isPassable(sideNeighbor = getNeighbor(player, 2), 2) || sideNeighbor != null && (tile = SoundPlayer.getTile(0, toCellX(sideNeighbor.targetX), toCellY(sideNeighbor.targetY))) == 5)) {
                        if (support != null && below != 4) {
                            player.setAnimation(3, -1);
                        } else {
                            player.setAnimation(1, -1);
                        }
                        if (tile != 5) {
                            player.targetX -= tileWidth;
                        } else {
                            player.targetX -= pushStep;
                        }
                        if (sideNeighbor != null && sideNeighbor.loopMode == 2 && sideNeighbor.atTarget()
                                && getNeighbor(sideNeighbor, 1) != null) {

                            sideNeighbor.targetX -= tileWidth;

                            player.moveSpeed = slowSpeed;
                            player.setAnimation(8, -1);
                        } else {
                            player.moveSpeed = fullSpeed;
                        }

                        if (player.targetX < 0) {
                            player.targetX = 0;
                        }
                    } else {
                        // Mirror of the left move for tile 7 and animation 9, with the target
                        // clamped to 20 pixels inside the map width.
                        if (!falling && MonkeyGameScreen.isRightHeld() && (isPassable(sideNeighbor = getNeighbor(player, 3), 3)
                                || sideNeighbor != null && (tile = SoundPlayer.getTile(0, toCellX(sideNeighbor.targetX), toCellY(sideNeighbor.targetY))) == 7)) {

                            if (support != null && below != 4) {
                                player.setAnimation(6, -1);
                            } else {
                                player.setAnimation(2, -1);
                            }

                            if (tile != 7) {
                                player.targetX += tileWidth;
                            } else {
                                player.targetX += pushStep;
                            }

                            if (sideNeighbor != null && sideNeighbor.loopMode == 2 && sideNeighbor.atTarget()
                                    && getNeighbor(sideNeighbor, 1) != null) {

                                sideNeighbor.targetX += tileWidth;

                                player.moveSpeed = slowSpeed;
                                player.setAnimation(9, -1);
                            } else {
                                player.moveSpeed = fullSpeed;
                            }

                            if (player.targetX > SoundPlayer.getMapWidth(0)) {
                                player.targetX = SoundPlayer.getMapWidth(0) - 20;
                            }
                        } else if (MonkeyGameScreen.isFireHeld() && ammo > 0) {
                            fireShot();
                        }
                    }
                }
            }
            // isUnsupported: no support below, or support standing on tile 4. update drains stamina
            // while it is set.
            if (support != null && below != 4) {
                isUnsupported = false;
            } else {
                isUnsupported = true;
            }
        }

        player.update();

        for (int idx = 0; idx < actors.length; idx++) {
            final MapEvent current = actors[idx];
            if (current == null || current == player) {
                continue;
            }

            // Every non-player actor's target is floored to the grid each tick. With tileHeight
            // 16, a targetY of 37 becomes 32.
            current.targetX = current.targetX / tileWidth * tileWidth;
            current.targetY = current.targetY / tileHeight * tileHeight;

            switch (current.commandType) {
                case 103: {
                    // Collected when both positions round to the same grid line (see
                    // snapCellCenterX), so the pickup triggers once the player is more than half
                    // way onto it. It is worth 100.
                    if (snapCellCenterX(current.x) == snapCellCenterX(player.x) && snapCellCenterY(current.y) == snapCellCenterY(player.y)) {
                        actors[idx] = null;
                        score += 100;
                        spawnPopup(100, current.targetX, current.targetY);
                    }
                    break;
                }
                case 110: {
                    // Needs exact drawn-position overlap. Collecting a type 110 only adds to
                    // pendingCombo, and the points come later at a type 115.
                    if (current.x == player.x && current.y == player.y) {
                        actors[idx] = null;
                        pendingCombo++;
                        enemiesKilled++;
                    }
                    break;
                }
                case 112: {
                    // Drops one tile whenever the cell below is empty. When it lands while moving
                    // down (moveDirection 1), it bursts into sparks and is removed.
                    if (current.atTarget()) {
                        // Move downward.
                        MapEvent neighbor = getNeighbor(current, 1);
                        if (neighbor == null) {
                            current.targetY += tileHeight;
                        } else if (current.moveDirection == 1) {
                            spawnSparks(current.targetX, current.targetY);
                            actors[idx] = null;
                        }
                    }
                    break;
                }
                case 115: {
                    // Turns in everything in pendingCombo once the player stands settled on this
                    // cell: 110 points each, so 3 carried gives 330. The amount is added to
                    // comboTotal, which allEnemiesDefeated compares with enemyTotal.
                    if (pendingCombo > 0 && isAdjacent(current, player, -1)) {
                        if (player.atTarget()) {
                            current.setAnimation(11, 1);
                            comboTotal += pendingCombo;
                            int bonus = pendingCombo * 110;
                            score += bonus;
                            pendingCombo = 0;
                            spawnPopup(bonus, current.targetX, current.targetY);
                        }
                    }
                    break;
                }
                case 126:
                case 129: {
                    // Removed as soon as the player's target cell is the same, with no score.
                    if (current.targetX == player.targetX && current.targetY == player.targetY) {
                        actors[idx] = null;
                    }
                    break;
                }
                case 127: {
                    MapEvent neighbor;
                    if (current.atTarget()) {
                        // While moving down, landing on the player or on a type 110 costs a life
                        // that ignores invulnerability. A type 110 underneath is also removed and
                        // uncounted. Then moveDirection becomes -1, so later landings do not hit
                        // again.
                        if (current.moveDirection == 1) {
                            neighbor = getNeighbor(current, 1);
                            if (neighbor != null) {
                                if (neighbor.commandType == 102 || neighbor.commandType == 110) {
                                    killPlayer(false);
                                    if (neighbor.commandType == 110) {
                                        for (int i = 0; i < actors.length; i++) {
                                            if (actors[i] != null && actors[i] == neighbor) {
                                                actors[i] = null;
                                                break;
                                            }
                                        }
                                        enemyTotal--;
                                    }
                                    current.moveDirection = -1;
                                }
                            }
                        }
                        neighbor = getNeighbor(current, 1);
                        if (neighbor == null) {
                            current.targetY += tileHeight;
                        }
                    }
                    break;
                }
                case 128: {
                    // The hit box is narrowed by a fifth of its width on each side. A box 20 wide
                    // gives inset = 4, leaving 12 in the middle. A hit needs overlap and the same row.
                    current.measureBounds(scratchBox);
                    player.measureBounds(probeBox);
                    int inset = (scratchBox[2] - scratchBox[0]) / 5;
                    scratchBox[0] += inset;
                    scratchBox[2] -= inset;

                    boolean overlapping = TextRenderer.rectsIntersect(scratchBox, probeBox) && (current.targetY == player.targetY);
                    boolean notStriking = (current.animIndex != 2 && current.animIndex != 3);

                    // A player facing another way while overlapping is pinned to this actor's cell
                    // unless invulnerable.
                    if (overlapping && player.moveDirection != current.moveDirection) {
                        if (invulnerableTicks <= 0) {
                            player.setPosition(current.targetX, current.targetY);
                        }
                    }

                    // Animations 2 and 3 are the strike this code starts: a one-shot animation
                    // with the actor stopped. When it finishes, walking resumes and the player is
                    // hit if still overlapping, respecting invulnerability.
                    if (notStriking && overlapping) {
                        int strikeAnimation;
                        if (current.moveDirection == 3) {
                            strikeAnimation = 3;
                        } else {
                            strikeAnimation = 2;
                        }
                        current.setAnimation(strikeAnimation, 1);
                        current.moveSpeed = 0;
                    } else if (notStriking) {
                        current.moveSpeed = slowSpeed;

                        if (current.atTarget()) {
                            final MapEvent leftMob = getNeighbor(current, 2);
                            final MapEvent rightMob = getNeighbor(current, 3);
                            final MapEvent belowMob = getNeighbor(current, 1);

                            // Walking happens only with footing below that is not the player and
                            // is either not loopMode 1 or a type 126/129. Without footing it drops
                            // a tile instead (see below). A cell is open here when it is empty,
                            // holds the player, or holds a loopMode 1 object.
                            if (belowMob != null && belowMob != player && (belowMob.loopMode != 1 || belowMob.commandType == 126 || belowMob.commandType == 129)) {
                                // Facing left (2) with a solid neighbour on the left and the right
                                // open, it steps right.
                                if (current.moveDirection == 2 && leftMob != null && (leftMob.loopMode != 1 && leftMob != player)) {
                                    if (rightMob == null || rightMob == player || rightMob.loopMode == 1) {
                                        if (leftMob != player) {
                                            current.targetX += tileWidth;
                                            current.setAnimation(1, -1);
                                            break;
                                        }
                                    }
                                }
                                // Facing right (3) with a solid neighbour on the right and the
                                // left open, it steps left.
                                if (current.moveDirection == 3 && rightMob != null && (rightMob.loopMode != 1 && rightMob != player)) {
                                    if (leftMob == null || leftMob == player || leftMob.loopMode == 1) {
                                        if (rightMob != player) {
                                            current.targetX -= tileWidth;
                                            current.setAnimation(0, -1);
                                            break;
                                        }
                                    }
                                }

                                // Check if we should reverse direction due to being blocked by player or another actor.

                                if (current.moveDirection == 3) {
                                    if (rightMob == null || rightMob == player || rightMob.loopMode == 1) {
                                        current.setAnimation(1, -1);
                                        current.targetX += tileWidth;
                                        break;
                                    }
                                } else if (current.moveDirection == 2 && (leftMob == null || leftMob == player || leftMob.loopMode == 1)) {
                                    current.setAnimation(0, -1);
                                    current.targetX -= tileWidth;
                                    break;
                                }

                                if (leftMob == null || leftMob == player || leftMob.loopMode == 1) {
                                    current.setAnimation(0, -1);
                                    current.targetX -= tileWidth;
                                    break;
                                }

                                if (rightMob == null || rightMob == player || rightMob.loopMode == 1) {
                                    current.setAnimation(1, -1);
                                    current.targetX += tileWidth;
                                }
                                break;
                            }
                            current.targetY += tileHeight;
                        }
                    } else {
                        if (current.isAnimationDone()) {
                            current.setAnimation(current.moveDirection == 2 ? 0 : 1, -1);
                            if (overlapping) {
                                killPlayer(true);
                            }
                        }
                    }
                    break;
                }
                case 130:
                    if (current.targetX == player.targetX && current.targetY == player.targetY) {
                        actors[idx] = null;
                        // Each pickup gives two shots, with no upper limit.
                        ammo += 2;
                    }
                    break;

                case 131:
                    if (current.targetX == player.targetX && current.targetY == player.targetY) {
                        actors[idx] = null;
                        // Mark the corresponding key as collected based on its animation index.
                        switch (current.animIndex) {
                            case 14:
                                keysCollected[0] = true;
                                break;
                            case 15:
                                keysCollected[1] = true;
                                break;
                            case 16:
                                keysCollected[2] = true;
                                break;
                            case 17:
                                keysCollected[4] = true;
                                break;
                            case 18:
                                keysCollected[3] = true;
                                break;
                            case 19:
                                keysCollected[5] = true;
                                break;
                        }
                    }
                    break;
                case 132:
                    // An idle gate has finished its opening animation and is removed.
                    if (current.isIdle()) {
                        actors[idx] = null;
                        break;
                    }
                    // The player must be settled and orthogonally next to the gate. Diagonal or
                    // same-cell positions do nothing.
                    if (isAdjacent(current, player, 2) || isAdjacent(current, player, 3) || isAdjacent(current, player, 0) || isAdjacent(current, player, 1)) {
                        if (player.atTarget()) {
                            // Determine which key opens this gate based on its animIndex and check the corresponding key collection flag.
                            boolean keyFound = false;
                            int collectedIndex = -1;
                            // Each gate animIndex needs its own key slot: 1 needs 0, 2 needs 3, 3
                            // needs 2, 4 needs 1, 5 needs 5, 6 needs 4. Any other animIndex never
                            // opens.
                            switch (current.animIndex) {
                                case 1:
                                    collectedIndex = 0;
                                    keyFound = keysCollected[collectedIndex];
                                    break;
                                case 2:
                                    collectedIndex = 3;
                                    keyFound = keysCollected[collectedIndex];
                                    break;
                                case 3:
                                    collectedIndex = 2;
                                    keyFound = keysCollected[collectedIndex];
                                    break;
                                case 4:
                                    collectedIndex = 1;
                                    keyFound = keysCollected[collectedIndex];
                                    break;
                                case 5:
                                    collectedIndex = 5;
                                    keyFound = keysCollected[collectedIndex];
                                    break;
                                case 6:
                                    collectedIndex = 4;
                                    keyFound = keysCollected[collectedIndex];
                                    break;
                            }
                            if (keyFound) {
                                // Play the gate's opening animation once.
                                current.setAnimation(current.animIndex, 1);
                                score += 100;
                                spawnPopup(100, current.targetX, current.targetY);
                                // Consume the key.
                                keysCollected[collectedIndex] = false;
                            }
                        }
                    }
                    break;
                case 133:
                    if (current.targetX == player.targetX && current.targetY == player.targetY) {
                        actors[idx] = null;
                        // Lives are capped at 3, but the 50 points are always given.
                        if (lives < 3) {
                            lives++;
                        }

                        score += 50;
                        spawnPopup(50, current.targetX, current.targetY);
                    }
                    break;
                case 134:
                    if (current.targetX == player.targetX && current.targetY == player.targetY) {
                        // Contact respects the invulnerability window, so standing on it costs at
                        // most one life per window.
                        killPlayer(true);
                    }
                    break;
            }
            // Each actor is advanced only after its rule has run. An actor removed above is still
            // advanced once, through the local reference.
            current.update();
        }

        // Effects and popups run after the actors, so sparks see this tick's actor positions.
        updateEffects();
        updatePopups();
    }

    /**
     * Painted under the HUD in this order: actors, player, projectiles, sparks, popups, message
     * box. The camera offset is passed to every render.
     */
    public static void drawActors(Graphics g) {
        // Render all other map objects first (beneath the player)
        for (int i = 0; i < actors.length; i++) {
            MapEvent ev = actors[i];
            if (ev != null && ev != player) {
                ev.render(g, cameraX, cameraY);
            }
        }
        
        // Render the player on top:
        if (player != null) {
            // While invulnerable, the player blinks: it is drawn only when frameTicks % 6 is 4 or
            // 5, so 2 frames in 6. The hit animations 4 and 7 are always shown.
            if ((frameTicks % 6) > 3 || (invulnerableTicks <= 0 || player.animIndex == 7 || player.animIndex == 4)) {
                player.render(g, cameraX, cameraY);
            }
        }

        // Then, render projectiles.
        for (int i = 0; i < projectiles.size(); i++) {
            ((MapEvent) projectiles.elementAt(i)).render(g, cameraX, cameraY);
        }

        // Then the spark effects.
        for (int i = 0; i < particles.size(); i++) {
            ((MapEvent) particles.elementAt(i)).render(g, cameraX, cameraY);
        }

        for (int i = 0; i < popups.size(); i++) {
            ((MapEvent) popups.elementAt(i)).render(g, cameraX, cameraY);
        }

        messageBox.render(g, cameraX, cameraY);
    }

    /**
     * Drops every list and the pool together, so all of them must be rebuilt by spawnActors before
     * updatePlayer or drawActors run.
     */
    private static void clearLists() {
        actors = null;
        projectiles = null;
        particles = null;
        popups = null;
        actorPool = null;
        System.gc();
    }

    public static void onBlankEvent() {

    }

    /**
     * Creates the 13-slot array on first use and then frees every slot. It never loads anything.
     */
    public static void unloadLayers() {
        try {
            if (layers == null) {
                layers = new Sprite[13];
            }

            for (int idx = 0; idx < 13; idx++) {
                unloadSprite(idx);
            }
        } catch (Exception e) {
        }
    }

    public static void onNoopEvent() {

    }

    /**
     * Loads entry idx of "/1" only into an empty slot, so repeated calls do not reload.
     */
    public static void loadSprite(int idx) {
        if (layers == null) {
            layers = new Sprite[13];
        }

        if (layers[idx] == null) {
            BaseCanvas.openResource("/1");
            layers[idx] = new Sprite();
            layers[idx].loadSprite(BaseCanvas.readResource(idx), 0);
            BaseCanvas.closeResource();
        }
    }

    /**
     * The sprite releases its frames before its slot is cleared.
     */
    public static void unloadSprite(int idx) {
        if (layers != null) {
            if (layers[idx] != null) {
                layers[idx].onFrameChanged();
                layers[idx] = null;
            }
        }
    }
    /**
     * World-space top-left corner of the view, kept in step with SoundPlayer's view by setCamera.
     */
    public static int cameraX = 0, cameraY = 0;
    /**
     * HUD layout metrics copied from frame sizes of layer 10 in advanceTo state 8.
     */
    public static int livesPanelWidth = 0, livesPanelHeight = 0;
    public static int remainingIconWidth = 0, remainingIconHeight = 0;
    public static int ammoIconWidth = 0, ammoIconHeight = 0;
    public static int gaugeWidth = 0, gaugeHeight = 0;
    public static int keyStepX = 0, keyStepY = 0;
    /**
     * Remains null until state 8 loads layer 10. drawHud returns early if that layer is missing.
     */
    public static MapEvent infoText = null;

    public static void onSkipEvent() {

    }

    public static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Every camera move should go through here so actor rendering and SoundPlayer's tile view use
     * the same offset.
     */
    public static void setCamera(int camX, int camY) {
        cameraX = camX;
        cameraY = camY;

        SoundPlayer.setView(0, cameraX, cameraY);
    }

    /**
     * Keeps the object inside a dead zone around the screen centre: 32 pixels horizontally and 40
     * vertically, less one tile on the right and lower side. Example with tileWidth 16: camera 0
     * gives centre 64, and drawX 120 gives dx = -56 and limit 16, so cameraX becomes 0 + 56 - 16 =
     * 40, leaving the object's left edge 16 past the new centre. The result is then clamped to the
     * map.
     */
    public static void centerCameraOn(MapEvent actor) {
        int cameraX = SoundPlayer.getViewX(0);
        int cameraY = SoundPlayer.getViewY(0);

        int actorX = actor.x;
        int actorY = actor.y;

        int mapWidth = SoundPlayer.getMapWidth(0);
        int mapHeight = SoundPlayer.getMapHeight(0);

        int buffer = 32;
        int viewWidth = 128;
        int viewHeight = 160;

        int centerX = cameraX + (viewWidth / 2);
        int centerY = cameraY + (viewHeight / 2);

        int dx = centerX - actorX;
        int maxDeltaX = (buffer - ((dx >= 0) ? 0 : tileWidth));
        if (Math.abs(dx) > maxDeltaX) {
            cameraX += (-dx + ((dx >= 0) ? 1 : -1) * maxDeltaX);
        }
        int dy = centerY - actorY;
        int maxDeltaY = (40 - ((dy >= 0) ? 0 : tileHeight));
        if (Math.abs(dy) > maxDeltaY) {
            cameraY += (-dy + ((dy >= 0) ? 1 : -1) * maxDeltaY);
        }

        // A map narrower than 128 makes the upper bound negative. It is raised to 0, so the map
        // stays at the left edge.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - viewWidth) {
            cameraX = Math.max(0, mapWidth - viewWidth);
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - viewHeight) {
            cameraY = Math.max(0, mapHeight - viewHeight);
        }

        setCamera(cameraX, cameraY);
    }

    /**
     * Draws the HUD straight to the screen with no camera offset, using positions taken from layer
     * 10's frame sizes. It shows the lives frame, the stamina gauge at the right, the ammo count,
     * the remaining type 110 count, and a row of collected keys.
     */
    public static void drawHud(Graphics g) {
        final Sprite layer = layers[10];
        if (layer == null) {
            return;
        }

        g.setClip(0, 0, 128, 160);

        layer.drawFrameSimple(g, 10, 0, 0, 0);

        // Frames 6, 7 and 8 stand for one, two and three lives. Zero or more than three lives
        // draws no lives frame.
        if (lives == 1) {
            layer.drawFrameSimple(g, 6, 0 + livesPanelWidth * 2 / 5, 0 + livesPanelHeight / 3, 0);
        } else if (lives == 2) {
            layer.drawFrameSimple(g, 7, 0 + livesPanelWidth * 2 / 5, 0 + livesPanelHeight / 3, 0);
        } else if (lives == 3) {
            layer.drawFrameSimple(g, 8, 0 + livesPanelWidth * 2 / 5, 0 + livesPanelHeight / 3, 0);
        }

        int iconX = 0;
        iconX = 128 - gaugeWidth;
        int staminaFrame = 18;
        // Maps stamina 0..7 to frames 18 down to 13: 7 gives 18 - 40/7 = 13, 3 gives 18 - 20/7 =
        // 16, 1 gives 18 - 10/7 = 17, and 0 keeps 18.
        if (stamina > 0) {
            staminaFrame = staminaFrame - (((stamina + 1) * 5) / 7);
        }
        layer.drawFrameSimple(g, staminaFrame, iconX, 0, 0);

        iconX = 0;
        iconX = iconX + livesPanelWidth + 6;

        layer.drawFrameSimple(g, 12, iconX, 0, 0);

        infoText.setText(ammo + "");
        infoText.setPosition(iconX + (ammoIconWidth / 2), 0 + (ammoIconHeight * 2) / 3);
        infoText.anchor = 4;
        infoText.render(g, 0, 0);

        int remainingX = 128 - gaugeWidth - 6;
        remainingX = remainingX - remainingIconWidth;

        layer.drawFrameSimple(g, 11, remainingX, 0, 0);

        // Shows how many type 110 actors remain uncollected. Both counters change during play, so
        // the number can also drop when one is destroyed.
        infoText.setText(enemyTotal - enemiesKilled + "");
        infoText.setPosition(remainingX + (remainingIconWidth / 2), 0 + (ammoIconHeight * 2) / 3);
        infoText.anchor = 4;
        infoText.render(g, 0, 0);

        iconX = 0;
        // Collected keys are packed left to right with no gaps, and keyOrder picks each slot's
        // icon frame.
        for (int i = 0; i < keysCollected.length; i++) {
            if (keysCollected[i] == true) {
                layer.drawFrameSimple(g, keyOrder[i], iconX, 0 + livesPanelHeight + 2, 0);
                iconX = iconX + keyStepX;
            }
        }
    }

    /**
     * Restarts the current level without reloading the map, tile sheet or background: it respawns
     * actors from the loaded levelData and repeats the resets of advanceTo states 7 and 9.
     * Unlike state 7 it also clears the invulnerability countdown.
     */
    public static void restartLevel() {
        // Clear all dynamic object lists and pool
        clearLists();

        // Reset the type 110 count and respawn the actors
        enemyTotal = 0;
        spawnActors();

        //resets
        comboTotal = 0;
        pendingCombo = 0;
        enemiesKilled = 0;

        // Set lives and score
        score = savedScore;
        lives = 3;
        ammo = 4;

        // Reset timers
        levelStartTime = 0;
        lastStepTime = 0;
        elapsedSeconds = 0;

        invulnerableTicks = 0;

        //camera
        resetCamera();
        cameraX = player.targetX - ((128 - tileWidth) / 2);
        cameraY = player.targetY - ((160 - tileHeight) / 2);
        setCamera(cameraX, cameraY);
        // Reinitialize keysCollected
        keysCollected = new boolean[]{false, false, false, false, false, false};
        waitingForPlayer = false;
        stamina = 7;
        isUnsupported = false;
    }

    /**
     * True once every counted type 110 has been turned in at a type 115. Destroyed ones lower
     * enemyTotal, so they need not be turned in.
     */
    public static boolean allEnemiesDefeated() {
        return comboTotal == enemyTotal;
    }

    public static boolean isGameOver() {
        boolean gameOver = false;
        // Waits for the last hit animation to finish before reporting game over.
        if (lives <= 0 && player.isAnimationDone()) {
            gameOver = true;
        }
        return gameOver;
    }

    public static boolean isPaused() {
        return false;
    }

    public static void onStopEvent() {

    }

    public static void resetLevelTimer() {
        levelStartTime = System.currentTimeMillis();
    }

    public static int snapToGridX(int x) {
        return (x / tileWidth) * tileWidth;
    }

    public static int snapToGridY(int y) {
        return (y / tileHeight) * tileHeight;
    }

    /**
     * Rounds to the nearest grid line instead of flooring. With tileWidth 16, x 23 gives 16
     * because 7 < 8, and x 24 gives 32.
     */
    public static int snapCellCenterX(int x) {
        return snapToGridX(x) + ((x % tileWidth) >= (tileWidth / 2) ? tileWidth : 0);
    }

    public static int snapCellCenterY(int y) {
        return snapToGridY(y) + ((y % tileHeight) >= (tileHeight / 2) ? tileHeight : 0);
    }

    /**
     * A non-final message keeps flag 64 set, so play continues under it. A final one clears the
     * flag, which freezes updatePlayer until showMessage(false, ...) is called again.
     */
    public static void showMessage(boolean finalMessage, String title, String text) {
        if (messageBox != null) {
            messageBox.title = title;
            messageBox.setText(text);

            if (!finalMessage) {
                messageBox.addFlags(64);
            } else {
                messageBox.clearFlags(64);
            }
        }
    }

    /**
     * Going past the last page blanks the title and text and sets flag 64 again.
     */
    public static void advanceMessage() {
        messageBox.page++;
        if (messageBox.page >= messageBox.pages.length) {
            showMessage(false, "", "");
        }
    }

    /**
     * True while a message is up: the box's flag 64 (set while it is hidden) is clear and play is
     * frozen.
     */
    public static boolean isMessageHidden() {
        return !messageBox.hasFlag(64);
    }

    /**
     * The shot is a type 114 taken from the pool at the player's target cell. The caller is
     * expected to check ammo first, as updatePlayer does.
     */
    public static void fireShot() {
        short[] bullet = {114, (short) player.targetX, (short) player.targetY, 0, 0};
        MapEvent shot = actorPool.acquire();
        shot.applyCommand(bullet);
        projectiles.addElement(shot);
        ammo--;
    }

    /**
     * The number popup starts at (x, y) and rises three tiles at the slow speed. updatePopups
     * returns it to the pool once it arrives.
     */
    public static void spawnPopup(int points, int x, int y) {
        short[] payload = {51, (short) x, (short) y, 3};

        MapEvent pop = actorPool.acquire();
        pop.applyCommand(payload);
        pop.text = points + "";
        pop.targetY -= (3 * tileHeight); // target three tiles higher
        pop.moveSpeed = slowSpeed;
        popups.addElement(pop);
    }

    /**
     * Finished popups are removed without being updated again, and the index steps back so the
     * next one is not skipped.
     */
    public static void updatePopups() {
        for (int idx = 0; idx < popups.size(); idx++) {
            MapEvent pop = (MapEvent) popups.elementAt(idx);
            if (pop.atTarget()) {
                popups.removeElementAt(idx);
                idx--;
                actorPool.release(pop);
            } else {
                pop.update();
            }
        }
    }

    /**
     * When respectInvulnerability is true the hit obeys the invulnerability window and opens a new
     * one of 3 seconds (counted down in update). When respectInvulnerability is false it always
     * costs a life and sets no window. lives can go below zero.
     */
    public static final void killPlayer(boolean respectInvulnerability) {
        if (!respectInvulnerability || invulnerableTicks <= 0) {
            lives--;
            player.setAnimation(isPlayerTall() ? 7 : 4, 1);

            if (respectInvulnerability) {
                invulnerableTicks = 3;
            }
        }
    }

    /**
     * Plain integer division, so negative coordinates truncate toward zero: -1 maps to cell 0 like
     * 0..tileWidth-1.
     */
    public static final int toCellX(int x) {
        return x / tileWidth;
    }

    public static final int toCellY(int y) {
        return y / tileHeight;
    }

    // Tier access methods
    public static final int getTier() {
        return tier;
    }

    /**
     * Tiers 0 and 1 give 2, and each later tier adds one, up to 5 at tier 4. A tier outside 0..4
     * would give -1.
     */
    public static final int getEffectId() {
        int effectId = -1;

        switch (getTier()) {
            case 0:
            case 1:
                effectId = 2;
                break;
            case 2:
                effectId = 3;
                break;
            case 3:
                effectId = 4;
                break;
            case 4:
                effectId = 5;
                break;
        }

        return effectId;
    }
    
}
