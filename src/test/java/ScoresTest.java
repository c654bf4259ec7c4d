/*
 * Reaches name entry, state 10, through a game over whose score belongs in the table. It then
 * checks the best five in playerNames and playerScores after the name is saved or skipped, and
 * after a restart that keeps the record stores.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ScoresTest {
   static void nameEntry(int score) {
      PlayTest.gameOver(score);
      Phone.press("SOFT2");
      Phone.waitFor(() -> Phone.state() == 10);
   }

   static void assertTable(String names, Integer... scores) {
      assertEquals(Arrays.asList(names.split(",")), Phone.get("playerNames"));
      assertEquals(Arrays.asList(scores), Phone.get("playerScores"));
   }

   @Test
   public void nameEnteredIsSavedIntoTheBestFiveAndKeptAfterARestart() {
      Phone.toMenu(false);
      nameEntry(12000);
      // Up and down change letters and left and right move between them; this exact sequence must
      // end as "9baaaa".
      for (String key : new String[]{"UP", "UP", "RIGHT", "DOWN", "LEFT", "LEFT", "UP", "DOWN", "DOWN", "UP"}) {
         Phone.press(key);
      }

      Phone.waitFor(() -> new String((char[])Phone.get("nameChars")).equals("9baaaa"));
      Phone.press("SELECT");
      Phone.waitFor(() -> Phone.state() == 9);
      // 12000 goes between 15000 and 10000, and 1000 drops out of the five.
      assertTable("player,player,9baaaa,player,player", 20000, 15000, 12000, 10000, 5000);
      Phone.start(true);
      Phone.press("SOFT1");
      // The table is read right after the sound prompt, so it must have come from the record
      // store.
      Phone.waitFor(() -> Phone.state() == 1);
      assertTable("player,player,9baaaa,player,player", 20000, 15000, 12000, 10000, 5000);
   }

   @Test
   public void leftSoftKeySkipsSaving() {
      Phone.toMenu(false);
      nameEntry(12000);
      Phone.press("SOFT1");
      Phone.waitFor(() -> Phone.state() == 9);
      // 1000 is still last, so nothing was added.
      assertTable("player,player,player,player,player", 20000, 15000, 10000, 5000, 1000);
   }
}
