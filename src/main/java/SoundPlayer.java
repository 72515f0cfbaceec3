import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The tile layer of a level, card borders, sound, and, as an instance, one sprite animation
 * played on its own.
 *
 * Map layout of a layer: cells holds one byte per cell, row after row, columns cells a row; 255
 * is an empty cell and any other value is the tile in it. tiles gives for each tile the module of
 * the sheet that draws it, and flags a transform for each cell. Outside the map getTile answers
 * -1.
 *
 * Sound: each voice holds one sound and plays on the channel of the same number.
 */
public class SoundPlayer {
    // LevelManager keeps its map on layer 0.
    private static final int LAYERS = 1;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static byte[][] layerTiles = new byte[LAYERS][];
    private static byte[][] layerCells = new byte[LAYERS][];
    private static byte[][] layerFlags = new byte[LAYERS][];
    private static Sprite[] sheets = new Sprite[LAYERS];
    private static int[] rows = new int[LAYERS];
    private static int[] columns = new int[LAYERS];
    private static int[] originX = new int[LAYERS];
    private static int[] originY = new int[LAYERS];
    private static int[] viewX = new int[LAYERS];
    private static int[] viewY = new int[LAYERS];

    private static byte[][] sounds = new byte[0][];
    private static Player[] players = new Player[0];
    private static int[] playing = new int[0];
    private static int[] priorities = new int[0];

    private final MapEvent animation = new MapEvent();

    // --- tile layer ---

    public static void initView(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * With mapRows -1 the map has as many rows as the cells fill. (x, y) is where the map's top
     * left corner lies in the world.
     */
    public static void loadMap(int layer, byte[] tiles, byte[] cells, byte[] flags, Sprite sheet, int mapRows, int mapColumns, int x, int y) {
        layerTiles[layer] = tiles;
        layerCells[layer] = cells;
        layerFlags[layer] = flags;
        sheets[layer] = sheet;
        columns[layer] = mapColumns;
        rows[layer] = mapRows < 0 ? cells.length / mapColumns : mapRows;
        originX[layer] = x;
        originY[layer] = y;
    }

    public static void clearMap(int layer) {
        layerTiles[layer] = null;
        layerCells[layer] = null;
        layerFlags[layer] = null;
        sheets[layer] = null;
        rows[layer] = 0;
        columns[layer] = 0;
    }

    public static void setView(int layer, int x, int y) {
        viewX[layer] = x;
        viewY[layer] = y;
    }

    public static int getViewX(int layer) {
        return viewX[layer];
    }

    public static int getViewY(int layer) {
        return viewY[layer];
    }

    public static int getMapWidth(int layer) {
        return columns[layer] * tileWidth;
    }

    public static int getMapHeight(int layer) {
        return rows[layer] * tileHeight;
    }

    public static int getTile(int layer, int cx, int cy) {
        if (cx < 0 || cy < 0 || cx >= columns[layer] || cy >= rows[layer]) {
            return -1;
        }
        return layerCells[layer][cy * columns[layer] + cx] & 255;
    }

    public static void drawTiles(Graphics g, int layer) {
        int left = viewX[layer] - originX[layer];
        int top = viewY[layer] - originY[layer];
        for (int cy = top / tileHeight; cy * tileHeight < top + viewHeight; cy++) {
            for (int cx = left / tileWidth; cx * tileWidth < left + viewWidth; cx++) {
                int tile = getTile(layer, cx, cy);
                if (tile >= 0 && tile != 255) {
                    sheets[layer].drawModule(g, layerTiles[layer][tile] & 255, cx * tileWidth - left, cy * tileHeight - top, layerFlags[layer][cy * columns[layer] + cx]);
                }
            }
        }
    }

    // --- card border ---

    /**
     * Draws a card from (x1, y1) to (x2, y2): the corner frames at the corners, the edge frames
     * repeated along the sides and the centre frame repeated inside. The corners set the border's
     * width and height.
     */
    public static void drawFrame(Graphics g, Sprite sprite, int x1, int y1, int x2, int y2, int centre, int topLeft, int topRight, int bottomLeft, int bottomRight, int top, int bottom, int left, int right) {
        int w = sprite.getFrameWidth(topLeft);
        int h = sprite.getFrameHeight(topLeft);
        fill(g, sprite, centre, x1 + w, y1 + h, x2 - w, y2 - h);
        fill(g, sprite, top, x1 + w, y1, x2 - w, y1 + h);
        fill(g, sprite, bottom, x1 + w, y2 - h, x2 - w, y2);
        fill(g, sprite, left, x1, y1 + h, x1 + w, y2 - h);
        fill(g, sprite, right, x2 - w, y1 + h, x2, y2 - h);
        fill(g, sprite, topLeft, x1, y1, x1 + w, y1 + h);
        fill(g, sprite, topRight, x2 - w, y1, x2, y1 + h);
        fill(g, sprite, bottomLeft, x1, y2 - h, x1 + w, y2);
        fill(g, sprite, bottomRight, x2 - w, y2 - h, x2, y2);
    }

    // Repeats the frame over the rectangle, cut at its edges.
    private static void fill(Graphics g, Sprite sprite, int frame, int x1, int y1, int x2, int y2) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x1, y1, x2 - x1, y2 - y1);
        for (int y = y1; y < y2; y += sprite.getFrameHeight(frame)) {
            for (int x = x1; x < x2; x += sprite.getFrameWidth(frame)) {
                sprite.drawFrameSimple(g, frame, x, y, 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // --- sound ---

    public static void setVoices(int count) {
        sounds = new byte[count][];
        players = new Player[count];
        playing = new int[count];
        priorities = new int[count];
    }

    public static void loadSound(String path, int index) {
        BaseCanvas.openResource(path);
        sounds[index] = BaseCanvas.readResource(index);
        BaseCanvas.closeResource();
    }

    /**
     * Plays sound id on the channel, loops times or, with loops 0, over and over. The same sound
     * still playing there goes on, and so does one of a higher priority.
     */
    public static void play(int channel, int id, int loops, int volume, int priority) {
        if (players[channel] != null) {
            if (playing[channel] == id || priorities[channel] > priority) {
                return;
            }
            stop(channel);
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            player.realize();
            player.setLoopCount(loops > 0 ? loops : -1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
            players[channel] = player;
            playing[channel] = id;
            priorities[channel] = priority;
        } catch (Exception e) {
            BaseCanvas.report(false, "Cannot play sound " + id + ": " + e);
        }
    }

    public static void stopMusic() {
        for (int channel = 0; channel < players.length; channel++) {
            stop(channel);
        }
    }

    private static void stop(int channel) {
        if (players[channel] != null) {
            players[channel].close();
            players[channel] = null;
        }
    }

    // Frees the channels whose sound has ended.
    public static void updateSound() {
        for (int channel = 0; channel < players.length; channel++) {
            if (players[channel] != null && players[channel].getState() != Player.STARTED) {
                stop(channel);
            }
        }
    }

    // --- one animation ---

    public void setSprite(Sprite sprite) {
        animation.sprite = sprite;
    }

    public void setPosition(int x, int y) {
        animation.setPosition(x, y);
    }

    public void setSequence(int anim, int loops) {
        animation.setAnimation(anim, loops);
    }

    public boolean isFinished() {
        return animation.isIdle();
    }

    // Draws the current frame into the view buffer.
    public void prepare() {
        animation.addFlags(256);
        animation.render(BaseCanvas.buffer, 0, 0);
    }

    public void advance() {
        animation.advance();
    }
}
