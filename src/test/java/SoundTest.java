/*
 * Runs with sound on and checks the game's players through the Manager on the test class path,
 * which keeps MIDP states and a volume level. The tests cover a drop effect that starts and ends,
 * music still playing after save-and-quit, and music volume in steps of 5 held within 0 to 100 and
 * passed to the player. Music turned off drops its player; turned on again, it starts even next to
 * an effect player stuck in REALIZED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class SoundTest {
   @Test
   public void dropSoundIsTrackedThenPauseSaveAndQuitReachesTheMenu() {
      Phone.toMenu(true);
      PlayTest.play();
      // The key is held rather than pressed, so the playing flag can be seen before release; the
      // drop costs one bomb.
      Phone.key("SELECT", true);
      Phone.waitFor(() -> (Boolean)Phone.get("sfxPlaying"));
      Phone.key("SELECT", false);
      Phone.waitFor(() -> !(Boolean)Phone.get("sfxPlaying"));
      assertEquals(9, Phone.get("bombsLeft"));
      PauseTest.pause("SOFT2");
      Phone.pick(3);
      Phone.waitFor(() -> Phone.state() == 3);
      assertTrue((Boolean)Phone.get("hasSave"));
      // Music is still STARTED on the menu after save-and-quit.
      assertEquals(Player.STARTED, ((Player)Phone.get("musicPlayer")).getState());
   }

   @Test
   public void musicVolumeMovesInStepsOfFiveWithinBoundsAndReachesThePlayer() {
      Phone.toMenu(true);
      Phone.pick(3);
      Phone.waitFor(() -> Phone.state() == 8);
      Phone.press("DOWN");
      Phone.press("DOWN");
      Phone.waitFor(() -> (Integer)Phone.get("optionsCursor") == 2);
      // One right gives 55 and two lefts give 45, so each step is 5.
      Phone.press("RIGHT");
      assertVolume(55);
      Phone.press("LEFT");
      Phone.press("LEFT");
      assertVolume(45);
      Phone.set("musicVolume", (byte)95);
      // 95 plus two steps would be 105; the level stops at 100, and below it 5 minus two steps
      // stops at 0.
      Phone.press("RIGHT");
      Phone.press("RIGHT");
      assertVolume(100);
      Phone.set("musicVolume", (byte)5);
      Phone.press("LEFT");
      Phone.press("LEFT");
      assertVolume(0);
   }

   private static void assertVolume(int level) {
      Phone.waitFor(() -> (Byte)Phone.get("musicVolume") == level);
      // Reading the level from the player's VolumeControl shows it reached the player and not just
      // the field.
      assertEquals(level, ((VolumeControl)((Player)Phone.get("musicPlayer")).getControl("VolumeControl")).getLevel());
   }

   @Test
   public void musicOffInOptionsStopsItAndOnAgainStartsItBesideAFailedEffectPlayer() throws IOException, MediaException {
      Phone.toMenu(true);
      Phone.pick(3);
      Phone.waitFor(() -> Phone.state() == 8);
      Phone.press("DOWN");
      Phone.press("RIGHT");
      // On row 1, right turns music off and the player is released to null.
      Phone.waitFor(() -> !(Boolean)Phone.get("musicEnabled"));
      assertNull(Phone.get("musicPlayer"));
      // An effect player whose prefetch failed stays REALIZED; music must start all the same.
      Player failed = Manager.createPlayer(SoundTest.class.getResourceAsStream("/p.wav"), "audio/x-wav");
      // Realized only, never prefetched, as a failed prefetch leaves it.
      failed.realize();
      Phone.set("sfxPlayer", failed);
      Phone.press("RIGHT");
      Phone.waitFor(() -> (Boolean)Phone.get("musicEnabled"));
      assertEquals(Player.STARTED, ((Player)Phone.get("musicPlayer")).getState());
   }
}
