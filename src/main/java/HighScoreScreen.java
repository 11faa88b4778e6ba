/*
 * A form that downloads a top score list by HTTP POST on a background thread and shows it as
 * numbered rows. The constructor takes the device id from the "did" application property and the
 * game id from a record store. startLoading starts run() on a new thread only when none is
 * running. Back and Stop set a cancel flag that run() checks before writing, before reading and at
 * each character read. Back also returns to the canvas. Any error or cancel replaces the list with
 * a single message.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreScreen extends Form implements Runnable, CommandListener {
   /**
    * Non-null while a download runs; run() clears it at the end, which lets startLoading start
    * another.
    */
   private Thread loaderThread = null;
   private GameMidlet app;
   private Command backCommand = new Command("Back", Command.BACK, 1);
   private Command stopCommand = new Command("Stop", Command.STOP, 1);
   public EggCatcherCanvas canvas;
   /**
    * Set from the command handler and read by the worker thread at its checkpoints only.
    */
   private boolean cancelled;
   public String gameId = "YOUR_GAME_ID";
   public String deviceId = "";

   public HighScoreScreen(GameMidlet app, EggCatcherCanvas canvas) {
      super("High Scores");
      this.app = app;
      this.canvas = canvas;
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      // getAppProperty gives null when the property is absent; run() then leaves out the did
      // parameter.
      this.deviceId = app.getAppProperty("did");
      this.gameId = loadGameId();
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.backCommand) {
         // Back first cancels any running download, then resets the canvas's static screenState to
         // 0 and shows the canvas full screen again.
         this.cancel();
         EggCatcherCanvas.screenState = 0;
         Display.getDisplay(this.app).setCurrent(this.canvas);
         this.canvas.setFullScreenMode(true);
      } else if (command == this.stopCommand) {
         this.cancel();
      }
   }

   private void cancel() {
      this.cancelled = true;
   }

   public final void startLoading() {
      if (this.loaderThread == null) {
         // Cleared here so that an earlier cancel does not stop the new download.
         this.cancelled = false;
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      }
   }

   public final void run() {
      String error = null;
      // The previous list is cleared; "Loading..." and the Stop command show while the request
      // runs.
      this.deleteAll();
      this.addCommand(this.stopCommand);
      this.append("Loading...");
      Connection connection = null;
      InputStream input = null;
      OutputStream output = null;

      try {
         String url = "http://scores.example/Phone/topscores.asp";
         // Form-encoded body, such as "gameid=G&did=D".
         String body = "gameid=" + this.gameId;
         if (this.deviceId != null) {
            body = body + "&did=" + this.deviceId;
         }

         // Opened to write the POST body and then read the reply.
         connection = Connector.open(url, Connector.READ_WRITE);
         // A non-HTTP connection fails this cast, and the catch below reports it.
         HttpConnection http = (HttpConnection) connection;
         http.setRequestMethod("POST");
         http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         output = http.openDataOutputStream();
         if (this.cancelled) {
            throw new IOException("Canceled by user.");
         }

         output.write(body.getBytes());
         input = http.openInputStream();
         Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         InputStreamReader reader = new InputStreamReader(input);
         StringBuffer line = new StringBuffer();
         String playerName = null;
         int rank = 0;
         if (this.cancelled) {
            throw new IOException("Canceled by user.");
         }

         // The status is read only after the body has been written and the input stream has been
         // opened.
         if (http.getResponseCode() == HttpConnection.HTTP_OK) {
            // Removes the "Loading..." text before the rows are added.
            this.deleteAll();
            int read;
            // The response alternates lines: a player name, then that player's score
            while ((read = reader.read()) != -1) {
               if (this.cancelled) {
                  throw new IOException("Canceled by user.");
               }

               char c = (char) read;
               // Text after the last newline never forms a line and is dropped. trim() strips a
               // trailing carriage return.
               if (c == '\n') {
                  if (playerName == null) {
                     playerName = line.toString().trim();
                  } else {
                     StringBuffer entry = new StringBuffer();
                     String score = line.toString().trim();
                     // Worked case: the lines "Ann" and "120" as the first pair give "1)
                     // Ann.......120". The name has 3 characters, so dots are added for lengths 3
                     // to 9, which is 7 dots. Names of 10 or more characters get none.
                     entry.append(rank + 1);
                     entry.append(") ");
                     entry.append(playerName);
                     for (int length = playerName.length(); length < 10; length++) {
                        entry.append('.');
                     }
                     entry.append(score);
                     playerName = null;
                     rank++;
                     StringItem item = new StringItem(entry.toString(), null);
                     item.setFont(font);
                     // Each entry gets its own row.
                     item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                     this.append(item);
                  }
                  line = new StringBuffer();
               } else {
                  line.append(c);
               }
            }
         } else {
            // A non-200 status shows the server's response message.
            error = "Downloading high scores failed: " + http.getResponseMessage();
         }
      } catch (SecurityException e) {
         error = "Please allow network access to view high scores";
      } catch (ClassCastException e) {
         error = "HTTP connection cannot be created.";
      } catch (IOException e) {
         error = "Downloading high scores failed: " + e.getMessage();
      } finally {
         // An error message replaces any rows already added, including the "Canceled by user."
         // message raised on cancel.
         if (error != null) {
            this.deleteAll();
            this.append(error);
         }

         if (connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
            }
         }

         if (input != null) {
            try {
               input.close();
            } catch (Exception e) {
            }
         }

         if (output != null) {
            try {
               output.close();
            } catch (Exception e) {
            }
         }

         // Stop is removed and the thread field is cleared, so Back, or another startLoading call,
         // finds no download running.
         this.removeCommand(this.stopCommand);
         this.loaderThread = null;
      }
   }

   /**
    * Returns record 1 of "hovrgameid" as text without creating the store; a missing store or
    * record gives null.
    */
   private static String loadGameId() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("hovrgameid", false);
         if (store == null) {
            return null;
         }

         return new String(store.getRecord(1));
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
