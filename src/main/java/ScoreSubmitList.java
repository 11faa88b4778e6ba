/*
 * Asks the player whether to upload a score and, on Yes, posts it to a high-score server on a
 * worker thread. The game id comes from the record store when one is saved, and the device id from
 * an app property. commandAction starts run for Yes, or for No resumes the game at once; run posts
 * a form body over HTTPS and counts only an ok reply as success, resuming the game the same way.
 * Any failure shows an error alert that returns to this list as a retry prompt.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Prompts user to submit score to server, and attempts to submit them if they
 * respond Yes.
 *
 */
public final class ScoreSubmitList extends List implements Runnable, CommandListener {

    private GameMidlet midlet;
    private int score;
    /**
     * Default game id, replaced in the constructor by one stored on the device when present.
     */
    public String gameId = "18920070717220005";
    public String deviceId;
    public EggCatcherCanvas game;
    /**
     * Set once the score is sent or the player declines.
     */
    public boolean submitted;
    /**
     * Last submission thread, kept so a second Yes is ignored while it still runs.
     */
    private Thread sender;


    private static String loadGameId() {
        RecordStore recordStore = null;
        try {
            // Opens without creating, so on a device with no stored id the call throws and the
            // method returns null; the id is record 1, decoded with the platform's default
            // charset.
            recordStore = RecordStore.openRecordStore("hovrgameid", false);
            if (recordStore != null) {
                return new String(recordStore.getRecord(1));
            }
        } catch (RecordStoreException ex) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
        return null;
    }


    public ScoreSubmitList(String title, GameMidlet midlet, int score,
                           EggCatcherCanvas game) {
        // IMPLICIT, so choosing an entry sends the select command to commandAction with that entry
        // selected; Yes is index 0 and No index 1.
        super(title, List.IMPLICIT);
        this.midlet = midlet;
        this.score = score;
        this.game = game;
        setCommandListener(this);
        append("Yes", null);
        append("No", null);
        // Taken from the app property did; when it is absent, run leaves it out of the post.
        deviceId = midlet.getAppProperty("did");
        String storedGameId = loadGameId();
        if (storedGameId != null) {
            gameId = storedGameId;
        }
    }


    public final void commandAction(Command c, Displayable s) {

        if (s == this) {
        	// The first entry, Yes, submits on a new thread so the network call does not block the
        	// UI thread, unless a submission is still running; any other choice skips submission
        	// and goes back to the game.
        	switch (getSelectedIndex()) {
			case 0:
				if (sender != null && sender.isAlive()) {
					break;
				}
				sender = new Thread(this);
				sender.start();
				break;
	
			default:
				// Declining takes the same steps as a successful upload: no continue, marked
				// submitted, screen state 0, and the game resumed.
				game.continueAvailable = false;
				submitted = true;
				EggCatcherCanvas.screenState = 0;
				game.resumeGame();
				break;
        	}
			
		}

        }
    

    public final void run() {
        String userId = GameMidlet.loadAuthToken();

        // Sent over HTTPS, as the post carries the player's auth token.
        String url = "https://highscores.example/Phone/submitscore.asp";
        // The body carries the stored auth token, the game id and the score, as in
        // subid=T&gameID=G&score=120.
        String data = "subid=" + userId + "&gameID=" + gameId + "&score=" +
                      score;

        if (deviceId != null) {
            data += "&did=" + deviceId;
        }

        Connection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String error = null;
        try {
            connection = Connector.open(url, Connector.READ_WRITE);
            HttpConnection httpConnection = (HttpConnection) connection;
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            outputStream = httpConnection.openOutputStream();
            outputStream.write(data.getBytes());
            // Asking for the response code sends the request written so far.
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                inputStream = httpConnection.openInputStream();
                int contentLength = (int) httpConnection.getLength();
                byte[] responseData = new byte[contentLength];
                // A single read may fill only part of the array, so it reads until it is full.
                new DataInputStream(inputStream).readFully(responseData);
                String response = new String(responseData);
                System.out.println(response);
                // Only a reply of ok passes, compared after trimming and lowercasing, so " OK\n"
                // is accepted; any other text becomes the error message.
                if (!response.trim().toLowerCase().equals("ok")) {
                    throw new Exception(response);
                }
                submitted = true;
                game.continueAvailable = false;
                EggCatcherCanvas.screenState = 0;
                game.resumeGame();
            } else {
                // A non-200 reply is printed and shown as an upload error, with the retry list.
                System.out.println(httpConnection.getResponseCode() + ":" +
                                   httpConnection.getResponseMessage());
                throw new Exception(httpConnection.getResponseCode() + " " +
                                    httpConnection.getResponseMessage());
            }
        } catch (SecurityException ex) {
            error = "Please allow network access to view scores.";
        } catch (Exception ex) {
            error = "Error uploading scores: " + ex.getMessage();
        } finally {
            // Each close is tried on its own, so one failing close does not stop the others or
            // replace the error.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            // On failure the alert stays until dismissed, then returns to this list retitled
            // Retry?, where Yes starts a new attempt.
            if (error != null) {
                Alert alert = new Alert("Error", error, null,
                                        AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display display = Display.getDisplay(midlet);
                setTitle("Retry?");
                display.setCurrent(alert, this);
            }
        }
    }

}
