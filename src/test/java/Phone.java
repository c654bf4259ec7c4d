import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs MainMidlet in MicroEmulator without a window, presses its keypad and reads the canvas.
final class Phone {
   /**
    * MicroEmulator boots once per JVM, and later starts reinitialise the MIDlet inside it.
    */
   private static boolean booted;

   // Starts MainMidlet afresh (new classes, so new statics), keeping or wiping the record stores.
   static void start(boolean keepStores) {
      if (!keepStores && booted) {
         MIDletBridge.getRecordStoreManager().deleteStores();
      }

      if (booted) {
         ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      } else {
         booted = true;
         Headless.main(new String[]{"-d", "stubs/device.xml", "MainMidlet"});
      }

      // The class name is compared rather than the class, since each start loads MainMidlet anew.
      // State 19 is the sound prompt.
      waitFor(() -> midlet().getClass().getName().equals("MainMidlet") && get("canvas") != null && current() == get("canvas")
            && state() == 19);
   }

   // Starts afresh on the main menu.
   static void toMenu(boolean sound) {
      start(false);
      answer(sound);
   }

   // Answers the sound prompt and skips both splashes with fire.
   static void answer(boolean sound) {
      // The left soft key answers no to sound and the right answers yes.
      press(sound ? "SOFT2" : "SOFT1");
      waitFor(() -> state() == 1);
      press("SELECT");
      waitFor(() -> state() == 16 && (Boolean)get("imagesLoaded"));
      press("SELECT");
      waitFor(() -> state() == 3);
   }

   // Picks a menu item: moves the cursor down to it, then fire.
   static void pick(int item) {
      // This only moves down and relies on the menu wrapping. An item that is hidden, such as
      // continue without a save, never matches, so the loop does not end.
      while ((Integer)get("menuCursor") != item) {
         press("DOWN");
      }

      press("SELECT");
   }

   // Presses and releases a keypad button.
   static void press(String name) {
      // Each press takes 200 ms: the key is held 80 ms, then there is a 120 ms gap.
      key(name, true);
      sleep(80);
      key(name, false);
      sleep(120);
   }

   // Pushes down or lets go a keypad button, found by its name in the device profile.
   static void key(String name, boolean down) {
      J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();

      for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
         J2SEButton button = (J2SEButton)e.nextElement();
         if (button.getName().equals(name)) {
            if (down) {
               input.buttonPressed(button, '\0');
            } else {
               input.buttonReleased(button, '\0');
            }

            return;
         }
      }

      // A name not in the device profile fails the test at once.
      throw new IllegalArgumentException(name);
   }

   static MIDlet midlet() {
      return MIDletBridge.getCurrentMIDlet();
   }

   static Displayable current() {
      return Display.getDisplay(midlet()).getCurrent();
   }

   static int state() {
      return (Integer)get("screenState");
   }

   // Reads a field of the canvas (or, for "canvas", of the MIDlet).
   static Object get(String name) {
      // Other fields are read from the canvas, which is found through the MIDlet. Until the canvas
      // exists this throws, and waitFor counts that as not yet.
      Object owner = name.equals("canvas") ? midlet() : get("canvas");
      try {
         return field(owner, name).get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void set(String name, Object value) {
      Object canvas = get("canvas");
      try {
         field(canvas, name).set(canvas, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(Object owner, String name) throws NoSuchFieldException {
      // getDeclaredField sees only the class's own fields, not inherited ones.
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   static void waitFor(BooleanSupplier condition) {
      // This polls every 20 ms for up to 15 s. A RuntimeException while polling, such as a cast of
      // a null field, counts as not yet.
      for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; sleep(20)) {
         try {
            if (condition.getAsBoolean()) {
               return;
            }
         } catch (RuntimeException e) {
         }
      }

      // One last try after the deadline, so a timeout fails through assertTrue and any exception
      // propagates.
      assertTrue("timed out", condition.getAsBoolean());
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
