import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows SplashBombCanvas and ends the game on request.
public final class MainMidlet extends MIDlet {
   public static MainMidlet midlet;
   /**
    * The tests read this field by its name, "canvas", through reflection.
    */
   private SplashBombCanvas canvas;

   public MainMidlet() {
      midlet = this;
   }

   protected void startApp() {
      // startApp also runs after each resume. Only the first run builds the canvas, so a resumed
      // game keeps its state.
      if (this.canvas == null) {
         // The first splash is a blank placeholder. The canvas drops it for "/s.png".
         SplashBombCanvas.splashImage = Image.createImage(176, 204);
         this.canvas = new SplashBombCanvas();
      }

      // MicroEmulator throws in serviceRepaints when the first screen's showNotify runs, so the
      // canvas comes up behind a short alert.
      Alert alert = new Alert("SplashBomb");
      alert.setTimeout(100);
      Display.getDisplay(this).setCurrent(alert, this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.stopMusic();
      }
   }

   public static void quit() {
      // This stops the music before the MIDlet is gone.
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }
}
