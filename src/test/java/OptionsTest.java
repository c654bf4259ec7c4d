/*
 * Drives the rows of screen state 8, reached from the main menu's item 3 or the pause menu's item
 * 2, through Phone, key by key. Each step presses one key, then polls a canvas field until it
 * holds the expected value, so the steps follow the game's own timing rather than fixed sleeps.
 * The tests cover how left, right and fire change each row, and what the two soft keys keep or
 * undo on the way back to the menu the rows were opened from.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
   // Presses the key, then waits for the field to hold the value.
   static void change(String key, String field, Object value) {
      Phone.press(key);
      // The check uses equals on boxed values, so the expected value must have the field's exact
      // type: Byte.valueOf(30) never equals Integer.valueOf(30), which is why volumes are passed
      // as (byte).
      Phone.waitFor(() -> Phone.get(field).equals(value));
   }

   @Test
   public void rowsChangeWithLeftRightAndFire() {
      Phone.toMenu(false);
      Phone.pick(3);
      Phone.waitFor(() -> Phone.state() == 8);
      // On row 0, fire, right and left each flip the flag: false, then true, then false again.
      change("SELECT", "vibrateEnabled", false);
      change("RIGHT", "vibrateEnabled", true);
      change("LEFT", "vibrateEnabled", false);
      // Up from row 0 wraps to row 4, and down from row 4 wraps back to 0 at the end.
      change("UP", "optionsCursor", 4);
      // The volume moves in steps of 5: right takes 25 to 30 and left brings it back to 25.
      change("RIGHT", "sfxVolume", (byte)30);
      change("LEFT", "sfxVolume", (byte)25);
      // Fire on the volume row leaves both the cursor and the volume as they were.
      change("SELECT", "optionsCursor", 4);
      assertEquals((byte)25, Phone.get("sfxVolume"));
      change("UP", "optionsCursor", 3);
      change("RIGHT", "sfxEnabled", true);
      change("LEFT", "sfxEnabled", false);
      change("SELECT", "sfxEnabled", true);
      change("DOWN", "optionsCursor", 4);
      change("DOWN", "optionsCursor", 0);
   }

   @Test
   public void rightSoftKeySavesThemForTheNextStartAndLeftSoftKeyRestoresThem() {
      Phone.toMenu(false);
      Phone.pick(3);
      Phone.waitFor(() -> Phone.state() == 8);
      change("SELECT", "vibrateEnabled", false);
      change("UP", "optionsCursor", 4);
      change("RIGHT", "sfxVolume", (byte)30);
      Phone.press("SOFT2");
      // The right soft key returns to the menu with its cursor still on item 3.
      Phone.waitFor(() -> Phone.state() == 3 && (Integer)Phone.get("menuCursor") == 3);
      // Restarting with the record stores kept means the values read next can only come from what
      // the right soft key stored.
      Phone.start(true);
      Phone.answer(false);
      assertEquals(false, Phone.get("vibrateEnabled"));
      assertEquals((byte)30, Phone.get("sfxVolume"));
      Phone.pick(3);
      Phone.waitFor(() -> Phone.state() == 8);
      change("SELECT", "vibrateEnabled", true);
      Phone.press("SOFT1");
      // The left soft key brings back the stored false and drops the flip to true.
      Phone.waitFor(() -> Phone.state() == 3 && Phone.get("vibrateEnabled").equals(false));
   }

   @Test
   public void fromThePauseMenuBothSoftKeysGoBackToIt() {
      Phone.toMenu(false);
      PlayTest.play();
      for (String key : new String[]{"SOFT1", "SOFT2"}) {
         PauseTest.pause("SOFT1");
         Phone.pick(2);
         Phone.waitFor(() -> Phone.state() == 18);
         change("SELECT", "vibrateEnabled", false);
         Phone.press(key);
         Phone.waitFor(() -> Phone.state() == 17);
         // SOFT1 undoes the flip, back to true; SOFT2 keeps false.
         assertEquals(!key.equals("SOFT2"), Phone.get("vibrateEnabled"));
         // Fire on pause item 0 resumes play, so the next round can pause again.
         Phone.press("SELECT");
         Phone.waitFor(() -> Phone.state() == 5);
      }
   }
}
