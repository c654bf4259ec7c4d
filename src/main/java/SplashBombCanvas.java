/*
 * Runs a small puzzle game on one full-screen MIDP canvas with a 6 by 6 board of cells, each
 * holding 0 to 4. A shot adds one to the selected cell, and a cell pushed past 4 bursts into four
 * pieces that fly outward, feed the cells they reach and can set off further bursts in a chain. A
 * single integer, screenState, decides what run, keyPressed and paint do, so the prompt, splash,
 * loading, menu, options, score, name entry, instructions and play screens are cases in those
 * switches. run re-queues itself with callSerially about every 40 ms and drives the timers and the
 * chain, the key handlers set flags or change state, and paint draws whatever the state asks for.
 * Settings, high scores and one saved game live in record stores "A", "B" and "C", sound uses
 * MMAPI players, and scores can be sent over HTTP on a background thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so Display.callSerially can run the frame loop in step with key and paint
 * events, and PlayerListener so the effect player reports when it starts and reaches the end of
 * its media.
 */
public final class SplashBombCanvas extends GameCanvas implements Runnable, PlayerListener {
   /**
    * Public and static, so it outlives the canvas. State 1 nulls it and reloads it from "/s.png"
    * before the loading state, and the background, splash and loading screens draw it centered at
    * (88, 102), the middle of the 176 by 204 area that all drawing here assumes.
    */
   public static Image splashImage;
   private static Random random;
   /**
    * Shared scratch buffer for digit strings, soft-key labels and the player name.
    * loadTextResource also leaves the whole decoded instructions text in it, so the wrap code
    * reads it straight after that call, before anything else resets it.
    */
   private static StringBuffer textBuffer;
   /**
    * Slot n holds "/n.png" as loaded in state 16, and a slot whose load failed stays null. Slot 0
    * is the digit strip read by drawDigits and layoutBoard, 9 and 10 are status band icons, and
    * the others feed the sprites that layoutBoard builds.
    */
   private Image[] images = new Image[15];
   /**
    * Progress of the image loop in state 16; paint turns the pair into the width of the loading
    * bar.
    */
   private int loadTotal = 0;
   private int loadIndex = 0;
   /**
    * Small system font that paint sets on each call; fontHeight is its baseline plus 2, and most
    * panels use fontHeight + 1 as their row height.
    */
   private static Font font;
   private static int fontHeight;
   /**
    * Selects the screen. The same numbers are switched on in run, keyPressed and paint, so a new
    * state needs a case in each of them that should react to it; 0 is set just before quitting.
    */
   private static int screenState;
   /**
    * Milliseconds left on the timed states 1 and 16. run takes 40 off per frame, so 3000 lasts 75
    * frames, and fire sets it to 0 to skip ahead.
    */
   private static int stateTimer;
   /**
    * Time the last full frame finished; run defers itself until 40 ms have passed since then.
    */
   private static long lastFrameTime;
   /**
    * Press flags rebuilt by updateKeyFlags from the key code and lastGameAction. They are true
    * only while keyDown is set, and resetKeysAndRepaint clears them once a press has been handled.
    */
   private static boolean leftSoftPressed;
   private static boolean rightSoftPressed;
   private static boolean firePressed;
   private static boolean leftPressed;
   private static boolean rightPressed;
   private static boolean upPressed;
   private static boolean downPressed;
   /**
    * Left edge of the centered panels and twice that edge. drawBackground sets them to 35 and 70,
    * giving panels 106 pixels wide and centered on x 88; screens that do not call drawBackground
    * keep the last values.
    */
   private int panelX;
   private int panelInset;
   /**
    * Name entry state: the index 0 to 5 being edited and six characters, each a to z, 0 to 9 or a
    * space. The constructor fills them with 'a', and they keep their last values from one entry to
    * the next.
    */
   private int nameCursor;
   private char[] nameChars;
   /**
    * Blink counter for the eyes on the cursor cell: spriteFrame counts up once per drawn frame to
    * spriteFrameLimit, then resets and a new limit of 20 to 49 is drawn at random.
    */
   private int spriteFrame;
   private int spriteFrameLimit;
   /**
    * Audio and vibration settings, stored in record store "A" in this field order after
    * settingsVersion. Volumes are percentages changed in steps of 5.
    */
   private static boolean sfxEnabled;
   private static byte sfxVolume;
   private static boolean musicEnabled;
   private static byte musicVolume;
   private static boolean vibrateEnabled;
   /**
    * Store handles held in fields while a store is open; the methods that open them close them
    * again before returning.
    */
   private static RecordStore settingsStore;
   private static RecordStore saveStore;
   /**
    * Parallel high score lists in which index i of each belongs to the same entry, so every add,
    * swap and removal is done on both. sortScores keeps them in descending order and at most five
    * long.
    */
   private Vector playerNames;
   private Vector playerScores;
   /**
    * Last name confirmed on the name entry screen, six characters as typed.
    */
   private static String playerName;
   /**
    * Priority and id of the effect last started. A playing effect blocks any request of equal or
    * lower priority, and -1 means no effect has been loaded yet.
    */
   private int soundPriority;
   private int soundId;
   /**
    * One player reused for effects; sfxPlaying follows its STARTED and END_OF_MEDIA events through
    * playerUpdate.
    */
   private Player sfxPlayer;
   private boolean sfxPlaying;
   /**
    * Looping MIDI player, null while no music is loaded; stopMusic deallocates and drops it.
    */
   private Player musicPlayer;
   /**
    * True while submitScore runs on its thread. It blocks a second submission, and in state 9
    * paint swaps the soft keys for a status bar.
    */
   private boolean submitting;
   /**
    * Built by layoutBoard and dropped by releaseSprites; drawGame needs it non-null. Index n for 1
    * to 4 draws a cell of value n, 5 and 6 a bursting piece before and after its waiting frame, 7
    * the flying pieces with one frame per direction, 8 the eyes, and 11 to 14 the chain banner.
    */
   private Sprite[] sprites;
   /**
    * Set after the first pass through the loading loop, so state 16 never loads the images twice.
    */
   private static boolean imagesLoaded;
   /**
    * Whether store "C" holds a saved game, refreshed by showMainMenu. When false, main menu row 0
    * is hidden and the cursor's lowest row is 1.
    */
   private static boolean hasSave;
   /**
    * Height of the status band above the board, the digit height plus 6, set in layoutBoard.
    */
   private static int boardTop;
   /**
    * Only loadSettings assigns it, from the stored record, and both writers put it back unchanged
    * at the front of the record.
    */
   private static int settingsVersion;
   /**
    * Zero-based level: the status band shows level + 1, and layoutBoard picks the board mix from
    * it.
    */
   private static int level;
   /**
    * Copies of keyBits that run takes at the start of each play frame.
    */
   private static boolean keyLeftHeld;
   private static boolean keyRightHeld;
   private static boolean keyUpHeld;
   private static boolean keyDownHeld;
   private static boolean keyFireHeld;
   /**
    * Selected cell, 0 to 35 in row-major order: row is cursorCell / 6, column cursorCell % 6.
    */
   private static int cursorCell;
   /**
    * Shots left. Each shot uses one and chain awards add more; reaching 0 with nothing in flight
    * ends the game.
    */
   private static int bombsLeft;
   /**
    * Bursts so far in the current chain. A shot resets it, and the nth burst of a chain scores 10
    * * n.
    */
   private static int combo;
   /**
    * Set whenever a status band value changes; drawGame repaints the band only while it is set and
    * then clears it.
    */
   private static boolean redrawNeeded;
   private static int score;
   /**
    * Sizes measured in layoutBoard: the icon width sets the x steps of the status band, the digit
    * size comes from the strip in images[0], and the counter sprite size places the chain banner.
    */
   private static int iconWidth;
   private static int digitWidth;
   private static int digitHeight;
   private static int counterWidth;
   private static int counterHeight;
   /**
    * The 6 by 6 board in row-major order. Each cell is 0 for empty up to 4; a fifth hit makes it
    * burst and go back to 0.
    */
   private static int[] boardCells;
   /**
    * Board geometry from layoutBoard: square cells cellSize pixels wide with the top left corner
    * at (boardX, boardY), and boardSize equal to 6 * cellSize.
    */
   private static int cellSize;
   private static int boardX;
   private static int boardY;
   private static int boardSize;
   /**
    * Pixels a flying piece moves per frame, and also the tolerance of the hit test in
    * updatePieces.
    */
   private static int moveStep;
   // -1979 in pieceX marks a free slot
   private static int[] pieceX;
   /**
    * Parallel piece slots, 40 of each: position, kind (0 moves left, 1 right, 2 up, 3 down, 4
    * bursts), chain depth, and for kind 4 the frames already waited. Whether a slot is in use is
    * judged by pieceX alone.
    */
   private static int[] pieceY;
   private static int[] pieceKind;
   private static int[] pieceLevel;
   private static int[] pieceState;
   /**
    * Chain banner: position, award count (the counter sprite shows frame effectFrame - 1), type (0
    * hidden, 1 plain, 2 and 3 with a bonus sprite) and frames left to show it.
    */
   private static int effectX;
   private static int effectY;
   private static int effectFrame;
   private static int effectType;
   private static int effectTimer;
   /**
    * Game action of the key being handled, from getGameAction; the codes 21 and 22 are never
    * passed to it.
    */
   private int lastGameAction;
   /**
    * Direction and fire bits for play, using the GameCanvas key state masks. keyPressed sets them,
    * keyReleased clears them and run consumes them once per frame.
    */
   private int keyBits;
   /**
    * True from a key press until its release; updateKeyFlags only sets press flags while it holds.
    */
   private boolean keyDown;
   /**
    * Instructions text split into lines, with the number of lines per page, the page shown and the
    * page count, all filled in when the instructions are opened.
    */
   private Vector wrappedLines;
   private int linesPerPage;
   private int pageIndex;
   private int pageCount;
   /**
    * Selected row of whichever of the main or pause menu is shown; both menus share it, so each
    * way into a menu sets it first.
    */
   private static int menuCursor;
   /**
    * Options row 0 to 4, in the order drawOptionsMenu draws them: vibration, music switch, music
    * volume, effects switch, effects volume.
    */
   private static int optionsCursor;
   /**
    * Menu labels read from the string table in the constructor; the index of a label is the action
    * keyPressed runs for that row.
    */
   private Vector mainMenuItems;
   private Vector pauseMenuItems;

   static {
      // Class-wide state set once when the class loads: one font for all text, 36 board cells, 40
      // piece slots, and pieces moving 5 pixels a frame.
      random = new Random();
      textBuffer = new StringBuffer();
      fontHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getBaselinePosition() + 2;
      lastFrameTime = 0L;
      settingsStore = null;
      saveStore = null;
      playerName = "";
      imagesLoaded = false;
      boardCells = new int[36];
      moveStep = 5;
      pieceX = new int[40];
      pieceY = new int[40];
      pieceKind = new int[40];
      pieceLevel = new int[40];
      pieceState = new int[40];
   }

