/*
 * Runs the game's screens as a state machine on a fixed 128 by 160 view, keyed by the inherited
 * currentScreen and the phase value s_phase. Each frame, onRender calls updateScreen, which runs a
 * screen's setup once when its phase is 0 or 512, marks it 513 and then runs its per-frame logic;
 * drawScreen paints only once the phase is at least 512. setScreen switches screens, and
 * leaveScreen frees the old screen's resources before currentScreen and m_prevScreen change. The
 * onMenu methods act on MenuScreen.selectedIndex, while play, text and sound go through
 * LevelManager, TextRenderer and SoundPlayer, and progress is kept in a 16-byte record.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances and all screens share one set of state.
 */
public class MonkeyGameScreen extends BaseCanvas {
   /**
    * Selects alternative text ids: 30 instead of 29 in the portrait notice, 14 instead of 13 on
    * the title, and 28 instead of 27 on the message screen.
    */
   private static boolean m_altText = false;
   /**
    * Number of coming updateScreen calls that discard input. onShow sets it to 5, so input in the
    * first five updates after the canvas reappears is cleared.
    */
   public static int m_ignoreInputCount;
   public static boolean m_busyFlag;
   public static boolean m_paused;
   public static int m_lastKey;
   private static boolean s_interrupted;
   /**
    * Screen on which the portrait notice was last dismissed, or -1 for none. Once currentScreen
    * moves to another screen, the orientation check runs again.
    */
   private static int s_noticeScreen = -1;
   /**
    * Bit set of active screen parts, tested with the s_*Flag masks below. The draw and update
    * methods of the splash, title, loading, message, about and level parts return early while
    * their bit is clear.
    */
   public static int m_stateBits;
   /**
    * Single-bit masks for m_stateBits, from 1 up to 256.
    */
   public static int s_splashFlag;
   public static int s_aboutFlag;
   public static int s_levelFlag;
   public static int s_loadingFlag;
   public static int s_titleFlag;
   public static int s_messageFlag;
   public static int s_bit6Flag;
   public static int s_bit7Flag;
   public static int s_bit8Flag;
   /**
    * Requests for a full repaint on the next draw: 2 for the about background, 8 for the loading
    * caption, 16 for the title image and 32 for the message background. Each draw method clears
    * its bit after painting.
    */
   public static int m_redrawBits;
   /**
    * Background shared by the loading, message, about, confirm, credits and ending screens.
    * leaveScreen and endLoad set it to null, and the start methods load it again when it is null.
    */
   public static Image m_bgImage;
   /**
    * Screen that was active before the last setScreen. Several screens pick their panels, their
    * menu or their back target from it.
    */
   private static int m_prevScreen;
   private static int s_screenFrames;
   /**
    * Setup state of the current screen. It is 0 after setScreen, 512 when returning to a screen or
    * after onShow, and 513 once set up. updateScreen runs setup in state 0 or 512, and drawScreen
    * draws only from 512 on.
    */
   private static int s_phase;
   private static long s_splashStart;
   private static Image s_splashImage;
   /**
    * One-slot animation for the loading screen. initLoadSprites creates it once, and endLoad
    * empties the slot.
    */
   private static MapEvent[] m_loadSprites;
   private static int s_noLoadMode;
   /**
    * Set to 1 for the start-up load of texts, data and sounds, or 4 for a level load in ten steps.
    * It equals s_noLoadMode (0) when no load is running.
    */
   private static int s_loadMode;
   /**
    * Load percentage from 0 to 100. Reaching 100 moves to s_loadTarget.
    */
   private static int s_loadProgress;
   private static int s_loadTarget;
   /**
    * Loading caption for each language index from 0 to 2, indexed by s_language.
    */
   private static String[] s_loadingTexts;
   private static Image m_titleImage;
   public static int s_subState;
   /**
    * Text ids of the menu items passed to MenuScreen.show. The array order is the selectedIndex
    * order that the onMenu callbacks read; for example, index 0 of s_soundItems turns sound off in
    * onMenuSound.
    */
   private static final int[] s_languageItems;
   private static final int[] s_soundItems;
   public static final int[] s_mainItems;
   public static int[] s_optionItems;
   public static final int[] s_yesNoItems;
   public static final int[] s_pauseItems;
   private static final int[] s_continueItems;
   private static final int[] s_resumeItems;
   private static final int[] s_newGameItems;
   private static final int[] s_confirmItems;
   private static final int[] s_overwriteItems;
   /**
    * Sound switch. playEffect plays nothing while it is false.
    */
   public static boolean s_sndOn;
   /**
    * Language index from 0 to 2, or -1 when no save record exists yet. A value of -1 sends the
    * first start to the language menu.
    */
   public static int s_language;
   /**
    * Size and position of the two soft-key panels at the bottom corners, all taken from frame 6 of
    * the panel sprite by loadPanels. Until then the sizes are 0, so the right x and the y are the
    * screen edges 128 and 160.
    */
   public static int s_panelWidth;
   public static int s_panelHeight;
   private static int s_rightPanelX;
   public static int s_panelY;
   /**
    * Set when the panels must be repainted. drawPanels clears it after painting.
    */
   public static boolean m_panelsNeedRedraw;
   private static boolean s_panelsReady;
   /**
    * Kind of panel in each corner, from 0 to 4, or -1 for none. panelFrame maps each kind to a
    * sprite frame.
    */
   private static int s_leftPanel;
   private static int s_rightPanel;
   /**
    * True while the pointer is over that panel, which switches the panel to its pressed frame.
    */
   private static boolean s_leftPressed;
   private static boolean s_rightPressed;
   private static Sprite s_panelSprite;
   private static boolean s_waitFlag;
   private static boolean s_doneFlag;
   private static String s_messageText;
   private static String s_messageTitle;
   /**
    * Size of the clear window in the fade, which grows from one tile to beyond the full view.
    * s_fadeDelay counts the hold frames before the window starts to grow.
    */
   private static int s_fadeWidth;
   private static int s_fadeHeight;
   private static int s_fadeDelay;
   /**
    * Width of each black stripe in the wipe. It grows by 2 on each draw.
    */
   private static int s_scrollWidth;
   public static MapEvent[] s_creditSprites;
   public static boolean s_ready;
   public static boolean s_over;
   public static int s_points;
   /**
    * Level read from the save record, or -1 before any load. A value above 0 makes screen 13 offer
    * the resume item.
    */
   public static int s_savedLevel;
   /**
    * Running sums of LevelManager.comboTotal and elapsedSeconds over finished levels. advanceLevel
    * adds to them, and both are kept in the save record.
    */
   public static int s_totalMoves;
   public static int s_totalTime;
   /**
    * Size of the stats and ending card. Screen 21 sets 96 by 80, and loadStats sets 102 by 80 when
    * it has to load layer 12 itself.
    */
   public static int s_cardWidth;
   public static int s_cardHeight;
   private static Image s_statsImage;
   /**
    * System times of the last frame in which the level was still running and of the level's start.
    * The end time drives the 3-second result delay.
    */
   static long s_levelEndTime;
   static long s_levelStartTime;
   private static int s_tick;
   private static int s_tickLimit;
   private static boolean s_dirty;
   /**
    * Layout of the 16-byte record: byte 0 sound, byte 1 language, bytes 2 to 5 saved score, bytes
    * 6 to 9 total moves, bytes 10 to 13 total time and byte 15 level.
    */
   static byte[] s_saveBuffer;
   /**
    * Animation for screen 20. It is built on the screen's first update and dropped when the screen
    * is left.
    */
   public static SoundPlayer s_cutsceneAnimation;

   static {
      // The game draws on a fixed 128 by 160 view, and the rectangles in this class are computed
      // from these sizes.
      setViewWidth(128);
      setViewHeight(160);
      m_altText = false;
      m_ignoreInputCount = 0;
      m_busyFlag = true;
      m_paused = false;
      m_lastKey = -1;
      s_interrupted = false;
      m_stateBits = 0;
      s_splashFlag = 1;
      s_aboutFlag = 2;
      s_levelFlag = 4;
      s_loadingFlag = 8;
      s_titleFlag = 16;
      s_messageFlag = 32;
      s_bit6Flag = 64;
      s_bit7Flag = 128;
      s_bit8Flag = 256;
      m_redrawBits = 0;
      m_bgImage = null;
      m_prevScreen = 0;
      s_screenFrames = 0;
      s_phase = 0;
      s_splashStart = 0L;
      s_splashImage = null;
      m_loadSprites = new MapEvent[1];
      s_noLoadMode = 0;
      s_loadMode = s_noLoadMode;
      s_loadProgress = 0;
      s_loadTarget = 0;
      s_loadingTexts = new String[] { "LOADING", "CHARGEMENT", "CARGANDO" };
      m_titleImage = null;
      s_subState = 0;
      s_languageItems = new int[] { 4, 5, 6 };
      s_soundItems = new int[] { 18, 17 };
      s_mainItems = new int[] { 12, 15, 0 };
      s_optionItems = new int[] { 9, 2, 1, 20 };
      s_yesNoItems = new int[] { 17, 18 };
      s_pauseItems = new int[] { 19, 39, 1, 7 };
      s_continueItems = new int[] { 26, 24 };
      s_resumeItems = new int[] { 24, 26 };
      s_newGameItems = new int[] { 24 };
      s_confirmItems = new int[] { 18, 17 };
      s_overwriteItems = new int[] { 18, 17 };
      s_sndOn = false;
      s_language = 0;
      s_panelWidth = 0;
      s_panelHeight = 0;
      s_rightPanelX = 128 - s_panelWidth;
      s_panelY = 160 - s_panelHeight;
      m_panelsNeedRedraw = true;
      s_panelsReady = false;
      s_leftPanel = -1;
      s_rightPanel = -1;
      s_leftPressed = false;
      s_rightPressed = false;
      s_panelSprite = null;
      s_waitFlag = false;
      s_doneFlag = false;
      s_messageText = null;
      s_messageTitle = null;
      s_ready = false;
      s_over = false;
      s_points = 0;
      s_savedLevel = -1;
      s_totalMoves = 0;
      s_totalTime = 0;
      s_cardWidth = 0;
      s_cardHeight = 0;
      s_levelEndTime = 0L;
      s_levelStartTime = 0L;
      s_tick = 0;
      s_tickLimit = 35;
      s_dirty = false;
      s_saveBuffer = new byte[16];
      s_cutsceneAnimation = null;
   }

