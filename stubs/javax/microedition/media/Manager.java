/*
 * Stand-in for the phone's media playback, the part of the device that MicroEmulator 2.0.4 leaves
 * unfinished (its players never change state). It comes before MicroEmulator's own Manager on the
 * class path of the tests and of the start command, and goes into no jar of the game. Its players
 * play no sound: they keep the MIDP life cycle and end their media after the length that Java
 * Sound reads from the stream.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Manager {
   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      try {
         if (type.equals("audio/midi")) {
            return new StandInPlayer(type, MidiSystem.getSequence(stream).getMicrosecondLength() / 1000);
         }

         AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
         return new StandInPlayer(type, (long)(audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()));
      } catch (InvalidMidiDataException | UnsupportedAudioFileException e) {
         throw new MediaException(e.toString());
      }
   }

   // A player whose media lasts lengthMillis; it is its own volume control.
   static final class StandInPlayer implements Player, VolumeControl, Runnable {
      private final String type;
      private final long lengthMillis;
      private final Vector listeners = new Vector();
      private int state = UNREALIZED;
      private int loopCount = 1;
      private int level = 100;
      private boolean muted;
      private Thread playing;

      StandInPlayer(String type, long lengthMillis) {
         this.type = type;
         this.lengthMillis = lengthMillis;
      }

      public synchronized void realize() {
         if (this.state == UNREALIZED) {
            this.state = REALIZED;
         }
      }

      public synchronized void prefetch() {
         this.realize();
         if (this.state == REALIZED) {
            this.state = PREFETCHED;
         }
      }

      public synchronized void start() {
         this.prefetch();
         if (this.state == PREFETCHED) {
            this.state = STARTED;
            this.playing = new Thread(this);
            this.playing.setDaemon(true);
            this.playing.start();
            this.tell(PlayerListener.STARTED);
         }
      }

      /**
       * Stopping tells the listeners nothing in this stub, while a MIDP player posts STOPPED.
       */
      public synchronized void stop() {
         if (this.state == STARTED) {
            this.state = PREFETCHED;
            this.playing = null;
            this.notifyAll();
         }
      }

      public synchronized void deallocate() {
         this.stop();
         if (this.state == PREFETCHED) {
            this.state = REALIZED;
         }
      }

      /**
       * This stub posts no CLOSED event, and later calls on a closed player do nothing, whereas
       * MIDP throws IllegalStateException.
       */
      public synchronized void close() {
         this.deallocate();
         this.state = CLOSED;
      }

      // Reaches the end of the media after its length, once a loop, until the loops run out or
      // the player is stopped; a loop count of -1 never runs out.
      public synchronized void run() {
         Thread self = Thread.currentThread();
         int loopsLeft = this.loopCount;

         try {
            while (this.playing == self) {
               long end = System.currentTimeMillis() + this.lengthMillis;

               for (long left = this.lengthMillis; this.playing == self && left > 0; left = end - System.currentTimeMillis()) {
                  this.wait(left);
               }

               if (this.playing == self) {
                  if (--loopsLeft == 0) {
                     this.state = PREFETCHED;
                     this.playing = null;
                  }

                  this.tell(PlayerListener.END_OF_MEDIA);
               }
            }
         } catch (InterruptedException e) {
         }
      }

      private void tell(String event) {
         for (int i = 0; i < this.listeners.size(); ++i) {
            ((PlayerListener)this.listeners.elementAt(i)).playerUpdate(this, event, null);
         }
      }

      public synchronized int getState() {
         return this.state;
      }

      public void setLoopCount(int count) {
         this.loopCount = count;
      }

      public void addPlayerListener(PlayerListener listener) {
         this.listeners.addElement(listener);
      }

      public void removePlayerListener(PlayerListener listener) {
         this.listeners.removeElement(listener);
      }

      public Control getControl(String name) {
         return name.endsWith("VolumeControl") ? this : null;
      }

      public Control[] getControls() {
         return new Control[]{this};
      }

      public int setLevel(int level) {
         this.level = Math.max(0, Math.min(100, level));
         return this.level;
      }

      public int getLevel() {
         return this.level;
      }

      public void setMute(boolean muted) {
         this.muted = muted;
      }

      public boolean isMuted() {
         return this.muted;
      }

      /**
       * This stub ignores the requested time and returns 0, while MIDP moves playback and returns
       * the time actually set.
       */
      public long setMediaTime(long time) {
         return 0;
      }

      public long getMediaTime() {
         return 0;
      }

      public long getDuration() {
         return this.lengthMillis * 1000;
      }

      public String getContentType() {
         return this.type;
      }
   }
}
