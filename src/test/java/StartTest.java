/*
 * Follows startup for both answers to the sound prompt: the 176-wide placeholder splash, the wait
 * of at least 3 seconds, the 120-wide splash, and loading until loadIndex is 14 with every image
 * present. It then checks the menu without a save, the paging of the text shown by item 2, and
 * that exit ends the MIDlet and releases its music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
   @Test
   public void soundPromptThenBothSplashesAndLoadingThenMenuWithoutContinue() {
      for (String key : new String[]{"SOFT1", "SOFT2"}) {
         Phone.start(false);
         // Width 176 is the blank placeholder made by startApp.
         assertEquals(176, ((Image)Phone.get("splashImage")).getWidth());
         long shown = System.currentTimeMillis();
         Phone.press(key);
         Phone.waitFor(() -> Phone.state() == 1);
         assertEquals(key.equals("SOFT2"), Phone.get("sfxEnabled"));
         assertEquals(key.equals("SOFT2"), Phone.get("musicEnabled"));
         Phone.waitFor(() -> Phone.state() == 16);
         // At least 3000 ms pass from the prompt to state 16.
         assertTrue(System.currentTimeMillis() - shown >= 3000);
         assertEquals(120, ((Image)Phone.get("splashImage")).getWidth());
         Phone.waitFor(() -> Phone.state() == 3);
         for (Image image : (Image[])Phone.get("images")) {
            assertNotNull(image);
         }

         assertEquals(14, Phone.get("loadIndex"));
         assertEquals(key.equals("SOFT2"), Phone.get("musicPlayer") != null);
         assertFalse((Boolean)Phone.get("hasSave"));
         // With no save, the cursor starts on item 1, below the hidden continue.
         assertEquals(1, Phone.get("menuCursor"));
         // Without a save the cursor wraps between "new game" and "exit", past the hidden "continue".
         Phone.press("UP");
         Phone.waitFor(() -> (Integer)Phone.get("menuCursor") == 5);
         Phone.press("DOWN");
         Phone.waitFor(() -> (Integer)Phone.get("menuCursor") == 1);
      }
   }

   @Test
   public void instructionsPageDownAndUpThenBack() {
      Phone.toMenu(false);
      Phone.pick(2);
      Phone.waitFor(() -> Phone.state() == 11);
      assertTrue(((String)((Vector)Phone.get("wrappedLines")).elementAt(0)).startsWith("Splash"));
      int pages = (Integer)Phone.get("pageCount");
      assertTrue(pages > 1);
      // One press past the last page checks that paging stops at pageCount - 1.
      for (int page = 1; page < pages + 1; ++page) {
         Phone.press("DOWN");
      }

      Phone.waitFor(() -> (Integer)Phone.get("pageIndex") == pages - 1);
      Phone.press("UP");
      Phone.waitFor(() -> (Integer)Phone.get("pageIndex") == pages - 2);
      Phone.press("SOFT1");
      Phone.waitFor(() -> Phone.state() == 3 && (Integer)Phone.get("menuCursor") == 2);
   }

   @Test
   public void exitEndsTheMidletAndItsMusic() {
      Phone.toMenu(true);
      Player music = (Player)Phone.get("musicPlayer");
      assertEquals(Player.STARTED, music.getState());
      Phone.pick(5);
      Phone.waitFor(() -> !Phone.midlet().getClass().getName().equals("MainMidlet"));
      // REALIZED rather than PREFETCHED means the music was deallocated, not merely stopped.
      assertEquals(Player.REALIZED, music.getState());
   }
}
