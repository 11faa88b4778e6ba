/*
 * Runs an MIDP form that shows ads before or after a game and hands control to a BrowserApp when
 * the user moves on. The constructor reads JAD properties, builds the commands and copies
 * credentials into record stores. commandAction is the hub: the commands currently on the form
 * decide the next step. On the caching path, cached ads from AdFetcher are shown in place and
 * adsRemaining counts down until a goto-game or exit command replaces continue. Otherwise a
 * PageLoader thread requests a page from adUrl. State shared across calls includes the ad
 * counters, menuItems, previousDisplay and AdFetcher's static ready, fetchNeeded and fetchThread
 * fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AdForm extends Form implements CommandListener {

    /**
     * Holds the last non-null ad passed to setAd, because setAd ignores null. It is cleared only
     * when control passes to the game.
     */
    public AdUtil currentAd;
    public String subId;
    public String gameId = "YOUR_GAME_ID";
    /**
     * Reset to zero in refreshAds before loadCacheIndex runs. It then caps adsRemaining and sets
     * how many missed-ad events are logged.
     */
    public int adCountTotal = 0;
    public boolean adsEnabled = false;
    public boolean firstRun = true;
    public boolean busy = false;
    /**
     * Set once the first-run welcome screen has been shown, so refreshAds shows it at most once
     * per form.
     */
    public boolean adShown;
    public String distributorId;
    public String adUrl = "http://lumo.example/getad.asp";
    public String lobbyUrl = "http://lumo.example/Phone/index.asp";
    public boolean registrationEnabled = true;
    public String registrationUrl = "http://lumo.example/phonelogin.asp";
    public int adsShownCount = 0;
    public String deviceInfo;
    /**
     * MenuItems for the current ad, rebuilt by loadMenuItems; clearCommands removes each item's
     * command from the form.
     */
    public Vector menuItems;
    /**
     * Static, so the one-time cache index load in prepareNextAdThread runs once for all instances
     * while the class stays loaded.
     */
    public static boolean initialized = false;
    /**
     * Screen that was current before an alert or page request; the ok command returns to it.
     */
    public Displayable previousDisplay;
    private final MIDlet midlet;
    private BrowserApp browserApp;
    /**
     * Receives commands on this form that no branch of commandAction handles.
     */
    private CommandListener delegateListener;
    /**
     * Ads still to show in this run, starting at the smaller of adCountTotal and the number of
     * cached ads.
     */
    public int adsRemaining;
    /**
     * Number of cached ads reported by loadCacheIndex in refreshAds; gotoGame logs one event for
     * each counted ad beyond it.
     */
    public int adsLoaded = 0;
    public String helpUrl = "http://lumo.example/Phone/help.asp";
    public Command clickCommand;
    /**
     * Set as a side effect of findMenuItemByLabel and read straight afterwards in commandAction.
     */
    public MenuItem selectedMenuItem = null;
    public Command callCommand;
    public Command browseCommand;
    public Command selectCommand;
    public Command sendCommand;
    public Command startGameCommand;
    public Command continueStartCommand;
    public Command exitCommand;
    public Command continueCommand;
    public Command continueGameCommand;
    public Command gotoGameCommand;
    public Command exitGameCommand;
    public Command helpCommand;
    public Command okCommand;
    public final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public final Command doneCommand = new Command("Done", Command.OK, 1);
    public final Command blankCommand = new Command(" ", Command.ITEM, 1);
    public Vector pendingAds = null;
    public String statusText = null;
    public boolean pendingRequest = false;
    public String concurrentAds;
    public boolean refreshed;
    public boolean destroyed;
    private int marginX = 2;
    private int marginY = 2;

    public AdForm(MIDlet midlet) {
        this(midlet, null);
    }

    /**
     * Copies the SubID, Hash and UserName app properties into record stores, but only when the
     * hovrauth store has never held a record. If any one of the three properties is absent,
     * nothing is written. The auth record is "subid, hash"; for SubID "42" and Hash "ab" it holds
     * "42, ab", and getSubId reads back "42" from before the comma.
     */
    private final void saveCredentials(MIDlet m) {
        RecordStore rs = null;
        RecordStore username = null;
        boolean error = false;
        String subid = m.getAppProperty("SubID");
        String hash = m.getAppProperty("Hash");
        String uname = m.getAppProperty("UserName");

        if ((subid == null) || (hash == null) || (uname == null)) {
            return;
        }
        try {
            // hovrauth
            rs = RecordStore.openRecordStore("hovrauth", true);
            // getNextRecordID returns 1 only for a store that has never had a record, so
            // credentials already saved are kept and the user store is written only together with
            // them.
            if (rs.getNextRecordID() == 1) {
                byte b[];

                b = (subid + ", " + hash).getBytes();
                rs.addRecord(b, 0, b.length);

                // hovruser
                b = uname.getBytes();
                username = RecordStore.openRecordStore("hovruser", true);
                // An existing user store has its first record overwritten instead of gaining a
                // second one.
                if (username.getNextRecordID() == 1) {
                    username.addRecord(b, 0, b.length);
                } else {
                    username.setRecord(1, b, 0, b.length);
                }
            }
        } catch (RecordStoreException ex) {
            error = true;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex2) {
                    ex2.printStackTrace();
                }
            }
            if (username != null) {
                try {
                    username.closeRecordStore();
                } catch (RecordStoreException ex2) {
                    ex2.printStackTrace();
                }
            }
            // After any record store failure both stores are deleted, so no half-written pair
            // remains and the next construction writes them again from scratch.
            if (error) {
                try {
                    RecordStore.deleteRecordStore("hovrauth");
                    RecordStore.deleteRecordStore("hovruser");

                } catch (RecordStoreException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    public AdForm(MIDlet midlet, String gameId) {
        super("");
        this.menuItems = new Vector(1, 1);
        // The check comes after the super call, which Java requires to be first, and before any
        // use of midlet.
        if (midlet == null) {
            throw new IllegalArgumentException();
        }
        saveCredentials(midlet);
        this.midlet = midlet;
        // The Form's real listener is set through super, because the override below only records a
        // delegate.
        super.setCommandListener(this);
        // Goes to the override and makes this form the delegate until a caller sets another
        // listener.
        this.setCommandListener(this);
        // The command type can be overridden in the JAD.
        int ct = Command.ITEM;
        String ctProp = midlet.getAppProperty("HovrBrowserCommandType");
        if (ctProp != null) {
            try {
                ct = Integer.parseInt(ctProp);
            } catch (NumberFormatException ignored) {
            }
        }

        // These commands share type ct and priority 1. commandAction compares commands by
        // identity, so a repeated label does not matter.
        this.clickCommand = new Command("Click", ct, 1);
        this.browseCommand = new Command("Browse", ct, 1);
        this.callCommand = new Command("Call", ct, 1);
        this.selectCommand = new Command("Select", ct, 1);
        this.sendCommand = new Command("Send", ct, 1);
        this.helpCommand = new Command("Help", ct, 1);
        this.okCommand = new Command("Ok", ct, 1);
        // The exit command type can be overridden in the JAD.
        int ect = Command.EXIT;
        String ectProp = midlet.getAppProperty("HovrBrowserExitCommandType");
        if (ectProp != null) {
            try {
                ect = Integer.parseInt(ectProp);
            } catch (NumberFormatException ignored) {
            }
        }
        String startGameText = getStringProperty(midlet, "StartGameText", "Start Game");
        this.startGameCommand = new Command(startGameText, ect, 1);

        String gotoGameText = getStringProperty(midlet, "GotoGameText", "Goto Game");
        this.gotoGameCommand = new Command(gotoGameText, ect, 1);
        // Three distinct commands are labelled "Continue"; commandAction tells them apart by
        // reference, not by label.
        this.continueStartCommand = new Command("Continue", ect, 1);
        this.exitCommand = new Command("Exit", ect, 1);
        this.exitGameCommand = new Command("Exit Game", ect, 1);
        this.continueCommand = new Command("Continue", ect, 1);
        this.continueGameCommand = new Command("Continue", ect, 1);
        // Replaces the field's initial value and becomes null when the GameID property is absent.
        this.gameId = midlet.getAppProperty("GameID");
        this.deviceInfo = midlet.getAppProperty("DeviceInfo");
        this.distributorId = midlet.getAppProperty("DistributorID");
        // With no DistributorID property, the value comes from a bundled resource. If that
        // resource is missing, readResource throws; the exception is swallowed here and
        // distributorId stays null.
        try {
            if (this.distributorId == null) {
                this.distributorId = readResource("DistributorID.txt");
            }
        } catch (Exception ex) {
        }

        // Each URL and the registration flag keeps its field default unless the JAD supplies a
        // value.
        this.adUrl = getStringProperty(midlet, "UrlAd", this.adUrl);
        this.registrationUrl = getStringProperty(midlet, "UrlRegistration", this.registrationUrl);
        this.lobbyUrl = getStringProperty(midlet, "UrlLobby", this.lobbyUrl);
        this.registrationEnabled = getBooleanProperty(midlet, "Registration", this.registrationEnabled);
    }

    public final void setGameId(String gameId) {
        this.gameId = gameId;
    }

    /**
     * Any failure from AdUtil.startLoading is shown as the connection alert and is not passed on
     * to the caller.
     */
    public final void loadAd(AdForm adForm, String showurl, InputStream in) throws Exception {
        try {
            setAd(AdUtil.startLoading(adForm, showurl, in));
        } catch (Exception ex) {
            showConnectionError("" + ex.getMessage());
        }
    }

    /**
     * The first branch handles commands on this form. The second handles other displayables that
     * use this form as listener, such as the connection alert. In that second branch every command
     * other than help, ok and goto game ends by destroying the browser app.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == this.cancelCommand) {

                showDisplayable(this);
            } else if (command == this.exitGameCommand) {
                browserApp.destroyBrowserApp();
            } else if (command == this.continueStartCommand) {
                registrationEnabled = false;
                clearCommands();
                this.deleteAll();
                // The collector runs only when free memory drops below 2000 KB (2,048,000 bytes),
                // before new content is loaded.
                if (Runtime.getRuntime().freeMemory() < 2000 * 1024) {
                    Runtime.getRuntime().gc();
                }
                startSessionThread().start();
                return;
            } else if (command == this.startGameCommand) {
                refreshAds();
            } else if (command == this.continueCommand) {

                // While AdFetcher is not ready the command is ignored, and the form keeps its
                // commands.
                if (!AdFetcher.ready) {

                    return;
                }
                clearCommands();
                this.deleteAll();
                if (Runtime.getRuntime().freeMemory() < 2000 * 1024) {
                    Runtime.getRuntime().gc();
                }
                AdUtil ad = null;

                // Each press shows the next cached ad. For example, with adsRemaining 2 the ad is
                // shown, the count drops to 1 and continue stays on the form. On the next press,
                // with a count of 1, goto game is offered instead. A null ad starts the browser
                // app at once.
                if (canCacheAds()) {
                    clearCommands();
                    ad = AdFetcher.fetchAd(this, true);

                    setAd(ad);

                    if (ad == null) {
                        if (browserApp != null) {
                            browserApp.startBrowserApp();
                        }
                    } else if (adsRemaining > 1) {
                        adsRemaining--;
                        loadMenuItems();
                        this.addCommand(this.continueCommand);
                    } else {
                        loadMenuItems();
                        this.addCommand(this.gotoGameCommand);
                    }

                } else {
                    // Without caching, goto game is put on the form first, and the ad page is then
                    // requested from adUrl on a new thread.
                    getDeviceInfo();
                    clearCommands();
                    this.addCommand(this.gotoGameCommand);
                    newRequestThread(adUrl, buildQueryString("1.0", "st")).start();
                }

                // Lets AdFetcher refresh the cache when it has flagged that a fetch is needed.
                if (AdFetcher.fetchNeeded) {
                    AdFetcher.startRefreshIfDue(this, true);
                }
            } else if (command == this.gotoGameCommand) {

                if (!AdFetcher.ready) {

                    return;
                }

                // Logs a trans_id "0" event for each counted ad that was never loaded; with
                // adCountTotal 3 and adsLoaded 1, two events are logged.
                if (canCacheAds()) {
                    if (adCountTotal > adsLoaded) {
                        int n = adCountTotal - adsLoaded;
                        for (int i = 0; i < n; i++) {
                            AdFetcher.logEvent("trans_id", "0");
                        }
                    }
                }

                clearCommands();
                this.deleteAll();
                if (Runtime.getRuntime().freeMemory() < 2000 * 1024) {
                    Runtime.getRuntime().gc();
                }
                if (browserApp != null) {
                    // The fetch thread reference and the current ad are dropped before control
                    // passes to the browser app.
                    AdFetcher.fetchThread = null;
                    currentAd = null;
                    browserApp.startBrowserApp();
                }
            } else if (command == this.continueGameCommand) {

                if (!AdFetcher.ready) {
                    return;
                }

                if (browserApp != null) {
                    // The midlet must be a BrowserApp here, or the cast throws ClassCastException.
                    this.setBrowserApp((BrowserApp) this.getMidlet());
                    // On the caching path prepareNextAdThread already shows the ad during the call
                    // and returns an empty thread; otherwise the returned thread loads the ad
                    // page.
                    prepareNextAdThread().start();
                }
            } else if (command == this.exitCommand) {
                System.out.println("Exit Here");
                if (!AdFetcher.ready) {
                    return;
                }
                browserApp.destroyBrowserApp();
            } else if (command == this.helpCommand) {
                this.openPlatformUrl(helpUrl);
            } else if (command == this.okCommand) {
                this.showDisplayable(this.previousDisplay);
            } else if (findMenuItemByLabel(command.getLabel())) {
                MenuItem mitem = this.selectedMenuItem;
                this.handleMenuItem(mitem);
            } else if (delegateListener != null) {
                delegateListener.commandAction(command, displayable);
            }
        } else if (command == this.helpCommand) {
            this.openPlatformUrl(helpUrl);
        } else if (command == this.okCommand) {
            Display.getDisplay(getMidlet()).setCurrent(this.previousDisplay);
        } else if (command == this.gotoGameCommand) {
            clearCommands();
            this.deleteAll();
            if (Runtime.getRuntime().freeMemory() < 2000 * 1024) {
                Runtime.getRuntime().gc();
            }
            if (browserApp != null) {
                AdFetcher.fetchThread = null;
                currentAd = null;
                browserApp.startBrowserApp();
            }
        } else if (command == this.exitGameCommand) {
            browserApp.destroyBrowserApp();

        } else if (command == this.exitCommand) {
            browserApp.destroyBrowserApp();

        } else {
            browserApp.destroyBrowserApp();

        }

    }

    /**
     * Clears selectedMenuItem first, so the field is null after a miss and holds the first match
     * after a hit.
     */
    public boolean findMenuItemByLabel(String labl) {
        selectedMenuItem = null;
        for (int j = 0; j < menuItems.size(); j++) {
            MenuItem menuitm = (MenuItem) menuItems.elementAt(j);

            if (menuitm.label.equals(labl)) {
                selectedMenuItem = menuitm;
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the counters, reloads the cache index and then takes exactly one path: show the first
     * cached ad, log a missed ad, show the first-run welcome screen, or start the browser app.
     * With adCountTotal 3 after loading and 5 cached ads, adsRemaining becomes 3.
     */
    public void refreshAds() {

        clearCommands();
        this.deleteAll();
        AdUtil ad = null;
        adsLoaded = 0;
        adsRemaining = 0;
        adCountTotal = 0;

        try {
            // If loading fails, adsLoaded stays 0 and adsRemaining becomes 0.
            adsLoaded = AdFetcher.loadCacheIndex(this, true);

        } catch (Exception ex) {
        }
        adsRemaining = (adCountTotal < adsLoaded) ? adCountTotal : adsLoaded;
        if (Runtime.getRuntime().freeMemory() < 2000 * 1024) {
            Runtime.getRuntime().gc();
        }
        if (canCacheAds()) {
            clearCommands();
            ad = null;
            if (adsRemaining > 0) {
                // Counts refreshes that found at least one cached ad to show.
                adsShownCount++;
                ad = AdFetcher.fetchAd(this, true);
                setAd(ad);
                if (ad != null) {
                    if (adsRemaining > 1) {
                        adsRemaining--;
                        loadMenuItems();
                        this.addCommand(this.continueCommand);
                    } else {
                        loadMenuItems();
                        this.addCommand(this.gotoGameCommand);
                    }
                }
                if (AdFetcher.fetchNeeded) {
                    AdFetcher.startRefreshIfDue(this, true);
                }
            } else if (adsRemaining <= 0 && !firstRun) {
                AdFetcher.logEvent("trans_id", "0");
            } else if (adsRemaining <= 0 && firstRun && !adShown) {
                adShown = true;
                this.deleteAll();
                Gauge gg = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                gg.setMaxValue(Gauge.INDEFINITE);
                gg.setValue(Gauge.CONTINUOUS_RUNNING);
                gg.setLayout(ImageItem.LAYOUT_DEFAULT);
                this.append(gg);
                this.append("Welcome to Lumo where we bring you the best mobile applications, all for FREE. From time to time, this application will download ads so that we may continue to provide you this game for FREE. Downloading ads uses data access for which normal charges apply. Checkout www.lumo.example for full terms and conditions.");
                this.addCommand(this.exitGameCommand);
                Display.getDisplay(getMidlet()).setCurrent(this);
                try {

                    AdFetcher.startRefreshIfDue(this, true);
                } catch (Exception ex) {
                }
            } else if (ad == null) {
                if (browserApp != null) {
                    browserApp.startBrowserApp();
                }
            }

        } else {
            // Without caching, this follows the same request path as continue.
            getDeviceInfo();
            clearCommands();
            this.addCommand(this.gotoGameCommand);
            newRequestThread(adUrl, buildQueryString("1.0", "st")).start();
        }
    }

    /**
     * The alert has no timeout and stays until help or exit is chosen. This form handles both
     * through the other-displayable branch of commandAction. After dismissal the display returns
     * to the screen that was current.
     */
    public final void showConnectionError(String errormessage) {
        previousDisplay = Display.getDisplay(getMidlet()).getCurrent();
        Alert error = new Alert("Info", "Oops, your phone can't seem to connect to the Lumo network. Please check to make sure your phone has service. The 'Help' option below will give you more information or contact us via the Lumo forums for more help.", null, AlertType.INFO);

        error.addCommand(helpCommand);
        error.addCommand(exitCommand);
        error.setCommandListener(this);
        error.setTimeout(Alert.FOREVER);
        Display.getDisplay(getMidlet()).setCurrent(error, Display.getDisplay(getMidlet()).getCurrent());
    }

    public void openPlatformUrl(String url) {
        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // can be served, so the MIDlet ends itself in that case.
            if (getMidlet().platformRequest(url)) {
                getMidlet().notifyDestroyed();
            }
        } catch (Exception ex) {
            Alert error = new Alert("Unable to open \n" + url);
            error.setTimeout(Alert.FOREVER);
            Display.getDisplay(getMidlet()).setCurrent(error, Display.getDisplay(getMidlet()).getCurrent());
        }
    }

    /**
     * Always logs the item's value under "menuid" first. clicktocall passes the key to the
     * platform. clicktobrowse opens the key with the platform when the target is "_blank", and
     * otherwise loads it in-app through PageLoader. Any other name is only logged.
     */
    public void handleMenuItem(MenuItem mitm) {
        AdFetcher.logEvent("menuid", mitm.value);
        if (mitm.name.equals("clicktocall")) {
            try {
                if (getMidlet().platformRequest(mitm.key)) {
                    getMidlet().notifyDestroyed();
                }


            } catch (Exception ex) {
                Alert error = new Alert("Unable to call \n" + mitm.key);
                error.setTimeout(Alert.FOREVER);
                Display.getDisplay(getMidlet()).setCurrent(error, Display.getDisplay(getMidlet()).getCurrent());
            }

        } else if (mitm.name.equals("clicktobrowse")) {
            if (mitm.target.equals("_blank")) {
                this.openPlatformUrl(mitm.key);
            } else {
                newRequestThread(mitm.key, null).start();
            }
        }
    }

    public final Thread openUrlThread(String url) {
        return newRequestThread(url, null);
    }

    /**
     * previousDisplay is taken when the thread is created, not when it starts; the caller must
     * start the returned thread.
     */
    public final Thread newRequestThread(String url, String query) {
        previousDisplay = Display.getDisplay(getMidlet()).getCurrent();
        return new Thread(new PageLoader(this, url, query));
    }

    public final Thread prepareNextAdThread() {
        if (canCacheAds()) {
            // Runs once per class load. It caps adsRemaining and logs a trans_id "-1" event for
            // each counted ad that is not cached; with adCountTotal 4 and 1 cached ad, three
            // events are logged and adsRemaining is 1.
            if (!initialized) {

                int adsCached = AdFetcher.loadCacheIndex(this, false);
                adsRemaining = (adCountTotal < adsCached) ? adCountTotal : adsCached;

                initialized = true;
                if (canCacheAds()) {
                    if (adCountTotal > adsCached) {
                        int n = adCountTotal - adsCached;

                        for (int i = 0; i < n; i++) {

                            AdFetcher.logEvent("trans_id", "-1");
                        }
                    }
                }
            }

            this.deleteAll();
            if (Runtime.getRuntime().freeMemory() < 2000 * 1024) {
                Runtime.getRuntime().gc();
            }
            // Show the next ad from the cache.
            AdUtil ad = null;
            clearCommands();

            ad = AdFetcher.fetchAd(this, false);
            setAd(ad);
            // The last ad gets exit instead of continue, so the count is not decremented below 1.
            if (ad != null) {
                if (adsRemaining > 1) {
                    adsRemaining--;
                    loadMenuItems();
                    this.addCommand(this.continueGameCommand);
                } else {
                    loadMenuItems();
                    this.addCommand(this.exitCommand);
                }
                Display.getDisplay(midlet).setCurrent(this);
            } else {
                if (browserApp != null) {
                    browserApp.destroyBrowserApp();
                    midlet.notifyDestroyed();
                }
            }
            // The returned thread has no task, so starting it does nothing; the work is already
            // done.
            return new Thread();
        } else {
            // Values here are appended without urlEncodeInto. With subId "42", gameId "7" and
            // device info "240x320" the query is
            // "version=1.0&gameplacement=en&subid=42&gameid=7&deviceinfo=240x320".
            final String did;
            did = this.getDeviceInfo();
            StringBuffer sb = new StringBuffer(100);
            sb.append("version=1.0");
            sb.append("&gameplacement=en");

            this.subId = getSubId();
            if (null != subId) {
                sb.append("&subid=" + subId);
            }

            if (gameId != null) {
                sb.append("&gameid=" + gameId);
            }

            if (null != did) {
                sb.append("&deviceinfo=" + did);
            }
            clearCommands();
            this.addCommand(this.exitCommand);
            return newRequestThread(adUrl, sb.toString());
        }
    }

    /**
     * With no stored subid and registration enabled, this returns a request to registrationUrl.
     * For gameId "7" and distributorId "d1" the query is "gameid=7&version=2.0&did=d1". In every
     * other case it puts Start Game on the form and returns a request for "/start.html".
     */
    public final Thread startSessionThread() {

        this.subId = getSubId();

        if (null == subId) {
            if (registrationEnabled) {
                String query = "gameid=" + gameId + "&version=2.0";
                if (distributorId != null) {
                    query += "&did=" + distributorId;
                }
                return newRequestThread(registrationUrl, query);
            }
        }

        clearCommands();

        this.addCommand(this.startGameCommand);
        return openUrlThread("/start.html");
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    public AdUtil getCurrentAd() {
        return this.currentAd;
    }

    /**
     * Reads the HovrMenuCommands index store. Record i+1 names a store whose records 1 to 5 hold
     * name, key, target, label and value. The locals are not reset between items, so a missing
     * record keeps the previous item's value, or "" for the first item. An item is still added
     * when its store fails to open. If the index store is absent, the list stays empty.
     */
    public void loadMenuItems() {
        String name = "";
        String key = "";
        String target = "";

        String label = "";

        String value = "";

        int dex;

        RecordStore menurecords = null;
        RecordStore menuitems = null;
        // The items of the ad shown before go; clearCommands has already removed their commands.
        menuItems.removeAllElements();

        try {
            // Each record holds the name of a store with one menu item's fields.
            menurecords = RecordStore.openRecordStore("HovrMenuCommands", false);
            dex = menurecords.getNumRecords();
            for (int i = 0; i < dex; i++) {

                try {
                    menuitems = RecordStore.openRecordStore(new String(menurecords.getRecord(i + 1)), false);

                    try {
                        name = new String(menuitems.getRecord(1));
                    } catch (Exception e) {
                    }

                    try {
                        key = new String(menuitems.getRecord(2));
                    } catch (Exception e) {
                    }
                    try {
                        target = new String(menuitems.getRecord(3));
                    } catch (Exception e) {
                    }

                    try {
                        value = new String(menuitems.getRecord(5));
                    } catch (Exception e) {
                    }


                    try {
                        label = new String(menuitems.getRecord(4));
                    } catch (Exception e) {
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // If opening the store failed, menuitems is still null or the previous,
                    // already closed, store, and closing it fails.
                    try {
                        menuitems.closeRecordStore();
                    } catch (Exception ex) {
                    }
                }
                MenuItem mitem = new MenuItem(this, name, key, target, label, value);
                menuItems.addElement(mitem);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                menurecords.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Removes the nine fixed flow commands and each current menu item's command; MIDP ignores
     * removal of a command that is not on the form. It must run before menuItems is cleared, or
     * those item commands stay on the form.
     */
    public final void clearCommands() {
        this.removeCommand(this.continueStartCommand);
        this.removeCommand(this.startGameCommand);
        this.removeCommand(this.gotoGameCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.exitGameCommand);
        this.removeCommand(this.continueCommand);
        this.removeCommand(this.continueGameCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.okCommand);


        int j = 0;
        while (j < this.menuItems.size()) {
            this.removeCommand(((MenuItem) this.menuItems.elementAt(j)).command);
            j++;
        }

    }

    public void setBrowserApp(BrowserApp br) {
        this.browserApp = br;

    }

    /**
     * Only records a delegate; the Form keeps this object as its real listener.
     */
    public void setCommandListener(CommandListener listener) {
        this.delegateListener = listener;
    }

    public void showDisplayable(Displayable d) {
        Display.getDisplay(getMidlet()).setCurrent(d);
    }

    /**
     * A null ad leaves currentAd unchanged.
     */
    public void setAd(AdUtil ad) {
        if (ad == null) {

            return;
        }
        this.currentAd = ad;
    }

    public final String getGameId() {
        return this.gameId;
    }

    /**
     * Without a DeviceInfo property, this falls back to the form's usable size, such as "240x291".
     */
    public final String getDeviceInfo() {
        String deviceInfo = this.deviceInfo;
        if (deviceInfo != null) {
            return deviceInfo;
        }
        return getWidth() + "x" + getHeight();
    }

    /**
     * Adds the parameters in a fixed order, URL-encoding each name and value and skipping null
     * values. Device info here is always the form size, not the DeviceInfo property. For version
     * "1.0", placement "st", GameID "7" and no subid, the query starts
     * "version=1.0&gameplacement=st&GameID=7&deviceinfo=240x291".
     */
    public String buildQueryString(String version, String gamePlacement) {
        StringBuffer query = new StringBuffer(100);
        appendParam(query, "version", version);
        appendParam(query, "gameplacement", gamePlacement);
        appendParam(query, "GameID", getGameId());
        appendParam(query, "subid", getSubId());
        appendParam(query, "deviceinfo", getWidth() + "x" + getHeight());
        if (null != this.distributorId) {
            appendParam(query, "did", distributorId);
        }

        try {
            String key = "microedition.jtwi.version";
            // Returns null where JTWI is not supported, and appendParam then skips the parameter.
            String val = System.getProperty(key);
            appendParam(query, key, val);


            // A null protocol lists every supported content type. The types are joined with
            // spaces, which encode as %20; for example "audio/x-wav" becomes "audio%2Fx%2Dwav".
            String[] types = Manager.getSupportedContentTypes(null);
            if (types != null) {
                StringBuffer buf = new StringBuffer(types.length * 10);
                for (int ix = 0; ix < types.length; ix++) {
                    String type = types[ix];
                    if (null == type) {
                        continue;
                    }
                    if (buf.length() > 0) {
                        buf.append(' ');
                    }
                    buf.append(type);
                }
                appendParam(query, "supported", buf.toString());
            }
        } catch (Exception e) {
        }

        try {
            // jpeg=false is added only when this vendor class can be loaded. Throwable is caught
            // because a missing class raises ClassNotFoundException and a failed link raises an
            // Error.
            Class.forName("com.samsung.util.Vibration");
            appendParam(query, "jpeg", "false");
        } catch (Throwable t) {
        }

        return query.toString();
    }

    /**
     * Null values add nothing; '&' is written only between parameters, never before the first.
     */
    private final void appendParam(StringBuffer buf, String name, String value) {
        if (null == value) {
            return;
        }
        if (buf.length() > 0) {
            buf.append('&');
        }
        urlEncodeInto(name, buf);
        buf.append('=');
        urlEncodeInto(value, buf);
    }

    /**
     * Appends the value to the buffer, percent-encoding every character
     * except ASCII letters, digits and '.'.
     */
    public static final void urlEncodeInto(String value, StringBuffer buf) {
        int n = value.length();
        for (int i = 0; i < n; i++) {
            char c = value.charAt(i);
            if (isUnreserved(c) || c == '.') {
                buf.append(c);
            } else {
                // Uses the hex of the char code, so a space becomes "%20", a newline is padded to
                // "%0A", and a code above 255 gives more than two digits, as 0x4E2D gives "%4E2D".
                String hex = Integer.toHexString(c).toUpperCase();
                buf.append('%');
                if (c < 16) {
                    buf.append('0');
                }
                buf.append(hex);
            }
        }
    }

    /**
     * Covers ASCII letters and digits only; urlEncodeInto also lets '.' through.
     */
    public static final boolean isUnreserved(char c) {
        return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'));
    }

    /**
     * "true" or "false" in any case decides. Any other value, or no property, falls back to having
     * more than 3000 bytes free, so the answer can change from one call to the next.
     */
    private boolean canCacheAds() {
        String cache = this.midlet.getAppProperty("AdCaching");
        if (cache != null) {
            cache = cache.toLowerCase();
            if (cache.equals("true")) {
                return true;
            } else if (cache.equals("false")) {
                return false;
            }
        }
        return (Runtime.getRuntime().freeMemory() > 3000);
    }

    public static final boolean isWhitespace(char ch) {
        return (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r');
    }

    public static final String getStringProperty(MIDlet m, String name, String def) {
        String val = m.getAppProperty(name);
        if (val == null) {
            return def;
        }
        return val;
    }

    /**
     * Values other than "true" or "false" in any case, such as "yes", return the default.
     */
    public static final boolean getBooleanProperty(MIDlet m, String name, boolean def) {
        String val = m.getAppProperty(name);
        if (val != null) {
            val = val.toLowerCase();
            if (val.equals("true")) {
                return true;
            } else if (val.equals("false")) {
                return false;
            }
        }
        return def;
    }

    /**
     * Returns a value from 0 to value-1; for value 6 and nextInt -13, -13 % 6 is -1 and the result
     * is 1. A value of 0 throws ArithmeticException.
     */
    public static final int randomInt(int value) {
        Random gen = new Random();
        int ret = gen.nextInt();
        ret = Math.abs(ret % value);
        if (ret < 0) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Returns the text before the first comma of record 1 of hovrauth. A missing store or record
     * throws RecordStoreException and gives null, and so does a record without a comma.
     */
    public static final String getSubId() {
        String subid = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("hovrauth", false);
            if (null == rs) {
                return null;
            }
            byte[] bytes = rs.getRecord(1);
            String credentials = new String(bytes);
            int comma = credentials.indexOf(',');
            if (comma < 0) {
                return null;
            }
            subid = credentials.substring(0, comma);
        } catch (RecordStoreException ex) {
            // no existing credentials
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex2) {
                    // ignore
                }
            }
        }
        return subid;

    }

    /**
     * Reads the whole resource byte by byte, decodes it with the platform default encoding and
     * trims it, so "d1\n" becomes "d1".
     */
    public String readResource(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = null;
        int i1;
        try {
            while ((i1 = in.read()) != -1) {
                baos.write(i1);
            }
            bytes = baos.toByteArray();
        } catch (IOException ioe) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        String s1 = new String(bytes);
        return s1.trim();
    }
}