   // Looks up a text by key in the bundled string table.
   private String getText(String key) {
      // Each call opens "/s.b" again and reads it from the start: an int count, then that many key
      // and value pairs in modified UTF-8. The first matching key wins and its value is trimmed;
      // the result is null when no key matches or reading fails, and the stream is closed either
      // way.
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream("/s.b");
         DataInputStream data = new DataInputStream(stream);
         int count = data.readInt();

         while(count > 0) {
            String entryKey = data.readUTF();
            String entryValue = data.readUTF();
            if (entryKey.equals(key)) {
               return entryValue.trim();
            }

            --count;
         }
      } catch (Throwable e) {
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Throwable e) {
            }
         }
      }

      return null;
   }

   /**
    * Centers within the current clip rectangle, not the screen, so callers set the clip to the
    * area to center in first, as drawSoftKey does for its 70-pixel box.
    */
   private static void drawCenteredText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Centers over the canvas width rather than the clip width; with a clip starting at x 0, as on
    * the loading bar, this is the screen center.
    */
   private static void drawCenteredTextInCanvas(String text, int y, Graphics graphics, Canvas canvas) {
      graphics.drawString(text, (graphics.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Left-aligns 3 pixels inside the current clip.
    */
   private static void drawLeftText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Right-aligns so the text ends 3 pixels inside the current clip.
    */
   private static void drawRightText(String text, int y, Graphics graphics) {
      graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * images[0] is a strip of ten glyphs for 0 to 9. For digit d the clip is set to one glyph at x
    * and the strip is drawn shifted left by width * d, so only glyph d shows: with width 8 a 3 is
    * drawn at x - 24. Other characters just advance 3 pixels. The clip is left on the last glyph,
    * so callers reset it before drawing more.
    */
   private void drawDigits(String text, int x, int y, Graphics graphics) {
      Image digits = this.images[0];
      int width = this.images[0].getWidth() / 10;
      int height = this.images[0].getHeight();

      for(int i = 0; i < text.length(); ++i) {
         int digit;
         if ((digit = "0123456789".indexOf(text.charAt(i))) < 0) {
            x += 3;
         } else {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(digits, x - width * digit, y, Graphics.TOP | Graphics.LEFT);
            x += width + 1;
         }
      }
   }

   // Decodes UTF-8 bytes, skipping the byte order mark.
   private static String decodeUtf8(byte[] bytes) {
      int length = bytes.length;
      char[] chars = new char[length];
      int count = 0;

      for(int i = 0; i < length; ++i) {
         int value;
         // Bytes below 0x80 are copied as they are, lead bytes up to 0xDF start a two-byte
         // sequence, and higher ones a three-byte sequence. For example C3 A9 gives (0x03 << 6) |
         // 0x29 = 0xE9. The output is never longer than the input, so a char array of the byte
         // length is enough.
         if ((value = bytes[i] & 0xff) >= 128) {
            if (value < 224) {
               ++i;
               value = (value & 0x1f) << 6 | bytes[i] & 0x3f;
            } else {
               ++i;
               int high = (value & 0xf) << 12 | (bytes[i] & 0x3f) << 6;
               ++i;
               if ((value = high | bytes[i] & 0x3f) == 65279) {
                  continue;
               }
            }
         }

         chars[count++] = (char)value;
      }

      return new String(chars, 0, count);
   }

   public final void run() {
      // Runs through callSerially. Within 40 ms of the last finished frame it only queues itself
      // again, which keeps play at about 25 frames a second; lastFrameTime is set at the end, so
      // paths that return early do not count as a frame.
      if (System.currentTimeMillis() - lastFrameTime < 40L) {
         Display.getDisplay(MainMidlet.midlet).callSerially(this);
         return;
      }

      // Stops the loop while another displayable is current; showNotify starts it again when the
      // canvas comes back.
      if (Display.getDisplay(MainMidlet.midlet).getCurrent() != this) {
         return;
      }

      switch(screenState) {
      // Counts the timer down, then loads the splash image and moves to the loading state with a
      // fresh 3000 ms.
      case 1:
         if (stateTimer > 0) {
            stateTimer -= 40;
         } else {
            splashImage = null;
            System.gc();
            splashImage = loadImage("/s.png");
            screenState = 16;
            stateTimer = 3000;
            this.repaint();
         }

         Display.getDisplay(MainMidlet.midlet).callSerially(this);
         break;
      case 5:
         this.updatePieces();
         if (screenState == 5) {
            // The key bits are cleared after reading, so each press moves the cursor or fires at
            // most once.
            keyLeftHeld = (this.keyBits & LEFT_PRESSED) != 0;
            keyRightHeld = (this.keyBits & RIGHT_PRESSED) != 0;
            keyUpHeld = (this.keyBits & UP_PRESSED) != 0;
            keyDownHeld = (this.keyBits & DOWN_PRESSED) != 0;
            keyFireHeld = (this.keyBits & FIRE_PRESSED) != 0;
            this.keyBits = 0;
            // Left and right wrap within the row. Left from cell 6 gives 5, whose column is 5, so
            // 6 is added back to reach 11, the end of row 1; left from 0 gives -1, which the < 0
            // test catches because -1 % 6 is -1 in Java, giving 5.
            if (keyLeftHeld && (--cursorCell < 0 || cursorCell % 6 == 5)) {
               cursorCell += 6;
            }

            // Right from the last column, say 5, gives 6, which is column 0 of the next row, so 6
            // is taken off to return to 0.
            if (keyRightHeld && ++cursorCell % 6 == 0) {
               cursorCell -= 6;
            }

            // Up and down wrap around the board: up from cell 2 gives -4, and adding 36 gives 32
            // in the bottom row.
            if (keyUpHeld && (cursorCell -= 6) < 0) {
               cursorCell += boardCells.length;
            }

            if (keyDownHeld && (cursorCell += 6) >= boardCells.length) {
               cursorCell -= boardCells.length;
            }

            // A shot is only taken when no piece is in flight, so each chain finishes before the
            // next shot; combo starts again at 0.
            if (keyFireHeld && countActive(pieceX) == 0) {
               combo = 0;
               --bombsLeft;
               redrawNeeded = true;
               // A shot into an empty cell gives it 1; a cell already at 4 goes to 5 and bursts
               // below.
               boardCells[cursorCell] = boardCells[cursorCell] + 1;
               this.playSound(0, 0);
               if (boardCells[cursorCell] > 4) {
                  // The burst piece gets chain depth 1 and sits at the cell's center, and the cell
                  // empties at once.
                  spawnPiece(boardX + cursorCell % 6 * cellSize + cellSize / 2, boardY + cursorCell / 6 * cellSize + cellSize / 2, 0, 4);
                  boardCells[cursorCell] = 0;
               }
            }
         }

         // The end checks wait until the chain is over, so shots awarded during the last chain
         // count before the out-of-shots check.
         if (countActive(pieceX) == 0) {
            effectFrame = 0;
            // A cleared board is tested first, so clearing it with the last shot still moves on: a
            // shot is added, the level goes up and state 6 waits for a key.
            if (countZeros(boardCells, 0) == 36) {
               ++bombsLeft;
               ++level;
               screenState = 6;
               this.repaint();
               Display.getDisplay(MainMidlet.midlet).callSerially(this);
            } else if (bombsLeft == 0) {
               // State 15 shows the result over the board, and the save is deleted so row 0 of the
               // main menu disappears.
               screenState = 15;
               deleteGameSave();
               this.repaint();
               Display.getDisplay(MainMidlet.midlet).callSerially(this);
            }
         }

         this.repaint();
         Display.getDisplay(MainMidlet.midlet).callSerially(this);
         break;
      case 13:
         this.repaint();
         Display.getDisplay(MainMidlet.midlet).callSerially(this);
         break;
      case 16:
         // On the first visit the 15 images are loaded in order, with a repaint served before each
         // load so the bar moves on while this loop blocks the UI thread.
         if (!imagesLoaded) {
            this.playMusic();
            this.playMusic();
            byte[] imageIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
            int count = imageIds.length;
            this.loadTotal = count;

            for(int i = 0; i < count; ++i) {
               this.loadIndex = i;
               this.repaint();
               this.serviceRepaints();
               System.gc();

               try {
                  // A failed load leaves its slot null and the loop goes on.
                  this.images[imageIds[i]] = Image.createImage("/" + imageIds[i] + ".png");
               } catch (Exception e) {
               }
            }

            imagesLoaded = true;
         }

         if (stateTimer > 0) {
            stateTimer -= 40;
            Display.getDisplay(MainMidlet.midlet).callSerially(this);
            break;
         }

         // showMainMenu queues run itself, hence the return without touching lastFrameTime.
         this.showMainMenu();
         return;
      default:
         break;
      }

      lastFrameTime = System.currentTimeMillis();
   }

   private void updateKeyFlags(int keyCode) {
      // Recomputes all seven press flags from one key: soft keys by absolute code 21 or 22, the
      // others by keypad digit or game action. With keyDown false every flag becomes false, which
      // is how keyReleased clears them.
      leftSoftPressed = this.keyDown && Math.abs(keyCode) == 21;
      rightSoftPressed = this.keyDown && Math.abs(keyCode) == 22;
      // The value 9999 means no game action.
      firePressed = this.keyDown && (keyCode == KEY_NUM5 || this.lastGameAction == FIRE);
      leftPressed = this.keyDown && (keyCode == KEY_NUM4 || this.lastGameAction == LEFT);
      rightPressed = this.keyDown && (keyCode == KEY_NUM6 || this.lastGameAction == RIGHT);
      upPressed = this.keyDown && (keyCode == KEY_NUM2 || this.lastGameAction == UP);
      downPressed = this.keyDown && (keyCode == KEY_NUM8 || this.lastGameAction == DOWN);
   }

   private void resetKeysAndRepaint() {
      // Clears the press flags, so later checks in the same case see no press, then repaints and
      // restarts the frame loop. keyPressed recomputes the flags before each of its switches.
      this.lastGameAction = 9999;
      this.updateKeyFlags(9999);
      this.repaint();
      Display.getDisplay(MainMidlet.midlet).callSerially(this);
   }

   public final void keyPressed(int keyCode) {
      // A press is handled in three passes, each a switch on screenState after the flags are
      // recomputed, so a state entered in one pass can react to the same press in the next.
      this.keyDown = true;
      this.lastGameAction = 9999;
      // Codes 21 and 22 are kept away from getGameAction and leave lastGameAction at 9999.
      if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22) {
         this.lastGameAction = this.getGameAction(keyCode);
      }

      switch(screenState) {
      case 1:
      case 16:
         this.updateKeyFlags(keyCode);
         // Fire on the splash or loading screen ends the timer, so the next frame moves on.
         if (firePressed) {
            stateTimer = 0;
         }
         break;
      case 19:
         // Code 21 turns music and effects off and code 22 turns them on; either one saves the
         // settings and starts the splash timer at 3000 ms.
         if (Math.abs(keyCode) == 21) {
            musicEnabled = false;
            sfxEnabled = false;
            saveSettings();
            screenState = 1;
            stateTimer = 3000;
         }

         if (Math.abs(keyCode) == 22) {
            musicEnabled = true;
            sfxEnabled = true;
            saveSettings();
            screenState = 1;
            stateTimer = 3000;
         }

         this.resetKeysAndRepaint();
         break;
      default:
         break;
      }

      this.updateKeyFlags(keyCode);
      switch(screenState) {
      case 3:
         if (upPressed) {
            // With a save the rows are 0 to 5, without one 1 to 5: up from the lowest row wraps to
            // the last, and down from the last wraps to the lowest.
            menuCursor = (menuCursor > (hasSave ? 0 : 1) ? menuCursor : this.mainMenuItems.size()) - 1;
            this.resetKeysAndRepaint();
            break;
         }

         if (downPressed) {
            menuCursor = menuCursor < this.mainMenuItems.size() - 1 ? menuCursor + 1 : (hasSave ? 0 : 1);
            this.resetKeysAndRepaint();
            break;
         }

         if (firePressed) {
            // Row 0 loads the saved game, row 1 starts a new one, row 2 opens the instructions, 3
            // the options, 4 the scores, and 5 quits.
            if (menuCursor == 0) {
               this.stopMusic();
               this.loadGame();
            }

            if (menuCursor == 1) {
               this.stopMusic();
               this.resetProgress();
            } else if (menuCursor == 2) {
               // The instructions are loaded, wrapped and split into pages here, before state 11
               // draws them.
               this.wrappedLines = null;
               System.gc();
               this.loadTextResource("/ins.d");
               int lineHeight = fontHeight + 1;
               // Two rows are kept for the title and soft keys and one more is dropped: with
               // fontHeight 13 the line height is 14, (204 - 28) / 14 is 12, so 11 lines fit a
               // page.
               this.linesPerPage = (204 - lineHeight * 2) / lineHeight - 1;
               String text = textBuffer.toString();
               int maxWidth = 150;
               Vector lines = new Vector();
               String words = text.concat(" ");
               int lineWidth = 0;
               int wordStart = 0;
               int lineStart = 0;
               int spaceIndex;

               // word-wrap the text into lines at most maxWidth pixels wide
               while((spaceIndex = words.indexOf(" ", wordStart)) != -1) {
                  int wordWidth = font.stringWidth(words.substring(wordStart, spaceIndex));
                  // Each word costs its width plus 7 pixels for the gap. With words 40 pixels wide
                  // the running widths are 47, 94 and 141, and the fourth needs 181 > 150, so it
                  // opens the next line. A lone "\n" token with spaces around it also forces a
                  // break and is not copied into any line.
                  if (lineWidth + wordWidth > maxWidth || words.substring(wordStart, spaceIndex).equals("\n")) {
                     if (!words.substring(lineStart, wordStart).trim().equals("")) {
                        lines.addElement(words.substring(lineStart, wordStart));
                     }

                     lineStart = words.substring(wordStart, spaceIndex).equals("\n") ? spaceIndex : wordStart;
                     lineWidth = 0;
                  }

                  wordStart = spaceIndex + 1;
                  lineWidth += wordWidth + 7;
               }

               // The last partial line is added too; lines holding only blanks are dropped
               // everywhere.
               if (!words.substring(lineStart, wordStart).trim().equals("")) {
                  lines.addElement(words.substring(lineStart, wordStart));
               }

               this.wrappedLines = lines;
               // Rounds the page count up: 25 lines at 11 per page make 2 full pages plus 1.
               this.pageCount = this.wrappedLines.size() / this.linesPerPage + (this.wrappedLines.size() % this.linesPerPage > 0 ? 1 : 0);
               this.pageIndex = 0;
               screenState = 11;
            } else if (menuCursor == 3) {
               screenState = 8;
            } else if (menuCursor == 4) {
               screenState = 9;
            } else if (menuCursor == 5) {
               // State 0 is set before quitting so the check below skips the repaint.
               screenState = 0;
               MainMidlet.quit();
            }

            if (screenState != 0) {
               this.resetKeysAndRepaint();
            }
         }
         break;
      case 8:
      case 18:
         // The options screen is shared by the main menu (state 8) and the pause menu (state 18);
         // switching music on only starts it in state 8, so play stays silent until the game is
         // left.
         if (upPressed) {
            optionsCursor = optionsCursor > 0 ? optionsCursor - 1 : 4;
            this.resetKeysAndRepaint();
         }

         if (downPressed) {
            optionsCursor = optionsCursor < 4 ? optionsCursor + 1 : 0;
            this.resetKeysAndRepaint();
         }

         if (rightPressed) {
            if (optionsCursor == 1) {
               if (!(musicEnabled = !musicEnabled)) {
                  this.stopMusic();
               } else if (screenState == 8) {
                  this.playMusic();
               }
            }

            if (optionsCursor == 2) {
               // Volume changes in steps of 5 between 0 and 100; the defaults 50 and 25 are
               // multiples of 5, so they land exactly on the bounds.
               if (musicVolume < 100) {
                  musicVolume += 5;
               }

               this.setMusicVolume(musicVolume);
            }

            if (optionsCursor == 3) {
               sfxEnabled = !sfxEnabled;
               this.refreshAudio();
            }

            if (optionsCursor == 4) {
               if (sfxVolume < 100) {
                  sfxVolume += 5;
               }

               this.refreshAudio();
            }

            // When vibration is switched on, a 200 ms vibration confirms it. vibrate does nothing
            // while the setting is off.
            if (optionsCursor == 0 && (vibrateEnabled = !vibrateEnabled)) {
               vibrate(200);
            }

            this.resetKeysAndRepaint();
         }

         if (leftPressed) {
            if (optionsCursor == 1) {
               if (!(musicEnabled = !musicEnabled)) {
                  this.stopMusic();
               } else if (screenState == 8) {
                  this.playMusic();
               }
            }

            if (optionsCursor == 2) {
               if (musicVolume > 0) {
                  musicVolume -= 5;
               }

               this.setMusicVolume(musicVolume);
            }

            if (optionsCursor == 3) {
               sfxEnabled = !sfxEnabled;
            }

            if (optionsCursor == 4) {
               if (sfxVolume > 0) {
                  sfxVolume -= 5;
               }

               this.refreshAudio();
            }

            if (optionsCursor == 0) {
               vibrateEnabled = !vibrateEnabled;
            }

            this.resetKeysAndRepaint();
         }

         if (firePressed) {
            if (optionsCursor == 0 && (vibrateEnabled = !vibrateEnabled)) {
               vibrate(200);
            }

            if (optionsCursor == 1) {
               if (!(musicEnabled = !musicEnabled)) {
                  this.stopMusic();
               } else if (screenState == 8) {
                  this.playMusic();
               }
            }

            if (optionsCursor == 3) {
               sfxEnabled = !sfxEnabled;
            }

            this.resetKeysAndRepaint();
         }

         // The left soft key throws the changes away by reading the stored settings back, then
         // returns to the menu it came from; from the main menu the cursor lands on the options
         // row.
         if (leftSoftPressed) {
            this.stopMusic();
            loadSettings();
            if (screenState == 8) {
               menuCursor = 3;
               this.showMainMenu();
            }

            if (screenState == 18) {
               this.showPauseMenu();
            }

            this.resetKeysAndRepaint();
         }

         // The right soft key stores the settings and returns; music started on this screen keeps
         // playing.
         if (rightSoftPressed) {
            saveSettings();
            if (screenState == 8) {
               menuCursor = 3;
               this.showMainMenu();
            }

            if (screenState == 18) {
               this.showPauseMenu();
            }
         }
         break;
      case 9:
         if (firePressed || leftSoftPressed) {
            menuCursor = 4;
            this.showMainMenu();
            this.resetKeysAndRepaint();
         }

         if (rightSoftPressed && !this.submitting) {
            // The scores are sent on a thread of their own, so the keys and the screen go on
            // while the network call waits.
            new Thread() {
               public void run() {
                  SplashBombCanvas.this.submitScore();
               }
            }.start();
            this.resetKeysAndRepaint();
         }
         break;
      case 10:
         if (leftPressed) {
            // The cursor wraps over the six positions, 0 to 5.
            this.nameCursor = this.nameCursor > 0 ? this.nameCursor - 1 : 5;
            this.resetKeysAndRepaint();
         }

         if (rightPressed) {
            this.nameCursor = this.nameCursor < 5 ? this.nameCursor + 1 : 0;
            this.resetKeysAndRepaint();
         }

         if (upPressed) {
            // Up walks the cycle z, y, ..., a, space, 9, 8, ..., 0 and back to z; down walks the
            // same cycle the other way.
            char current = this.nameChars[this.nameCursor];
            char next;
            if (current >= 'a' && current <= 'z') {
               if (current > 'a') {
                  next = (char)(current - 1);
               } else {
                  next = ' ';
               }
            } else if (current == ' ') {
               next = '9';
            } else if (current > '0') {
               next = (char)(current - 1);
            } else {
               next = 'z';
            }

            this.nameChars[this.nameCursor] = next;
            this.resetKeysAndRepaint();
         }

         if (downPressed) {
            char current = this.nameChars[this.nameCursor];
            char next;
            if (current >= 'a' && current <= 'z') {
               if (current < 'z') {
                  next = (char)(current + 1);
               } else {
                  next = '0';
               }
            } else if (current < '9' && current != ' ') {
               next = (char)(current + 1);
            } else if (current == ' ') {
               next = 'a';
            } else {
               next = ' ';
            }

            this.nameChars[this.nameCursor] = next;
            this.resetKeysAndRepaint();
         }

         if (firePressed || rightSoftPressed) {
            // Builds the six characters into a name, adds it in lowercase with the current score,
            // sorts (which keeps the best five), stores the list and shows it.
            playerName = "";
            textBuffer.setLength(0);

            for(int i = 0; i < 6; ++i) {
               textBuffer.append(this.nameChars[i]);
            }

            playerName = textBuffer.toString();
            this.addScore(playerName.toLowerCase(), score);
            sortScores(this.playerScores, this.playerNames);
            this.saveScores();
            screenState = 9;
            this.resetKeysAndRepaint();
         }

         // The left soft key skips entry and shows the list without adding the score.
         if (leftSoftPressed) {
            screenState = 9;
            this.resetKeysAndRepaint();
         }
         break;
      case 11:
         // Up and down turn pages within 0 to pageCount - 1; fire or the left soft key goes back
         // to the main menu with the cursor on the instructions row.
         if (downPressed) {
            if (this.pageIndex < this.pageCount - 1) {
               ++this.pageIndex;
               this.resetKeysAndRepaint();
            }
            break;
         }

         if (upPressed) {
            if (this.pageIndex > 0) {
               --this.pageIndex;
               this.resetKeysAndRepaint();
            }
            break;
         }

         if (!firePressed && !leftSoftPressed) {
            break;
         }

         menuCursor = 2;
         this.showMainMenu();
         this.resetKeysAndRepaint();
         break;
      case 17:
         if (upPressed) {
            // The pause cursor wraps over all four rows, since the pause menu hides none.
            menuCursor = (menuCursor > 0 ? menuCursor : this.pauseMenuItems.size()) - 1;
            this.resetKeysAndRepaint();
         }

         if (downPressed) {
            menuCursor = menuCursor < this.pauseMenuItems.size() - 1 ? menuCursor + 1 : 0;
            this.resetKeysAndRepaint();
         }

         if (firePressed) {
            // Row 0 resumes play, 1 restarts from level 0, 2 opens the options in state 18, and 3
            // saves and leaves.
            if (menuCursor == 0) {
               screenState = 5;
               this.repaint();
               Display.getDisplay(MainMidlet.midlet).callSerially(this);
            }

            if (menuCursor == 1) {
               this.releaseSprites();
               level = 0;
               this.resetProgress();
               this.repaint();
               Display.getDisplay(MainMidlet.midlet).callSerially(this);
            }

            if (menuCursor == 2) {
               screenState = 18;
               this.repaint();
               Display.getDisplay(MainMidlet.midlet).callSerially(this);
            }

            if (menuCursor == 3) {
               // The game is stored before the sprites are released; the main menu cursor then
               // sits on row 0, which loads that save.
               saveGame();
               this.releaseSprites();
               this.stopMusic();
               this.showMainMenu();
               menuCursor = hasSave ? 0 : 1;
            }

            this.resetKeysAndRepaint();
         }
         break;
      default:
         break;
      }

      this.updateKeyFlags(keyCode);
      switch(screenState) {
      case 5:
         // Keypad 1, 3, 7 and 9 set two direction bits and clear the opposite ones, so the next
         // frame in run moves the cursor diagonally.
         if (keyCode == KEY_NUM9) {
            this.keyBits = this.keyBits | DOWN_PRESSED | RIGHT_PRESSED;
            this.keyBits = this.keyBits & ~(UP_PRESSED | LEFT_PRESSED);
         } else if (keyCode == KEY_NUM3) {
            this.keyBits = this.keyBits | UP_PRESSED | RIGHT_PRESSED;
            this.keyBits = this.keyBits & ~(LEFT_PRESSED | DOWN_PRESSED);
         } else if (keyCode == KEY_NUM7) {
            this.keyBits = this.keyBits | DOWN_PRESSED | LEFT_PRESSED;
            this.keyBits = this.keyBits & ~(UP_PRESSED | RIGHT_PRESSED);
         } else if (keyCode == KEY_NUM1) {
            this.keyBits = this.keyBits | UP_PRESSED | LEFT_PRESSED;
            this.keyBits = this.keyBits & ~(RIGHT_PRESSED | DOWN_PRESSED);
         } else if (keyCode == KEY_NUM8 || this.lastGameAction == DOWN) {
            this.keyBits |= DOWN_PRESSED;
         } else if (keyCode == KEY_NUM2 || this.lastGameAction == UP) {
            this.keyBits |= UP_PRESSED;
         } else if (keyCode == KEY_NUM4 || this.lastGameAction == LEFT) {
            this.keyBits |= LEFT_PRESSED;
            this.keyBits &= ~RIGHT_PRESSED;
         } else if (keyCode == KEY_NUM6 || this.lastGameAction == RIGHT) {
            this.keyBits |= RIGHT_PRESSED;
            this.keyBits &= ~LEFT_PRESSED;
         } else if (keyCode == KEY_NUM5 || this.lastGameAction == FIRE) {
            // Fire is added rather than ORed in.
            this.keyBits += FIRE_PRESSED;
         }

         // Either soft key pauses, and return skips the rest of the handler.
         if (!leftSoftPressed && !rightSoftPressed) {
            break;
         }

         this.showPauseMenu();
         return;
      case 6:
         // Fire or the right soft key builds the next board; level was already raised when this
         // state was entered.
         if (!rightSoftPressed && !firePressed) {
            break;
         }

         this.startGame();
         this.repaint();
         Display.getDisplay(MainMidlet.midlet).callSerially(this);
         return;
      case 12:
         if (firePressed) {
            this.layoutBoard();
            screenState = 5;
            this.resetKeysAndRepaint();
            return;
         }
         break;
      case 13:
         if (firePressed) {
            screenState = 5;
            this.resetKeysAndRepaint();
            return;
         }
         break;
      case 14:
      case 15:
         // The last entry of the sorted list is the lowest score kept; a score at least that high
         // goes to name entry, otherwise the main menu returns with the cursor on the first
         // visible row.
         if (rightSoftPressed) {
            this.releaseSprites();
            if (((Integer)this.playerScores.elementAt(this.playerNames.size() - 1)).intValue() <= score) {
               screenState = 10;
               this.repaint();
               Display.getDisplay(MainMidlet.midlet).callSerially(this);
               return;
            }

            this.showMainMenu();
            menuCursor = hasSave ? 0 : 1;
         }
         break;
      default:
         break;
      }
   }

   public final void keyReleased(int keyCode) {
      // Clears the bits the released key set, using the same key tests as keyPressed, then turns
      // keyDown off so updateKeyFlags resets every press flag.
      this.lastGameAction = 9999;
      if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22) {
         this.lastGameAction = this.getGameAction(keyCode);
      }

      if (keyCode == KEY_NUM9) {
         // These masks clear the same bits that keyPressed set.
         this.keyBits &= ~(RIGHT_PRESSED | DOWN_PRESSED);
      } else if (keyCode == KEY_NUM3) {
         this.keyBits &= ~(UP_PRESSED | RIGHT_PRESSED);
      } else if (keyCode == KEY_NUM7) {
         this.keyBits &= ~(LEFT_PRESSED | DOWN_PRESSED);
      } else if (keyCode == KEY_NUM1) {
         this.keyBits &= ~(UP_PRESSED | LEFT_PRESSED);
      } else if (keyCode == KEY_NUM8 || this.lastGameAction == DOWN) {
         this.keyBits &= ~DOWN_PRESSED;
      } else if (keyCode == KEY_NUM2 || this.lastGameAction == UP) {
         this.keyBits &= ~UP_PRESSED;
      } else if (keyCode == KEY_NUM4 || this.lastGameAction == LEFT) {
         this.keyBits &= ~LEFT_PRESSED;
      } else if (keyCode == KEY_NUM6 || this.lastGameAction == RIGHT) {
         this.keyBits &= ~RIGHT_PRESSED;
      } else if (keyCode == KEY_NUM5 || this.lastGameAction == FIRE) {
         this.keyBits &= ~FIRE_PRESSED;
      }

      this.keyDown = false;
      this.updateKeyFlags(keyCode);
   }

   private static void drawSoftKey(Graphics graphics, String text, boolean left) {
      // Draws a 70 by (fontHeight + 2) box at the bottom left (x 0) or bottom right (x 106, which
      // is 176 - 70), and clips to it so drawCenteredText centers the lowercased label inside.
      int height = fontHeight + 2;
      int x = left ? 0 : 106;
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(16188934);
      graphics.fillRect(x, 204 - height, 70, height);
      graphics.setClip(x, 204 - height, 70, height);
      graphics.setColor(16777215);
      drawCenteredText(text.toLowerCase(), 204 - height + 1, graphics);
      graphics.setColor(0);
      graphics.drawRect(x, 204 - height, 69, height - 1);
   }

   private void drawBackKey(Graphics graphics) {
      drawSoftKey(graphics, this.getText("18"), true);
   }

   private static void drawTitleBar(Graphics graphics, String text) {
      // Draws a band across the full width at the vertical middle of the screen, with the
      // lowercased text centered in it.
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(16188934);
      graphics.fillRect(0, (204 - fontHeight) / 2 - 1, 176, fontHeight + 2);
      graphics.setColor(16777215);
      drawCenteredText(text.toLowerCase(), (204 - fontHeight) / 2, graphics);
      graphics.setColor(0);
      graphics.drawRect(0, (204 - fontHeight) / 2 - 1, 175, fontHeight + 2);
   }

   private void drawBackground(Graphics graphics) {
      // Also sets the panel layout fields that the row helpers read.
      this.panelX = 35;
      this.panelInset = this.panelX << 1;
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(4348026);
      graphics.fillRect(0, 0, 176, 204);
      if (splashImage != null) {
         graphics.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   private static void drawTextPanel(Graphics graphics, String text, int y, int x, int width) {
      // The text is padded with 48 colons and clipped to the panel, so the colons fill the row up
      // to the panel's right edge whatever the text length.
      graphics.setClip(x, 0, width, 204);
      textBuffer.setLength(0);
      textBuffer.append(":");
      textBuffer.append(text.toUpperCase());

      for(int i = 0; i < 48; ++i) {
         textBuffer.append(":");
      }

      graphics.setColor(7115208);
      drawLeftText(textBuffer.toString(), y + 1, graphics);
   }

   private void drawPanelRow(Graphics graphics, String text, int y) {
      drawTextPanel(graphics, text, y, this.panelX, 176 - this.panelInset);
   }

   private void drawSelectableRow(Graphics graphics, String text, int y, boolean selected) {
      // The clip set by the caller decides the centering; with the full screen clip the text
      // centers on x 88, the same center as the panel.
      graphics.setColor(selected ? 16188934 : 7115208);
      graphics.fillRect(this.panelX, y - 1, 176 - this.panelInset, fontHeight + 1);
      graphics.setColor(16777215);
      drawCenteredText(text.toLowerCase(), y, graphics);
      graphics.setColor(4348026);
      graphics.drawRect(this.panelX, y - 1, 176 - this.panelInset, fontHeight + 1);
   }

   private void drawLabelValueRow(Graphics graphics, String label, String value, int y, boolean selected) {
      // The label is left-aligned and the value right-aligned inside the panel's clip; only a
      // selected row gets the highlight fill.
      graphics.setClip(this.panelX, 0, 176 - this.panelInset, 204);
      graphics.setColor(16777215);
      if (selected) {
         graphics.setColor(16188934);
         graphics.fillRect(this.panelX, y - 1, 176 - this.panelInset, fontHeight + 1);
         graphics.setColor(16777215);
      }

      drawLeftText(label.toLowerCase(), y, graphics);
      graphics.setClip(this.panelX, 0, 176 - this.panelInset, 204);
      drawRightText(value.toLowerCase(), y, graphics);
      graphics.setColor(4348026);
      graphics.drawRect(this.panelX, y - 1, 176 - this.panelInset, fontHeight + 1);
      graphics.setColor(16777215);
   }

   /**
    * Draws a title row and five setting rows in a panel with a black shadow 4 pixels larger, plus
    * both soft keys.
    */
   private void drawOptionsMenu(Graphics graphics) {
      int rowHeight = fontHeight + 1;
      this.drawBackKey(graphics);
      drawSoftKey(graphics, this.getText("17"), false);
      graphics.setClip(this.panelX, 0, 176 - this.panelX, 204);
      int panelHeight = rowHeight * 6;
      int top = (204 - panelHeight) / 2;
      graphics.setColor(0);
      graphics.fillRect(this.panelX, top, 176 - this.panelInset + 4, panelHeight + 4);
      graphics.setColor(7115208);
      graphics.fillRect(this.panelX, top, 176 - this.panelInset, panelHeight);
      graphics.setColor(4348026);
      graphics.fillRect(this.panelX, top, 176 - this.panelInset, rowHeight);
      this.drawPanelRow(graphics, this.getText("5"), top);
      int y = top + rowHeight;
      // Row k is selected when its y lies in [highlightY, highlightY + rowHeight]. With rowHeight
      // 14 and optionsCursor 2, highlightY is start + 27, so only row 2 at start + 28 matches; row
      // 3 at start + 42 is past the end at start + 41.
      int highlightY = y + optionsCursor * rowHeight - 1;
      graphics.setColor(16777215);
      this.drawLabelValueRow(graphics, this.getText("12"), this.getText(vibrateEnabled ? "19" : "20"), y, y >= highlightY && y <= highlightY + rowHeight);
      y += rowHeight;
      this.drawLabelValueRow(graphics, this.getText("13"), this.getText(musicEnabled ? "19" : "20"), y, y >= highlightY && y <= highlightY + rowHeight);
      y += rowHeight;
      this.drawLabelValueRow(graphics, this.getText("14"), new StringBuffer().append(musicVolume).append("%").toString(), y, y >= highlightY && y <= highlightY + rowHeight);
      y += rowHeight;
      this.drawLabelValueRow(graphics, this.getText("15"), this.getText(sfxEnabled ? "19" : "20"), y, y >= highlightY && y <= highlightY + rowHeight);
      y += rowHeight;
      this.drawLabelValueRow(graphics, this.getText("16"), new StringBuffer().append(sfxVolume).append("%").toString(), y, y >= highlightY && y <= highlightY + rowHeight);
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(0);
      graphics.drawRect(this.panelX, top, 176 - this.panelInset + 4, panelHeight + 4);
   }

   private void drawGame(Graphics graphics) {
      graphics.setClip(0, 0, 176, 204);
      // Centers the digits vertically in the status band.
      int digitY = (boardTop - digitHeight) / 2;
      // The status band is only painted when a value changed; otherwise that area is left as it
      // was.
      if (redrawNeeded) {
         graphics.setClip(0, 0, 176, boardTop);
         graphics.setColor(7454975);
         graphics.fillRect(0, 0, 176, boardTop);
         graphics.setColor(21910);
         graphics.fillRect(0, 0, 176, 1);
         graphics.fillRect(0, boardTop - 1, 176, 1);
         graphics.setColor(12969727);
         graphics.fillRect(0, 1, 176, 1);
         graphics.drawImage(this.images[9], iconWidth, boardTop / 2, Graphics.HCENTER | Graphics.VCENTER);
         int textX = 2 * iconWidth;
         textBuffer.setLength(0);
         textBuffer.append(bombsLeft);
         this.drawDigits(textBuffer.toString(), textX, digitY, graphics);
         graphics.setClip(0, 0, 176, 204);
         textX = 6 * iconWidth;
         graphics.drawImage(this.images[10], textX, boardTop / 2 + 1, Graphics.HCENTER | Graphics.VCENTER);
         textX = 7 * iconWidth;
         textBuffer.setLength(0);
         textBuffer.append(level + 1);
         this.drawDigits(textBuffer.toString(), textX, digitY, graphics);
         textBuffer.setLength(0);
         textBuffer.append(score);
         // Right-aligns the score: for 1234 with digitWidth 8, x is 176 - 5 * 8 = 136, and four
         // glyphs 9 pixels apart end at 172.
         textX = 176 - (textBuffer.length() + 1) * digitWidth;
         this.drawDigits(textBuffer.toString(), textX, digitY, graphics);
         redrawNeeded = false;
      }

      // The board area is cleared and redrawn each frame: grid lines, the cursor cell, the cells,
      // pieces in flight and the chain banner.
      graphics.setClip(0, boardTop, 176, 204);
      graphics.setColor(10015231);
      graphics.fillRect(0, boardTop, 176, 204);
      graphics.setColor(16777215);

      for(int i = 0; i <= 6; ++i) {
         graphics.drawLine(boardX, boardY + i * cellSize, boardX + boardSize, boardY + i * cellSize);
      }

      for(int i = 0; i <= 6; ++i) {
         graphics.drawLine(boardX + i * cellSize, boardY, boardX + i * cellSize, boardY + boardSize);
      }

      for(int row = 0; row < 6; ++row) {
         for(int column = 0; column < 6; ++column) {
            int cell = row * 6 + column;
            int cellX = boardX + column * cellSize;
            int cellY = boardY + row * cellSize;
            if (cell == cursorCell) {
               graphics.setColor(7115208);
               graphics.fillRect(cellX + 1, cellY + 1, cellSize - 1, cellSize - 1);
            }

            if (boardCells[cell] != 0) {
               // A cell of value n uses sprites[n], centered in the cell.
               Sprite drop = this.sprites[boardCells[cell]];
               drop.setPosition(cellX + (cellSize - drop.getWidth()) / 2, cellY + (cellSize - drop.getHeight()) / 2);
               drop.paint(graphics);
               if (cell == cursorCell && boardCells[cell] > 0) {
                  Sprite eyes = this.sprites[8];
                  eyes.setPosition(cellX + (cellSize - eyes.getWidth()) / 2, cellY + (cellSize - eyes.getHeight()) / 2);
                  eyes.paint(graphics);
                  // The eyes are drawn first and the frame for the next paint is set afterwards:
                  // spriteFrame 0 to 5 gives frames 0, 0, 1, 1, 2, 2, and higher counts show frame
                  // 0 until the random limit resets the count.
                  eyes.setFrame(this.spriteFrame <= 5 ? this.spriteFrame / 2 : 0);
                  if (this.spriteFrame < this.spriteFrameLimit) {
                     ++this.spriteFrame;
                  } else {
                     this.spriteFrame = 0;
                     this.spriteFrameLimit = 20 + randomInt(30);
                  }
               }
            }
         }
      }

      for(int i = 0; i < 40; ++i) {
         if (pieceX[i] != -1979) {
            Sprite piece = this.sprites[7];
            // A bursting piece shows sprites[5] during its waiting frame and sprites[6] after it;
            // flying pieces use frame kind of sprites[7].
            if (pieceKind[i] == 4) {
               if (pieceState[i] == 0) {
                  piece = this.sprites[5];
               } else {
                  piece = this.sprites[6];
               }
            } else {
               piece.setFrame(pieceKind[i]);
            }

            int halfWidth = piece.getWidth() / 2;
            int halfHeight = piece.getHeight() / 2;
            piece.setPosition(pieceX[i] - halfWidth, pieceY[i] - halfHeight);
            piece.paint(graphics);
         }
      }

      if (effectType != 0) {
         // The banner shows only from the second award of a chain on, when effectFrame is 2 or
         // more.
         if (effectFrame - 1 <= 0) {
            return;
         }

         // The banner slides in 15 pixels a frame until it passes 88, where it is held; in its
         // last 10 frames it slides on to the right.
         if (effectTimer < 10) {
            effectX += 15;
         } else if (effectX < 88) {
            effectX += 15;
         } else {
            effectX = 88;
         }

         Sprite label = this.sprites[12];
         int labelWidth = label.getWidth();
         int halfWidth = (labelWidth + counterWidth) / 2;
         int halfHeight = label.getHeight() / 2;
         label.setPosition(effectX - halfWidth, effectY - halfHeight);
         label.paint(graphics);
         Sprite counter = this.sprites[11];
         counter.setFrame(effectFrame - 1);
         counter.setPosition(effectX - halfWidth + labelWidth, effectY - halfHeight);
         counter.paint(graphics);
         if (effectType == 2) {
            Sprite bonus = this.sprites[14];
            bonus.setPosition(effectX - halfWidth, effectY - halfHeight * 3);
            bonus.paint(graphics);
         }

         if (effectType == 3) {
            Sprite bonus = this.sprites[13];
            bonus.setPosition(effectX - halfWidth, effectY - halfHeight * 3);
            bonus.paint(graphics);
         }

         // effectTimer starts at 40, so a banner lasts about 40 painted frames before it is
         // hidden.
         if (--effectTimer == 0) {
            effectType = 0;
         }
      }

   }

   public final void paint(Graphics graphics) {
      // paint runs three switches in turn: screens drawn over the board, menu panels, then the
      // splash, loading and prompt screens. A state can appear in more than one, as 17 and 18 draw
      // the board first and their panel after.
      graphics.setFont(font);
      switch(screenState) {
      case 5:
      case 17:
      case 18:
         this.drawGame(graphics);
         break;
      case 6:
         this.drawGame(graphics);
         // The level-end screen draws the board, a band and the title, with a fixed row below the
         // center.
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(7829367);
         graphics.fillRect(0, (204 - fontHeight) / 2 - 1, 176, fontHeight + 2);
         graphics.setColor(16777215);
         drawTitleBar(graphics, this.getText("27"));
         this.drawSelectableRow(graphics, "+ extra drop", 102 + fontHeight + 5, false);
         graphics.setColor(16777215);
         break;
      case 13:
         this.drawGame(graphics);
         drawTitleBar(graphics, this.getText("26"));
         break;
      case 14:
         this.drawBackground(graphics);
         graphics.setClip(0, 0, 176, 204);
         drawTitleBar(graphics, this.getText("29"));
         textBuffer.setLength(0);
         textBuffer.append(this.getText("4"));
         drawSoftKey(graphics, textBuffer.toString().toLowerCase(), false);
         break;
      case 15:
         this.drawGame(graphics);
         graphics.setClip(0, 0, 176, 204);
         drawTitleBar(graphics, this.getText("28"));
         textBuffer.setLength(0);
         textBuffer.append(this.getText("4"));
         drawSoftKey(graphics, textBuffer.toString().toLowerCase(), false);
         break;
      default:
         break;
      }

      switch(screenState) {
      case 3: {
         this.drawBackground(graphics);
         int size = this.mainMenuItems.size();
         int rowHeight = fontHeight + 1;
         // The title row is added and the hidden row taken away: six items at row height 14 give
         // 98 with a save and 84 without.
         int panelHeight = size * rowHeight + rowHeight - (hasSave ? 0 : rowHeight);
         int top = (204 - panelHeight) / 2;
         graphics.setColor(0);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset + 4, panelHeight + 4);
         graphics.setColor(7115208);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, panelHeight);
         graphics.setColor(4348026);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, rowHeight);
         this.drawPanelRow(graphics, this.getText("1"), top);
         int y = top + rowHeight;
         graphics.setClip(0, 0, 176, 204);

         for(int i = 0; i < size; ++i) {
            // the "continue" entry is only shown when a saved game exists
            if (i >= (hasSave ? 0 : 1)) {
               this.drawSelectableRow(graphics, this.mainMenuItems.elementAt(i).toString(), y + 1, i == menuCursor);
               y += rowHeight;
            }
         }

         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.drawRect(this.panelX, top, 176 - this.panelInset + 4, panelHeight + 4);
         break;
      }
      case 8:
         this.drawBackground(graphics);
         this.drawOptionsMenu(graphics);
         break;
      case 9: {
         this.drawBackground(graphics);
         int rows = this.playerNames.size() + 1;
         int rowHeight = fontHeight + 1;
         // Centers the scores panel as if it had one more row than it draws.
         int top = (204 - rowHeight - rows * rowHeight) / 2;
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset + 4, rows * rowHeight + 4);
         graphics.setColor(7115208);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, rows * rowHeight);
         graphics.setColor(4348026);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, rowHeight);
         this.drawPanelRow(graphics, this.getText("8"), top);
         int y = top + rowHeight;

         for(int i = 0; i < rows - 1; ++i) {
            this.drawLabelValueRow(graphics, this.getPlayerName(i), String.valueOf(this.getPlayerScore(i)), y + 1, false);
            y += rowHeight;
         }

         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.drawRect(this.panelX, top, 176 - this.panelInset + 4, rows * rowHeight + 4);
         // While scores are being sent, a status bar replaces both soft keys.
         if (this.submitting) {
            drawTitleBar(graphics, this.getText("23"));
            break;
         }

         this.drawBackKey(graphics);
         drawSoftKey(graphics, this.getText("22"), false);
         break;
      }
      case 10: {
         this.drawBackground(graphics);
         this.drawBackKey(graphics);
         textBuffer.setLength(0);
         textBuffer.append(this.getText("17"));
         drawSoftKey(graphics, textBuffer.toString(), false);
         int textHeight = fontHeight;
         // The characters are drawn in a large font, but the spacing comes from the small font's
         // "A" width plus 4, and the row is centered from six of those widths.
         Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         int bigHeight = bigFont.getHeight();
         int charWidth = font.stringWidth("A") + 4;
         int totalWidth = 0;

         for(int i = 0; i < 6; ++i) {
            totalWidth += charWidth;
         }

         graphics.setClip(0, 0, 176, 204);
         int panelHeight = textHeight + bigHeight + 4;
         int top = (204 - panelHeight) / 2;
         int left = (graphics.getClipWidth() - totalWidth) / 2;
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset + 4, panelHeight + 4);
         graphics.setColor(7115208);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, panelHeight);
         graphics.setColor(4348026);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, textHeight + 1);
         this.drawPanelRow(graphics, this.getText("21"), top);
         int y = top + (textHeight + 2);
         graphics.setFont(bigFont);

         for(int i = 0; i < 6; ++i) {
            graphics.setClip(0, 0, 176, 204);
            if (i == this.nameCursor) {
               graphics.setColor(16188934);
               graphics.fillRect(left + i * charWidth - 2, y, charWidth + 1, bigHeight);
            }

            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(this.nameChars[i]).toUpperCase(), left + i * charWidth, y, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setFont(font);
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.drawRect(this.panelX, top, 176 - this.panelInset + 4, panelHeight + 4);
         break;
      }
      case 11: {
         this.drawBackground(graphics);
         // Shows lines pageIndex * linesPerPage onward; on a short last page the panel shrinks to
         // its lines plus the title row.
         int first = this.pageIndex * this.linesPerPage;
         int size = this.wrappedLines.size();
         int rowHeight = fontHeight + 1;
         int panelHeight = (this.linesPerPage + 1) * rowHeight + 2;
         int remaining;
         if ((remaining = size - first) < this.linesPerPage) {
            panelHeight = (remaining + 1) * rowHeight;
         }

         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.fillRect(10, 5, 160, panelHeight + 4);
         graphics.setColor(7115208);
         graphics.fillRect(10, 5, 156, panelHeight);
         graphics.setColor(4348026);
         graphics.fillRect(10, 5, 156, rowHeight);
         drawTextPanel(graphics, this.getText("6"), 5, 10, 156);
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(16777215);

         for(int i = first; i < size && i < first + this.linesPerPage; ++i) {
            graphics.drawString((String)this.wrappedLines.elementAt(i), 13, rowHeight + 5 + (i - first) * rowHeight, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.drawRect(10, 5, 160, panelHeight + 4);
         this.drawBackKey(graphics);
         // A page counter such as "2/3" takes the right soft key only when there is more than one
         // page.
         if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            drawSoftKey(graphics, textBuffer.toString(), false);
         }
         break;
      }
      case 17: {
         int rows = this.pauseMenuItems.size() + 1;
         int rowHeight = fontHeight + 1;
         int top = (204 - rows * rowHeight) / 2;
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset + 4, rows * rowHeight + 4);
         graphics.setColor(7115208);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, rows * rowHeight);
         graphics.setColor(4348026);
         graphics.fillRect(this.panelX, top, 176 - this.panelInset, rowHeight);
         this.drawPanelRow(graphics, this.getText("2"), top);
         int y = top + rowHeight;

         for(int i = 0; i < rows - 1; ++i) {
            this.drawSelectableRow(graphics, this.pauseMenuItems.elementAt(i).toString(), y, i == menuCursor);
            y += rowHeight;
         }

         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.drawRect(this.panelX, top, 176 - this.panelInset + 4, rows * rowHeight + 4);
         break;
      }
      case 18:
         this.drawOptionsMenu(graphics);
         break;
      default:
         break;
      }

      switch(screenState) {
      case 1:
         graphics.setColor(4348026);
         graphics.fillRect(0, 0, 176, 204);
         if (splashImage != null) {
            graphics.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }
         break;
      case 16:
         graphics.setColor(6488113);
         graphics.fillRect(0, 0, 176, 204);
         if (splashImage != null) {
            graphics.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
         }

         // The bar shows while images are still loading and disappears at the last one.
         if (this.loadTotal > 0 && this.loadIndex < this.loadTotal - 1) {
            graphics.setColor(4348026);
            graphics.fillRect(0, 204 - fontHeight - 2, 176, fontHeight + 2);
            // progress bar width in 16.16 fixed point, scaled to the screen width
            int barWidth = (this.loadIndex << 8 << 8) / (this.loadTotal - 1 << 8) * 45056 >> 8 >> 8;
            graphics.setColor(16188934);
            graphics.fillRect(0, 204 - fontHeight - 2, barWidth, fontHeight + 2);
            graphics.setColor(16777215);
            // The label is drawn once across the full width, then again with the clip cut to the
            // bar's width.
            drawCenteredTextInCanvas(this.getText("0"), 204 - fontHeight - 1, graphics, this);
            graphics.setClip(0, 0, barWidth, 204);
            graphics.setColor(16777215);
            drawCenteredTextInCanvas(this.getText("0"), 204 - fontHeight - 1, graphics, this);
            graphics.setColor(0);
            graphics.drawRect(0, 204 - fontHeight - 2, 176, fontHeight + 2);
         }
         break;
      case 19:
         // The first screen after start: a centered line and two corner labels whose keys
         // keyPressed handles in state 19.
         graphics.setColor(4348026);
         graphics.fillRect(0, 0, 176, 204);
         graphics.setColor(16777215);
         drawCenteredText(this.getText("30"), (204 - fontHeight) / 2, graphics);
         textBuffer.setLength(0);
         textBuffer.append(this.getText("32"));
         drawLeftText(textBuffer.toString(), 204 - fontHeight - 1, graphics);
         textBuffer.setLength(0);
         textBuffer.append(this.getText("31"));
         drawRightText(textBuffer.toString(), 204 - fontHeight - 1, graphics);
         return;
      default:
         break;
      }

   }

   private static void resetSettings() {
      // Defaults used before the first stored settings exist and whenever reading them fails.
      sfxEnabled = true;
      sfxVolume = 25;
      musicEnabled = true;
      musicVolume = 50;
      vibrateEnabled = true;
   }

   private static void loadSettings() {
      // Reads the first record of store "A" in the same field order as saveSettings writes it. Any
      // failure keeps the defaults, and if the store then has no records one is added with those
      // defaults, so saveSettings has a record to overwrite.
      boolean loaded = true;

      try {
         settingsStore = RecordStore.openRecordStore("A", false);
         int recordId = settingsStore.enumerateRecords(null, null, false).nextRecordId();
         byte[] record = settingsStore.getRecord(recordId);
         DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
         settingsVersion = data.readInt();
         sfxEnabled = data.readBoolean();
         sfxVolume = data.readByte();
         musicEnabled = data.readBoolean();
         musicVolume = data.readByte();
         vibrateEnabled = data.readBoolean();
         settingsStore.closeRecordStore();
      } catch (Exception e) {
         loaded = false;
         try {
            settingsStore.closeRecordStore();
         } catch (Exception closeError) {
         }
      }

      if (!loaded) {
         resetSettings();

         try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream data = new DataOutputStream(bytes);
               data.writeInt(settingsVersion);
               data.writeBoolean(sfxEnabled);
               data.writeByte(sfxVolume);
               data.writeBoolean(musicEnabled);
               data.writeByte(musicVolume);
               data.writeBoolean(vibrateEnabled);
               settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }

            settingsStore.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   private static void saveSettings() {
      // Overwrites record 1, the ID RMS gives the first record added to a new store, which
      // loadSettings created. If store "A" is missing the call fails and the error is ignored.
      try {
         settingsStore = RecordStore.openRecordStore("A", false);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);
         data.writeInt(settingsVersion);
         data.writeBoolean(sfxEnabled);
         data.writeByte(sfxVolume);
         data.writeBoolean(musicEnabled);
         data.writeByte(musicVolume);
         data.writeBoolean(vibrateEnabled);
         settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
         settingsStore.closeRecordStore();
      } catch (Exception e) {
      }
   }

   private static void writeGameState(DataOutputStream data) throws IOException {
      // Writes 3 bytes, the score int, 36 cell bytes, 11 bytes for each of the 40 piece slots and
      // the 11-byte banner, 494 bytes in all. readGameState must read in exactly this order. Byte
      // fields keep only -128 to 127, and free slots stay free on reading because pieceX is
      // written as a full int.
      data.writeByte(level);
      data.writeByte(bombsLeft);
      data.writeByte(combo);
      data.writeInt(score);
      int cellCount = boardCells.length;

      for(int i = 0; i < cellCount; ++i) {
         data.writeByte(boardCells[i]);
      }

      int pieceCount = pieceX.length;

      for(int i = 0; i < pieceCount; ++i) {
         data.writeInt(pieceX[i]);
         data.writeInt(pieceY[i]);
         data.writeByte(pieceKind[i]);
         data.writeByte(pieceLevel[i]);
         data.writeByte(pieceState[i]);
      }

      data.writeInt(effectX);
      data.writeInt(effectY);
      data.writeByte(effectFrame);
      data.writeByte(effectType);
      data.writeByte(effectTimer);
   }

   private static void saveGame() {
      // The old store is deleted first so the store holds one record, the new state; if writing
      // fails the store is deleted again, leaving no save.
      deleteGameSave();

      try {
         saveStore = RecordStore.openRecordStore("C", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         writeGameState(new DataOutputStream(bytes));
         saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
         saveStore.closeRecordStore();
      } catch (Exception e) {
         deleteGameSave();
      } finally {
         if (saveStore != null) {
            try {
               saveStore.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }

   }

   private static void deleteGameSave() {
      // Deleting a store that does not exist throws, and that is ignored.
      try {
         RecordStore.deleteRecordStore("C");
      } catch (Exception e) {
      }

   }

   private static void readGameState(DataInputStream data) throws IOException {
      // Mirrors writeGameState field for field; changing one means changing the other the same
      // way.
      level = data.readByte();
      bombsLeft = data.readByte();
      combo = data.readByte();
      score = data.readInt();
      int cellCount = boardCells.length;

      for(int i = 0; i < cellCount; ++i) {
         boardCells[i] = data.readByte();
      }

      int pieceCount = pieceX.length;

      for(int i = 0; i < pieceCount; ++i) {
         pieceX[i] = data.readInt();
         pieceY[i] = data.readInt();
         pieceKind[i] = data.readByte();
         pieceLevel[i] = data.readByte();
         pieceState[i] = data.readByte();
      }

      effectX = data.readInt();
      effectY = data.readInt();
      effectFrame = data.readByte();
      effectType = data.readByte();
      effectTimer = data.readByte();
   }

   private void loadGame() {
      // resetProgress first builds a fresh level 0 board with its sprites and state 13; the saved
      // fields then overwrite board, pieces and counters. If the store is missing or unreadable
      // the fresh game stays.
      this.releaseSprites();
      this.resetProgress();

      try {
         saveStore = RecordStore.openRecordStore("C", false);
         int recordId = saveStore.enumerateRecords(null, null, false).nextRecordId();
         byte[] record = saveStore.getRecord(recordId);
         readGameState(new DataInputStream(new ByteArrayInputStream(record)));
         saveStore.closeRecordStore();
      } catch (Exception e) {
      } finally {
         if (saveStore != null) {
            try {
               saveStore.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }

   }

   private static boolean hasSavedGame() {
      // Opening without create fails when store "C" is missing, which counts as no save, as does
      // an empty store.
      boolean found;

      try {
         saveStore = RecordStore.openRecordStore("C", false);
         found = saveStore.enumerateRecords(null, null, false).numRecords() > 0;
         saveStore.closeRecordStore();
         saveStore = null;
         System.gc();
      } catch (Exception e) {
         found = false;
      }

      if (saveStore != null) {
         try {
            saveStore.closeRecordStore();
         } catch (Exception e) {
         }
      }

      saveStore = null;
      System.gc();
      return found;
   }

   private void clearScores() {
      this.playerNames.removeAllElements();
      this.playerScores.removeAllElements();
   }

   private void addScore(String name, int points) {
      this.playerNames.addElement(name);
      this.playerScores.addElement(new Integer(points));
   }

   private String getPlayerName(int index) {
      return (String)this.playerNames.elementAt(index);
   }

   private int getPlayerScore(int index) {
      return ((Integer)this.playerScores.elementAt(index)).intValue();
   }

   // Sorts the scores in descending order, moving the names along, and keeps the best five.
   private static void sortScores(Vector scores, Vector names) {
      // Exchange sort: a later score strictly greater than the one at i swaps both entries, so
      // equal scores keep their order. Adding 7000 to 20000, 15000, 10000, 5000, 1000 sorts 7000
      // into fourth place, and the trim below drops 1000.
      for(int i = 0; i < scores.size() - 1; ++i) {
         for(int j = i + 1; j < scores.size(); ++j) {
            Integer current = (Integer)scores.elementAt(i);
            if (((Integer)scores.elementAt(j)).intValue() > current.intValue()) {
               Integer firstScore = (Integer)scores.elementAt(i);
               Integer secondScore = (Integer)scores.elementAt(j);
               String firstName = (String)names.elementAt(i);
               String secondName = (String)names.elementAt(j);
               Integer savedScore = new Integer(firstScore.intValue());
               String savedName = new String(firstName);
               scores.setElementAt(secondScore, i);
               names.setElementAt(secondName, i);
               scores.setElementAt(savedScore, j);
               names.setElementAt(savedName, j);
               System.gc();
            }
         }
      }

      if (scores.size() > 5) {
         do {
            scores.removeElementAt(5);
            names.removeElementAt(5);
         } while(scores.size() > 5);
      }

   }

   private void loadScores() {
      // Store "B" holds one record per entry, a UTF name then an int score. The default list is
      // replaced only when the store has records; a missing store keeps the defaults.
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream data = null;

      try {
         store = RecordStore.openRecordStore("B", false);
         if (store.getNumRecords() > 0) {
            this.clearScores();

            try {
               RecordEnumeration records = store.enumerateRecords(null, null, false);

               do {
                  byte[] record = store.getRecord(records.nextRecordId());
                  bytes = new ByteArrayInputStream(record);
                  (data = new DataInputStream(bytes)).reset();
                  this.addScore(data.readUTF(), data.readInt());
                  bytes = null;
                  data = null;
               } while(records.hasNextElement());

               System.gc();
               sortScores(this.playerScores, this.playerNames);
            } catch (RecordStoreNotOpenException e) {
            }
         }
      } catch (IOException e) {
      } catch (RecordStoreException e) {
      } finally {
         if (data != null) {
            try {
               data.close();
            } catch (IOException e) {
            }
         }

         if (bytes != null) {
            try {
               bytes.close();
            } catch (IOException e) {
            }
         }

         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }
      }

   }

   private void saveScores() {
      // Deletes every record in store "B", then writes the current list one record per entry in
      // list order.
      RecordStore store = null;
      ByteArrayOutputStream bytes = null;
      DataOutputStream data = null;

      try {
         store = RecordStore.openRecordStore("B", true);
         if (store.getNumRecords() > 0) {
            do {
               RecordEnumeration records = store.enumerateRecords(null, null, false);
               store.deleteRecord(records.nextRecordId());
            } while(store.getNumRecords() > 0);
         }

         int size = this.playerNames.size();

         for(int i = 0; i < size; ++i) {
            bytes = new ByteArrayOutputStream();
            (data = new DataOutputStream(bytes)).writeUTF(this.getPlayerName(i));
            data.writeInt(this.getPlayerScore(i));
            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
            bytes = null;
            data = null;
         }

         System.gc();
      } catch (IOException e) {
      } catch (RecordStoreException e) {
      } finally {
         if (data != null) {
            try {
               data.close();
            } catch (IOException e) {
            }
         }

         if (bytes != null) {
            try {
               bytes.close();
            } catch (IOException e) {
            }
         }

         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      // Compares by reference with the PlayerListener constants and ignores all other events.
      if (event == PlayerListener.STARTED) {
         this.sfxPlaying = true;
      }

      if (event == PlayerListener.END_OF_MEDIA) {
         this.sfxPlaying = false;
      }

   }

   private void playSound(int sound, int priority) {
      // Nothing plays while effects are switched off. Id 0 is "/p.wav" and id 1 is "/b.wav".
      if (!sfxEnabled) {
         return;
      }

      String path = "";
      switch(sound) {
      case 0:
         path = "/p.wav";
         break;
      case 1:
         path = "/b.wav";
         break;
      default:
         break;
      }

      try {
         // An effect that is still playing wins over a request of equal or lower priority.
         if (this.sfxPlaying && priority <= this.soundPriority) {
            return;
         }

         // A different sound replaces the loaded one only when the old player is idle in
         // PREFETCHED; a player still starting or playing makes the request give up.
         if (this.sfxPlayer != null && this.soundId != sound) {
            if (this.sfxPlayer.getState() != Player.PREFETCHED) {
               return;
            }

            this.sfxPlayer.deallocate();
            this.sfxPlayer = null;
            System.gc();
         }

         if (this.sfxPlayer == null) {
            try {
               this.sfxPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/x-wav");
               this.sfxPlayer.addPlayerListener(this);
               this.sfxPlayer.realize();
               this.sfxPlayer.prefetch();
            } catch (Exception e) {
               return;
            }
         }

         // The player is started only once it is PREFETCHED; a failed load leaves the request
         // unplayed.
         if (this.sfxPlayer.getState() != Player.PREFETCHED) {
            return;
         }

         this.sfxPlayer.start();
         this.soundPriority = priority;
         this.soundId = sound;
      } catch (Exception e) {
      }
   }

   private void setMusicVolume(int volume) {
      // VolumeControl levels run 0 to 100, the same range as musicVolume; without a player the
      // value takes effect when playMusic next applies it.
      if (this.musicPlayer != null) {
         ((VolumeControl)this.musicPlayer.getControl("VolumeControl")).setLevel(volume);
      }

   }

   private static void vibrate(int duration) {
      // Vibrates for the given milliseconds only when vibration is on; a device that cannot
      // vibrate is ignored.
      if (vibrateEnabled) {
         try {
            Display.getDisplay(MainMidlet.midlet).vibrate(duration);
         } catch (Exception e) {
         }
      }

   }

   public final void stopMusic() {
      // Stops and releases the music player and clears the field so playMusic builds a new one.
      try {
         if (this.musicPlayer != null) {
            this.musicPlayer.stop();
            this.musicPlayer.deallocate();
            this.musicPlayer = null;
         }
      } catch (Exception e) {
      }
   }

   private void refreshAudio() {
      // Stops the music and plays effect 0, so a change to the effect settings is heard at once.
      this.stopMusic();
      this.playSound(0, 0);
   }

   private void playMusic() {
      // Acts only when there is no player or it is not started, and only while music is switched
      // on. The stored volume is set before starting, and a loop count of -1 repeats the music
      // until it is stopped.
      if (this.musicPlayer == null || (this.musicPlayer.getState() & Player.STARTED) != Player.STARTED) {
         String path = "/mm.mid";
         if (musicEnabled) {
            this.stopMusic();

            try {
               // A playing effect is stopped, not waited for, before the MIDI player is created.
               if (this.sfxPlayer != null) {
                  this.sfxPlayer.stop();
                  this.sfxPlaying = false;
               }

               this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
               this.musicPlayer.realize();
               this.musicPlayer.prefetch();
               this.setMusicVolume(musicVolume);
               this.musicPlayer.setLoopCount(-1);
               this.musicPlayer.start();
            } catch (Exception e) {
               System.out.println(e);
            }
         }
      }

   }

   private void submitScore() {
      // Runs on its own thread. The flag and the served repaint put the status bar on the score
      // screen before the first request; each entry is sent in list order, and the reply to the
      // last one goes into the alert.
      this.submitting = true;
      this.repaint();
      this.serviceRepaints();

      try {
         String reply = "";
         int size = this.playerScores.size();

         for(int i = 0; i < size; ++i) {
            reply = this.sendScore((String)this.playerNames.elementAt(i), ((Integer)this.playerScores.elementAt(i)).intValue(), "");
         }

         Alert alert = new Alert("SplashBomb", new StringBuffer().append("SUCCESS ").append(reply).toString(), null, AlertType.INFO);
         alert.setTimeout(3000);
         Display.getDisplay(MainMidlet.midlet).setCurrent(alert, this);
      } catch (Exception e) {
         Alert alert = new Alert("SplashBomb", "FAILURE", null, AlertType.ERROR);
         alert.setTimeout(3000);
         Display.getDisplay(MainMidlet.midlet).setCurrent(alert, this);
      } finally {
         this.submitting = false;
      }

   }

   private String sendScore(String name, int points, String extra) throws IOException {
      char[] baseUrl = new char[]{'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '='};
      // The payload is six fields joined by ';': a fixed game tag, the name, the points, two fixed
      // tags and extra, which submitScore passes empty. It is scrambled, hex-encoded and appended
      // to the base address held in the char array.
      String query = new StringBuffer().append("SplashBomb;").append(name).append(";").append(points).append(";").append("motorola").append(";").append("en").append(";").append(extra).toString();
      String encoded = toHex(scramble(query.toCharArray()).toCharArray());
      String address = new StringBuffer().append(new String(baseUrl)).append(encoded).toString();
      HttpConnection connection = null;
      InputStream stream = null;
      String reply;

      try {
         connection = (HttpConnection)Connector.open(address);
         connection.setRequestMethod(HttpConnection.GET);
         stream = connection.openInputStream();
         this.repaint();
         this.serviceRepaints();
         int length;
         // When the length is known, the body is read in full into an array of that length.
         // Otherwise it is read byte by byte until the end of the stream.
         if ((length = (int)connection.getLength()) > 0) {
            byte[] data = new byte[length];
            new DataInputStream(stream).readFully(data);
            reply = new String(data);
         } else {
            StringBuffer buffer = new StringBuffer();
            int read;

            while((read = stream.read()) != -1) {
               buffer.append((char)read);
            }

            reply = buffer.toString();
         }
      } finally {
         if (stream != null) {
            stream.close();
         }

         if (connection != null) {
            connection.close();
         }

      }

      if (reply == null) {
         reply = "";
      }

      return reply;
   }

   // XORs each char with the previous one; the first is XORed with the length.
   private static String scramble(char[] chars) {
      // For "AB" the key starts at the length 2: 'A' (65) ^ 2 gives 67, then 'B' (66) ^ 65 gives
      // 3. It can be reversed by undoing the first char with the length, then each later char with
      // the char before it.
      String result = "";
      char key = (char)chars.length;

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         result = new StringBuffer().append(result).append((char)(chars[i] ^ key)).toString();
         key = current;
      }

      return result;
   }

   private static String toHex(char[] chars) {
      // Writes "0x", then two uppercase hex digits per char from its low 8 bits, so the chars 67
      // and 3 become "0x4303".
      String result = "0x";

      for(int i = 0; i < chars.length; ++i) {
         byte nibble;
         if ((nibble = (byte)(chars[i] >> 4 & 15)) < 10) {
            result = new StringBuffer().append(result).append((char)(48 + nibble)).toString();
         } else {
            result = new StringBuffer().append(result).append((char)(65 + (nibble - 10))).toString();
         }

         if ((nibble = (byte)(chars[i] & 15)) < 10) {
            result = new StringBuffer().append(result).append((char)(48 + nibble)).toString();
         } else {
            result = new StringBuffer().append(result).append((char)(65 + (nibble - 10))).toString();
         }
      }

      return result;
   }

   public SplashBombCanvas() {
      // false keeps keyPressed and keyReleased called for game keys. The constructor loads
      // settings, builds both menus, seeds five default scores that loadScores may replace, fills
      // the name with 'a' and starts in state 19.
      super(false);
      this.panelX = 0;
      this.panelInset = 0;
      this.nameCursor = 0;
      this.nameChars = new char[6];
      this.spriteFrameLimit = 10;
      this.playerNames = new Vector();
      this.playerScores = new Vector();
      this.soundPriority = 0;
      this.soundId = -1;
      this.sfxPlayer = null;
      this.musicPlayer = null;
      this.submitting = false;
      this.sprites = null;
      this.lastGameAction = 9999;
      this.keyBits = 0;
      this.keyDown = false;
      this.mainMenuItems = null;
      this.pauseMenuItems = null;
      this.setFullScreenMode(true);
      menuCursor = 1;
      optionsCursor = 0;
      resetSettings();
      loadSettings();
      this.mainMenuItems = new Vector();
      this.mainMenuItems.addElement(this.getText("4"));
      this.mainMenuItems.addElement(this.getText("3"));
      this.mainMenuItems.addElement(this.getText("6"));
      this.mainMenuItems.addElement(this.getText("5"));
      this.mainMenuItems.addElement(this.getText("8"));
      this.mainMenuItems.addElement(this.getText("9"));
      this.pauseMenuItems = new Vector();
      this.pauseMenuItems.addElement(this.getText("4"));
      this.pauseMenuItems.addElement(this.getText("10"));
      this.pauseMenuItems.addElement(this.getText("5"));
      this.pauseMenuItems.addElement(this.getText("11"));
      this.clearScores();
      this.addScore("player", 1000);
      this.addScore("player", 5000);
      this.addScore("player", 10000);
      this.addScore("player", 15000);
      this.addScore("player", 20000);
      sortScores(this.playerScores, this.playerNames);
      this.loadScores();

      for(int i = 0; i < 6; ++i) {
         this.nameChars[i] = 'a';
      }

      screenState = 19;
   }

   private static Image loadImage(String path) {
      // Returns null instead of throwing when the image cannot be loaded.
      Image image;

      try {
         image = Image.createImage(path);
      } catch (Throwable e) {
         image = null;
      }

      return image;
   }

   public final void showNotify() {
      // Repaints at once and restarts the frame loop, which stops while the canvas is hidden.
      this.repaint();
      this.serviceRepaints();
      Display.getDisplay(MainMidlet.midlet).callSerially(this);
   }

   public final void hideNotify() {
      // A game in progress is paused when the canvas is hidden, and the status band is marked for
      // a repaint.
      if (screenState == 5) {
         redrawNeeded = true;
         this.showPauseMenu();
      }

   }

   private void releaseSprites() {
      // Drops every sprite reference so the garbage collector can reclaim them; layoutBoard builds
      // a new set.
      Sprite[] current;
      if ((current = this.sprites) != null) {
         int length = current.length;

         for(int i = 0; i < length; ++i) {
            current[i] = null;
         }
      }

      this.sprites = null;
      System.gc();
   }

   private void resetProgress() {
      // Starts a new game at level 0 with 10 shots and no score.
      this.stopMusic();
      level = 0;
      bombsLeft = 10;
      score = 0;
      redrawNeeded = true;
      this.startGame();
   }

   private void loadTextResource(String path) {
      // The resource is read through InputStreamReader with the default encoding, turned back into
      // bytes with getBytes, and then decoded as UTF-8 by decodeUtf8. If reading fails partway,
      // the text read so far is kept.
      textBuffer.setLength(0);

      try {
         InputStream stream = this.getClass().getResourceAsStream(path);
         InputStreamReader reader = new InputStreamReader(stream);
         int read;

         while((read = reader.read()) != -1) {
            textBuffer.append((char)read);
         }

         reader.close();

         System.gc();
      } catch (Exception e) {
      }

      String text = decodeUtf8(textBuffer.toString().getBytes());
      textBuffer.setLength(0);
      textBuffer.append(text);
      System.gc();
   }

   private void startGame() {
      // Builds the board and enters state 13, which waits for fire before play starts.
      System.gc();
      this.layoutBoard();
      screenState = 13;
      this.repaint();
      Display.getDisplay(MainMidlet.midlet).callSerially(this);
   }

   private static int randomInt(int bound) {
      // Returns 0 to bound - 1; the remainder is taken before abs, so even Integer.MIN_VALUE stays
      // in range.
      return Math.abs(random.nextInt() % bound);
   }

   private static Sprite createSprite(Image image, int columns, int rows) {
      // Frames are the full image height and the width split into equal columns.
      int frameWidth = image.getWidth() / columns;
      int frameHeight = image.getHeight();
      return new Sprite(image, frameWidth, frameHeight);
   }

   private static void clearSlots(int[] slots) {
      // Marks every slot free with -1979.
      for(int i = 0; i < slots.length; ++i) {
         slots[i] = -1979;
      }

   }

   private static void placeInEmptyCell(int[] slots, int value) {
      // Fills the first free slot; when none is free the value is dropped.
      for(int i = 0; i < slots.length; ++i) {
         if (slots[i] == -1979) {
            slots[i] = value;
            return;
         }
      }
   }

   private static int countActive(int[] slots) {
      // Counts slots in use, that is the pieces in flight when given pieceX.
      int count = 0;

      for(int i = 0; i < slots.length; ++i) {
         if (slots[i] != -1979) {
            ++count;
         }
      }

      return count;
   }

   private static int countZeros(int[] values, int unused) {
      // Counts zeros; 36 means the whole board is empty.
      int count = 0;

      for(int i = 0; i < values.length; ++i) {
         if (values[i] == 0) {
            ++count;
         }
      }

      return count;
   }

   private void layoutBoard() {
      // Measures sizes from the images, builds the sprites, then fills and shuffles a new board
      // and clears all pieces and the banner. The images must be loaded first, since it reads
      // images[0], [9] and sprites from [1] to [14].
      digitWidth = this.images[0].getWidth() / 10;
      boardTop = (digitHeight = this.images[0].getHeight()) + 6;
      // The board is at most 166 pixels square and shrinks to fit under the status band. With a
      // digit height of 12: boardTop 18, 186 pixels free, cellSize 27, boardX (176 - 162) / 2 = 7
      // and boardY 18 + (186 - 162) / 2 = 30.
      int area = 166;
      int available = 204 - boardTop;
      if (area > available) {
         area = available;
      }

      cellSize = area / 6;
      boardX = (176 - 6 * cellSize) / 2;
      boardY = boardTop + (204 - boardTop - 6 * cellSize) / 2;
      boardSize = 6 * cellSize;
      this.sprites = new Sprite[15];
      this.sprites[1] = createSprite(this.images[1], 1, 1);
      this.sprites[2] = createSprite(this.images[2], 1, 1);
      this.sprites[3] = createSprite(this.images[3], 1, 1);
      this.sprites[4] = createSprite(this.images[4], 1, 1);
      this.sprites[5] = createSprite(this.images[5], 1, 1);
      this.sprites[6] = createSprite(this.images[6], 1, 1);
      this.sprites[7] = createSprite(this.images[7], 4, 1);
      this.sprites[8] = createSprite(this.images[8], 3, 1);
      this.sprites[11] = createSprite(this.images[11], 9, 1);
      this.sprites[12] = createSprite(this.images[12], 1, 1);
      this.sprites[13] = createSprite(this.images[13], 1, 1);
      this.sprites[14] = createSprite(this.images[14], 1, 1);
      counterWidth = this.sprites[11].getWidth();
      counterHeight = this.sprites[11].getHeight();
      iconWidth = this.images[9].getWidth();
      clearSlots(boardCells);
      // Each mix fills all 36 cells. Levels 0 to 4 have 7 empty cells, 6 ones, 8 twos, 10 threes
      // and 5 fours, levels 5 to 9 have 7, 7, 10, 9 and 3, and later levels 10, 8, 8, 8 and 2, so
      // later levels have fewer cells near bursting.
      if (level < 5) {
         for(int i = 0; i < 7; ++i) {
            placeInEmptyCell(boardCells, 0);
         }

         for(int i = 0; i < 6; ++i) {
            placeInEmptyCell(boardCells, 1);
         }

         for(int i = 0; i < 8; ++i) {
            placeInEmptyCell(boardCells, 2);
         }

         for(int i = 0; i < 10; ++i) {
            placeInEmptyCell(boardCells, 3);
         }

         for(int i = 0; i < 5; ++i) {
            placeInEmptyCell(boardCells, 4);
         }
      } else if (level < 10) {
         for(int i = 0; i < 7; ++i) {
            placeInEmptyCell(boardCells, 0);
         }

         for(int i = 0; i < 7; ++i) {
            placeInEmptyCell(boardCells, 1);
         }

         for(int i = 0; i < 10; ++i) {
            placeInEmptyCell(boardCells, 2);
         }

         for(int i = 0; i < 9; ++i) {
            placeInEmptyCell(boardCells, 3);
         }

         for(int i = 0; i < 3; ++i) {
            placeInEmptyCell(boardCells, 4);
         }
      } else {
         for(int i = 0; i < 10; ++i) {
            placeInEmptyCell(boardCells, 0);
         }

         for(int i = 0; i < 8; ++i) {
            placeInEmptyCell(boardCells, 1);
         }

         for(int i = 0; i < 8; ++i) {
            placeInEmptyCell(boardCells, 2);
         }

         for(int i = 0; i < 8; ++i) {
            placeInEmptyCell(boardCells, 3);
         }

         for(int i = 0; i < 2; ++i) {
            placeInEmptyCell(boardCells, 4);
         }
      }

      int length = boardCells.length;

      // The values are first written in ascending order; swapping each position with a random one
      // then scatters them.
      for(int i = 0; i < length; ++i) {
         int other = randomInt(length);
         int saved = boardCells[i];
         boardCells[i] = boardCells[other];
         boardCells[other] = saved;
      }

      cursorCell = 0;
      clearSlots(pieceX);
      clearSlots(pieceY);
      clearSlots(pieceKind);
      effectX = 0;
      // The banner sits at the bottom of the screen, one counter sprite height up.
      effectY = 204 - counterHeight;
      effectFrame = 0;
      effectType = 0;
      redrawNeeded = true;
   }

   private void showMainMenu() {
      // Refreshes hasSave and moves the cursor off row 0 when there is nothing to load, then
      // starts the music and shows the menu.
      hasSave = hasSavedGame();
      if (menuCursor == 0 && !hasSave) {
         menuCursor = 1;
      }

      this.playMusic();
      screenState = 3;
      this.repaint();
      this.serviceRepaints();
      Display.getDisplay(MainMidlet.midlet).callSerially(this);
   }

   private void showPauseMenu() {
      // Opens the pause menu on row 0.
      menuCursor = 0;
      screenState = 17;
      this.repaint();
      Display.getDisplay(MainMidlet.midlet).callSerially(this);
   }

   private static void addPoints(int points) {
      // Every score change goes through here so the status band is repainted.
      score += points;
      redrawNeeded = true;
   }

   private static int spawnPiece(int x, int y, int parentLevel, int kind) {
      // Takes the lowest free slot and returns its index, or -1 with nothing added when all 40 are
      // in use. The new piece's depth is one more than parentLevel.
      for(int i = 0; i < 40; ++i) {
         if (pieceX[i] == -1979) {
            pieceX[i] = x;
            pieceY[i] = y;
            pieceKind[i] = kind;
            pieceLevel[i] = parentLevel + 1;
            pieceState[i] = 0;
            return i;
         }
      }

      return -1;
   }

   // Moves the flying drops, bursts the exploding ones and lets drops hit board cells.
   private void updatePieces() {
      // spawnPiece takes the lowest free slot, so a piece added in a slot above i is also moved in
      // this same pass, while one below i waits for the next frame.
      for(int i = 0; i < 40; ++i) {
         if (pieceX[i] != -1979) {
            switch(pieceKind[i]) {
            case 0:
               pieceX[i] -= moveStep;
               break;
            case 1:
               pieceX[i] += moveStep;
               break;
            case 2:
               pieceY[i] -= moveStep;
               break;
            case 3:
               pieceY[i] += moveStep;
               break;
            case 4:
               // A bursting piece waits one frame with its state at 1 before it bursts.
               if (pieceState[i] < 1) {
                  pieceState[i] = pieceState[i] + 1;
                  continue;
               }

               // Each burst raises combo and scores 10 * combo, so the third burst of a chain adds
               // 30.
               ++combo;
               addPoints(10 * combo);
               this.playSound(0, 0);
               // Burst depths go 1, 3, 5, ... because each burst adds one level for its flying
               // pieces and one more for the burst they cause. Depths 3, 9, 15 and so on award a
               // shot and raise the banner count; the fourth award also scores 500, and the ninth
               // scores 1500 and adds a second shot before the count restarts.
               if (pieceLevel[i] > 0 && pieceLevel[i] % 3 == 0) {
                  if (effectTimer < 10) {
                     effectX = 0;
                  }

                  effectTimer = 40;
                  effectType = 1;
                  if (effectFrame == 9) {
                     effectFrame = 0;
                  }

                  int duration;
                  if (++effectFrame == 4) {
                     effectType = 2;
                     addPoints(500);
                     this.playSound(1, 1);
                     duration = 100;
                  } else if (effectFrame == 9) {
                     effectType = 3;
                     addPoints(1500);
                     ++bombsLeft;
                     this.playSound(1, 1);
                     duration = 200;
                  } else {
                     duration = 50;
                  }

                  vibrate(duration);
                  ++bombsLeft;
                  redrawNeeded = true;
               }

               // The burst splits into four pieces moving left, right, up and down from its spot,
               // and its own slot is freed.
               int burstX = pieceX[i];
               int burstY = pieceY[i];
               spawnPiece(burstX, burstY, pieceLevel[i], 0);
               spawnPiece(burstX, burstY, pieceLevel[i], 1);
               spawnPiece(burstX, burstY, pieceLevel[i], 2);
               spawnPiece(burstX, burstY, pieceLevel[i], 3);
               pieceX[i] = -1979;
               continue;
            default:
               break;
            }

            // A piece off the board falls through to the end of the loop and is freed.
            if (pieceX[i] >= boardX && pieceX[i] <= boardX + boardSize && pieceY[i] >= boardY && pieceY[i] <= boardY + boardSize) {
               int offsetX = (pieceX[i] - boardX) % cellSize;
               int offsetY = (pieceY[i] - boardY) % cellSize;
               int column = (pieceX[i] - boardX) / cellSize;
               int row = (pieceY[i] - boardY) / cellSize;
               if (column < 0) {
                  column = 0;
               }

               if (row < 0) {
                  row = 0;
               }

               if (column >= 6) {
                  column = 5;
               }

               if (row >= 6) {
                  row = 5;
               }

               int cell = row * 6 + column;
               // A piece hits a non-empty cell when its offset inside the cell, on either axis, is
               // within moveStep of 3, that is 0 to 8. With cellSize 27 a piece starts at offset
               // 13; moving right it reaches 18, 23, then 1 in the next cell, which counts. The
               // hit adds one, and past 4 the cell bursts one depth deeper.
               if (Math.abs(offsetX - 3) <= moveStep && boardCells[cell] > 0) {
                  boardCells[cell] = boardCells[cell] + 1;
                  if (boardCells[cell] > 4) {
                     spawnPiece(boardX + cell % 6 * cellSize + cellSize / 2, boardY + cell / 6 * cellSize + cellSize / 2, pieceLevel[i], 4);
                     boardCells[cell] = 0;
                  }
               } else {
                  // A piece that hits nothing keeps flying; pieces on empty cells pass over them.
                  if (Math.abs(offsetY - 3) > moveStep || boardCells[cell] <= 0) {
                     continue;
                  }

                  boardCells[cell] = boardCells[cell] + 1;
                  if (boardCells[cell] > 4) {
                     spawnPiece(boardX + cell % 6 * cellSize + cellSize / 2, boardY + cell / 6 * cellSize + cellSize / 2, pieceLevel[i], 4);
                     boardCells[cell] = 0;
                  }
               }
            }

            // A piece is used up by its hit or by leaving the board.
            pieceX[i] = -1979;
         }
      }

   }
}
