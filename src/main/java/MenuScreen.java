/*
 * Builds a vertical list of menu items centred in a given area, draws their labels, and turns key
 * and pointer input into a moving selection and a choice. All state is static. show lays the items
 * out and sets the shown flag, and paint and update do nothing until show has run. Each frame,
 * update first plays the items' intro animations, then reads touch and keys, and hands a choice to
 * the MonkeyGameScreen handler picked by MonkeyGameScreen.currentScreen. hide unloads the sprite,
 * drops the background image and zeroes the layout, so the next show measures everything again.
 */
import javax.microedition.lcdui.Graphics;

// Menu screen management
public class MenuScreen {
    /**
     * One MapEvent per entry, placed one row apart in a single column; show creates them and hide
     * sets the array to null.
     */
    private static MapEvent[] items;
    /**
     * Text indices for the labels. The array is also compared by reference with MonkeyGameScreen's
     * item arrays to decide the title and the sound suffix.
     */
    private static int[] itemIds;
    /**
     * Kept within 0..count-1 by wrapping in update; show resets it to 0.
     */
    public static int selectedIndex;
    private static int count;
    private static boolean shown;
    public static boolean active;
    public static String labelSuffix;
    /**
     * Set by a tap in checkTouch, so the key loop in update treats it like the select key.
     */
    public static boolean pendingSelect;
    /**
     * Measured once from frame 3 of sprite layer 1. Zero means not yet measured, and hide zeroes
     * it so the next show measures again.
     */
    private static int itemWidth;
    private static int itemHeight;
    private static int rowHeight;
    private static int gap;
    private static int x;
    private static int y;
    private static int width;
    private static int height;
    private static int startX;
    private static int startY;

    // Static initialization
    static {
        items = null;
        itemIds = null;
        selectedIndex = 0;
        count = 0;
        shown = false;
        active = false;
        labelSuffix = null;
        pendingSelect = false;
        itemWidth = 0;
        itemHeight = 0;
        rowHeight = 0;
        gap = 0;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        startX = 0;
        startY = 0;
    }

    // Show the menu screen
    public static final void show(int left, int top, int areaWidth, int areaHeight, int[] ids, boolean skipAnimation, boolean loadBackground) {
        // The layer must be loaded before its frame sizes are read; if layer 1 is still null,
        // every size stays 0.
        LevelManager.loadSprite(1);
        if (itemWidth == 0 && LevelManager.layers[1] != null) {
            itemWidth = LevelManager.layers[1].getFrameWidth(3);
            itemHeight = LevelManager.layers[1].getFrameHeight(3);
            gap = 1;
            rowHeight = itemHeight + gap;
        }
        x = left;
        y = top;
        width = areaWidth;
        height = areaHeight;
        itemIds = ids;
        count = ids.length;
        items = new MapEvent[count];
        // With left 0, areaWidth 128 and itemWidth 80, startX = (0+128-80)/2 = 24.
        startX = (left + areaWidth - itemWidth) / 2;
        // With top 0, areaHeight 160, count 3, itemHeight 20 and gap 1: 80 - (3*21-1)/2 = 80 - 31
        // = 49. Screen 16 moves the column 40 pixels lower.
        startY = (top + areaHeight) / 2 - (count * (itemHeight + gap) - gap) / 2 + (MonkeyGameScreen.currentScreen == 16 ? 40 : 0);
        selectedIndex = 0;
        for (int i = 0; i < count; i++) {
            items[i] = new MapEvent(new short[] {1, (short) startX, (short) (startY + i * rowHeight)});
            // skipAnimation shows each item settled on frame 3 at once; otherwise animation 0
            // plays, and update waits for it.
            if (skipAnimation) {
                items[i].setFrame(3);
            } else {
                items[i].setAnimation(0, 1);
            }
            items[i].addFlags(256);
        }
        // The background loads only when asked for and not already present; hide clears it again.
        if (loadBackground && MonkeyGameScreen.m_bgImage == null) {
            MonkeyGameScreen.m_bgImage = TextRenderer.loadImage("/47", 6);
        }
        labelSuffix = "";
        pendingSelect = false;
        active = true;
        shown = true;
    }

    // Hide the menu
    public static final void hide() {
        shown = false;
        active = false;
        LevelManager.unloadSprite(1);
        count = 0;
        itemWidth = 0;
        itemHeight = 0;
        rowHeight = 0;
        gap = 0;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        MonkeyGameScreen.m_bgImage = null;
        itemIds = null;
        labelSuffix = null;
        items = null;
    }