   /**
    * Maps device keys to the game key numbers that isKeyDown reads: digits 1 to 9 become 7 to 15,
    * star 16 and pound 17, the four directions 1 to 4, fire 5, and the soft key codes -6 and -7
    * become 18 and 19, which updatePanels treats as select and back. The directions are registered
    * by game action because the key handlers convert them with mapKeyCode first.
    */
   public void onStart() {
      super.onStart();
      resetKeyMap();
      mapGameKey(false, Canvas.KEY_NUM1, 7);
      mapGameKey(false, Canvas.KEY_NUM2, 8);
      mapGameKey(false, Canvas.KEY_NUM3, 9);
      mapGameKey(false, Canvas.KEY_NUM4, 10);
      mapGameKey(false, Canvas.KEY_NUM5, 11);
      mapGameKey(false, Canvas.KEY_NUM6, 12);
      mapGameKey(false, Canvas.KEY_NUM7, 13);
      mapGameKey(false, Canvas.KEY_NUM8, 14);
      mapGameKey(false, Canvas.KEY_NUM9, 15);
      mapGameKey(false, Canvas.KEY_POUND, 17);
      mapGameKey(false, Canvas.KEY_STAR, 16);
      mapGameKey(false, Canvas.UP, 1);
      mapGameKey(false, Canvas.DOWN, 2);
      mapGameKey(false, Canvas.LEFT, 3);
      mapGameKey(false, Canvas.RIGHT, 4);
      mapGameKey(false, Canvas.FIRE, 5);
      mapGameKey(false, -6, 18);
      mapGameKey(false, -7, 19);
      setFrameRate(15);
      setTickPeriod(1000);
   }

   /**
    * Converts a raw key code into the value passed to the base handlers. The two soft key codes
    * and the digit, star and pound keys stay as they are. A key whose game action is a direction
    * or fire becomes that action constant, and any other key keeps its raw code. For example, a
    * device key whose game action is UP comes back as Canvas.UP, which matches the mapping made in
    * onStart.
    */
   private final int mapKeyCode(int keyCode, int softLeft, int softRight) {
      if (keyCode != softLeft && keyCode != softRight) {
         try {
            switch(keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
               return keyCode;
            }

            int action = getGameAction(keyCode);
            if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE) {
               return action;
            }
         } catch (Exception e) {
            return keyCode;
         }
      }

