/*
 * A MIDlet that shows the shared canvas full screen when started, stops background music when
 * paused, and offers static helpers for looping MIDI music and for reading a token from a record
 * store. startApp stores the running instance in a static field. The music helper loads its
 * resource and registers the listener through that instance, so it needs startApp to have run
 * first. Stopping releases the player and clears the field, so the next play call builds a fresh
 * one.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet implements PlayerListener {
   public static EggCatcherCanvas gameCanvas;
   public Display display = Display.getDisplay(this);
   public static GameMidlet instance;
   private static Player musicPlayer;

   public GameMidlet() {
      // Built in the constructor and kept static so other classes can reach the canvas.
      gameCanvas = new EggCatcherCanvas(this);
   }

   public void startApp() {
      instance = this;
      gameCanvas.setFullScreenMode(true);
      this.display.setCurrent(gameCanvas);
   }

   public void pauseApp() {
      // Music is torn down only when the canvas's musicOn flag is set.
      if (gameCanvas.musicOn) {
         stopBackgroundMusic();
      }

   }

   public void destroyApp(boolean unconditional) {
   }

   public static void runTask(HenGame game) {
      game.start();
   }

   public static void playBackgroundMusic() {
      try {
         // Music already playing is left alone.
         if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
         }

         // Player setup order: load the MIDI resource, realize and prefetch it, register the
         // listener, loop forever (-1), set volume where a VolumeControl exists, then start.
         InputStream stream = instance.getClass().getResourceAsStream("/back.mid");
         musicPlayer = Manager.createPlayer(stream, "audio/midi");
         musicPlayer.realize();
         musicPlayer.prefetch();
         musicPlayer.addPlayerListener(instance);
         musicPlayer.setLoopCount(-1);
         VolumeControl volume = (VolumeControl)musicPlayer.getControl("VolumeControl");
         if (volume != null) {
            volume.setLevel(100);
         }

         musicPlayer.start();
      } catch (Exception e) {
         try {
            // Any setup failure closes the partly built player; errors from close are ignored.
            musicPlayer.close();
         } catch (Exception closeError) {
            ;
         }

      }

   }

   public static void stopBackgroundMusic() {
      // Stop, deallocate and close each sit in their own try, so one failing still lets the next
      // run; the field is then cleared.
      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
         } catch (Exception e) {
            ;
         }

         try {
            musicPlayer.deallocate();
         } catch (Exception e) {
            ;
         }

         try {
            musicPlayer.close();
         } catch (Exception e) {
            ;
         }

         musicPlayer = null;
      }

   }

   /**
    * Player events are received but ignored.
    */
   public void playerUpdate(Player player, String event, Object eventData) {
   }

   /**
    * Reads record 1 of "hovrauth" without creating the store and returns the text before its first
    * comma, so "abc,xyz" gives "abc". A missing store or record, or text with no comma, gives
    * null; the store is closed in the finally.
    */
   public static String loadAuthToken() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("hovrauth", false);
         if (store == null) {
            return null;
         }

         String record = new String(store.getRecord(1));
         // The token is the part before the first comma
         int commaIndex = record.indexOf(',');
         if (commaIndex < 0) {
            return null;
         }

         return record.substring(0, commaIndex);
      } catch (RecordStoreException e) {
         return null;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }
      }
   }
}
