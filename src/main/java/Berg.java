/*
 * Starts the MIDlet. The constructor checks which text encodings the device can produce, builds
 * locale and version strings from descriptor properties, loads stored settings and preloads images
 * into static fields. NavigableForm and NetworkRequest later read those fields. startApp picks the
 * first screen from the login state. destroyApp and terminate stop the poll task and save
 * settings. A set of static Command objects is kept for screens to share.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Berg extends MIDlet   {
	/**
	 * Set in the constructor to "J1" plus " v" and the MIDlet-Version property when that property
	 * is present, e.g. "J1 v1.2"; NetworkRequest sends it as the bver header and in the mirror
	 * lookup body.
	 */
	protected static String          clientVersion          = "";
	protected static String          locale                 = "en-US";
	protected static String			 appName				= "Chatter";
	
	/**
	 * Static handle to the running instance; screens need it for Display.getDisplay(Berg.midlet),
	 * so it stays null before the constructor runs and after destroyApp.
	 */
	protected static Berg             midlet               = null;
    protected static MessengerController  controller          = null;
    protected static BaseScreen          currentScreen        = null;
    protected static ListScreen             session           = null;
	protected static Image iconImage = null;

	protected static Image imageR = null;
	protected static Image imageU = null;
	protected static Image imageI = null;
	protected static Image imageO = null;
	protected static Image imageN = null;
	protected static Image imageA = null;
	protected static Image imageB = null;
	
	/**
	 * Filled from microedition.encoding; NetworkRequest uses it as the body charset and decoding
	 * default when UTF-8 is not used.
	 */
	protected static String platformEncoding = "";
	/**
	 * Value of the Accept-Charset header NetworkRequest sends; post cuts it back to
	 * platformEncoding if UTF-8 encoding fails later.
	 */
	protected static String acceptCharset = "";
	protected static boolean utf8Supported = false;

    public Berg() {
    	// detect available encodings for HTTP Body encoding
		String name = null;
		platformEncoding = System.getProperty("microedition.encoding");
		acceptCharset = platformEncoding;
		
		// test UTF-8
		try {
			// getBytes throws when the charset is not available, so a successful call proves
			// support; UTF-8 then goes first, e.g. "UTF-8, ISO-8859-1" when the platform encoding
			// is ISO-8859-1.
			name = "UTF-8";
			"0".getBytes(name);
			acceptCharset = name + ", " + acceptCharset;
			utf8Supported = true; 
		} catch (Exception e) { utf8Supported = false; }

		// Runs only without UTF-8. Each ISO-8859-n that encodes is appended in order and failures
		// are skipped, so a device with parts 1 and 15 gets "<platform>, ISO-8859-1, ISO-8859-15",
		// and UTF-16 is appended last if present.
		if (!utf8Supported) {
			// test ISO-8859-[1..16]
			for (int i=1; i<=16; i++) {
				try {
					name = "ISO-8859-"+i;
					"0".getBytes(name);
					acceptCharset += ", "+name;
				} catch (Exception e) { }
			}
			// Test UTF-16
			try {
				name = "UTF-16";
				"0".getBytes(name);
				acceptCharset += ", "+name;
			} catch (Exception e) { }
		}

		// A non-empty Promoter property such as "abc" gives locale "en-US+abc"; a missing or empty
		// one keeps plain "en-US".
		String promoter = getAppProperty("Promoter");
		if (promoter != null && promoter.length() > 0 ) {
			locale = "en-US+"+promoter;
		} else {
			locale = "en-US";
		}

		// A version of "1.2" becomes " v1.2", which goes both into clientVersion and onto the end
		// of appName; a missing version adds nothing to either.
		String clientVer = getAppProperty("MIDlet-Version");
		if (clientVer == null || clientVer.length()==0) {
			clientVer = "";
		} else {
			clientVer = " v"+clientVer;
		}
		clientVersion = "J1"+clientVer;
		appName += clientVer;
    	
    	// Must be set before any screen is shown, because NavigableForm reaches the display
    	// through Berg.midlet.
    	midlet = this;
        controller = new MessengerController();
        // If loading fails for any reason, loginRequired is forced to "true" so startApp takes the
        // login path.
        try {
        	AppConfig.loadSettings();
        } catch(Exception e) {
        	 // unknown error: probably we can't do anything
        	AppConfig.loginRequired = "true";
        }
        // The server may be set in the application descriptor, as the login is
        String serverHost = getAppProperty("ServerHost");
        // Applied after loadSettings, so a non-empty ServerHost in the descriptor overrides the
        // stored host; an empty or missing one keeps it.
        if (serverHost != null && serverHost.length() != 0) {
        	AppConfig.serverHost = serverHost;
        }
        
		// All images share one try block, so the first missing file leaves its field and every
		// later one null; for example, if /o.png fails, imageO through iconImage stay null.
		try {
  				imageR = Image.createImage("/r.png");
  				imageU = Image.createImage("/u.png");
  				imageI = Image.createImage("/i.png");
  				imageO = Image.createImage("/o.png");
  				imageN = Image.createImage("/n.png");
  				imageA = Image.createImage("/a.png");
  				imageB = Image.createImage("/b.png");
				iconImage = Image.createImage("/icons/I.png");
		} catch (Exception e) {	}
    }

    /**
     * Clears screen state from any earlier run, then chooses the first screen: the main menu when
     * no login is needed, otherwise descriptor credentials or the account choice.
     */
    public void startApp() {
        currentScreen = null;
        session = null;
        boolean loginFlag = true;
        try {
        	// If loginRequired is null, equals throws and the catch falls back to requiring login.
        	loginFlag = AppConfig.loginRequired.equals("true");
        } catch (Exception e) { loginFlag = true; }
        if ( loginFlag ) { // login data may be preset in the application descriptor
			String userPhone = getAppProperty("UserPhone");
			String userPassword = getAppProperty("UserPassword");
          	// Only when both descriptor values are non-empty does the app log in by itself and
          	// start syncing; the password goes through decodeHexString before it is stored.
          	if ( (userPhone!=null && userPassword!=null) && (userPhone.length()!=0 && userPassword.length()!=0) ) {
              	controller.storeLoginInfo(userPhone, controller.decodeHexString(userPassword), null);
           		controller.startSync(1, "");	
          	} else {
          		controller.showAccountChoice();
          	}
        } else {
        	controller.showMainMenu();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional) {
    	// The poll task is stopped by setting its stopRequested flag, not by interrupting it.
    	if ( controller.pollTask != null ) {
    		controller.pollTask.stopRequested = true;
    		controller.pollTask=null;
    	}
    	controller=null;
    	currentScreen=null;
    	session=null;
    	midlet=null;
		// Settings are saved after the static references are cleared.
		AppConfig.saveSettings();
    }

    static public void terminate() {
        // A local copy is needed because destroyApp sets midlet to null, yet notifyDestroyed must
        // still be called on the instance.
        Berg midlet_ = midlet;
        midlet_.destroyApp(true);     // signal the MIDlet about program termination
        midlet_.notifyDestroyed();
        midlet = null;
		AppConfig.saveSettings();
    }

    // commands
    protected static Command exitCommand          = new Command("Exit",        Command.EXIT,   1);
    /**
     * The command type decides which soft key or menu the device maps a command to, and a lower
     * priority number ranks it higher within its type.
     */
    protected static Command backCommand          = new Command("Back",     Command.BACK,   1);
    protected static Command noCommand          = new Command("No           ",      Command.BACK,   1);
    protected static Command cancelCommand        = new Command("Cancel",      Command.BACK,   1);
    protected static Command cancelAlertCommand   = new Command("Cancel",      Command.CANCEL, 1);
    protected static Command okCommand            = new Command("Ok",          Command.OK,     1);
    protected static Command yesCommand           = new Command("Yes",          Command.OK,     1);
    protected static Command continueCommand      = new Command("Continue",    Command.OK,     1);
    protected static Command saveCommand          = new Command("Save",        Command.OK,     1);
    protected static Command searchCommand        = new Command("Search",      Command.OK,     1);
    protected static Command writeCommand         = new Command("Write",        Command.OK,     1);
    protected static Command sendCommand          = new Command("Send",        Command.OK,     1);

    protected static Command refreshCommand      = new Command("Refresh",       Command.HELP, 3);
    protected static Command addBuddyCommand     = new Command("Add a buddy",      Command.SCREEN,   4);

    protected static Command newCommand         = new Command("New",         Command.SCREEN,   1);
    protected static Command editCommand          = new Command("Edit",          Command.SCREEN,   2);
    protected static Command readCommand         = new Command("Read",         Command.SCREEN,   1);
    protected static Command searchMailCommand       = new Command("Search",       Command.SCREEN,   6);
    protected static Command replyCommand         = new Command("Reply",         Command.SCREEN,   1);
    protected static Command replyAllCommand      = new Command("Reply All",      Command.SCREEN,   2);
    protected static Command forwardCommand       = new Command("Forward",       Command.SCREEN,   3);
    protected static Command markReadCommand      = new Command("Mark as read",      Command.SCREEN,   4);
    protected static Command otherRecipientsCommand = new Command("Other email recipients", Command.SCREEN,   5);
    protected static Command moreInfoCommand      = new Command("More info",        Command.SCREEN,   6);
    protected static Command completeDownloadCommand = new Command("Complete download", Command.SCREEN,   7);
    protected static Command deleteCommand        = new Command("Delete",          Command.SCREEN,   8);
    protected static Command deleteAllCommand     = new Command("Delete All",   Command.SCREEN,   9);

    protected static Command contactsCommand      = new Command("Contacts (Chatter)",      Command.SCREEN,   3);
}