      return keyCode;
   }

   public MonkeyGameScreen(Object owner, Object display) {
      super(owner, display);
      if (hasPointerEvents()) {
      }

      m_altText = false;
   }

   public void onHide() {
      super.onHide();
      clearInput();
   }

   /**
    * When a screen that was already drawn reappears, the buffer is blanked and the phase is set to
    * 512. The next updateScreen then reruns the screen's setup, for example showing its menu
    * again.
    */
   public void onShow() {
      super.onShow();
      if (s_phase >= 512) {
         TextRenderer.setClipRect(buffer, 0, 0, 128, 160);
         buffer.setColor(0);
         buffer.fillRect(0, 0, 128, 160);
         s_phase = 512;
      }

      clearInput();
      // A level in play switches to the pause screen 8 when the canvas is shown again.
      if (currentScreen == 10) {
         setScreen(8);
      }

      // Menu-like screens replay the menu effect. Screen 3 also requests a redraw of its title
      // image and then falls through to the effect.
      switch(currentScreen) {
      case 3:
         m_redrawBits |= 16;
      case 4:
      case 6:
      case 7:
      case 11:
         playEffect(1, 0);
         break;
      case 10:
         setScreen(8);
         LevelManager.resetLevelTimer();
         break;
      default:
         break;
      }

      // Input is discarded for the next five updates.
      m_ignoreInputCount = 5;
   }

   /**
    * Soft keys arrive as -6 and -7 and pass through unchanged; other keys are normalised by
    * mapKeyCode.
    */
   public void keyPressed(int keyCode) {
      super.keyPressed(this.mapKeyCode(keyCode, -6, -7));
   }

   public void keyRepeated(int keyCode) {
      super.keyRepeated(this.mapKeyCode(keyCode, -6, -7));
   }

   public void keyReleased(int keyCode) {
      super.keyReleased(this.mapKeyCode(keyCode, -6, -7));
   }

   /**
    * Each frame, shows a notice while the view is not portrait, restores sound after that notice,
    * then updates the current screen and draws it once it is set up. While the notice is shown,
    * the screen is neither updated nor drawn.
    */
   public void onRender() {
      if (currentScreen != -1 && currentScreen != s_noticeScreen && !TextRenderer.isPortrait(canvas)) {
         s_interrupted = true;
         buffer.setClip(0, 0, this.getWidth(), this.getHeight());
         buffer.setColor(0);
         buffer.fillRect(0, 0, this.getWidth(), this.getHeight());
         if (!TextRenderer.isTextLoaded()) {
            TextRenderer.loadTexts(0);
         }

         if (!TextRenderer.isLoaded(0)) {
            TextRenderer.loadSprite(0);
         }

         TextRenderer.setIndex(0);
         // Text 29 is the notice, or text 30 when m_altText is set.
         int textId = 29;
         if (m_altText) {
            textId = 30;
         }

         TextRenderer.drawText(TextRenderer.getText(textId), buffer, this.getWidth(), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         // Until the notice is tapped anywhere or OK is pressed, music stays stopped and the frame
         // ends here.
         if (!wasTapped(0, 0, this.getWidth(), this.getHeight()) && !isOkPressed()) {
            SoundPlayer.stopMusic();
            return;
         }

         // Remembering the screen skips the check above on the next frame until the screen
         // changes again. The tap or press only dismisses the notice.
         s_noticeScreen = currentScreen;
         resetInput();
      }

      // After a notice, the canvas is notified again and the effect for the current screen
      // restarts: the menu effect on menu screens, or the level's own effect on screen 10.
      if (s_interrupted) {
         s_interrupted = false;
         showNotify();
         switch(currentScreen) {
         case 1:
         case 3:
         case 4:
         case 6:
         case 7:
         case 11:
            playEffect(1, 0);
            break;
         case 10:
            playEffect(LevelManager.getEffectId(), 0);
            break;
         default:
            break;
         }
      }

      // drawScreen needs a phase of 512 or above, so a screen is not drawn before an update has
      // set it up.
      updateScreen();
      if (s_phase >= 512) {
         drawScreen(buffer);
      }

   }

   /**
    * Paints the current screen into g. Menu screens paint MenuScreen, sometimes a header text, and
    * the soft-key panels; each drawPanels call names the panel kinds for the left and right
    * corners.
    */
   static final void drawScreen(Graphics g) {
      switch(currentScreen) {
      case 0:
         drawSplash(g);
         break;
      case 1:
         MenuScreen.paint(g);
         TextRenderer.setIndex(0);
         TextRenderer.setClipRect(g, 0, 0, 128, TextRenderer.getCurrentSpriteHeight() * 2);
         TextRenderer.drawText(TextRenderer.getText(2), g, 128, 64, 1, Graphics.HCENTER | Graphics.TOP);
         // The language menu gets a right-hand panel of kind 1 only when it was reached from the
         // options screen 6; otherwise it shows only the left panel.
         if (m_prevScreen == 6) {
            drawPanels(g, 0, 1);
         } else {
            drawPanels(g, 0, -1);
         }
         break;
      case 2:
         MenuScreen.paint(g);
         TextRenderer.setIndex(0);
         TextRenderer.setClipRect(g, 0, 0, 128, TextRenderer.getCurrentSpriteHeight() * 2);
         TextRenderer.drawText(TextRenderer.getText(23), g, 128, 64, TextRenderer.getCurrentSpriteHeight(), Graphics.HCENTER | Graphics.VCENTER);
         drawPanels(g, 0, -1);
         break;
      case 3:
         drawTitle(g);
         break;
      case 4:
         MenuScreen.paint(g);
         drawPanels(g, 0, -1);
         break;
      case 6:
      case 17:
         MenuScreen.paint(g);
         drawPanels(g, 0, 1);
         break;
      case 7:
         drawMessage(g);
         break;
      case 8:
         // The pause screen draws the level's background behind its menu.
         g.drawImage(LevelManager.backgroundImage, 0, 0, 0);
         MenuScreen.paint(g);
         drawPanels(g, 0, -1);
         break;
      case 9:
         drawLoading(g);
         drawPanels(g, -1, -1);
         break;
      // Panels are shown only while the level is not cleared. The pair depends on isMessageHidden,
      // and drawPanels swaps (-1, 0) into a left panel of kind 0.
      case 10:
         drawProgress(g);
         if (!LevelManager.allEnemiesDefeated()) {
            if (!LevelManager.isMessageHidden()) {
               drawPanels(g, 2, 4);
            } else {
               drawPanels(g, -1, 0);
            }
         }
         break;
      case 11:
         drawAbout(g);
         break;
      case 13:
         MenuScreen.paint(g);
         drawPanels(g, 0, 1);
         break;
      case 14:
         drawCredits(g);
         drawPanels(g, -1, 3);
         break;
      case 15:
         MenuScreen.paint(g);
         TextRenderer.setIndex(0);
         TextRenderer.setClipRect(g, 0, 0, 128, 160);
         TextRenderer.drawText(TextRenderer.getText(31), g, 128, 64, TextRenderer.getCurrentSpriteHeight(), Graphics.HCENTER | Graphics.TOP);
         drawPanels(g, 0, 1);
         break;
      case 16:
         MenuScreen.paint(g);
         TextRenderer.setIndex(0);
         TextRenderer.setClipRect(g, 0, 0, 128, 160);
         TextRenderer.drawText(TextRenderer.getText(32), g, 128, 64, TextRenderer.getCurrentSpriteHeight(), Graphics.HCENTER | Graphics.TOP);
         drawPanels(g, 0, 1);
         break;
      case 18:
         drawFade(g);
         break;
      case 19:
         drawScroll(g);
         break;
      case 20:
         drawCutscene(g);
         break;
      case 21:
         drawGameOver(g);
         break;
      case 22:
         drawStats(g);
         drawPanels(g, 0, -1);
         break;
      // Confirm screens 23 and 24 use the background that onMenuPause copied from the level, or
      // black when none is set.
      case 23:
      case 24:
         if (m_bgImage != null) {
            g.drawImage(m_bgImage, 0, 0, 0);
         } else {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
         }

         MenuScreen.paint(g);
         TextRenderer.setIndex(0);
         TextRenderer.setClipRect(g, 0, 0, 128, 160);
         TextRenderer.drawText(TextRenderer.getText(42), g, 128, 64, TextRenderer.getCurrentSpriteHeight(), Graphics.HCENTER | Graphics.TOP);
         drawPanels(g, 0, 1);
         break;
      default:
         break;
      }

   }

   /**
    * Runs the per-frame logic of the current screen. For most screens, the block guarded by phase
    * 0 or 512 shows the screen's menu or starts its parts and then sets phase 513. That block
    * therefore runs once per entry, and again after returnToPrevScreen or onShow sets 512.
    * SoundPlayer.updateSound runs after every screen.
    */
   static final void updateScreen() {
      // This is the input guard set by onShow: each frame drops input until the count reaches 0.
      if (m_ignoreInputCount > 0) {
         clearInput();
         --m_ignoreInputCount;
      }

      switch(currentScreen) {
      case 0:
         // The splash starts only from phase 0, so a resumed splash keeps its original start time.
         if (s_phase == 0) {
            s_phase = 513;
            startSplash();
         }

         updateSplash();
         break;
      case 1:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            stopSplash();
            MenuScreen.show(0, 0, 128, 160, s_languageItems, false, true);
            loadPanels();
         }

         MenuScreen.update();
         updatePanels();
         break;
      case 2:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            MenuScreen.show(0, 0, 128, 160, s_soundItems, false, true);
            loadPanels();
         }

         MenuScreen.update();
         updatePanels();
         break;
      case 3:
         if (s_phase == 0 || s_phase == 512) {
            startTitle();
            s_phase = 513;
         }

         updateTitle();
         break;
      case 4:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            MenuScreen.show(0, 0, 128, 160, s_mainItems, false, true);
            loadPanels();
         }

         MenuScreen.update();
         updatePanels();
         break;
      case 5:
         // Screen 5 sets currentScreen to -1 directly, without setScreen. onRender then skips the
         // notice check, and no case here handles -1.
         currentScreen = -1;
         break;
      case 6:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            MenuScreen.show(0, 0, 128, 160, s_optionItems, false, false);
            loadPanels();
         }

         MenuScreen.update();
         updatePanels();
         break;
      case 7:
         if (s_phase == 0 || s_phase == 512) {
            m_redrawBits |= 32;
            // startMessage runs only on a fresh entry. A return with phase 512 only requests a
            // redraw of the background.
            if (s_phase == 0) {
               startMessage();
            }

            s_phase = 513;
         }

         updateMessage();
         break;
      case 8:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            // loadPanels is not called here, so s_panelSprite and s_panelsReady stay as an earlier
            // screen set them.
            MenuScreen.show(0, 0, 128, 160, s_pauseItems, true, false);
         }

         updatePanels();
         MenuScreen.update();
         break;
      case 9:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
         }

         updateLoad();
         break;
      case 10:
         // A fresh level entry starts play, records the start time and shows the level name as a
         // message when levelName returns one. A return with phase 512, such as from the pause
         // menu, only sets the level flag again, so the name appears only on a fresh entry.
         if (s_phase == 0) {
            s_phase = 513;
            enableProgress();
            loadPanels();
            s_levelStartTime = System.currentTimeMillis();
            String name = levelName();
            if (name.length() > 0) {
               LevelManager.showMessage(true, TextRenderer.getText(49), name);
            }
         } else if (s_phase == 512) {
            s_phase = 513;
            m_stateBits |= s_levelFlag;
            resumeProgress();
            loadPanels();
            s_levelStartTime = System.currentTimeMillis();
         }

         updatePanels();
         updateProgress();
         break;
      case 11:
         if (s_phase == 0 || s_phase == 512) {
            m_redrawBits |= 2;
            if (s_phase == 0) {
               startAbout();
            }

            s_phase = 513;
         }

         updateAbout();
         break;
      case 13:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            int[] items = s_continueItems;
            // Reads the save record to choose the menu: the resume menu when the saved level is
            // above 0, or else the new-game-only menu.
            saveData(false);
            if (s_savedLevel > 0) {
               items = s_resumeItems;
            } else {
               items = s_newGameItems;
            }

            MenuScreen.show(0, 0, 128, 160, items, false, true);
            loadPanels();
         }

         MenuScreen.update();
         updatePanels();
         break;
      case 14:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            startCredits();
         }

         updateCredits();
         updatePanels();
         break;
      case 15:
      case 23:
      case 24:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            MenuScreen.show(0, 0, 128, 160, s_confirmItems, false, false);
            loadPanels();
         }

         MenuScreen.update();
         updatePanels();
         break;
      case 16:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            MenuScreen.show(0, 0, 128, 160, s_overwriteItems, false, true);
            loadPanels();
         }

         MenuScreen.update();
         updatePanels();
         break;
      case 18:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            startFade();
         }

         updateFade();
         break;
      case 19:
         if (s_phase == 0 || s_phase == 512) {
            s_phase = 513;
            startScroll();
         }

         updateScroll();
         break;
      case 20:
         if (s_phase == 0) {
            // The cutscene sprite comes from entry 3 of resource /1 and is placed at the screen
            // centre (64, 80).
            openResource("/1");
            Sprite sprite = new Sprite();
            sprite.loadSprite(readResource(3), 0);
            closeResource();
            s_cutsceneAnimation = new SoundPlayer();
            s_cutsceneAnimation.setSprite(sprite);
            s_cutsceneAnimation.setPosition(64, 80);
            s_cutsceneAnimation.setSequence(4, 1);
            s_phase = 513;
         }

         // Panel keys are handled only after the animation has finished, so the left key cannot
         // leave the cutscene early.
         if (s_cutsceneAnimation.isFinished()) {
            updatePanels();
         }
         break;
      case 21:
         if (s_phase == 0) {
            // The ending screen loads its background and the two card layers, which leaveScreen
            // unloads again, and fixes the card at 96 by 80.
            m_bgImage = TextRenderer.loadImage("/47", 6);
            LevelManager.loadSprite(12);
            LevelManager.loadSprite(11);
            s_cardWidth = 96;
            s_cardHeight = 80;
            s_phase = 513;
         }

         updatePanels();
         break;
      case 22:
         if (s_phase == 0) {
            loadStats();
            s_phase = 513;
         }

         updatePanels();
         break;
      default:
         break;
      }

      SoundPlayer.updateSound();
   }

   /**
    * Switches to another screen. Input is cleared, leaveScreen tears down the old screen while
    * currentScreen still names it, m_prevScreen records the old screen, and the phase returns to 0
    * so the next update sets the new screen up. Callers that need a resume set s_phase to 512
    * after this returns.
    */
   public static final void setScreen(int screen) {
      clearInput();
      resetInput();
      leaveScreen(screen);
      s_phase = 0;
      m_prevScreen = currentScreen;
      currentScreen = screen;
      s_screenFrames = 0;
      // Entering the main menu starts the menu effect, the pause and loading screens stop the
      // music, and a level starts its own effect and timer.
      switch(currentScreen) {
      case 4:
         playEffect(1, 0);
         break;
      case 8:
      case 9:
         SoundPlayer.stopMusic();
         break;
      case 10:
         playEffect(LevelManager.getEffectId(), 0);
         LevelManager.resetLevelTimer();
         break;
      default:
         break;
      }

   }

   /**
    * Goes back to m_prevScreen with phase 512, so the target resumes instead of starting over.
    * Some targets are fixed first: options returns to the main menu, and while the level flag is
    * set, the message screen returns to pause and pause returns to the level. For example, from
    * pause 8 with the flag set, the target is 10, and phase 512 makes updateScreen call
    * resumeProgress.
    */
   private static final void returnToPrevScreen() {
      int phase = 512;
      if (currentScreen == 6) {
         m_prevScreen = 4;
      }

      if (currentScreen == 7 && (m_stateBits & s_levelFlag) != 0) {
         m_prevScreen = 8;
      }

      if (currentScreen == 8 && (m_stateBits & s_levelFlag) != 0) {
         m_prevScreen = 10;
      }

      setScreen(m_prevScreen);
      // The phase must be set after setScreen, which resets it to 0.
      s_phase = phase;
   }

   /**
    * Releases what the current screen holds before a switch to next. Some releases depend on which
    * screen comes next.
    */
   private static final void leaveScreen(int next) {
      switch(currentScreen) {
      // Leaving the splash reads the save record and begins the start-up load in mode 1. The load
      // ends on the language menu 1 when no record exists, because saveData then sets s_language
      // to -1; otherwise it ends on the sound menu 2.
      case 0:
         stopSplash();
         int target = 2;
         saveData(false);
         if (s_language == -1) {
            target = 1;
         }

         beginLoad(target, 1);
         break;
      case 2:
         MenuScreen.hide();
         break;
      case 3:
         stopTitle();
         break;
      case 7:
      case 11:
         TextRenderer.hideBubble();
         break;
      case 8:
      case 14:
      case 24:
         m_titleImage = null;
         m_bgImage = null;
         // Level resources are freed only when going back to the main menu.
         if (next == 4) {
            LevelManager.releaseResources();
            disableProgress();
         }
         break;
      case 10:
         // Pausing (8) or the end-of-level wipe (19) keeps the level loaded, and any other exit
         // frees it.
         if (next != 8 && next != 19) {
            LevelManager.releaseResources();
         }
         break;
      case 18:
         collectGarbage();
         break;
      case 19:
         stopScroll();
         // After the wipe, the level is freed only when the game goes to the main menu or to the
         // stats screen 22.
         if (next == 4 || next == 22) {
            LevelManager.releaseResources();
         }
         break;
      case 20:
         s_cutsceneAnimation = null;
         break;
      case 21:
         m_bgImage = null;
         LevelManager.unloadSprite(12);
         LevelManager.unloadSprite(11);
         break;
      case 22:
         LevelManager.unloadSprite(12);
         LevelManager.unloadSprite(11);
         s_statsImage = null;
         break;
      default:
         break;
      }

      // Screens 10 and 18 show no menu, so a menu still on display is hidden.
      switch(next) {
      case 10:
      case 18:
         MenuScreen.hide();
         break;
      default:
         break;
      }

   }

   /**
    * Records the start time for the 3-second splash, loads entry 0 of /47 and marks the splash
    * active.
    */
   private static final void startSplash() {
      s_splashStart = System.currentTimeMillis();
      s_splashImage = TextRenderer.loadImage("/47", 0);
      m_stateBits |= s_splashFlag;
   }

   private static final void stopSplash() {
      m_stateBits &= ~s_splashFlag;
      s_splashImage = null;
      TextRenderer.collectGarbage();
   }

   private static final void drawSplash(Graphics g) {
      if ((m_stateBits & s_splashFlag) == 0) {
         return;
      } else {
         // The splash image is centred on white, since -1 has all colour bits set. For example, an
         // image 100 wide is drawn at x = 14.
         g.setColor(-1);
         g.fillRect(0, 0, 128, 160);
         g.drawImage(s_splashImage, (128 - s_splashImage.getWidth()) / 2, (160 - s_splashImage.getHeight()) / 2, 0);
      }
   }

   private static final void updateSplash() {
      if ((m_stateBits & s_splashFlag) == 0) {
         return;
      } else {
         // After 3000 ms, setScreen(9) runs leaveScreen for the splash, which begins the start-up
         // load shown by the loading screen.
         if (System.currentTimeMillis() >= s_splashStart + 3000L) {
            setScreen(9);
         }

      }
   }

   /**
    * Prepares a load that ends on screen target, using mode 1 for the start-up load and mode 4 for
    * a level load. It does not switch screens itself, so callers follow it with a switch to the
    * loading screen 9.
    */
   private static final void beginLoad(int target, int mode) {
      s_loadTarget = target;
      initLoadSprites();
      s_loadMode = mode;
      s_loadProgress = 0;
      m_stateBits |= s_loadingFlag;
      m_redrawBits |= 8;
   }

   /**
    * Ends the loading state and returns the mode to idle. It calls onFrameChanged on each slot's
    * sprite before emptying the slot, then drops the shared background; this needs every slot to
    * be set, and updateLoad checks slot 0 before calling it.
    */
   private static final void endLoad() {
      m_stateBits &= ~s_loadingFlag;
      s_loadMode = s_noLoadMode;

      for(int i = 0; i < m_loadSprites.length; ++i) {
         m_loadSprites[i].sprite.onFrameChanged();
         m_loadSprites[i] = null;
      }

      m_bgImage = null;
      TextRenderer.collectGarbage();
   }

   /**
    * Builds the loading animation once, then rewinds it and centres it in the view. For example, a
    * frame 40 wide and 24 high gives x = 64 - 20 = 44 and y = (160 - 24) / 2 = 68.
    */
   private static final void initLoadSprites() {
      if (m_loadSprites[0] == null) {
         short[] frames = new short[]{7, 0, 0};
         m_loadSprites[0] = new MapEvent(frames);
      }

      m_loadSprites[0].setFrame(0);
      m_loadSprites[0].setAnimation(0, -1);
      m_loadSprites[0].targetX = (short)(64 - m_loadSprites[0].sprite.getFrameWidth(0) / 2);
      m_loadSprites[0].targetY = (short)((160 - m_loadSprites[0].sprite.getFrameHeight(0)) / 2);
      m_loadSprites[0].x = m_loadSprites[0].targetX;
      m_loadSprites[0].y = m_loadSprites[0].targetY;
      m_loadSprites[0].addFlags(256);
      if (m_bgImage == null) {
         m_bgImage = TextRenderer.loadImage("/47", 6);
      }

   }

   private static final void drawLoading(Graphics g) {
      if ((m_stateBits & s_loadingFlag) == 0) {
         return;
      }

      if (m_bgImage != null) {
         g.drawImage(m_bgImage, 0, 0, 0);
      }

      for(int i = 0; i < m_loadSprites.length; ++i) {
         if (m_loadSprites[i] != null) {
            m_loadSprites[i].render(g, 0, 0);
         }
      }

      // The caption is redrawn only while updateLoad keeps setting bit 8, which is until loading
      // finishes. With no language chosen yet, the literal fallback caption is used.
      if ((m_redrawBits & 8) != 0) {
         String text = "Loading";
         TextRenderer.setIndex(0);
         if (s_language != -1) {
            TextRenderer.setIndex(0);
            text = s_loadingTexts[s_language];
         }

         TextRenderer.drawText(text, g, 128, 64, 26, Graphics.HCENTER | Graphics.TOP);
         m_redrawBits &= ~8;
      }

   }

   /**
    * Advances the current load by one step per frame, and switches to s_loadTarget once progress
    * reaches 100.
    */
   private static final void updateLoad() {
      if ((m_stateBits & s_loadingFlag) == 0) {
         return;
      }

      switch(s_loadMode) {
      // The start-up load takes four frames. Progress 0 loads TextRenderer sprite 0 and moves to
      // 20, 20 loads the texts and moves to 30, and 30 loads data and six sounds and moves to 50.
      // At 50 the progress moves to 70, and the check below turns 70 into 100, so the switch
      // happens in that same fourth frame.
      case 1:
         if (0 <= s_loadProgress && s_loadProgress < 20) {
            if (!TextRenderer.isLoaded(0)) {
               TextRenderer.loadSprite(0);
            }

            s_loadProgress += 20;
         } else if (20 <= s_loadProgress && s_loadProgress < 30) {
            if (s_language != -1) {
               TextRenderer.loadTexts(s_language);
            } else {
               TextRenderer.loadTexts(0);
            }

            s_loadProgress += 10;
         } else if (30 <= s_loadProgress && s_loadProgress < 40) {
            try {
               BaseCanvas.setLoaded(true);
               loadData("/0");
               SoundPlayer.setVoices(6);
               SoundPlayer.loadSound("/49", 0);
               SoundPlayer.loadSound("/49", 1);
               SoundPlayer.loadSound("/49", 2);
               SoundPlayer.loadSound("/49", 3);
               SoundPlayer.loadSound("/49", 4);
               SoundPlayer.loadSound("/49", 5);
            } catch (Exception e) {
               // A failure while loading data or sounds is printed, and loading continues.
               e.printStackTrace();
            }

            s_loadProgress += 20;
         } else if (40 <= s_loadProgress && s_loadProgress < 60) {
            s_loadProgress += 20;
         }

         if (60 <= s_loadProgress && s_loadProgress < 100) {
            s_loadProgress = 100;
         }
         break;
      case 4:
         // Steps 7 and 9 are loaded after the switch, only when heading to screen 18.
         if (s_loadProgress == 0) {
            LevelManager.advanceTo(0);
         } else if (s_loadProgress >= 10 && s_loadProgress < 20) {
            LevelManager.advanceTo(1);
         } else if (s_loadProgress >= 20 && s_loadProgress < 30) {
            LevelManager.advanceTo(2);
         } else if (s_loadProgress >= 30 && s_loadProgress < 40) {
            LevelManager.advanceTo(3);
         } else if (s_loadProgress >= 40 && s_loadProgress < 50) {
            LevelManager.advanceTo(4);
         } else if (s_loadProgress >= 50 && s_loadProgress < 60) {
            LevelManager.advanceTo(5);
         } else if (s_loadProgress >= 60 && s_loadProgress < 70) {
            LevelManager.advanceTo(6);
         } else if (s_loadProgress >= 80 && s_loadProgress < 90) {
            LevelManager.advanceTo(8);
         }

         // Each frame adds 10, so progress 90 becomes 100 in the tenth frame and the switch below
         // happens in that same call. Progress values 70 and 90 call no step.
         s_loadProgress += 10;
         break;
      default:
         break;
      }

      // setScreen runs before endLoad, so the new screen starts at phase 0 and sets itself up on
      // the next update, after endLoad has dropped the loading background.
      if (s_loadProgress >= 100 && m_loadSprites[0] != null) {
         setScreen(s_loadTarget);
         endLoad();
         if (s_loadTarget == 18) {
            LevelManager.advanceTo(7);
            LevelManager.advanceTo(9);
         }

      } else {
         for(int i = 0; i < m_loadSprites.length; ++i) {
            if (m_loadSprites[i] != null) {
               m_loadSprites[i].update();
            }
         }

         // Requests a caption redraw on the next frame.
         m_redrawBits |= 8;
      }
   }

   /**
    * Loads entry 1 of /47 as the title image, starts TextRenderer timer 10 and requests that the
    * image be drawn.
    */
   private static final void startTitle() {
      m_titleImage = TextRenderer.loadImage("/47", 1);
      TextRenderer.setTimer(10, 0, 0);
      m_stateBits |= s_titleFlag;
      m_redrawBits |= 16;
   }

   private static final void stopTitle() {
      m_stateBits &= ~s_titleFlag;
      m_titleImage = null;
      TextRenderer.collectGarbage();
   }

   private static final void drawTitle(Graphics g) {
      if ((m_stateBits & s_titleFlag) == 0) {
         return;
      } else {
         TextRenderer.setClipRect(g, 0, 0, 128, 160);
         // The image is drawn only on request. A change of TextRenderer.blinkOn during
         // drawBlinking requests it again, so the next frame redraws the image as well.
         if ((m_redrawBits & 16) != 0) {
            g.drawImage(m_titleImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
         }

         m_redrawBits &= ~16;
         String text = TextRenderer.texts[13];
         if (m_altText) {
            text = TextRenderer.texts[14];
         }

         boolean blink = TextRenderer.blinkOn;
         TextRenderer.drawBlinking(g, text, 128, 64, 160 - TextRenderer.getSpriteHeight(0) / 8, Graphics.HCENTER | Graphics.BOTTOM);
         if (blink != TextRenderer.blinkOn) {
            m_redrawBits |= 16;
         }

      }
   }

   private static final void updateTitle() {
      if ((m_stateBits & s_titleFlag) == 0) {
         return;
      } else {
         // OK or back both lead to the main menu. Input is cleared again after setScreen so the
         // same press is not seen on the next screen.
         if (isOkPressed() || isBackPressed()) {
            setScreen(4);
            clearInput();
            resetInput();
         }

      }
   }

   /**
    * Handles the main menu by position in s_mainItems: 0 opens the new-game or resume menu 13 and
    * stops the music, 1 opens options 6, and 2 opens the confirm screen 15.
    */
   public static final void onMenuMain() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         setScreen(13);
         SoundPlayer.stopMusic();
         break;
      case 1:
         setScreen(6);
         break;
      case 2:
         setScreen(15);
         break;
      default:
         return;
      }

   }

   /**
    * Forwards the effect to SoundPlayer.play with the fixed arguments 0, 100 and 1 and the given
    * loop, and only while s_sndOn is true.
    */
   public static final void playEffect(int effect, int loop) {
      if (s_sndOn) {
         SoundPlayer.play(0, effect, loop, 100, 1);
      }

   }

   /**
    * Handles the first-start sound choice: index 0 (item 18) turns sound off and index 1 (item 17)
    * turns it on. Both go to the title screen 3, and with sound on the menu effect starts.
    */
   public static final void onMenuSound() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         s_sndOn = false;
         setScreen(3);
         break;
      case 1:
         s_sndOn = true;
         setScreen(3);
         playEffect(1, 0);
      }

   }

   /**
    * Handles options. Index 0 toggles sound and keeps the menu active so the screen stays; turning
    * sound on plays the menu effect and turning it off stops the music. Index 1 goes to the
    * language menu, 2 to the message screen and 3 to screen 11.
    */
   public static final void onMenuOptions() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         s_sndOn = !s_sndOn;
         if (s_sndOn) {
            playEffect(1, 0);
         } else {
            SoundPlayer.stopMusic();
         }

         MenuScreen.active = true;
         break;
      case 1:
         setScreen(1);
         break;
      case 2:
         setScreen(7);
         break;
      case 3:
         setScreen(11);
      }

   }

   public static final void onMenuLanguage() {
      // Matches by item id rather than by position: ids 4, 5 and 6 select languages 0, 1 and 2.
      switch(MenuScreen.getItemIds()[MenuScreen.selectedIndex]) {
      case 4:
         s_language = 0;
         break;
      case 5:
         s_language = 1;
         break;
      case 6:
         s_language = 2;
      }

      // The choice is saved and the texts are reloaded at once. The game returns to options if it
      // came from there; otherwise it goes on to the sound menu 2, as on first start.
      saveData(true);
      TextRenderer.loadTexts(s_language);
      if (m_prevScreen == 6) {
         setScreen(6);
      } else {
         setScreen(2);
      }

   }

   /**
    * Handles the pause menu: 0 returns to the level, and 1 to 3 open screens 23, 7 and 24 over the
    * level background.
    */
   public static final void onMenuPause() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         // Clearing the level flag and then setting phase 512 makes updateScreen take the resume
         // branch, which sets the flag again without showing the level name.
         m_stateBits &= ~s_levelFlag;
         setScreen(10);
         s_phase = 512;
         break;
      case 1:
         setScreen(23);
         // The background is set after setScreen because leaveScreen for screen 8 clears
         // m_bgImage.
         m_bgImage = LevelManager.backgroundImage;
         break;
      case 2:
         setScreen(7);
         m_bgImage = LevelManager.backgroundImage;
         break;
      case 3:
         setScreen(24);
         m_bgImage = LevelManager.backgroundImage;
      }

   }

   /**
    * Index 0 starts a new game: with a saved level above 0 the overwrite confirm 16 comes first,
    * otherwise the message screen 7, whose left key loads level 0. Index 1 loads the saved level
    * through the loading screen, using a level load that ends on the fade 18.
    */
   public static final void onMenuContinue() {
      if (MenuScreen.selectedIndex == 0) {
         if (s_savedLevel > 0) {
            setScreen(16);
         } else {
            setScreen(7);
         }
      } else if (MenuScreen.selectedIndex == 1) {
         LevelManager.setLevel(s_savedLevel);
         beginLoad(18, 4);
         setScreen(9);
      }

   }

   /**
    * Index 0 clears the level flag and re-enters screen 10 as a fresh entry, so its setup runs
    * again, including the level-name message. Index 1 goes to the main menu.
    */
   public static final void onMenuBack() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         m_stateBits &= ~s_levelFlag;
         setScreen(10);
         break;
      case 1:
         setScreen(4);
      }

   }

   /**
    * Index 0 returns to the previous screen. Index 1 goes to the message screen 7, whose left key
    * then starts level 0 because m_prevScreen is 16.
    */
   public static final void onMenuOverwriteConfirm() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         returnToPrevScreen();
         break;
      case 1:
         setScreen(7);
      }

   }

   /**
    * Index 1 moves to screen 5, which updateScreen turns into currentScreen -1.
    */
   public static final void onMenuExitConfirm() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         returnToPrevScreen();
         break;
      case 1:
         setScreen(5);
      }

   }

   /**
    * Index 1 goes to the main menu. When the screen being left is 8, 14 or 24, leaveScreen frees
    * the level resources for that move.
    */
   public static final void onMenuQuitConfirm() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         returnToPrevScreen();
         break;
      case 1:
         setScreen(4);
      }

   }

   /**
    * Index 1 starts the wipe screen 19, which then calls advanceLevel or shows the stats.
    */
   public static final void onMenuRestartConfirm() {
      switch(MenuScreen.selectedIndex) {
      case 0:
         returnToPrevScreen();
         break;
      case 1:
         setScreen(19);
      }

   }

   public static final void onMenuNoop() {
   }

   public static final void onMenuNoop2() {
   }

   /**
    * Loads the panel sprite from entry 2 of /1 on first use and places both panels by the size of
    * frame 6. For example, a frame 24 wide and 16 high puts the right panel at x 104 and both
    * panels at y 144. It also requests a repaint and lets updatePanels and drawPanels act.
    */
   private static final void loadPanels() {
      if (s_panelSprite == null) {
         s_panelSprite = new Sprite();
         openResource("/1");
         s_panelSprite.loadSprite(readResource(2), 0);
         closeResource();
      }

      s_panelWidth = s_panelSprite.getFrameWidth(6);
      s_panelHeight = s_panelSprite.getFrameHeight(6);
      s_rightPanelX = 128 - s_panelWidth;
      s_panelY = 160 - s_panelHeight;
      m_panelsNeedRedraw = true;
      s_panelsReady = true;
   }

   /**
    * Returns the sprite frame for a panel kind, where the pressed frame is the released frame plus
    * 1. Kinds 0, 1, 2 and 4 use the same frames on both sides, while kind 3 uses 6 and 7 on the
    * left but 8 and 9 on the right. Any other kind gives frame 0.
    */
   private static final int panelFrame(boolean left, boolean pressed) {
      if (left) {
         switch(s_leftPanel) {
         case 0:
            if (pressed) {
               return 3;
            }

            return 2;
         case 1:
            if (pressed) {
               return 5;
            }

            return 4;
         case 2:
            if (pressed) {
               return 1;
            }

            return 0;
         case 3:
            if (pressed) {
               return 7;
            }

            return 6;
         case 4:
            if (pressed) {
               return 11;
            }

            return 10;
         }
      } else {
         switch(s_rightPanel) {
         case 0:
            if (pressed) {
               return 3;
            }

            return 2;
         case 1:
            if (pressed) {
               return 5;
            }

            return 4;
         case 2:
            if (pressed) {
               return 1;
            }

            return 0;
         case 3:
            if (pressed) {
               return 9;
            }

            return 8;
         case 4:
            if (pressed) {
               return 11;
            }

            return 10;
         }
      }

      return 0;
   }

   /**
    * Sets which kind goes in each corner, and paints both panels when a repaint is pending. Some
    * pairs are swapped first: (1, -1) becomes left -1 and right 1, and (-1, 0) becomes left 0 and
    * right -1. The pairs (0, -1), (0, 1), (2, 4) and (-1, 3) keep their order.
    */
   private static final void drawPanels(Graphics g, int left, int right) {
      if ((left != 1 && left != -1 && left != 2
         || right != 0 && right != -1 && right != 2)
         && (left != 0 && left != -1 && left != 2
            || right != 1 && right != -1 && right != 2)) {
         s_leftPanel = left;
         s_rightPanel = right;
      } else if (left != 1 && right != 2 && right != 0) {
         s_leftPanel = left;
         s_rightPanel = right;
      } else {
         s_leftPanel = right;
         s_rightPanel = left;
      }

      // Panels are repainted only when a redraw is flagged and loadPanels has run. Clearing
      // the flag makes later frames skip the repaint until a touch or screen change sets it again.
      if (m_panelsNeedRedraw && s_panelsReady) {
         m_panelsNeedRedraw = false;
         TextRenderer.setIndex(0);
         if (s_leftPanel != -1) {
            TextRenderer.setClipRect(g, 0, s_panelY, s_panelWidth, s_panelHeight);
            int frame = panelFrame(true, s_leftPressed);
            int width = s_panelSprite.getFrameWidth(frame);
            // Each frame is centred horizontally inside its panel box. For example, a frame 20
            // wide in a 24-wide box is offset by 2.
            s_panelSprite.drawFrameSimple(g, frame, 0 + (s_panelWidth - width) / 2, s_panelY, 0);
         }

         if (s_rightPanel != -1) {
            TextRenderer.setClipRect(g, s_rightPanelX, s_panelY, s_panelWidth, s_panelHeight);
            int frame = panelFrame(false, s_rightPressed);
            int width = s_panelSprite.getFrameWidth(frame);
            s_panelSprite.drawFrameSimple(g, frame, s_rightPanelX + (s_panelWidth - width) / 2, s_panelY, 0);
         }
      }

   }

   /**
    * Turns taps into soft-key codes, then handles key 19 (right soft key) as back and key 18 (left
    * soft key) as select or confirm for the current screen. Input is cleared after either key, so
    * one press acts only once.
    */
   private static final void updatePanels() {
      if (!s_panelsReady) {
         return;
      } else {
         handlePanelTouch();
         // On back, options, the message screen, the confirm screens 23 and 24 and screen 11
         // return to the previous screen, and the language menu does so only when reached from
         // options. Other menus go to the main menu, or to screen 13 from the overwrite confirm.
         // In a level that is not cleared, back calls LevelManager.onStopEvent.
         if (isKeyDown(19)) {
            switch(currentScreen) {
            case 1:
               if (m_prevScreen == 6) {
                  returnToPrevScreen();
               }
               break;
            case 6:
               returnToPrevScreen();
               break;
            case 7:
            case 23:
            case 24:
               returnToPrevScreen();
               break;
            case 10:
               if (!LevelManager.allEnemiesDefeated()) {
                  LevelManager.onStopEvent();
               }
               break;
            case 11:
               returnToPrevScreen();
               break;
            case 13:
               setScreen(4);
               break;
            case 14:
               setScreen(4);
               break;
            case 15:
               setScreen(4);
               break;
            case 16:
               setScreen(13);
               break;
            case 17:
               setScreen(4);
               break;
            default:
               break;
            }

            clearInput();
         } else if (isKeyDown(18)) {
            switch(currentScreen) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 13:
            case 15:
            case 16:
            case 17:
            case 23:
            case 24:
               // On menu screens, the left key sets MenuScreen.pendingSelect for the highlighted
               // item.
               MenuScreen.pendingSelect = true;
               break;
            case 7:
               // The message screen starts a new game from level 0 only when it was reached from
               // screen 13 or 16. The save is written before the level load begins.
               if (m_prevScreen == 13 || m_prevScreen == 16) {
                  LevelManager.setLevel(0);
                  saveData(true);
                  beginLoad(18, 4);
                  setScreen(9);
               }
               break;
            case 10:
               // During play, the left key opens the pause screen, unless isMessageHidden returns
               // true, in which case it turns the message page.
               if (!LevelManager.allEnemiesDefeated()) {
                  if (!LevelManager.isMessageHidden()) {
                     setScreen(8);
                  } else {
                     LevelManager.advanceMessage();
                  }
               }
               break;
            case 14:
               // The ending screen uses LevelManager.phase. An outcome of 3 returns to the main
               // menu, and an outcome of 2 restarts from level 0.
               if (LevelManager.phase == 3) {
                  setScreen(4);
               } else if (LevelManager.phase == 2 && LevelManager.level >= 0) {
                  LevelManager.setLevel(0);
                  saveData(true);
                  beginLoad(10, 4);
                  setScreen(9);
               }
               break;
            case 20:
            case 21:
               setScreen(4);
               break;
            case 22:
               // On the stats screen, the left key moves on through advanceLevel.
               advanceLevel();
               break;
            default:
               break;
            }

            clearInput();
         }

      }
   }

   /**
    * Hovering over a panel shows it pressed. A tap sends a soft key code through
    * canvas.keyReleased, -6 for the left panel and -7 for the right, then resets input. The left
    * panel is checked first, and a pointer over it ends the method, so the right panel is not
    * tested in that frame.
    */
   private static final void handlePanelTouch() {
      if (s_leftPanel != -1) {
         if (isPointerOver(0, s_panelY, s_panelWidth, s_panelHeight)) {
            s_leftPressed = true;
            s_rightPressed = false;
            m_panelsNeedRedraw = true;
            return;
         }

         // Each path through here requests a panel repaint, so a repaint is requested every frame
         // the left panel is set.
         s_leftPressed = false;
         s_rightPressed = false;
         m_panelsNeedRedraw = true;
         if (wasTapped(0, s_panelY, s_panelWidth, s_panelHeight)) {
            s_leftPressed = false;
            s_rightPressed = false;
            m_panelsNeedRedraw = true;
            canvas.keyReleased(-6);
            resetInput();
            return;
         }
      }

      if (s_rightPanel != -1) {
         if (isPointerOver(s_rightPanelX, s_panelY, s_panelWidth, s_panelHeight)) {
            s_leftPressed = false;
            s_rightPressed = true;
            m_panelsNeedRedraw = true;
         } else {
            s_leftPressed = false;
            s_rightPressed = false;
            m_panelsNeedRedraw = true;
         }

         if (wasTapped(s_rightPanelX, s_panelY, s_panelWidth, s_panelHeight)) {
            s_leftPressed = false;
            s_rightPressed = false;
            m_panelsNeedRedraw = true;
            canvas.keyReleased(-7);
            resetInput();
            return;
         }
      }

   }

   /**
    * Enters the message screen. It sets the flags, picks title text 1 and body 27 (or 28 with
    * m_altText), passes the body to TextRenderer.drawHint with 106, and loads the panels and the
    * background if none is set.
    */
   private static final void startMessage() {
      m_stateBits |= s_messageFlag;
      m_redrawBits |= 32;
      if (m_prevScreen == 8) {
         s_messageTitle = TextRenderer.texts[1];
         s_messageText = TextRenderer.texts[27];
      } else {
         s_messageTitle = TextRenderer.texts[1];
         s_messageText = TextRenderer.texts[27];
      }

      if (m_altText) {
         s_messageText = TextRenderer.texts[28];
      }

      TextRenderer.drawHint(s_messageText, 106);
      loadPanels();
      if (m_bgImage == null) {
         m_bgImage = TextRenderer.loadImage("/47", 6);
      }
   }

   private static final void drawMessage(Graphics g) {
      if ((m_stateBits & s_messageFlag) == 0) {
         return;
      }
      // The background is drawn only when requested, then the title, and then the text bubble over
      // that background when tickBubble returns true.
      if ((m_redrawBits & 32) != 0) {
         g.drawImage(m_bgImage, 0, 0, 0);
         m_redrawBits &= ~32;
      }

      TextRenderer.setIndex(0);
      TextRenderer.drawText(s_messageTitle, g, 128, 64, 5, Graphics.HCENTER | Graphics.TOP);
      if (TextRenderer.tickBubble()) {
         TextRenderer.drawBubble(g, m_bgImage, 0);
      }

      // When reached from 13 or 16, the left panel of kind 0 starts the game. Otherwise (1, -1)
      // becomes a right panel of kind 1 for going back.
      if (m_prevScreen == 13 || m_prevScreen == 16) {
         drawPanels(g, 0, -1);
      } else {
         drawPanels(g, 1, -1);
      }

   }

   private static final void updateMessage() {
      if ((m_stateBits & s_messageFlag) == 0) {
         return;
      } else {
         updatePanels();
      }
   }

   /**
    * Builds the text for screen 11: text 21 with the app's MIDlet-Version property in place of the
    * {_V_} marker, upper-cased. If a fixed token in the text measures 112 or more in the current
    * font, it is broken over three lines before going to drawHint.
    */
   private static final void startAbout() {
      m_stateBits |= s_aboutFlag;
      m_redrawBits |= 2;
      loadPanels();
      if (m_bgImage == null) {
         m_bgImage = TextRenderer.loadImage("/47", 6);
      }
      String text = TextRenderer.replaceFirst(TextRenderer.getText(21), "{_V_}", AeroMonkeyMIDlet.instance.getAppProperty("MIDlet-Version")).toUpperCase();
      TextRenderer.setIndex(0);
      if (TextRenderer.measureText("WWW.STUDIO.EXAMPLE") >= 112) {
         text = TextRenderer.replaceFirst(text, "WWW.STUDIO.EXAMPLE", "WWW.\nSTUDIO\n.EXAMPLE");
      }

      TextRenderer.drawHint(text, 106);
   }

   private static final void drawAbout(Graphics g) {
      if ((m_stateBits & s_aboutFlag) == 0) {
         return;
      }
      if ((m_redrawBits & 2) != 0) {
         g.drawImage(m_bgImage, 0, 0, 0);
         m_redrawBits &= ~2;
      }

      TextRenderer.setIndex(0);
      TextRenderer.drawText(TextRenderer.getText(20), g, 128, 64, 5, Graphics.HCENTER | Graphics.TOP);
      if (TextRenderer.tickBubble()) {
         TextRenderer.drawBubble(g, m_bgImage, 0);
      }

      // drawPanels swaps (1, -1) into a right back panel, which updatePanels handles.
      drawPanels(g, 1, -1);
   }

   private static final void updateAbout() {
      if ((m_stateBits & s_aboutFlag) == 0) {
         return;
      } else {
         updatePanels();
      }
   }

   /**
    * Prepares the fade into a level. It draws the level into the buffer and covers it with black
    * except for a centred window one tile in size, with the level number (level + 1) drawn over
    * it. For example, 16 by 16 tiles leave bars 56 wide at the left and right and 72 high at the
    * top and bottom.
    */
   public static void startFade() {
      m_panelsNeedRedraw = true;
      s_fadeWidth = LevelManager.tileWidth;
      s_fadeHeight = LevelManager.tileHeight;
      LevelManager.drawLevel(buffer, false);
      buffer.setClip(0, 0, 128, 160);
      buffer.setColor(0);
      buffer.fillRect(0, 0, 128, (160 - s_fadeHeight) / 2);
      buffer.fillRect(0, (160 + s_fadeHeight) / 2, 128, (160 - s_fadeHeight) / 2);
      buffer.fillRect(0, 0, (128 - s_fadeWidth) / 2, 160);
      buffer.fillRect((128 + s_fadeWidth) / 2, 0, (128 - s_fadeWidth) / 2, 160);
      TextRenderer.setIndex(0);
      TextRenderer.drawText(TextRenderer.getText(34) + " " + (LevelManager.level + 1), buffer, 128, 64, TextRenderer.getCurrentSpriteHeight(), Graphics.HCENTER | Graphics.TOP);
      s_fadeDelay = 0;
   }

   /**
    * Waits until drawFade has counted past 40, then widens the window by 12 and heightens it by 16
    * each frame. Once the width reaches 128, the level starts. From a 16-wide tile the width runs
    * 16, 28, ... 124, 136, so the switch comes on the tenth growing frame.
    */
   public static void updateFade() {
      if (s_fadeDelay <= 40) {
         return;
      }

      s_fadeWidth += 12;
      s_fadeHeight += 16;
      if (s_fadeWidth >= 128) {
         setScreen(10);
      }

   }

   /**
    * drawFade does the hold count: the first 41 calls only increment s_fadeDelay and leave the
    * buffer as startFade drew it.
    */
   public static void drawFade(Graphics g) {
      if (s_fadeDelay <= 40) {
         ++s_fadeDelay;
         return;
      }

      LevelManager.drawLevel(buffer, false);
      buffer.setClip(0, 0, 128, 160);
      buffer.setColor(0);
      buffer.fillRect(0, 0, 128, (160 - s_fadeHeight) / 2);
      buffer.fillRect(0, (160 + s_fadeHeight) / 2, 128, (160 - s_fadeHeight) / 2);
      buffer.fillRect(0, 0, (128 - s_fadeWidth) / 2, 160);
      buffer.fillRect((128 + s_fadeWidth) / 2, 0, (128 - s_fadeWidth) / 2, 160);
      TextRenderer.setIndex(0);
      TextRenderer.drawText(TextRenderer.getText(34) + " " + (LevelManager.level + 1), buffer, 128, 64, TextRenderer.getCurrentSpriteHeight(), Graphics.HCENTER | Graphics.TOP);
   }

   public static void collectGarbage() {
      System.gc();
   }

   /**
    * Draws the level once into the buffer as the base for the stripe wipe.
    */
   public static void startScroll() {
      m_panelsNeedRedraw = true;
      s_scrollWidth = 0;
      LevelManager.drawLevel(buffer, true);
   }

   /**
    * Once the stripes are wider than 12, the game moves on: through advanceLevel while the level
    * is not cleared, or to stats 22 when every enemy is defeated. Widths grow 0, 2, ... 14, so
    * this happens after seven draws.
    */
   public static void updateScroll() {
      m_panelsNeedRedraw = true;
      if (s_scrollWidth > 12) {
         if (!LevelManager.allEnemiesDefeated()) {
            advanceLevel();
         } else {
            setScreen(22);
         }
      }

   }

   public static void drawScroll(Graphics g) {
      int step = 12;
      g.setColor(0);

      // Ten stripes start at x 0, 12, ..., 108, each s_scrollWidth wide.
      for(int i = 0; i < 10; ++i) {
         g.fillRect(i * step, 0, s_scrollWidth, 160);
      }

      s_scrollWidth += 2;
   }

   public static void stopScroll() {
   }

   /**
    * The credits use a one-slot sprite array, created empty here, and the shared background image.
    */
   public static void startCredits() {
      s_creditSprites = new MapEvent[1];
      m_bgImage = TextRenderer.loadImage("/47", 6);
   }

   public static void updateCredits() {
      for(int i = 0; i < s_creditSprites.length; ++i) {
         if (s_creditSprites[i] != null) {
            s_creditSprites[i].update();
         }
      }

   }

   public static void drawCredits(Graphics g) {
      if (m_bgImage != null) {
         g.drawImage(m_bgImage, 0, 0, 0);
      }

      for(int i = 0; i < s_creditSprites.length; ++i) {
         if (s_creditSprites[i] != null) {
            s_creditSprites[i].render(g, 0, 0);
         }
      }

   }

   private static final void enableProgress() {
      m_stateBits |= s_levelFlag;
   }

   /**
    * Leaving play for the main menu clears the level flag and calls TextRenderer.collectGarbage.
    */
   private static final void disableProgress() {
      m_stateBits &= ~s_levelFlag;
      TextRenderer.collectGarbage();
   }

   private static final void resumeProgress() {
      m_stateBits |= s_levelFlag;
   }

   /**
    * Draws the level, then a centred result text: text 33 when LevelManager reports game over, or
    * text 35 for up to 3000 ms after the level is cleared.
    */
   private static final void drawProgress(Graphics g) {
      if ((m_stateBits & s_levelFlag) == 0) {
         return;
      } else {
         LevelManager.drawLevel(g, true);
         if (LevelManager.isGameOver()) {
            TextRenderer.setIndex(0);
            TextRenderer.drawText(TextRenderer.getText(33), g, 128, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
         } else if (LevelManager.allEnemiesDefeated() && System.currentTimeMillis() - s_levelEndTime <= 3000L) {
            TextRenderer.setIndex(0);
            TextRenderer.drawText(TextRenderer.getText(35), g, 128, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
         }

      }
   }

   /**
    * Loads the two card layers if they are absent, and the background frame the current level
    * uses. The card becomes 102 by 80 only when layer 12 had to be loaded here.
    */
   private static final void loadStats() {
      if (LevelManager.layers[12] == null) {
         LevelManager.loadSprite(12);
         s_cardWidth = 102;
         s_cardHeight = 80;
      }

      if (LevelManager.layers[11] == null) {
         LevelManager.loadSprite(11);
      }

      s_statsImage = TextRenderer.loadImage("/47", LevelManager.backgroundFrames[LevelManager.backgroundIndex]);
   }

   private static final void drawStats(Graphics g) {
      int left = 8;
      int top = 32;
      TextRenderer.setIndex(0);
      // Builds three lines: the score gained in this level (score minus savedScore), the time as
      // mm:ss, and combos over enemyStart. Language index 1 puts a space before each colon. For
      // example, elapsedSeconds 125 gives 02:05.
      String text = TextRenderer.getText(36) + (s_language == 1 ? " " : "") + ": " + (LevelManager.score - LevelManager.savedScore);
      text = text + "\n\n" + TextRenderer.getText(37) + (s_language == 1 ? " " : "") + ": " + (LevelManager.elapsedSeconds / 60 < 10 ? "0" : "") + LevelManager.elapsedSeconds / 60 + ":" + (LevelManager.elapsedSeconds % 60 < 10 ? "0" : "") + LevelManager.elapsedSeconds % 60;
      text = text + "\n\n" + TextRenderer.getText(38) + (s_language == 1 ? " " : "") + ": \n" + LevelManager.comboTotal + " / " + LevelManager.enemyStart;
      g.drawImage(s_statsImage, 0, 0, 0);
      TextRenderer.drawCard(g, text, "", left, top, s_cardWidth, s_cardHeight, s_cardWidth / 10);
      // The icon sits at five sixths of the card width and two fifths of its height. For example,
      // a 102 by 80 card at (8, 32) puts it at (93, 64).
      LevelManager.layers[11].drawFrameSimple(g, 0, left + s_cardWidth * 5 / 6, top + s_cardHeight * 2 / 5, 0);
   }

   private static final void advanceLevel() {
      // With the lives gone the level starts again through the fade. Once every rescue is
      // delivered, the game goes to the next level or, after the last one, to the end screen. A
      // paused level goes to the cutscene.
      if (LevelManager.isGameOver() && !LevelManager.isPaused()) {
         LevelManager.restartLevel();
         setScreen(18);
      } else if (LevelManager.allEnemiesDefeated()) {
         // A next level exists while level + 1 is below the number of level paths. The score
         // baseline and the totals are updated before saveData, so the record holds the new level,
         // and then a level load ending on the fade 18 starts. After the last level, screen 21
         // follows.
         if (LevelManager.level + 1 < LevelManager.levelPaths.length) {
            LevelManager.setLevel(LevelManager.level + 1);
            LevelManager.savedScore = LevelManager.score;
            s_totalMoves += LevelManager.comboTotal;
            s_totalTime += LevelManager.elapsedSeconds;
            saveData(true);
            beginLoad(18, 4);
            setScreen(9);
         } else {
            setScreen(21);
         }
      } else if (LevelManager.isPaused()) {
         setScreen(20);
      } else {
         LevelManager.restartLevel();
         setScreen(18);
      }

   }

   /**
    * Runs play while the level is neither lost nor cleared, turning the pointer into direction
    * keys first. s_levelEndTime is refreshed on every running frame, so once play stops it holds
    * the time of the last running frame, and after 3000 ms the wipe 19 follows.
    */
   private static final void updateProgress() {
      if ((m_stateBits & s_levelFlag) == 0) {
         return;
      } else {
         if (!LevelManager.isGameOver() && !LevelManager.allEnemiesDefeated()) {
            steerToward();
            LevelManager.update();
            s_levelEndTime = System.currentTimeMillis();
            // While a message is up, key 5 or key 11 turns its page, as the left soft key does.
            if (LevelManager.isMessageHidden() && (isKeyDown(5) || isKeyDown(11))) {
               LevelManager.advanceMessage();
            }
         } else if (System.currentTimeMillis() - s_levelEndTime > 3000L) {
            setScreen(19);
         }

      }
   }

   /**
    * With save true, writes settings and progress into s_saveBuffer and stores it as a single
    * record, adding it when the store is empty and replacing record 1 otherwise. With save false,
    * reads record 1 back into the fields; if the store holds no record, it only sets s_language to
    * -1 and returns.
    */
   public static void saveData(boolean save) {
      RecordStore store = null;
      if (save) {
         writeByte(s_saveBuffer, 0, (byte)(s_sndOn ? 1 : 0));
         writeByte(s_saveBuffer, 1, (byte)s_language);
         writeInt(s_saveBuffer, 2, LevelManager.savedScore);
         writeInt(s_saveBuffer, 6, s_totalMoves);
         writeInt(s_saveBuffer, 10, s_totalTime);
         writeByte(s_saveBuffer, 15, (byte)LevelManager.level);
      }

      try {
         store = RecordStore.openRecordStore("/aero_monkey.sav", true);
         if (store.getNumRecords() <= 0) {
            if (!save) {
               store.closeRecordStore();
               s_language = -1;
               return;
            }

            store.addRecord(s_saveBuffer, 0, 16);
         } else if (save) {
            store.setRecord(1, s_saveBuffer, 0, 16);
         } else {
            // Record id 1 is the id that the record store gives to the first record added to a new
            // store.
            store.getRecord(1, s_saveBuffer, 0);
         }

         store.closeRecordStore();
         store = null;
      } catch (Exception e) {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception ignored) {
            }
         }
      }

      if (!save) {
         s_language = readByte(s_saveBuffer, 1);
         LevelManager.savedScore = readInt(s_saveBuffer, 2);
         s_savedLevel = readByte(s_saveBuffer, 15);
         s_totalMoves = readInt(s_saveBuffer, 6);
         s_totalTime = readInt(s_saveBuffer, 10);
      }

   }

   private static final void releaseDirectionKeys() {
      AeroMonkeyMIDlet.game.keyReleased(Canvas.LEFT);
      AeroMonkeyMIDlet.game.keyReleased(Canvas.RIGHT);
      AeroMonkeyMIDlet.game.keyReleased(Canvas.UP);
      AeroMonkeyMIDlet.game.keyReleased(Canvas.DOWN);
   }

   /**
    * Turns a pointer position into one held direction key. The pointer is shifted by the camera
    * and snapped down to the tile grid, then compared with the player's target along the axis with
    * the larger distance, with ties going to the horizontal axis. For example, tile width 16,
    * pointerX 40 and cameraX 100 give 140 / 16 * 16 = 128.
    */
   public static void steerToward() {
      if (pointerY >= 0 && pointerX >= 0) {
         int tileX = (pointerX + LevelManager.cameraX) / LevelManager.tileWidth * LevelManager.tileWidth;
         int tileY = (pointerY + LevelManager.cameraY) / LevelManager.tileHeight * LevelManager.tileHeight;
         int playerX = LevelManager.player.targetX;
         int playerY = LevelManager.player.targetY;
         boolean vertical;
         if (Math.abs(tileY - playerY) > Math.abs(tileX - playerX)) {
            vertical = true;
         } else {
            vertical = false;
         }

         // -99 means the pointer is already on the player's tile, so no direction is pressed.
         int key = -99;
         if (tileY < playerY && vertical) {
            key = Canvas.UP;
         } else if (tileY > playerY && vertical) {
            key = Canvas.DOWN;
         } else if (tileX < playerX) {
            key = Canvas.LEFT;
         } else if (tileX > playerX) {
            key = Canvas.RIGHT;
         }

         if (key != -99) {
            // The other directions are released first, so only one is held at a time.
            releaseDirectionKeys();
            AeroMonkeyMIDlet.game.keyPressed(key);
         } else {
            clearInput();
         }

         if (pointerDown) {
            resetInput();
            if (key == Canvas.FIRE) {
               AeroMonkeyMIDlet.game.keyReleased(key);
            } else {
               clearInput();
            }
         }

      }
   }

   /**
    * Redraws the cutscene on black with text 40 while the animation runs, advancing it once per
    * draw. After it finishes, only the panels are drawn, except for one full redraw when the
    * screen returns with phase 512.
    */
   public static void drawCutscene(Graphics g) {
      if (!s_cutsceneAnimation.isFinished() || s_phase == 512) {
         s_phase = 513;
         g.setColor(0);
         g.setClip(0, 0, 128, 160);
         g.fillRect(0, 0, 128, 160);
         s_cutsceneAnimation.prepare();
         TextRenderer.setIndex(0);
         TextRenderer.drawText(TextRenderer.getText(40), g, 128, 64, 40, Graphics.HCENTER | Graphics.VCENTER);
         m_panelsNeedRedraw = true;
         if (!s_cutsceneAnimation.isFinished()) {
            s_cutsceneAnimation.advance();
         }
      }

      drawPanels(g, 0, -1);
   }

   /**
    * Draws the ending card: the background, text 41 as the card's second text argument, and the
    * icon from layer 11 placed as on the stats card.
    */
   public static void drawGameOver(Graphics g) {
      g.setClip(0, 0, 128, 160);
      if (m_bgImage != null) {
         g.drawImage(m_bgImage, 0, 0, 0);
      }

      int left = 8;
      int top = 32;
      TextRenderer.setIndex(0);
      TextRenderer.drawCard(g, "", TextRenderer.getText(41), left, top, s_cardWidth, s_cardHeight, s_cardWidth / 10);
      LevelManager.layers[11].drawFrameSimple(g, 0, left + s_cardWidth * 5 / 6, top + s_cardHeight * 2 / 5, 0);
      drawPanels(g, 0, -1);
   }

   /**
    * Levels 0 to 3 have names (texts 43 to 46), and any other level gives an empty string, which
    * makes updateScreen skip the level-name message.
    */
   public static final String levelName() {
      switch(LevelManager.level) {
      case 0:
         return TextRenderer.getText(43);
      case 1:
         return TextRenderer.getText(44);
      case 2:
         return TextRenderer.getText(45);
      case 3:
         return TextRenderer.getText(46);
      default:
         return "";
      }
   }
}