    // Paint the menu to the graphics context
    public static final void paint(Graphics g) {
        // paint sets active back to true, so every item is rendered; update clears it at the start
        // of each frame.
        active = true;
        if (!shown) {
            return;
        }
        if (MonkeyGameScreen.m_bgImage != null) {
            g.drawImage(MonkeyGameScreen.m_bgImage, 0, 0, 0);
        }
        // The title, text 8, is drawn only for the main item list.
        if (itemIds == MonkeyGameScreen.s_mainItems) {
            TextRenderer.setIndex(0);
            TextRenderer.drawText(TextRenderer.getText(8), g, -1, width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
        }
        TextRenderer.setIndex(0);
        // The clip covers exactly the item column: count rows, minus the gap after the last row.
        TextRenderer.setClipRect(g, startX, startY, itemWidth, rowHeight * count - gap);
        for (int i = 0; i < count; i++) {
            if (active) {
                items[i].addFlags(256);
                items[i].render(g, 0, 0);
            }
            // For item id 9 in the options or pause list, the label gets a yes or no suffix that
            // follows s_sndOn; language 1 adds a space before the colon.
            if ((itemIds != MonkeyGameScreen.s_optionItems && itemIds != MonkeyGameScreen.s_pauseItems) || itemIds[i] != 9) {
                labelSuffix = "";
            } else {
                labelSuffix = (MonkeyGameScreen.s_language == 1 ? " " : "") + ": " + TextRenderer.texts[MonkeyGameScreen.s_yesNoItems[MonkeyGameScreen.s_sndOn ? 0 : 1]];
            }
            TextRenderer.drawText(TextRenderer.texts[itemIds[i]] + labelSuffix, g, -1, startX + itemWidth / 2, startY + i * rowHeight + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Update logic
    public static final void update() {
        active = false;
        if (!shown) {
            return;
        }
        // The first item still in its animation 0 is the only one advanced, and update returns
        // before input is read. The items' intros therefore play one after another.
        for (int i = 0; i < count; i++) {
            if (!items[i].isAnimationDone() && items[i].animIndex == 0) {
                active = true;
                items[i].update();
                return;
            }
            items[i].update();
            // Once every intro is done, the selected item loops animation 1 and the others rest on
            // frame 3.
            if (i == selectedIndex) {
                items[i].setAnimation(1, -1);
            } else {
                items[i].setFrame(3);
            }
        }
        // Touch runs before the key loop, so a tap's pendingSelect is handled in the same update.
        checkTouch();
        // This loop repeats the input check count times. After one move or select it runs
        // clearInput each time a key is still reported.
        for (int i = 0; i < count; i++) {
            if (MonkeyGameScreen.isUpPressed()) {
                // Selection wraps: with count 3, Up on index 0 gives 2.
                selectedIndex = selectedIndex == 0 ? count - 1 : selectedIndex - 1;
                MonkeyGameScreen.clearInput();
            } else if (MonkeyGameScreen.isDownPressed()) {
                selectedIndex = selectedIndex == count - 1 ? 0 : selectedIndex + 1;
                MonkeyGameScreen.clearInput();
            } else if (MonkeyGameScreen.isSelectPressed() || pendingSelect) {
                pendingSelect = false;
                // Screens with no case here ignore the choice, but input is still cleared.
                switch (MonkeyGameScreen.currentScreen) {
                    case 1:
                        MonkeyGameScreen.onMenuLanguage();
                        break;
                    case 2:
                        MonkeyGameScreen.onMenuSound();
                        break;
                    case 4:
                        MonkeyGameScreen.onMenuMain();
                        break;
                    case 6:
                        MonkeyGameScreen.onMenuOptions();
                        break;
                    case 8:
                        MonkeyGameScreen.onMenuPause();
                        break;
                    case 13:
                        // Screen 13 saves with false before continuing.
                        MonkeyGameScreen.saveData(false);
                        MonkeyGameScreen.onMenuContinue();
                        break;
                    case 14:
                        MonkeyGameScreen.onMenuBack();
                        break;
                    case 15:
                        MonkeyGameScreen.onMenuExitConfirm();
                        break;
                    case 16:
                        MonkeyGameScreen.onMenuOverwriteConfirm();
                        break;
                    case 17:
                        MonkeyGameScreen.onMenuNoop();
                        break;
                    case 18:
                        MonkeyGameScreen.onMenuNoop2();
                        break;
                    case 23:
                        MonkeyGameScreen.onMenuRestartConfirm();
                        break;
                    case 24:
                        MonkeyGameScreen.onMenuQuitConfirm();
                        break;
                }
                MonkeyGameScreen.clearInput();
            }
        }
    }

    // Handle touch input
    public static final void checkTouch() {
        // If the pointer lies over several rows, the last one wins the selection. A tap also
        // resets input so that it is not read twice.
        for (int i = 0; i < count; i++) {
            if (MonkeyGameScreen.isPointerOver(startX, startY + i * rowHeight, itemWidth, itemHeight)) {
                selectedIndex = i;
            }
            if (MonkeyGameScreen.wasTapped(startX, startY + i * rowHeight, itemWidth, itemHeight)) {
                pendingSelect = true;
                MonkeyGameScreen.resetInput();
            }
        }
    }

    // Get current item IDs
    public static final int[] getItemIds() {
        // Returns the array passed to show, not a copy.
        return itemIds;
    }
}
