/*
 * Checks pause state 17: entering it through either soft key or when another screen takes the
 * display, and leaving it through continue, restart and save-and-quit. It also checks that a saved
 * game comes back through the main menu's continue with the same board, level, score and bombs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
   static void pause(String key) {
      Phone.press(key);
      // The wait also needs the cursor back on 0, so callers can count pick positions from the
      // top.
      Phone.waitFor(() -> Phone.state() == 17 && (Integer)Phone.get("menuCursor") == 0);
   }

   @Test
   public void softKeysOrHidingPauseThenContinueResumesAndRestartStartsAfresh() {
      Phone.toMenu(false);
      PlayTest.play();
      pause("SOFT1");
      Phone.press("SELECT");
      Phone.waitFor(() -> Phone.state() == 5);
      Alert call = new Alert("call");
      call.setTimeout(300);
      // The alert covers the canvas as a call would; the game must pause by itself, and the canvas
      // returns once the 300 ms timeout ends.
      Display.getDisplay(Phone.midlet()).setCurrent(call);
      Phone.waitFor(() -> Phone.state() == 17);
      // Fire must reach the canvas, not the alert.
      Phone.waitFor(() -> Phone.current() == Phone.get("canvas"));
      Phone.press("SELECT");
      Phone.waitFor(() -> Phone.state() == 5);
      // Values other than the starting ones, so the restart can be seen resetting them to 0, 0 and
      // 10.
      Phone.set("level", 3);
      Phone.set("score", 500);
      Phone.set("bombsLeft", 4);
      pause("SOFT2");
      Phone.pick(1);
      Phone.waitFor(() -> Phone.state() == 13);
      assertEquals(0, Phone.get("level"));
      assertEquals(0, Phone.get("score"));
      assertEquals(10, Phone.get("bombsLeft"));
   }

   @Test
   public void saveAndQuitThenContinueBringsTheGameBack() {
      Phone.toMenu(false);
      PlayTest.play();
      Phone.set("level", 2);
      Phone.set("score", 770);
      Phone.set("bombsLeft", 7);
      // The clone keeps the board as written, apart from the live boardCells array that board
      // returns.
      int[] saved = PlayTest.board(3, 1, 17, 2, 30, 4).clone();
      pause("SOFT2");
      Phone.pick(3);
      Phone.waitFor(() -> Phone.state() == 3);
      // Save-and-quit writes record store "C", and the menu then offers continue, with the cursor
      // on it at 0.
      assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("C"));
      assertTrue((Boolean)Phone.get("hasSave"));
      assertEquals(0, Phone.get("menuCursor"));
      Phone.press("SELECT");
      Phone.waitFor(() -> Phone.state() == 13);
      assertArrayEquals(saved, (int[])Phone.get("boardCells"));
      assertEquals(2, Phone.get("level"));
      assertEquals(770, Phone.get("score"));
      assertEquals(7, Phone.get("bombsLeft"));
   }
}
