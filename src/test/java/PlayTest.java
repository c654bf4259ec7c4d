import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest {
   // From the main menu: a new game, "get ready", then fire starts play.
   static void play() {
      Phone.pick(1);
      Phone.waitFor(() -> Phone.state() == 13);
      Phone.press("SELECT");
      Phone.waitFor(() -> Phone.state() == 5);
   }

   // A board empty but for the given cells and drop counts.
   static int[] layout(int... cellsAndDrops) {
      // The board is 6 x 6, row by row, so LEFT from 0 wraps to 5 and UP to 30. Each cell holds 0
      // to 4 drops.
      int[] cells = new int[36];
      for (int i = 0; i < cellsAndDrops.length; i += 2) {
         // A later pair for the same cell overwrites an earlier one. An odd argument count throws.
         cells[cellsAndDrops[i]] = cellsAndDrops[i + 1];
      }

      return cells;
   }

   // Gives the running game that board. The filled cells are written first, so the game never
   // sees an empty board on the way, which it would take for a cleared level.
   static int[] board(int... cellsAndDrops) {
      // This writes into the game's own array, so the returned array follows the game's later
      // changes.
      int[] cells = (int[])Phone.get("boardCells");
      int[] wanted = layout(cellsAndDrops);
      for (int i = 0; i < cells.length; ++i) {
         if (wanted[i] > 0) {
            cells[i] = wanted[i];
         }
      }

      // Only now are the cells meant to be empty cleared.
      System.arraycopy(wanted, 0, cells, 0, cells.length);
      return cells;
   }

   static void moveTo(String key, int cell) {
      Phone.press(key);
      Phone.waitFor(() -> (Integer)Phone.get("cursorCell") == cell);
   }

   @Test
   public void cursorMovesAndWrapsThenDropsSpendBombsAndBurstsChain() {
      Phone.toMenu(false);
      play();
      moveTo("LEFT", 5);
      moveTo("RIGHT", 0);
      moveTo("UP", 30);
      moveTo("DOWN", 0);
      moveTo("4", 5);
      moveTo("6", 0);
      moveTo("2", 30);
      moveTo("8", 0);
      // The diagonal keys move one cell on both axes and wrap: 1 is up-left (0 to 35), 9 is
      // down-right, 3 is up-right and 7 is down-left.
      moveTo("1", 35);
      moveTo("9", 0);
      moveTo("9", 7);
      moveTo("3", 2);
      moveTo("7", 7);
      moveTo("9", 14);
      // The drop makes cell 14 hold 4, short of a burst. Cell 0 keeps the board from being
      // cleared.
      int[] cells = board(14, 3, 15, 4, 0, 1);
      Phone.press("SELECT");
      Phone.waitFor(() -> (Integer)Phone.get("bombsLeft") == 9);
      assertEquals(4, cells[14]);
      // Key 5 drops like fire.
      Phone.press("5");
      // The fifth drop bursts cell 14; its right-flying drop bursts cell 15: 10 x 1 + 10 x 2 points.
      Phone.waitFor(() -> (Integer)Phone.get("score") == 30);
      assertArrayEquals(layout(0, 1), cells);
      assertEquals(2, Phone.get("combo"));
      assertEquals(9, Phone.get("bombsLeft"));
   }

   // Cell 14 bursts (generation 1) and its drops burst its four neighbours (generation 3, which
   // counts): 10 + 20 + 30 + 40 + 50 points, and a bomb for each counted burst.
   static void burstCross(int counterMidChain) {
      // Every pieceX is -1979 between chains, and the first changes once fire starts one.
      Phone.waitFor(() -> Arrays.stream((int[])Phone.get("pieceX")).allMatch(x -> x == -1979));
      Phone.set("score", 0);
      Phone.set("bombsLeft", 10);
      // Cell 35 is left over after the cross bursts, so the level does not end.
      board(14, 4, 8, 4, 13, 4, 15, 4, 20, 4, 35, 1);
      // Fire is held down until effectFrame is set, so the counter lands mid-chain.
      Phone.key("SELECT", true);
      Phone.waitFor(() -> ((int[])Phone.get("pieceX"))[0] != -1979);
      if (counterMidChain > 0) {
         Phone.set("effectFrame", counterMidChain);
      }

      Phone.key("SELECT", false);
   }

   @Test
   public void chainBonusCountsEveryThirdGenerationWith500At4And1500AndABombAt9() {
      Phone.toMenu(false);
      play();
      moveTo("9", 7);
      moveTo("9", 14);
      burstCross(0);
      Phone.waitFor(() -> (Integer)Phone.get("effectType") == 2);
      // The cross gives 150, plus 500 for reaching 4, which is 650. Bombs are 10 - 1 drop + 4
      // counted bursts = 13.
      Phone.waitFor(() -> (Integer)Phone.get("score") == 650 && (Integer)Phone.get("bombsLeft") == 13);
      burstCross(5);
      Phone.waitFor(() -> (Integer)Phone.get("effectType") == 3);
      // The bonus at 9 gives 150 + 1500 = 1650, and bombs are 10 - 1 + 4 + 1 = 14.
      Phone.waitFor(() -> (Integer)Phone.get("score") == 1650 && (Integer)Phone.get("bombsLeft") == 14);
   }

   @Test
   public void clearedLevelGivesAnExtraDropThenANewBoardOfItsBand() {
      Phone.toMenu(false);
      play();
      // Each row gives the level to set, then how many cells of the next level's new board hold 0,
      // 1, 2, 3 and 4 drops, which always sum to 36. The new levels are 1, 5 and 10.
      int[][] bands = {{0, 7, 6, 8, 10, 5}, {4, 7, 7, 10, 9, 3}, {9, 10, 8, 8, 8, 2}};
      for (int[] band : bands) {
         Phone.set("level", band[0]);
         // One drop bursts this lone cell and clears the board.
         board(0, 4);
         Phone.press("SELECT");
         Phone.waitFor(() -> Phone.state() == 6);
         assertEquals(band[0] + 1, Phone.get("level"));
         // Clearing gives the spent drop back: 10 - 1 + 1 = 10.
         assertEquals(10, Phone.get("bombsLeft"));
         Phone.press("SELECT");
         Phone.waitFor(() -> Phone.state() == 13);
         int[] counts = new int[5];
         for (int drops : (int[])Phone.get("boardCells")) {
            ++counts[drops];
         }

         assertArrayEquals(Arrays.copyOfRange(band, 1, 6), counts);
         Phone.press("SELECT");
         Phone.waitFor(() -> Phone.state() == 5);
      }

      // The last bomb clears the board: the level is won, not lost.
      Phone.set("bombsLeft", 1);
      board(0, 4);
      Phone.press("SELECT");
      Phone.waitFor(() -> Phone.state() != 5);
      assertEquals(6, Phone.state());
   }

   // Spends the last bomb on a cell that bursts, so the game ends only once the chain is over.
   static void gameOver(int score) {
      play();
      Phone.set("bombsLeft", 1);
      Phone.set("score", score - 10);
      // Cell 0 bursts for 10 points, and its drop raises cell 2 to 2, so the board is not cleared.
      int[] cells = board(0, 4, 2, 1);
      Phone.press("SELECT");
      Phone.waitFor(() -> Phone.state() == 15);
      assertArrayEquals(layout(2, 2), cells);
      assertEquals(score, Phone.get("score"));
   }

   @Test
   public void gameOverLeadsToNameEntryOnlyWhenTheScoreReachesTheLowestOfTheTable() {
      Phone.toMenu(false);
      // 990 is below the table's lowest score, 1000. A score of 1000 ties it and opens name entry
      // (state 10).
      gameOver(990);
      Phone.press("SOFT2");
      Phone.waitFor(() -> Phone.state() == 3);
      gameOver(1000);
      Phone.press("SOFT2");
      Phone.waitFor(() -> Phone.state() == 10);
   }
}
