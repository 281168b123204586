/*
 * Drives the user interface of a J2ME messaging client. Each screen is built by a show method that
 * tags it with an integer action code through showForm, and commandAction later routes each
 * command by its command type and that code to a handler. Handlers read and write the local
 * contacts, messages and config record tables and the shared AppConfig state, and hand network
 * work to threads. startSync shows a wait form and starts a RequestWorker, sometimes with a
 * ProgressAnimator, and the three coordinate through pendingAction, cancelled and syncFinished.
 * One PollWorker, started when the main menu is first built, loops in the background on the
 * refreshDue, newMessagesDue, contactsDue and alertCompanionDue flags and the next*Time deadlines
 * that the handlers set, and rebuilds whichever screen is current when new data arrives.
 */
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class MessengerController implements CommandListener {
    /**
     * Created when the main menu is first built. The EXIT branch of commandAction sets its
     * stopRequested flag and then drops this reference, so the poll loop ends when it next checks
     * the flag.
     */
    protected PollWorker pollTask = null;

    /**
     * Set by the account-choice list (action 43) to true only for its first row. It decides
     * whether registration asks for a nickname and whether OK on that form registers through
     * action 2 or logs in through action 1.
     */
    private boolean newUser = false;
    protected TextField countryCodeField = null;
    protected TextField phoneField = null;
    protected TextField passwordField = null;
    protected TextField registrationNicknameField = null;

    /**
     * Parent screens passed to showInbox and showAlertCompanion. They are kept so that the poll
     * loop can rebuild those lists with the same parent when new data arrives while one of them is
     * showing.
     */
    private BaseScreen inboxScreen = null;
    private BaseScreen alertCompanionScreen = null;
    /**
     * Text of the row picked on the Alert Companion list (action 51). It becomes the title of the
     * chat or thread opened from there, and of any message detail whose sender is an internal
     * number.
     */
    private String chatTitle = "";

    /**
     * Screen that shows the result alert after a send, and whose parent is used to rebuild the IM
     * chat after a successful IM send. The text and email menus, the chat, the debug screens and
     * reply or forward all set it.
     */
    protected BaseScreen returnScreen = null;
    /**
     * Reply, reply-all or forward command that started the current draft, or null for a fresh one.
     * RequestWorker compares it with Berg.replyAllCommand to decide whether to merge all
     * recipients, and clears it after every send.
     */
    private Command pendingCommand = null;
    /**
     * Type of the draft passed to sendMessage on the client. Text compose sets "1", email compose
     * "2", the IM chat "4", and reply-all changes "2" to "11". sendMessage also derives its
     * confirmation text and wait title from this value.
     */
    private String messageType = null;
    /**
     * Draft recipient. It holds a contact id picked from a list, "-1" when the email address was
     * typed, or for reply-all the original sender and the To list joined by a newline.
     */
    private String recipients = null;
    /**
     * For email drafts this is the typed or replied-to address, and it is null after Forward until
     * an address is entered. For texts it is "-1" or, on reply, the message id. RequestWorker
     * replaces it with the CC list on reply-all.
     */
    private String sender = null;
    /**
     * To address of the email last shown in detail. RequestWorker passes it along with every send
     * request.
     */
    private String toAddress = null;
    private String subject = null;
    private String body = null;
    private String sentMessage = null;

    private TextField commentField = null;
    private TextField setupPasswordField = null;

    private TextField searchFirstNameField = null;
    private TextField searchLastNameField = null;
    private TextField searchNicknameField = null;
    /**
     * Results of the last search. The results list is built in the same order, so the selected row
     * index on action 12 fetches the matching RecordFields.
     */
    private Vector searchResults = null;

    private ChoiceGroup imAutoRefreshChoice = null;
    private TextField imRefreshSecondsField = null;
    private ChoiceGroup messageAutoRefreshChoice = null;
    private TextField messageRefreshMinutesField = null;
    private TextField storedEmailsField = null;

    private boolean autoRefreshOn = false;
    private boolean addingBuddy = false;

    /**
     * Editor state captured by showContactEditor and read back when the form is saved (action 14).
     * contactId is null for a new contact and "0" for the user's own row, and showAccounts selects
     * the IM-accounts variant of the own row.
     */
    private String contactId = null;
    private boolean isNewContact = false;
    private boolean isOwnProfile = false;
    private boolean showAccounts = false;
    private TextField firstNameField = null;
    private TextField lastNameField = null;
    private TextField nicknameField = null;
    private TextField mobilePhoneField = null;
    private TextField secondPhoneField = null;
    private TextField emailField = null;
    private TextField secondEmailField = null;
    private TextField msnIdField = null;
    private TextField icqIdField = null;
    private TextField gtalkIdField = null;
    private TextField aimIdField = null;
    private TextField yahooIdField = null;
    private TextField msnPasswordField = null;
    private TextField icqPasswordField = null;
    private TextField gtalkPasswordField = null;
    private TextField aimPasswordField = null;
    private TextField yahooPasswordField = null;
    private TextField companyField = null;
    private TextField jobTitleField = null;
    private TextField faxField = null;
    private TextField urlField = null;
    private TextField streetField = null;
    private TextField postCodeField = null;
    private TextField cityField = null;
    private TextField countryField = null;
    private TextField phoneTypeField = null;
    private TextField interestField = null;
    private TextField musicField = null;
    private TextField booksField = null;
    private TextField tvField = null;
    /**
     * Id of the contact shown by showContactInfo. The Edit and Delete commands on that form
     * (action 15) act on it.
     */
    protected String currentContactId = null;
    /**
     * Row id and list captured by the delete confirmation, so that its Yes branch (action 41) can
     * deactivate the row and return to the same list.
     */
    private String contactToDelete = null;
    private ListScreen contactListScreen = null;

    private TextField toField = null;

    /**
     * Parent and online-only flag of the buddies list, kept so that the poll loop can rebuild the
     * list as it was opened. selectedBuddyId and selectedBuddyName identify the open chat for
     * showBuddyChat and the IM draft.
     */
    private BaseScreen buddyScreen = null;
    protected boolean buddyFlag = false;
    private String selectedBuddyId = null;
    private String selectedBuddyName = null;

    /**
     * Parent screens of the chat and the companion thread, plus the thread's address. The poll
     * loop uses them to rebuild those screens after new messages.
     */
    private BaseScreen imThreadScreen = null;
    private BaseScreen accountsScreen = null;
    private boolean accountsFlag = false;
    private BaseScreen imChatScreen = null;
    protected String selectedAccount = null;
    /**
     * Parent, unread filter and account of the email list, and below the same for the text list.
     * The poll loop re-runs showEmailMessages and showTextMessageList with these values when a
     * notification arrives on those screens.
     */
    private BaseScreen emailScreen = null;
    private boolean emailFlag = false;
    private String emailAddress = null;
    private BaseScreen textScreen = null;
    private boolean textFlag = false;
    private String selectedMessageId = null;
    /**
     * Type of the message list being browsed, "1" for texts and "2" for emails and threads.
     * Message lookups match it against column 2 of the row, and DeleteWorker clears only rows of
     * this type.
     */
    private String currentMessageType = null;
    /**
     * True while the extended "More info" view is the current detail. Back uses it to tell that
     * view apart from the normal detail.
     */
    private boolean moreInfo = false;
    /**
     * Other To and CC recipients of the email being shown. showMessageDetail fills them from
     * columns 10 and 11 only when column 9 is not "0". Reply-all and the other-recipients screen
     * use them, and fetch them first when they are missing or both empty.
     */
    protected String toRecipients = null;
    protected String ccRecipients = null;

    /**
     * The divert list, plus the id and position of the divert chosen for deletion. The delete
     * request removes that position from both AppConfig.divertIds and AppConfig.divertLabels, so
     * the list rows must keep the order of those vectors.
     */
    private ListScreen emailDivertsScreen = null;
    protected String selectedDivertId = null;
    protected int selectedDivertIndex = -1;
    /**
     * When true the divert forms act as account setup. The divert form then has no parent, and a
     * successful divert opens the main menu instead of the divert list.
     */
    protected boolean editingAccount = false;
    protected TextField emailAccountField = null;
    protected TextField passwordAccountField = null;

    /**
     * Label of the chosen protocol row ("POP3", "POP3S", "IMAP4" or "IMAP4S"). showServerForm
     * picks the default port from it.
     */
    protected String protocol = null;
    protected TextField emailLoginField = null;
    protected TextField passwordLoginField = null;
    protected TextField userField = null;
    protected TextField serverField = null;
    protected TextField portField = null;

    /**
     * Set by PollWorker.run while its loop runs and cleared when the loop ends. A second poll
     * thread started meanwhile returns at once, and showMainMenu starts no new one.
     */
    private boolean pollStarted = false;
    /**
     * True until the first mailbox sync. Registration clears it, so a new user's first poll pass
     * goes straight to the regular refresh.
     */
    private boolean initialSync = true;
    /**
     * Set by the Inbox and Emails refresh actions (28 and 17). The next poll refresh passes 255
     * instead of 127 to syncMailbox and then clears it.
     */
    private boolean fullSyncRequested = false;
    /**
     * Set when the own profile is saved. The next poll refresh then arms nextCheckTime 30 seconds
     * ahead, which triggers one extra contacts sync.
     */
    private boolean followUpSyncDue = false;
    /**
     * Work flags that PollWorker checks every 250 ms. refreshDue, contactsDue and
     * alertCompanionDue start true, so the first pass refreshes, syncs contacts and loads the
     * alert companion list. UI handlers set refreshDue, contactsDue and newMessagesDue to ask for
     * more work.
     */
    private boolean refreshDue = true;
    private boolean newMessagesDue = false;
    private boolean contactsDue = true;
    private boolean alertCompanionDue = true;

    /**
     * Deadlines in milliseconds. nextSyncTime triggers a refresh when message auto-refresh is on.
     * nextNotifyTime triggers an IM check while a chat is showing. nextCheckTime is a one-shot
     * contacts sync, and Long.MAX_VALUE means it is not armed.
     */
    private long nextSyncTime = 0;
    private long nextNotifyTime = 0;
    private long nextCheckTime = Long.MAX_VALUE;

    /**
     * State of the current wait form. The gauges and status item are replaced by startSync and by
     * the delete-all command, and pendingAction tells RequestWorker which request to run.
     */
    private Gauge deleteProgress = null;
    private Gauge syncProgress = null;
    protected boolean syncFinished = false;
    private int pendingAction = -1;
    private Command cancelCommand = null;
    private StringItem statusItem = null;
    /**
     * Set by cancelOperation while a request runs. RequestWorker checks it after its network call
     * to choose between going back and showing the result, and resets it when done.
     */
    protected boolean cancelled = false;

    /**
     * Formats epoch milliseconds in the platform's default calendar as month/day/year
     * hour:minute:second followed by the time-zone id. Calendar.MONTH counts from zero, so a month
     * index of 2 prints as "03", and every part below ten gets a leading zero, such as minute 7 as
     * "07".
     */
    protected static String formatTimestamp(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        String year = cal.get(Calendar.YEAR) + "";
        int monthNumber = cal.get(Calendar.MONTH) + 1;
        String month = (monthNumber < 10 ? "0" : "") + monthNumber;
        int dayNumber = cal.get(Calendar.DATE);
        String day = (dayNumber < 10 ? "0" : "") + dayNumber;
        int hourNumber = cal.get(Calendar.HOUR_OF_DAY);
        String hour = (hourNumber < 10 ? "0" : "") + hourNumber;
        int minuteNumber = cal.get(Calendar.MINUTE);
        String minute = (minuteNumber < 10 ? "0" : "") + minuteNumber;
        int secondNumber = cal.get(Calendar.SECOND);
        String second = (secondNumber < 10 ? "0" : "") + secondNumber;
        String timezone = cal.getTimeZone().getID();
        return month + "/" + day + "/" + year + " " +
                hour + ":" + minute + ":" + second + " " + timezone;
    }

    // Reads hex byte pairs from the end of the input and XORs each with 0x0B
    protected String decodeHexString(String input) {
        String unsupportedEncoding = "";
        // Each pair of hex digits gives one byte, so n digits fill n/2 bytes. The digit count must
        // be even, or the last step's substring would start before index 0 and throw.
        byte[] bytes = new byte[input.length() / 2];
        int index = 0;

        // Pairs are taken from the right end. For the digits "abcd", the pair "cd" becomes byte 0
        // and "ab" becomes byte 1, so the byte order is the reverse of the text.
        for (int end = input.length(); end > 0; end -= 2) {
            int value = Integer.parseInt(input.substring(end - 2, end), 16);
            bytes[index++] = (byte) (value ^ 0xB);
        }

        // The bytes are read as UTF-8. If the platform lacks that encoding, the default charset is
        // used instead of failing.
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * Stores the sanitized phone and password in AppConfig, saves the settings, and mirrors the
     * phone, and the nickname when one is given, into the contacts table row whose id column 2
     * holds "0", the user's own row.
     */
    protected void storeLoginInfo(String phone, String password, String nickname) {
        AppConfig.userPhone = RecordTable.sanitize(phone);
        AppConfig.userPassword = RecordTable.sanitize(password);
        AppConfig.saveSettings();
        String displayName = nickname == null ? "" : RecordTable.sanitize(nickname);

        RecordTable cnf = RecordTable.createCntTable();
        // Updating keeps the rest of the own row. A null nickname, as on login, leaves column 6 as
        // it was.
        if (cnf.containsValue(2, "0")) {
            cnf.setValue(7, AppConfig.userPhone);
            if (nickname != null) {
                cnf.setValue(6, displayName);
            }
            cnf.flushValues();
        } else {
            // With no own row yet, one is appended with id "0", the nickname and the phone. "25"
            // goes into the slot that holds the second email on other contacts, which for the own
            // row is read back by showOtherOptions as the number of emails to store.
            cnf.appendEntry("0", "0", "", "", displayName, AppConfig.userPhone,
                    "", "", "", "25", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "");
        }
        cnf.closeStore();
    }

    /**
     * 50 ms sleep placed around thread start in showMainMenu, between showing the protocol picker
     * and its alert, and after each poll pass.
     */
    protected static void pause() {
        sleep(50);
    }

    /**
     * Any exception from Thread.sleep, such as an interruption, is swallowed, so the call may
     * return early but never throws.
     */
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * First screen for a user who is not logged in. It has no parent, and a selection (action 43)
     * sets newUser from the row index and opens registration.
     */
    protected void showAccountChoice() {
        ListScreen accountChoice = new ListScreen(Berg.appName);
        accountChoice.setPrevious(null);
        accountChoice.append("New Berggi User", null);
        accountChoice.append("Existing Berggi User", null);
        accountChoice.addExitOrBackCommand();
        accountChoice.showForm(43, this);
    }

    /**
     * Fields are created anew on each call, so values typed earlier are lost when the form is
     * reopened. New users get longer labels and an extra nickname field.
     */
    protected void showRegistration() {
        if (newUser) {
            // The phone field is numeric only, so the country code has its own phone-number field
            // prefilled with "+1". The OK handler (action 1) joins the two.
            phoneField = new TextField("Your phone number (e.g. 7137900000):", "", 14, TextField.NUMERIC);
            countryCodeField = new TextField("Your country code (USA=+1):", "+1", 6, TextField.PHONENUMBER);
            passwordField = new TextField("Create your password (min 3 letters):", "", 15, TextField.ANY);
            registrationNicknameField = new TextField("Create your nickname (min 3 letters):", "", 15, TextField.ANY);
        } else {
            phoneField = new TextField("Phone (e.g.7137900000):", "", 14, TextField.NUMERIC);
            countryCodeField = new TextField("Country code (USA=+1):", "+1", 6, TextField.PHONENUMBER);
            passwordField = new TextField("Password (min 3 letters):", "", 15, TextField.ANY);
        }

        NavigableForm registrationForm = new NavigableForm(Berg.appName);
        if (newUser) {
            registrationForm.append(new StringItem("", "Enter your Berggi registration information:"));
            registrationForm.append(phoneField);
            registrationForm.append(countryCodeField);
            registrationForm.append(passwordField);
            registrationForm.append(registrationNicknameField);
        } else {
            registrationForm.append(phoneField);
            registrationForm.append(countryCodeField);
            registrationForm.append(passwordField);
        }
        registrationForm.addCommand(Berg.continueCommand);
        registrationForm.addCommand(Berg.backCommand);
        // Action 1 sends OK to the validation in handleFormCommand. It reads newUser again, so the
        // flag must not change while this form is open.
        registrationForm.showForm(1, this);
    }

    /**
     * Shown after a successful registration. Its Continue command (action 44) opens the main menu,
     * which starts polling.
     */
    private void showWelcome() {
        NavigableForm welcome = new NavigableForm(Berg.appName);
        welcome.setPrevious(null);
        welcome.append(new StringItem("", "Welcome to Berggi! \n"));
        welcome.append(new StringItem("", "Thank you for registering. \n"));
        welcome.append(new StringItem("", " \n"));
        welcome.addCommand(Berg.continueCommand);
        welcome.showForm(44, this);
    }

    /**
     * The main menu is built once and kept in Berg.session; later calls only show it again, which
     * is why the polling thread starts only on the first build.
     */
    protected void showMainMenu() {
        ListScreen mainMenu = Berg.session;
        if (mainMenu != null) {
            // goBack shows the stored menu again instead of rebuilding it.
            mainMenu.goBack();
        } else {
            mainMenu = new ListScreen(Berg.appName);
            Berg.session = mainMenu;
            mainMenu.setPrevious(null);
            mainMenu.append("Inbox", null);
            mainMenu.append("Alert Companion", null);
            mainMenu.append("Text Messages", null);
            mainMenu.append("Emails", null);
            mainMenu.append("Instant Messages", null);
            mainMenu.append("Contacts", null);
            mainMenu.append("My personal info", null);
            mainMenu.addExitOrBackCommand();
            // Action 3 maps the selected row index to the sections. Row 4, "Instant Messages",
            // goes through a refresh request (action 30) before the buddies list opens.
            mainMenu.showForm(3, this);

            pause();
            if (!pollStarted) {
                pollTask = new PollWorker();
                (new Thread(pollTask)).start();
            }
            pause();
        }
    }

    /**
     * Counts unread items for the three summary rows. Texts and emails come from the messages
     * table, and IMs from the in-memory AppConfig.messages. The five rows map to indices 0 to 4 in
     * the action 28 branch of handleListCommand.
     */
    protected void showInbox(BaseScreen previous) {
        inboxScreen = previous;
        int textCount = 0;
        int emailCount = 0;
        int imCount = 0;

        RecordTable messagesTable = RecordTable.createMsTable();
        messagesTable.openEnumeration();
        while (messagesTable.nextRecord() != null) {
            // A row counts when its column 1 is not "2" (the value the delete paths write), its
            // column 3 is "0" (showMessageDetail writes "1" there when read), and its column 7 is
            // not an internal number. Column 2 then picks text for "1" or email for "2".
            if (!messagesTable.getValue(1).equals("2")
                    && messagesTable.getValue(3).equals("0")
                    && !AppConfig.isInternalNumber(messagesTable.getValue(7))) {
                String type = messagesTable.getValue(2);
                if (type.equals("1")) {
                    textCount++;
                } else if (type.equals("2")) {
                    emailCount++;
                }
            }
        }
        messagesTable.destroyEnumeration();
        messagesTable.closeStore();

        // AppConfig.messages is shared with the polling and request threads, so it is read under
        // statusLock.
        synchronized (AppConfig.statusLock) {
            for (int e = AppConfig.messages.size() - 1; e >= 0; e--) {
                MessageRecord m = (MessageRecord) AppConfig.messages.elementAt(e);
                // An IM counts only when it is unread, its contact id is among
                // AppConfig.contactIds, and it is not from an internal number.
                if (!m.read && AppConfig.contactIds.contains(m.contactId)
                        && !AppConfig.isInternalNumber(m.contactId)) {
                    imCount++;
                }
            }
        }

        ListScreen inbox = new ListScreen("Inbox");
        inbox.setPrevious(previous);
        // Example: 2 unread texts, no unread email and 3 unread IMs give the rows "2 new
        // messages", "0 new emails" and "3 new IMs".
        inbox.append(new StringBuffer().append(Integer.toString(textCount)).append(" new messages").toString(), null);
        inbox.append(new StringBuffer().append(Integer.toString(emailCount)).append(" new emails").toString(), null);
        inbox.append(new StringBuffer().append(Integer.toString(imCount)).append(" new IMs").toString(), null);
        inbox.append("Refresh", null);
        inbox.append("Mark all as read", null);
        inbox.addExitOrBackCommand();
        inbox.showForm(28, this);
    }

    /**
     * Remembers its parent so that the poll loop can rebuild this list. A HELP-type command on it
     * (action 51) starts a refresh request that sets refreshDue and then shows the list again.
     */
    protected void showAlertCompanion(BaseScreen previous) {
        alertCompanionScreen = previous;
        ListScreen companions = new ListScreen("Alert Companion");
        companions.setPrevious(previous);
        companions.loadCompanions();
        companions.addExitOrBackCommand();
        companions.addCommand(Berg.refreshCommand);
        companions.showForm(51, this);
    }

    /**
     * Action 16 maps the rows to compose, the full text list and a refresh. returnScreen points at
     * this menu so that a text sent from here reports its result on it, and pendingCommand is
     * cleared so that the new draft is not treated as a reply.
     */
    private void showTextMessages() {
        ListScreen menu = new ListScreen("Text Messages");
        menu.append("Send message", null);
        menu.append("Read messages", null);
        menu.append("Refresh", null);
        menu.addExitOrBackCommand();
        returnScreen = menu;
        pendingCommand = null;
        menu.showForm(16, this);
    }

    /**
     * Same pattern as the text menu, under action 17. Compose starts a fresh email draft, Read
     * goes through the accounts screen, and Refresh also asks for a full mailbox sync.
     */
    private void showEmails() {
        ListScreen menu = new ListScreen("Emails");
        menu.append("Send email", null);
        menu.append("Read email", null);
        menu.append("Refresh", null);
        menu.addExitOrBackCommand();
        returnScreen = menu;
        pendingCommand = null;
        menu.showForm(17, this);
    }

    /**
     * Action 4 handles the list commands: select shows details, New and Edit open the editor,
     * Delete asks for confirmation, and the search command opens the search menu.
     * handleHelpCommand maps action 4 to a contacts sync that rebuilds this list afterwards.
     */
    protected void showContacts(BaseScreen previous) {
        ListScreen contacts = new ListScreen("Contacts");
        contacts.setPrevious(previous);
        contacts.loadBuddies(false, false);
        contacts.addCommand(Berg.backCommand);
        contacts.addCommand(Berg.newCommand);
        contacts.addCommand(Berg.editCommand);
        contacts.addCommand(Berg.deleteCommand);
        contacts.addCommand(Berg.searchMailCommand);
        contacts.addCommand(Berg.refreshCommand);
        contacts.showForm(4, this);
    }

    /**
     * Row 0 searches the local contacts (action 11 form). Row 1 opens the server-side search
     * (action 10 form).
     */
    private void showContactSearch() {
        ListScreen search = new ListScreen("Search a contact");
        search.append("My Contacts Berggi Users", null);
        search.append("From anybody", null);
        search.addExitOrBackCommand();
        search.showForm(5, this);
    }

    /**
     * The developer row exists only when AppConfig.debugMode is on, so index 6 of action 6 is
     * reachable only then. Row 0 loads the diverts from the server before showing them.
     */
    protected void showPersonalInfo(BaseScreen previous) {
        ListScreen personalInfo = new ListScreen("My personal info");
        personalInfo.setPrevious(previous);
        personalInfo.append("Email Diverts", null);
        personalInfo.append("IM Setup", null);
        personalInfo.append("My Profile", null);
        personalInfo.append("Setup - Password", null);
        personalInfo.append("Other Options Setup", null);
        personalInfo.append("Refresh", null);
        if (AppConfig.debugMode) {
            personalInfo.append("Developers Menu ;)", null);
        }
        personalInfo.addExitOrBackCommand();
        personalInfo.showForm(6, this);
    }

    private void showDeveloperMenu() {
        ListScreen developer = new ListScreen("Developers Menu");
        developer.append("Last HTTP call info", null);
        developer.append("Mobile info", null);
        developer.append("Drop table Messages", null);
        developer.append("Reset RMS", null);
        // The About command is of HELP type, so handleHelpCommand's action 39 branch shows the
        // About alert. The other rows are handled by handleListCommand.
        developer.addCommand(new Command("About", Command.HELP, 9));
        developer.addExitOrBackCommand();
        developer.showForm(39, this);
    }

    /**
     * Shows a wait form tagged with the action code and runs the request on a RequestWorker
     * thread. The worker finds the wait form through Berg.currentScreen, so the form is shown
     * before the thread starts.
     */
    protected void startSync(int action, String title) {
        boolean runInBackground = true;
        switch (action) {
            // These refresh actions make RequestWorker advance the gauge itself in two steps of
            // 50, so no animator thread is started for them.
            case 16:
            case 17:
            case 28:
            case 29:
            case 30:
            case 31:
            case 51:
                runInBackground = false;
                break;
            default:
                break;
        }

        // The status text is item 0 of the wait form and the gauge is item 1. cancelOperation
        // deletes item 1, so this append order has to stay.
        statusItem = new StringItem("", "Please wait...");
        cancelCommand = Berg.cancelAlertCommand;
        syncProgress = new Gauge("", false, 100, 0);
        // Reset before the worker starts, so that a cancel from an earlier request cannot affect
        // this one.
        cancelled = false;
        pendingAction = action;
        NavigableForm wait = new NavigableForm(title);
        wait.append(statusItem);
        wait.addCommand(cancelCommand);
        wait.append(syncProgress);
        wait.showForm(action, this);
        // syncFinished must be false before the worker starts, so that a quick worker's true is
        // not overwritten and the animator's loop ends.
        syncFinished = false;
        (new Thread(new RequestWorker())).start();
        if (runInBackground) {
            (new Thread(new ProgressAnimator())).start();
        }
    }

    /**
     * Picks the confirmation text and the wait title from messageType. Any other type, including
     * text "1" and reply-all "11", reports "Message sent".
     */
    private void sendMessage() {
        String title;
        if (messageType.equals("2")) {
            sentMessage = "Email sent";
            title = "Send email";
        } else if (messageType.equals("4")) {
            sentMessage = "IM sent";
            title = "Send IM";
        } else {
            sentMessage = "Message sent";
            title = "Send message";
        }
        // Action 27 runs the send branch of RequestWorker, which also merges recipients for
        // reply-all.
        startSync(27, title);
    }

    /**
     * Used by the main menu's "Instant Messages" row. Action 30 sets refreshDue and then shows the
     * buddies list with the main menu as parent.
     */
    private void refreshAll() {
        startSync(30, "");
    }

    /**
     * OK (action 7) requires at least 3 characters and stores the password only in AppConfig
     * settings, not on the server.
     */
    private void showSetupPassword() {
        NavigableForm password = new NavigableForm("Setup - Password");
        setupPasswordField = new TextField("Password (min 3 letters):", "", 15, TextField.ANY);
        password.append(setupPasswordField);
        password.addCommand(Berg.saveCommand);
        password.addCommand(Berg.cancelCommand);
        password.showForm(7, this);
    }

    /**
     * Shared by both search forms. The fields are kept in controller fields that the OK handler
     * for actions 10 and 11 reads.
     */
    private void addNameFields(NavigableForm form) {
        searchFirstNameField = new TextField("First name (min 3 letters)", "", 32, TextField.ANY);
        form.append(searchFirstNameField);
        searchLastNameField = new TextField("Last name (min 3 letters)", "", 32, TextField.ANY);
        form.append(searchLastNameField);
        searchNicknameField = new TextField("Nickname (min 3 letters)", "", 15, TextField.ANY);
        form.append(searchNicknameField);
    }

    private void showSearchAnybody() {
        NavigableForm search = new NavigableForm("Search from anybody");
        addNameFields(search);
        search.addCommand(Berg.searchCommand);
        search.addCommand(Berg.backCommand);
        search.showForm(10, this);
    }

    private void showSearchContacts() {
        NavigableForm search = new NavigableForm("Search in contacts");
        addNameFields(search);
        search.addCommand(Berg.searchCommand);
        search.addCommand(Berg.backCommand);
        search.showForm(11, this);
    }

    /**
     * Matches case-insensitive substrings, and all three names must match for a row to be kept. An
     * empty filter matches any value because indexOf of an empty string is 0. Example: "ann", ""
     * and "" keep every row whose first name contains ANN, whatever its other names.
     */
    private Vector findContacts(String firstName, String lastName, String nickname) {
        Vector results = new Vector();
        String firstNameFilter = firstName.toUpperCase();
        String lastNameFilter = lastName.toUpperCase();
        String nicknameFilter = nickname.toUpperCase();

        RecordTable cnt = RecordTable.createCntTable();
        cnt.openEnumeration();
        // Every row of the contacts table is scanned, including the own row with id "0".
        while (cnt.nextRecord() != null) {
            String contactFirst = cnt.getValue(4);
            String contactLast = cnt.getValue(5);
            String contactNickname = cnt.getValue(6);
            if (contactFirst.toUpperCase().indexOf(firstNameFilter) != -1
                    && contactLast.toUpperCase().indexOf(lastNameFilter) != -1
                    && contactNickname.toUpperCase().indexOf(nicknameFilter) != -1) {
                RecordFields match = new RecordFields();
                match.firstName = contactFirst;
                match.lastName = contactLast;
                match.nickname = contactNickname;
                match.mobilePhone = cnt.getValue(7);
                results.addElement(match);
            }
        }
        cnt.destroyEnumeration();
        cnt.closeStore();
        return results;
    }

    private void showSearchResults(Vector results) {
        ListScreen screen = new ListScreen("Contacts");
        searchResults = results;
        // Each row reads nickname (last name, first name). The vector keeps the same order, so
        // action 12 turns the selected index into its RecordFields.
        for (int c = 0; c < results.size(); c++) {
            RecordFields fields = (RecordFields) results.elementAt(c);
            String title = new StringBuffer().append(fields.nickname)
                    .append(" (").append(fields.lastName)
                    .append(", ").append(fields.firstName)
                    .append(")").toString();
            screen.append(title, null);
        }
        screen.addExitOrBackCommand();
        screen.showForm(12, this);
    }

    /**
     * Read-only view of one search result. Its OK (action 13) and its Back both return to the
     * previous screen.
     */
    private void showContactDetails(RecordFields fields) {
        NavigableForm details = new NavigableForm("Show contacts");
        details.append(new StringItem("First name:  ", new StringBuffer().append(fields.firstName).append(" \n").toString()));
        details.append(new StringItem("", " \n"));
        details.append(new StringItem("Last name:  ", new StringBuffer().append(fields.lastName).append(" \n").toString()));
        details.append(new StringItem("", " \n"));
        details.append(new StringItem("Nickname:  ", new StringBuffer().append(fields.nickname).append(" \n").toString()));
        details.append(new StringItem("", " \n"));
        details.append(new StringItem("Mobile phone:  ", new StringBuffer().append(fields.mobilePhone).append(" \n").toString()));
        details.append(new StringItem("", " \n"));
        details.addCommand(Berg.okCommand);
        details.addCommand(Berg.backCommand);
        details.showForm(13, this);
    }

    private void showOtherOptions() {
        storedEmailsField = new TextField("Emails to be stored(*)", "", 3, TextField.NUMERIC);
        String[] autoRefreshLabel = {"IMs Autorefresh"};
        imAutoRefreshChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, autoRefreshLabel, null);
        imRefreshSecondsField = new TextField("IMs - Seconds between each refresh", "", 4, TextField.NUMERIC);
        String[] messageAutoRefreshLabel = {"Messages Autorefresh"};
        messageAutoRefreshChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, messageAutoRefreshLabel, null);
        messageRefreshMinutesField = new TextField("Messages - Minutes between each refresh", "", 2, TextField.NUMERIC);

        NavigableForm options = new NavigableForm("Other Options Setup");
        options.append(storedEmailsField);
        options.append(imAutoRefreshChoice);
        options.append(imRefreshSecondsField);
        options.append(messageAutoRefreshChoice);
        options.append(messageRefreshMinutesField);

        // The stored-email count comes from column 11 of the own row. A missing or empty value
        // falls back to "25", and anything longer than three characters is capped to "999" because
        // the field holds at most 3 digits: "1000" becomes "999".
        String stored = null;
        RecordTable cnf = RecordTable.createCntTable();
        if (cnf.containsValue(2, "0")) {
            stored = cnf.getValue(11);
        }
        if (stored == null || stored.length() == 0) {
            stored = "25";
        }
        cnf.closeStore();
        if (stored.length() > 3) {
            stored = "999";
        }
        // TextField.setString throws IllegalArgumentException when the text breaks the field's
        // size or numeric constraint. The field then stays empty, and the save handler (action 36)
        // rejects empty fields.
        try {
            storedEmailsField.setString(stored);
        } catch (Exception e) {
        }
        // Each ChoiceGroup has a single checkbox at index 0, checked from the current AppConfig
        // flag.
        imAutoRefreshChoice.setSelectedIndex(0, AppConfig.imAutoRefresh);
        try {
            imRefreshSecondsField.setString(AppConfig.pollSeconds);
        } catch (Exception e) {
        }
        messageAutoRefreshChoice.setSelectedIndex(0, AppConfig.messageAutoRefresh);
        try {
            messageRefreshMinutesField.setString(AppConfig.refreshMinutes);
        } catch (Exception e) {
        }

        options.addCommand(Berg.saveCommand);
        options.addCommand(Berg.cancelCommand);
        options.showForm(36, this);
    }

    /**
     * Writes the stored-email count into the own row, then updates and persists the IM and message
     * refresh settings. The poll thread reads these AppConfig values on its next pass.
     */
    private void saveOtherOptions() {
        RecordTable cnf = RecordTable.createCntTable();
        if (cnf.containsValue(2, "0")) {
            // Every edit of a contacts row in this class also sets column 1 to "1" next to the
            // changed values.
            cnf.setValue(1, "1");
            cnf.setValue(11, storedEmailsField.getString());
            cnf.flushValues();
        }
        cnf.closeStore();

        AppConfig.imAutoRefresh = imAutoRefreshChoice.isSelected(0);
        AppConfig.pollSeconds = imRefreshSecondsField.getString();
        // The IM interval has a floor of 2 seconds: "1" gives 2000 ms and "5" gives 5000 ms.
        // Long.parseLong throws on text that is not a number, which stops the save before the
        // config table is written. commandAction swallows that exception, and the form stays open.
        AppConfig.pollIntervalMs = Math.max(2000L, Long.parseLong(AppConfig.pollSeconds) * 1000L);
        boolean msgAutoRefresh = messageAutoRefreshChoice.isSelected(0);
        AppConfig.refreshMinutes = messageRefreshMinutesField.getString();
        // The message interval has a floor of 10 seconds: "0" gives 10000 ms and "3" gives 180000
        // ms.
        AppConfig.refreshIntervalMs = Math.max(10000L, Long.parseLong(AppConfig.refreshMinutes) * 60000L);

        RecordTable config = RecordTable.createConfigTable();
        // Config keys "11" to "14" persist the two flags and two intervals as text. upsertEntry is
        // used so that saving again replaces the earlier values.
        config.upsertEntry("11", AppConfig.imAutoRefresh ? "true" : "false");
        config.upsertEntry("12", AppConfig.pollSeconds);
        config.upsertEntry("13", msgAutoRefresh ? "true" : "false");
        config.upsertEntry("14", AppConfig.refreshMinutes);
        config.closeStore();

        AppConfig.messageAutoRefresh = msgAutoRefresh;
    }

    /**
     * Builds one of four forms from the id and flags: add-buddy (a new contact while addingBuddy
     * is set), own IM accounts (id "0" with isAccounts), own profile (id "0" without it), or a
     * full contact, new or existing. The save handler (action 14) reads back exactly the fields
     * that the same flags select here.
     */
    private void showContactEditor(String id, boolean isAccounts) {
        contactId = id;
        isNewContact = id == null;
        isOwnProfile = !isNewContact && contactId.equals("0");
        showAccounts = isAccounts;

        String title;
        // addingBuddy is set by the add-buddy command and is cleared when the contact is saved
        // or the form is cancelled; it also affects the title here.
        if (isOwnProfile) {
            if (isAccounts) {
                if (addingBuddy) {
                    title = "Enter your IM Accounts";
                } else {
                    title = "IM Setup";
                }
            } else {
                title = "My Profile";
            }
        } else if (isNewContact) {
            if (addingBuddy) {
                title = "Add your buddies";
            } else {
                title = "Define new contact";
            }
        } else {
            title = "Edit contact";
        }

        NavigableForm contactForm = new NavigableForm(title);
        // The add-buddy form asks only for a nickname, an optional phone and the five IM ids.
        if (isNewContact && addingBuddy) {
            nicknameField = new TextField("Create nickname for your buddy", "", 15, TextField.ANY);
            mobilePhoneField = new TextField("His/Her phone (optional)", "+1", 30, TextField.PHONENUMBER);
            aimIdField = new TextField("AIM buddy ID", "", 80, TextField.ANY);
            yahooIdField = new TextField("Yahoo buddy ID", "", 80, TextField.ANY);
            msnIdField = new TextField("MSN buddy ID", "", 80, TextField.ANY);
            gtalkIdField = new TextField("GTalk buddy ID", "", 80, TextField.ANY);
            icqIdField = new TextField("ICQ buddy ID", "", 80, TextField.ANY);
        } else {
            // Name fields and the mobile field exist in every mode except own IM accounts.
            if (!isOwnProfile || !showAccounts) {
                firstNameField = new TextField("First name", "", 32, TextField.ANY);
                lastNameField = new TextField("Last name", "", 32, TextField.ANY);
                nicknameField = new TextField("Nickname", "", 15, TextField.ANY);
                mobilePhoneField = new TextField("Mobile phone", "+1", 30, TextField.PHONENUMBER);
            }
            // Only other people's contacts get the extended fields. The own row uses columns 11
            // and 17 to 21 for other data, so those fields are never shown for it.
            if (!isOwnProfile) {
                secondPhoneField = new TextField("Second phone", "", 30, TextField.PHONENUMBER);
                companyField = new TextField("Company", "", 250, TextField.ANY);
                jobTitleField = new TextField("Job title", "", 250, TextField.ANY);
                faxField = new TextField("Fax", "", 30, TextField.PHONENUMBER);
                urlField = new TextField("Internet URL", "", 128, TextField.URL);
                streetField = new TextField("Street", "", 250, TextField.ANY);
                postCodeField = new TextField("Post Code", "", 10, TextField.NUMERIC);
                cityField = new TextField("City", "", 250, TextField.ANY);
                countryField = new TextField("Country", "", 250, TextField.ANY);
                phoneTypeField = new TextField("Phone Type", "", 250, TextField.ANY);
                interestField = new TextField("Main interest", "", 250, TextField.ANY);
                musicField = new TextField("Favourite music", "", 250, TextField.ANY);
                booksField = new TextField("Favourite books", "", 250, TextField.ANY);
                tvField = new TextField("Favourite TV shows", "", 250, TextField.ANY);
                emailField = new TextField("Email", "", 80, TextField.EMAILADDR);
                secondEmailField = new TextField("Second Email", "", 80, TextField.EMAILADDR);
            }
            if (!isOwnProfile) {
                aimIdField = new TextField("AIM buddy ID", "", 80, TextField.ANY);
                yahooIdField = new TextField("Yahoo buddy ID", "", 80, TextField.ANY);
                msnIdField = new TextField("MSN buddy ID", "", 80, TextField.ANY);
                gtalkIdField = new TextField("GTalk buddy ID", "", 80, TextField.ANY);
                icqIdField = new TextField("ICQ buddy ID", "", 80, TextField.ANY);
            }
            // In own-account mode the IM id fields are labelled as the user's own logins, and each
            // network gets a password field.
            if (isOwnProfile && showAccounts) {
                aimIdField = new TextField("AIM user", "", 80, TextField.ANY);
                yahooIdField = new TextField("Yahoo user", "", 80, TextField.ANY);
                msnIdField = new TextField("MSN user", "", 80, TextField.ANY);
                gtalkIdField = new TextField("GTalk user", "", 80, TextField.ANY);
                icqIdField = new TextField("ICQ user", "", 80, TextField.ANY);
                aimPasswordField = new TextField("AIM password", "", 32, TextField.PASSWORD);
                yahooPasswordField = new TextField("Yahoo password", "", 32, TextField.PASSWORD);
                msnPasswordField = new TextField("MSN password", "", 32, TextField.PASSWORD);
                gtalkPasswordField = new TextField("GTalk password", "", 32, TextField.PASSWORD);
                icqPasswordField = new TextField("ICQ password", "", 32, TextField.PASSWORD);
            }
        }

        if (isNewContact && addingBuddy) {
            contactForm.append(nicknameField);
            contactForm.append(mobilePhoneField);
            contactForm.append(aimIdField);
            contactForm.append(yahooIdField);
            contactForm.append(msnIdField);
            contactForm.append(gtalkIdField);
            contactForm.append(icqIdField);
        } else {
            if (!isOwnProfile || !showAccounts) {
                contactForm.append(firstNameField);
                contactForm.append(lastNameField);
                contactForm.append(nicknameField);
            }
            // The own profile shows the registered phone as text instead of an editable field.
            if (isOwnProfile && !showAccounts) {
                contactForm.append(new StringItem("Mobile phone:  ", new StringBuffer().append(AppConfig.userPhone).append(" \n").toString()));
                contactForm.append(new StringItem("", " \n"));
            }
            if (!isOwnProfile) {
                contactForm.append(mobilePhoneField);
                contactForm.append(secondPhoneField);
                contactForm.append(emailField);
                contactForm.append(secondEmailField);
            }
            if (!isOwnProfile || showAccounts) {
                contactForm.append(aimIdField);
                if (isOwnProfile) {
                    contactForm.append(aimPasswordField);
                    contactForm.append(yahooIdField);
                    contactForm.append(yahooPasswordField);
                    contactForm.append(msnIdField);
                    contactForm.append(msnPasswordField);
                    contactForm.append(gtalkIdField);
                    contactForm.append(gtalkPasswordField);
                    contactForm.append(icqIdField);
                    contactForm.append(icqPasswordField);
                } else {
                    contactForm.append(yahooIdField);
                    contactForm.append(msnIdField);
                    contactForm.append(gtalkIdField);
                    contactForm.append(icqIdField);
                }
            }
            if (!isOwnProfile) {
                contactForm.append(companyField);
                contactForm.append(jobTitleField);
                contactForm.append(faxField);
                contactForm.append(urlField);
                contactForm.append(streetField);
                contactForm.append(postCodeField);
                contactForm.append(cityField);
                contactForm.append(countryField);
                contactForm.append(phoneTypeField);
                contactForm.append(interestField);
                contactForm.append(musicField);
                contactForm.append(booksField);
                contactForm.append(tvField);
            }
        }

        if (!isNewContact) {
            RecordTable contactRecords = RecordTable.createCntTable();
            if (contactRecords.containsValue(2, id)) {
                if (!isOwnProfile || !showAccounts) {
                    firstNameField.setString(contactRecords.getValue(4));
                    lastNameField.setString(contactRecords.getValue(5));
                    nicknameField.setString(contactRecords.getValue(6));
                    // Phone, URL, numeric and email fields reject text that breaks their
                    // constraint with IllegalArgumentException. These setString calls are wrapped
                    // so that one bad stored value leaves that field empty instead of aborting the
                    // form.
                    try {
                        mobilePhoneField.setString(contactRecords.getValue(7).trim());
                    } catch (Exception e) {
                    }
                }
                if (!isOwnProfile) {
                    try {
                        secondPhoneField.setString(contactRecords.getValue(9));
                    } catch (Exception e) {
                    }
                    companyField.setString(contactRecords.getValue(17));
                    jobTitleField.setString(contactRecords.getValue(18));
                    try {
                        faxField.setString(contactRecords.getValue(19));
                    } catch (Exception e) {
                    }
                    try {
                        urlField.setString(contactRecords.getValue(20));
                    } catch (Exception e) {
                    }
                    streetField.setString(contactRecords.getValue(21));
                    try {
                        postCodeField.setString(contactRecords.getValue(22));
                    } catch (Exception e) {
                    }
                    cityField.setString(contactRecords.getValue(23));
                    countryField.setString(contactRecords.getValue(24));
                    phoneTypeField.setString(contactRecords.getValue(8));
                    interestField.setString(contactRecords.getValue(25));
                    musicField.setString(contactRecords.getValue(26));
                    booksField.setString(contactRecords.getValue(27));
                    tvField.setString(contactRecords.getValue(28));
                    try {
                        emailField.setString(contactRecords.getValue(10));
                    } catch (Exception e) {
                    }
                    try {
                        secondEmailField.setString(contactRecords.getValue(11));
                    } catch (Exception e) {
                    }
                }
                // IM ids live in columns 12 to 16 (MSN, ICQ, GTalk, AIM, Yahoo). For the own row,
                // columns 17 to 21 hold the matching passwords, the same columns that store
                // company, job title, fax, URL and street on other contacts.
                if (!isOwnProfile || showAccounts) {
                    aimIdField.setString(contactRecords.getValue(15));
                    yahooIdField.setString(contactRecords.getValue(16));
                    msnIdField.setString(contactRecords.getValue(12));
                    gtalkIdField.setString(contactRecords.getValue(14));
                    icqIdField.setString(contactRecords.getValue(13));
                    if (isOwnProfile) {
                        aimPasswordField.setString(contactRecords.getValue(20));
                        yahooPasswordField.setString(contactRecords.getValue(21));
                        msnPasswordField.setString(contactRecords.getValue(17));
                        gtalkPasswordField.setString(contactRecords.getValue(19));
                        icqPasswordField.setString(contactRecords.getValue(18));
                    }
                }
            } else if (isOwnProfile) {
                mobilePhoneField.setString(AppConfig.userPhone);
            } else {
                isNewContact = true;
                contactId = null;
            }
            contactRecords.closeStore();
        }

        contactForm.addCommand(Berg.saveCommand);
        contactForm.addCommand(Berg.cancelCommand);
        contactForm.showForm(14, this);
    }

    /**
     * Shows only non-empty columns, each as a label item followed by a spacer item. Column 7 is
     * trimmed first because a contact saved without a phone stores a single space.
     */
    protected void showContactInfo(String id, BaseScreen previous) {
        currentContactId = id;
        NavigableForm contactInfo = new NavigableForm("Show contacts");
        contactInfo.setPrevious(previous);

        RecordTable contactRecords = RecordTable.createCntTable();
        if (contactRecords.containsValue(2, id)) {
            String value = contactRecords.getValue(4);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("First name:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(5);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Last name:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(6);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Nickname:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(7).trim();
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Mobile phone:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(9);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Second phone:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(10);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Email:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(11);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Second Email:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(15);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("AIM buddy ID:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(16);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Yahoo buddy ID:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(12);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("MSN buddy ID:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(14);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("GTalk buddy ID:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(13);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("ICQ buddy ID:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(17);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Company:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(18);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Job title:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(19);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Fax:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(20);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Internet URL:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(21);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Street:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(22);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Post Code:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(23);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("City:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(24);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Country:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            // Phone type is stored in column 8 but is listed after the address fields.
            value = contactRecords.getValue(8);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Phone Type:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(25);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Main interest:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(26);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Favourite music:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(27);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Favourite books:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
            value = contactRecords.getValue(28);
            if (value.length() != 0) {
                contactInfo.append(new StringItem("Favourite TV shows:  ", new StringBuffer().append(value).append(" \n").toString()));
                contactInfo.append(new StringItem("", " \n"));
            }
        }
        contactRecords.closeStore();

        // Edit and Delete on this form are handled under action 15, which acts on
        // currentContactId.
        contactInfo.addCommand(Berg.backCommand);
        contactInfo.addCommand(Berg.editCommand);
        contactInfo.addCommand(Berg.deleteCommand);
        contactInfo.showForm(15, this);
    }

    /**
     * The Yes branch (action 41) marks the row inactive with setStatus, re-shows the remembered
     * list and asks the poll loop for a contacts sync.
     */
    private void confirmDeleteContact(String id, ListScreen previous) {
        contactToDelete = id;
        contactListScreen = previous;
        NavigableForm confirmation = new NavigableForm("Delete");
        confirmation.append(new StringItem(null, "Are you sure you want to delete this contact?"));
        confirmation.addCommand(Berg.noCommand);
        confirmation.addCommand(Berg.yesCommand);
        confirmation.showForm(41, this);
    }

    /**
     * Starts an email draft; recipients "-1" marks a typed address. With resetDraft false, a
     * subject and body prepared earlier are kept, as when forwarding or sending debug data, so OK
     * on the address can send at once.
     */
    private void showComposeEmail(boolean resetDraft) {
        messageType = "2";
        recipients = "-1";
        sender = "";
        if (resetDraft) {
            subject = "";
            body = "";
        }
        // The address field starts empty on each call. The contacts command reaches
        // handleListCommand's action 18 branch, which opens the recipient picker.
        toField = new TextField("To", "", 128, TextField.EMAILADDR);
        NavigableForm compose = new NavigableForm("To");
        compose.append(toField);
        compose.append(new StringItem("", "(*) Enter the email addressee, or select it from contacts."));
        compose.addCommand(Berg.okCommand);
        compose.addCommand(Berg.backCommand);
        compose.addCommand(Berg.contactsCommand);
        compose.showForm(18, this);
    }

    /**
     * Selecting a contact (action 19) stores its id as the recipient and either fills the address
     * field or lists the contact's addresses.
     */
    private void showRecipientPicker() {
        ListScreen recipientPicker = new ListScreen("To");
        recipientPicker.loadBuddies(false, true);
        recipientPicker.addExitOrBackCommand();
        recipientPicker.showForm(19, this);
    }

    /**
     * Lists the addresses carried in the label. Action 33 writes the chosen one into the address
     * field.
     */
    private void showRecipientSelection(String groupName) {
        ListScreen recipientSelection = new ListScreen("To");
        recipientSelection.loadTokens(groupName);
        recipientSelection.addExitOrBackCommand();
        recipientSelection.showForm(33, this);
    }

    /**
     * Starts a text draft with sender "-1". The recipient is the contact picked from this list
     * (action 26), after which the message editor opens.
     */
    private void showComposeText() {
        messageType = "1";
        recipients = null;
        sender = "-1";
        subject = "";
        body = null;
        ListScreen senders = new ListScreen("To");
        senders.loadBuddies(true, false);
        senders.addExitOrBackCommand();
        senders.showForm(26, this);
    }

    /**
     * Shows unread or online buddies depending on onlineOnly and records both values for the poll
     * loop. The add-buddy command opens the short contact form, and a selected buddy opens the
     * chat.
     */
    protected void showBuddies(BaseScreen previous, boolean onlineOnly) {
        buddyScreen = previous;
        buddyFlag = onlineOnly;
        ListScreen buddies = new ListScreen("IM - Buddies");
        buddies.setPrevious(previous);
        buddies.loadUnreadOrOnline(onlineOnly);
        buddies.addExitOrBackCommand();
        buddies.addCommand(Berg.refreshCommand);
        buddies.addCommand(Berg.addBuddyCommand);
        buddies.showForm(29, this);
    }

    /**
     * Builds the chat from the AppConfig.messages entries whose contactId equals selectedBuddyId,
     * walking the vector from its last element so that the most recently added entry is listed
     * first.
     */
    protected void showBuddyChat(BaseScreen previous) {
        imThreadScreen = previous;
        boolean selfChat = AppConfig.isInternalNumber(selectedBuddyId);
        String title = selfChat ? chatTitle : new StringBuffer().append("IM - ").append(selectedBuddyName).toString();
        NavigableForm chat = new NavigableForm(title);
        chat.setPrevious(previous);

        boolean empty = true;
        boolean needPersist = false;
        synchronized (AppConfig.statusLock) {
            for (int i = AppConfig.messages.size() - 1; i >= 0; i--) {
                MessageRecord msg = (MessageRecord) AppConfig.messages.elementAt(i);
                if (msg.contactId.equals(selectedBuddyId)) {
                    String prefix;
                    Image icon;
                    // Messages not incoming are the ones this device sent, which RequestWorker adds
                    // after a successful IM send, so they get the outgoing prefix and icon.
                    if (!msg.incoming) {
                        prefix = "I: ";
                        icon = Berg.imageO;
                    } else {
                        // Incoming lines in a self chat have no name prefix. Otherwise they are
                        // prefixed with the buddy's name, as in "name: text".
                        prefix = selfChat ? "" : new StringBuffer().append(selectedBuddyName).append(": ").toString();
                        if (msg.read) {
                            icon = Berg.imageI;
                        } else {
                            // An unread incoming message gets the unread icon for this showing and
                            // is marked read at once, so the next rebuild shows it with the read
                            // icon.
                            icon = Berg.imageU;
                            msg.read = true;
                            needPersist = true;
                        }
                    }

                    chat.append(new ImageItem(null, icon, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, null));
                    chat.append(new StringItem(prefix, new StringBuffer().append(msg.body).append(" \n").toString()));
                    empty = false;
                }
            }
        }

        // A chat with no messages shows a dashed placeholder, so the form is never blank.
        if (empty) {
            chat.append(new StringItem("", "  -----  "));
        }
        chat.addCommand(Berg.backCommand);
        chat.addCommand(Berg.writeCommand);
        chat.addCommand(Berg.refreshCommand);
        // On action 31, OK starts an IM reply draft and handleHelpCommand starts a refresh of this
        // chat. The poll loop also checks for new IMs while it is showing, if IM auto-refresh is
        // on.
        chat.showForm(31, this);
        // Per-contact unread counts are recomputed only when a message was marked read, and only
        // after the form is shown.
        if (needPersist) {
            AppConfig.countUnreadPerContact();
        }
    }

    private void showEmailSubject() {
        // Subject editor (action 20), prefilled with the draft subject and limited to 250
        // characters. An empty subject is rejected.
        TextInputScreen subjectEditor = new TextInputScreen("Subject", subject, 250);
        subjectEditor.addCommand(Berg.okCommand);
        subjectEditor.addCommand(Berg.backCommand);
        subjectEditor.showForm(20, this);
    }

    private void showEmailText() {
        // Body editor (action 21) for emails, prefilled with the draft body and limited to 4000
        // characters.
        TextInputScreen bodyEditor = new TextInputScreen("Text", body, 4000);
        bodyEditor.addCommand(Berg.okCommand);
        bodyEditor.addCommand(Berg.backCommand);
        bodyEditor.showForm(21, this);
    }

    private void showMessageText() {
        // Text and IM message editor (action 22). It always starts empty and holds at most 250
        // characters.
        TextInputScreen textEditor = new TextInputScreen("Message", "", 250);
        textEditor.addCommand(Berg.okCommand);
        textEditor.addCommand(Berg.backCommand);
        textEditor.showForm(22, this);
    }

    private void showAccountsScreen(BaseScreen previous, boolean unreadOnly) {
        accountsScreen = previous;
        accountsFlag = unreadOnly;
        // With no divert addresses configured, the accounts list is skipped and all emails are
        // shown. Otherwise picking an account (action 40) shows only its emails with the same
        // unread filter.
        if (AppConfig.divertAddresses.length() == 0) {
            showEmailMessages(previous, unreadOnly, null);
        } else {
            ListScreen accounts = new ListScreen("Accounts");
            accounts.setPrevious(previous);
            accounts.loadEmailAddresses();
            accounts.addExitOrBackCommand();
            accounts.showForm(40, this);
        }
    }

    /**
     * Alert Companion thread for one address, shown as an email list (type "2") without
     * delete-all. Its rows open message details the same way the email lists do.
     */
    protected void showIMThread(BaseScreen previous, String address) {
        imChatScreen = previous;
        selectedAccount = address;
        ListScreen thread = new ListScreen(chatTitle);
        thread.setPrevious(previous);
        thread.loadByGroup(address);
        thread.addFullCommands();
        thread.removeCommand(Berg.deleteAllCommand);
        currentMessageType = "2";
        thread.showForm(52, this);
    }

    /**
     * Email list filtered by unread state and account. The list commands (action 23) read, mark
     * read, delete or delete all of type "2".
     */
    private void showEmailMessages(BaseScreen previous, boolean unreadOnly, String account) {
        emailScreen = previous;
        emailFlag = unreadOnly;
        emailAddress = account;
        ListScreen messages = new ListScreen("Emails");
        messages.setPrevious(previous);
        messages.loadFiltered("2", unreadOnly, account);
        messages.addFullCommands();
        currentMessageType = "2";
        messages.showForm(23, this);
    }

    /**
     * Text message list, the same as the email list but with type "1" and no account filter, under
     * action 25.
     */
    private void showTextMessageList(BaseScreen previous, boolean unreadOnly) {
        textScreen = previous;
        textFlag = unreadOnly;
        ListScreen messages = new ListScreen("Text Messages");
        messages.setPrevious(previous);
        messages.loadFiltered("1", unreadOnly, null);
        messages.addFullCommands();
        currentMessageType = "1";
        messages.showForm(25, this);
    }

    /**
     * Finds the row whose column 6 equals selectedMessageId and whose column 2 equals
     * currentMessageType, shows it, and loads the draft fields (messageType, recipients, sender,
     * subject, body) so that reply and forward can start from them.
     */
    private void showMessageDetail(BaseScreen previous, boolean extended) {
        boolean downloadRequested = false;
        boolean hasAdditionalRecipients = false;
        boolean selfSender = false;
        String additionalRecipients = "";
        moreInfo = extended;

        String title;
        boolean email;
        if (currentMessageType.equals("2")) {
            title = "Show email";
            email = true;
        } else {
            title = "Show Message";
            email = false;
        }
        // The extended "More info" view shows header data only. It omits the body and does not
        // mark the message read.
        if (extended) {
            title = "More info";
        }

        NavigableForm message = new NavigableForm(title);
        message.setPrevious(previous);

        RecordTable records = RecordTable.createMsTable();
        if (records.containsPair(6, selectedMessageId, 2, currentMessageType)) {
            String other = records.getValue(7);
            boolean seen = records.getValue(3).equals("1");
            // Column 5 holding "1" adds the complete-download command, which fetches the rest of
            // the message and shows it again.
            downloadRequested = records.getValue(5).equals("1");
            String name = records.getValue(16);
            String date = records.getValue(12);
            String body = records.getValue(14);
            selfSender = AppConfig.isInternalNumber(other);

            if (selfSender) {
                message.setTitle(chatTitle);
            }

            messageType = currentMessageType;
            String from;
            if (email) {
                recipients = "-1";
                sender = records.getValue(17);
                toAddress = records.getValue(8);
                subject = records.getValue(13);
                this.body = body;
                boolean unknownFromAddress = ",,".indexOf(new StringBuffer()
                        .append(",").append(sender).append(",").toString()) != -1;

                if (unknownFromAddress) {
                    from = "";
                } else if (name.length() == 0 || sender.length() == 0) {
                    from = new StringBuffer().append(name).append(sender).toString();
                } else if (name.equals(sender)) {
                    from = name;
                } else {
                    from = new StringBuffer().append(name).append(" (").append(sender).append(")").toString();
                }
                if (!selfSender) {
                    message.append(new StringItem("From:  ", new StringBuffer().append(from).append(" \n").toString()));
                    message.append(new StringItem("", " \n"));
                }

                if (extended) {
                    // Without a stored To address, the extended view shows one built from the
                    // user's phone minus its first character plus a fixed domain, but only when
                    // column 9 is "0".
                    String to = toAddress;
                    if (to.length() == 0) {
                        to = !records.getValue(9).equals("0") ? null : new StringBuffer().append(AppConfig.userPhone.substring(1)).append("@messenger.example").toString();
                    }
                    if (to != null) {
                        message.append(new StringItem("To:  ", new StringBuffer().append(to).append(" \n").toString()));
                        message.append(new StringItem("", " \n"));
                    }
                }
            } else {
                // A text reply goes to the number in column 7 with the message id as sender, and
                // the subject and draft body start empty. The displayed text still comes from
                // column 14.
                recipients = records.getValue(7);
                sender = selectedMessageId;
                subject = "";
                this.body = "";
                from = name;
                message.append(new StringItem("From:  ", new StringBuffer().append(from).append(" \n").toString()));
                message.append(new StringItem("", " \n"));
            }

            try {
                // Column 12 holds seconds, scaled to milliseconds for formatTimestamp. A value
                // that is not numeric leaves out the Date line.
                String dateString = formatTimestamp(Long.parseLong(date) * 1000);
                message.append(new StringItem("Date:  ", new StringBuffer().append(dateString).append(" \n").toString()));
                message.append(new StringItem("", " \n"));
            } catch (NumberFormatException e) {
            }

            if (email) {
                // Column 9 holds the number of other recipients as text. Any value other than "0"
                // loads the To and CC lists and enables reply-all and the other-recipients
                // command.
                String additionalCount = records.getValue(9);
                hasAdditionalRecipients = !additionalCount.equals("0");
                if (hasAdditionalRecipients) {
                    toRecipients = records.getValue(10);
                    ccRecipients = records.getValue(11);
                }
                message.append(new StringItem("Subject:  ", new StringBuffer().append(subject).append(" \n").toString()));
                message.append(new StringItem("", " \n"));
                if (!selfSender) {
                    message.append(new StringItem("Other email recipients:  ", new StringBuffer().append(additionalCount).append(" \n").toString()));
                    message.append(new StringItem("", " \n"));
                }
            }

            if (!extended) {
                message.append(new StringItem("Message:  ", new StringBuffer().append(body).append(" \n").toString()));
                message.append(new StringItem("", " \n"));
                // Opening the normal view marks the row read: column 3 "1" and column 1 "1", the
                // same pair that the mark-read command writes.
                if (!seen) {
                    records.setValue(3, "1");
                    records.setValue(1, "1");
                    records.flushValues();
                }
            }
        }
        records.closeStore();

        message.addCommand(Berg.backCommand);
        // Reply, forward and delete appear only on the normal view. Reply-all, other recipients
        // and more info are left out for internal senders.
        if (!extended) {
            message.addCommand(Berg.replyCommand);
            if (email) {
                if (!selfSender && hasAdditionalRecipients) {
                    message.addCommand(Berg.replyAllCommand);
                }
                message.addCommand(Berg.forwardCommand);
            }
            message.addCommand(Berg.deleteCommand);
            if (email) {
                if (downloadRequested) {
                    message.addCommand(Berg.completeDownloadCommand);
                }
                if (!selfSender) {
                    if (hasAdditionalRecipients) {
                        message.addCommand(Berg.otherRecipientsCommand);
                    }
                    message.addCommand(Berg.moreInfoCommand);
                }
            }
        }
        message.showForm(24, this);
    }

    private void showOtherRecipients(BaseScreen previous) {
        NavigableForm recipients = new NavigableForm("Other email recipients");
        recipients.setPrevious(previous);
        // The lists are shown as stored, with any newlines between addresses kept.
        recipients.append(new StringItem("To:   \n", new StringBuffer().append(toRecipients).append(" \n").toString()));
        recipients.append(new StringItem("", " \n"));
        recipients.append(new StringItem("CC:   \n", new StringBuffer().append(ccRecipients).append(" \n").toString()));
        recipients.append(new StringItem("", " \n"));
        recipients.addCommand(Berg.backCommand);
        recipients.showForm(37, this);
    }

    /**
     * Shows NetworkRequest.debugLog in an editable box. Sending it (action 32) makes the text the
     * body of an email whose subject names the client version and phone.
     */
    private void showHttpDebug() {
        String callData;
        if (NetworkRequest.debugLog != null) {
            callData = NetworkRequest.debugLog.toString();
        } else {
            callData = "No call logged yet\n";
        }
        TextInputScreen debug = new TextInputScreen("Last HTTP call data", callData, 4000);
        debug.addCommand(Berg.backCommand);
        debug.addCommand(Berg.sendCommand);
        debug.showForm(32, this);
    }

    private void showMobileInfo() {
        String timezones = null;
        try {
            String[] zones = TimeZone.getAvailableIDs();
            // Builds "(count)=" followed by every id in brackets: two zones give "(2)=[A][B]". Any
            // failure leaves the value null.
            timezones = new StringBuffer().append("(").append(zones.length).append(")=").toString();
            for (int z = 0; z < zones.length; z++) {
                timezones = new StringBuffer().append(timezones).append("[").append(zones[z]).append("]").toString();
            }
        } catch (Exception e) {
        }
        long freeRms = -1;
        try {
            // Opens the record store, creating it if it is missing, only to read the free space.
            // freeRms stays -1 when this fails.
            RecordStore store = RecordStore.openRecordStore("CNF2", true);
            freeRms = store.getSizeAvailable();
            store.closeRecordStore();
        } catch (Exception e) {
        }

        String info = new StringBuffer()
                .append(">phone=").append(AppConfig.userPhone).append(" \n")
                .append(">version=").append("Berggi").append(Berg.clientVersion).append(Berg.locale).append(" \n")
                .append(">defCharset=").append(Berg.platformEncoding).append(" \n")
                .append(">supCharsets=").append(Berg.acceptCharset).append(" \n")
                .append(">platform=").append(System.getProperty("microedition.platform")).append(" \n")
                .append(">profiles=").append(System.getProperty("microedition.profiles")).append(" \n")
                .append(">configuration=").append(System.getProperty("microedition.configuration")).append(" \n")
                .append(">locale=").append(System.getProperty("microedition.locale")).append(" \n")
                .append(">timeZonesAva=").append(timezones).append(" \n")
                .append(">date=").append(formatTimestamp(System.currentTimeMillis())).append(" \n")
                .append(">totalMem=").append(Runtime.getRuntime().totalMemory()).append(" bytes").append(" \n")
                .append(">freeMem=").append(Runtime.getRuntime().freeMemory()).append(" bytes").append(" \n")
                .append(">freeRMS=").append(freeRms).append(" bytes").append(" \n").toString();

        // The box's maximum is at least the text length, because a TextBox rejects initial text
        // longer than its maximum.
        TextInputScreen mobileInfo = new TextInputScreen("Mobile info", info, Math.max(4000, info.length()));
        mobileInfo.addCommand(Berg.backCommand);
        mobileInfo.addCommand(Berg.sendCommand);
        mobileInfo.showForm(42, this);
    }

    private void showEmailDiverts(BaseScreen previous) {
        ListScreen diverts = new ListScreen("Email Diverts");
        diverts.setPrevious(previous);
        diverts.loadDivertList();
        diverts.addPartialCommands();
        diverts.showForm(45, this);
        // Stored only after showing. The divert create and delete requests update and re-show this
        // list through it.
        emailDivertsScreen = diverts;
    }

    private void confirmDeleteDivert() {
        NavigableForm confirmation = new NavigableForm("Delete");
        confirmation.append(new StringItem(null, "Are you sure you want to delete this email divert?"));
        confirmation.addCommand(Berg.noCommand);
        confirmation.addCommand(Berg.yesCommand);
        confirmation.showForm(46, this);
    }

    /**
     * Both fields are required by the OK handler (action 47), which asks the server to set up the
     * divert automatically.
     */
    private void showDivertForm() {
        emailAccountField = new TextField("Email", "", 48, TextField.EMAILADDR);
        passwordAccountField = new TextField("Password", "", 16, TextField.ANY);
        String title = editingAccount ? "Enter your email account data" : "New Email Divert";
        NavigableForm form = new NavigableForm(title);
        if (editingAccount) {
            form.setPrevious(null);
        }
        form.append(emailAccountField);
        form.append(passwordAccountField);
        form.addCommand(Berg.continueCommand);
        form.addCommand(Berg.cancelCommand);
        form.showForm(47, this);
    }

    /**
     * Shown after an automatic divert fails with a status other than "0". The chosen label (action
     * 48) selects the default port of the server form.
     */
    private void showProtocolPicker(BaseScreen previous) {
        ListScreen protocols = new ListScreen("Protocol");
        protocols.setPrevious(previous);
        protocols.append("POP3", null);
        protocols.append("POP3S", null);
        protocols.append("IMAP4", null);
        protocols.append("IMAP4S", null);
        protocols.addExitOrBackCommand();
        protocols.showForm(48, this);
    }

    private void showServerForm() {
        String defaultPort;
        // Default ports: POP3S 995, IMAP4 143, IMAP4S 993, and 110 for POP3. The email and
        // password typed on the divert form are carried over.
        if (protocol.equals("POP3S")) {
            defaultPort = "995";
        } else if (protocol.equals("IMAP4")) {
            defaultPort = "143";
        } else if (protocol.equals("IMAP4S")) {
            defaultPort = "993";
        } else {
            defaultPort = "110";
        }
        emailLoginField = new TextField("Email", emailAccountField.getString(), 48, TextField.EMAILADDR);
        passwordLoginField = new TextField("Password", passwordAccountField.getString(), 16, TextField.ANY);
        userField = new TextField("User", "", 48, TextField.ANY);
        serverField = new TextField("Server", "", 32, TextField.ANY);
        portField = new TextField("Port", defaultPort, 5, TextField.NUMERIC);
        String title = editingAccount ? "Enter your email account data" : "New Email Divert";
        NavigableForm form = new NavigableForm(title);
        form.append(emailLoginField);
        form.append(passwordLoginField);
        form.append(userField);
        form.append(serverField);
        form.append(portField);
        form.addCommand(Berg.continueCommand);
        form.addCommand(Berg.backCommand);
        form.showForm(49, this);
    }

    private void noop() {
    }

    public void commandAction(Command cmd, Displayable screen) {
        // Commands from a screen that is no longer current are dropped, which ignores presses that
        // arrive after the screen has been replaced.
        if (screen != Berg.currentScreen) {
            return;
        }
        BaseScreen navScreen = (BaseScreen) screen;
        try {
            // The Command type picks the handler, and each handler then switches on the screen's
            // action code. SCREEN covers list selections and most screen commands, and OK covers
            // form submissions.
            switch (cmd.getCommandType()) {
                case Command.SCREEN:
                    handleListCommand(cmd, navScreen);
                    break;
                case Command.BACK:
                    handleBackCommand(cmd, navScreen);
                    break;
                case Command.CANCEL:
                    cancelOperation(cmd, navScreen);
                    break;
                case Command.OK:
                    handleFormCommand(cmd, navScreen);
                    break;
                case Command.HELP:
                    handleHelpCommand(cmd, navScreen);
                    break;
                case Command.EXIT: {
                    // Exit stops the poll loop through its flag before destroying the MIDlet. The
                    // loop exits on its next check.
                    if (pollTask != null) {
                        pollTask.stopRequested = true;
                        pollTask = null;
                    }
                    Berg midlet = Berg.midlet;
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    midlet = null;
                }
                break;
                case Command.ITEM:
                    handleOtherCommand(cmd, navScreen);
                    break;
                default:
                    break;
            }
        } catch (OutOfMemoryError om) {
            Alert oomAlert = new Alert(null, "Not enough memory available to complete this operation.", null, AlertType.ERROR);
            oomAlert.setTimeout(Alert.FOREVER);
            Berg.session.showAlert(oomAlert);
        } catch (Exception e) {
        }

        // AppConfig.memoryLow is raised by the storage code and reported once here after the
        // command, then reset.
        if (AppConfig.memoryLow) {
            AppConfig.memoryLow = false;
            Alert storageAlert = new Alert(null, "Not enough memory available on your phone's local database to complete this operation. To allow further receipt or storage of data (emails, contacts, etc.), please delete some data.", null, AlertType.ERROR);
            storageAlert.setTimeout(Alert.FOREVER);
            Berg.session.showAlert(storageAlert);
        }
    }

    private void handleBackCommand(Command cmd, BaseScreen screen) {
        int action = screen.getAction();
        BaseScreen previous = screen.getPrevious();
        switch (action) {
            // Back from the divert form or the protocol picker ends any account setup and returns
            // to the main menu.
            case 47:
            case 48:
                editingAccount = false;
                showMainMenu();
                return;
            case 24:
                // On the normal detail, the previous screen is the message list. A list with
                // onlineOnly set drops the message just read before it is shown again.
                if (!moreInfo) {
                    ListScreen mailbox = (ListScreen) previous;
                    if (mailbox.onlineOnly) {
                        mailbox.removeItem(selectedMessageId);
                    }
                    mailbox.goBack();
                    return;
                }
                previous.goBack();
                return;
            // Cancelling the contact form ends an add-buddy, then goes back as below.
            case 14:
                addingBuddy = false;
            // Screens without a parent, such as the account setup form, fall back to the main
            // menu.
            default:
                if (previous != null) {
                    previous.goBack();
                } else {
                    showMainMenu();
                }
                return;
        }
    }

    private void handleFormCommand(Command cmd, BaseScreen screen) {
        int action = screen.getAction();
        switch (action) {
            case 1: {
                String phone;
                String password = passwordField.getString();
                String displayName = newUser ? registrationNicknameField.getString().trim() : null;
                // A phone containing '+' is taken as complete. Otherwise the code is prefixed:
                // "+1" and "5550100" give "+15550100".
                if (phoneField.getString().indexOf('+') != -1) {
                    phone = phoneField.getString().trim();
                } else {
                    phone = countryCodeField.getString().trim() + phoneField.getString().trim();
                }

                // The country code must start with '+'. Otherwise it is reset to "+1" and an error
                // alert is shown.
                if (countryCodeField.getString().indexOf('+') != 0) {
                    countryCodeField.setString("+1");
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }

                // Minimums: a country code of 2 characters, a phone of 6 digits, a password of 3
                // characters, and for new users a nickname of 3 characters after trimming.
                if (countryCodeField.size() >= 2 && phoneField.size() >= 6
                        && password.length() >= 3
                        && (!newUser || displayName.length() >= 3)) {
                    if (newUser) {
                        startSync(2, "Registering");
                    } else {
                        // Login stores the credentials first, so the contacts sync of action 1
                        // authenticates with them.
                        storeLoginInfo(phone, password, null);
                        startSync(1, "");
                    }
                    return;
                }

                Alert requiredAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                requiredAlert.setTimeout(Alert.FOREVER);
                screen.showAlert(requiredAlert);
                return;
            }
            case 7: {
                if (setupPasswordField.size() < 3) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                AppConfig.userPassword = setupPasswordField.getString();
                AppConfig.saveSettings();
                screen.getPrevious().goBack();
                return;
            }
            case 10:
            case 11: {
                Vector results = null;
                // At least one name needs 3 or more characters. The others may stay empty, and an
                // empty name matches anything.
                if (searchFirstNameField.size() < 3 && searchLastNameField.size() < 3
                        && searchNicknameField.size() < 3) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please complete at least one field with three or more characters.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                switch (action) {
                    case 10:
                        results = (new MailSyncClient()).search(4,
                                null, null,
                                searchFirstNameField.getString(),
                                searchLastNameField.getString(),
                                searchNicknameField.getString());
                        break;
                    case 11:
                        results = findContacts(searchFirstNameField.getString(),
                                searchLastNameField.getString(),
                                searchNicknameField.getString());
                        break;
                    default:
                        break;
                }
                // An empty result shows "Nothing found" on the search menu instead of an empty
                // list.
                if (results == null || results.size() == 0) {
                    Alert emptyAlert = new Alert(screen.getTitle(), "Nothing found", null, AlertType.INFO);
                    emptyAlert.setTimeout(Alert.FOREVER);
                    screen.getPrevious().showAlert(emptyAlert);
                    return;
                }
                showSearchResults(results);
                return;
            }
            case 13:
            case 15:
                screen.getPrevious().goBack();
                return;
            case 14: {
                // A blank phone is stored as a single space, and the display and editor trim it
                // away again.
                String mobilePhone = " ";
                if (mobilePhoneField != null) {
                    mobilePhone = mobilePhoneField.getString().trim();
                    if (mobilePhone.length() == 0) {
                        mobilePhone = " ";
                    }
                }
                RecordTable records = RecordTable.createCntTable();
                if (isNewContact) {
                    if (addingBuddy) {
                        // appendEntry returns the new row's id, which is kept in contactId. The
                        // add-buddy flag is cleared only on this path and on cancel.
                        contactId = records.appendEntry(contactId, "0", "", "",
                                nicknameField.getString(), mobilePhone,
                                "", "", "", "",
                                msnIdField.getString(), icqIdField.getString(),
                                gtalkIdField.getString(), aimIdField.getString(),
                                yahooIdField.getString(), "", "", "", "", "",
                                "", "", "", "", "", "", "");
                        addingBuddy = false;
                    } else {
                        contactId = records.appendEntry(contactId, "0",
                                firstNameField.getString(), lastNameField.getString(),
                                nicknameField.getString(), mobilePhone,
                                phoneTypeField.getString(), secondPhoneField.getString(),
                                emailField.getString(), secondEmailField.getString(),
                                msnIdField.getString(), icqIdField.getString(),
                                gtalkIdField.getString(), aimIdField.getString(),
                                yahooIdField.getString(), companyField.getString(),
                                jobTitleField.getString(), faxField.getString(),
                                urlField.getString(), streetField.getString(),
                                postCodeField.getString(), cityField.getString(),
                                countryField.getString(), interestField.getString(),
                                musicField.getString(), booksField.getString(),
                                tvField.getString());
                    }
                } else if (records.containsValue(2, contactId)) {
                    records.setValue(1, "1");
                    if (isOwnProfile) {
                        if (showAccounts) {
                            records.setValue(12, msnIdField.getString());
                            records.setValue(13, icqIdField.getString());
                            records.setValue(14, gtalkIdField.getString());
                            records.setValue(15, aimIdField.getString());
                            records.setValue(16, yahooIdField.getString());
                            records.setValue(17, msnPasswordField.getString());
                            records.setValue(18, icqPasswordField.getString());
                            records.setValue(19, gtalkPasswordField.getString());
                            records.setValue(20, aimPasswordField.getString());
                            records.setValue(21, yahooPasswordField.getString());
                        } else {
                            records.setValue(4, firstNameField.getString());
                            records.setValue(5, lastNameField.getString());
                            records.setValue(6, nicknameField.getString());
                            records.setValue(7, mobilePhone);
                            // Saving the own profile turns debug mode on when the last name
                            // contains DEBUG in any case, and persists it with the phone under
                            // config keys "10" and "1".
                            AppConfig.debugMode = lastNameField.getString().toUpperCase().indexOf("DEBUG") != -1;
                            AppConfig.userPhone = mobilePhone;
                            RecordTable config = RecordTable.createConfigTable();
                            config.upsertEntry("1", mobilePhone);
                            config.upsertEntry("10", AppConfig.debugMode ? "true" : "false");
                            config.closeStore();
                        }
                    } else {
                        records.setValue(4, firstNameField.getString());
                        records.setValue(5, lastNameField.getString());
                        records.setValue(6, nicknameField.getString());
                        records.setValue(7, mobilePhone);
                        records.setValue(9, secondPhoneField.getString());
                        records.setValue(10, emailField.getString());
                        records.setValue(11, secondEmailField.getString());
                        records.setValue(12, msnIdField.getString());
                        records.setValue(13, icqIdField.getString());
                        records.setValue(14, gtalkIdField.getString());
                        records.setValue(15, aimIdField.getString());
                        records.setValue(16, yahooIdField.getString());
                        records.setValue(17, companyField.getString());
                        records.setValue(18, jobTitleField.getString());
                        records.setValue(19, faxField.getString());
                        records.setValue(20, urlField.getString());
                        records.setValue(21, streetField.getString());
                        records.setValue(22, postCodeField.getString());
                        records.setValue(23, cityField.getString());
                        records.setValue(24, countryField.getString());
                        records.setValue(8, phoneTypeField.getString());
                        records.setValue(25, interestField.getString());
                        records.setValue(26, musicField.getString());
                        records.setValue(27, booksField.getString());
                        records.setValue(28, tvField.getString());
                    }
                    records.flushValues();
                }
                records.closeStore();
                screen.getPrevious().goBack();
                // Every save asks the poll loop for a contacts sync. An own-profile save also
                // brings the next refresh about 2 seconds ahead when message auto-refresh is on.
                contactsDue = true;
                if (isOwnProfile) {
                    followUpSyncDue = true;
                    nextSyncTime = System.currentTimeMillis() + 2000;
                }
                return;
            }
            case 18: {
                String to = toField.getString();
                if (to.length() < 5 || to.indexOf('@') == -1 || to.indexOf('.') == -1) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                // A different address than before resets recipients to "-1", so a contact id from
                // the picker is not sent with a hand-edited address.
                if (!to.equals(sender)) {
                    recipients = "-1";
                }
                sender = to;
                // Missing subject or body leads to the editors first. A draft prepared by forward
                // or the debug screens is sent at once.
                if (subject == null || body == null || subject.length() == 0 || body.length() == 0) {
                    showEmailSubject();
                    return;
                }
                sendMessage();
                return;
            }
            case 20: {
                subject = ((TextBox) screen).getString();
                if (subject.length() == 0) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                showEmailText();
                return;
            }
            case 21:
            case 22: {
                body = ((TextBox) screen).getString();
                if (body.length() == 0) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                // After Forward the sender is null, so the address form opens before sending.
                if (sender == null || sender.length() == 0) {
                    showComposeEmail(false);
                    return;
                }
                sendMessage();
                return;
            }
            case 31: {
                // An IM reply goes to the open buddy. returnScreen is the chat, whose parent is
                // used to rebuild it after the send.
                messageType = "4";
                recipients = null;
                sender = "-1";
                subject = "";
                body = null;
                recipients = selectedBuddyId;
                returnScreen = screen;
                showMessageText();
                return;
            }
            case 32:
            case 42: {
                TextInputScreen debugScreen = (TextInputScreen) screen;
                // The debug or mobile text becomes the body of a fixed-subject email, and the
                // address form is opened with that draft kept.
                subject = new StringBuffer().append("Berggi ").append(Berg.clientVersion)
                        .append(" - HTTP DEBUG DATA - phone = ").append(AppConfig.userPhone).toString();
                body = debugScreen.getString();
                returnScreen = screen;
                showComposeEmail(false);
                return;
            }
            case 36: {
                // All three options must be filled. Empty numeric text would make Long.parseLong
                // throw in saveOtherOptions.
                if (storedEmailsField.size() == 0 || imRefreshSecondsField.size() == 0
                        || messageRefreshMinutesField.size() == 0) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                saveOtherOptions();
                screen.getPrevious().goBack();
                return;
            }
            case 41: {
                RecordTable records = RecordTable.createCntTable();
                // Deletion only marks the row inactive through setStatus. The contacts sync
                // requested right after is left to the poll loop.
                records.setStatus(contactToDelete, false);
                records.closeStore();
                contactListScreen.goBack();
                contactsDue = true;
                return;
            }
            case 44:
                showMainMenu();
                return;
            case 46:
                // The divert id and list position were captured when Delete was chosen on the
                // divert list.
                startSync(46, "");
                return;
            case 47:
                // Email and password are required before the automatic divert request (action 47)
                // is sent.
                if (emailAccountField.size() == 0 || passwordAccountField.size() == 0) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                startSync(47, "");
                return;
            case 49:
                // Every server field is required before the manual divert request (action 49) is
                // sent.
                if (emailLoginField.size() == 0 || passwordLoginField.size() == 0
                        || userField.size() == 0 || serverField.size() == 0
                        || portField.size() == 0) {
                    Alert invalidAlert = new Alert(screen.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
                    invalidAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(Berg.midlet).setCurrent(invalidAlert);
                    return;
                }
                startSync(49, "");
                return;
            default:
                return;
        }
    }

    private void handleListCommand(Command cmd, BaseScreen screen) {
        int action = screen.getAction();
        ListScreen list = null;
        int selectedIndex = -1;
        String selectedId = null;

        // Some screens routed here are forms, such as the contact info and message detail, so the
        // cast fails. The index and id then stay -1 and null.
        try {
            list = (ListScreen) screen;
            selectedIndex = list.getSelectedIndex();
            selectedId = list.getSelectedId();
        } catch (Exception e) {
        }

        switch (action) {
            case 3:
                switch (selectedIndex) {
                    case 0:
                        showInbox(list);
                        return;
                    case 1:
                        showAlertCompanion(list);
                        return;
                    case 2:
                        showTextMessages();
                        return;
                    case 3:
                        showEmails();
                        return;
                    case 4:
                        refreshAll();
                        return;
                    case 5:
                        showContacts(list);
                        return;
                    case 6:
                        showPersonalInfo(list);
                        return;
                    default:
                        return;
                }
            case 12:
                // The selected index maps straight into searchResults because showSearchResults
                // appended rows in the same order.
                showContactDetails((RecordFields) searchResults.elementAt(selectedIndex));
                return;
            case 15:
                if (cmd == Berg.editCommand) {
                    showContactEditor(currentContactId, false);
                } else if (cmd == Berg.deleteCommand) {
                    RecordTable table = RecordTable.createCntTable();
                    table.setStatus(currentContactId, false);
                    table.closeStore();
                    // Deleting from the info form skips the confirmation and returns to the
                    // contacts list.
                    screen.getPrevious().goBack();
                    contactsDue = true;
                }
                return;
            case 4:
                if (cmd == List.SELECT_COMMAND) {
                    showContactInfo(selectedId, list);
                } else if (cmd == Berg.newCommand) {
                    showContactEditor(null, false);
                } else if (cmd == Berg.editCommand) {
                    showContactEditor(selectedId, false);
                } else if (cmd == Berg.deleteCommand) {
                    confirmDeleteContact(selectedId, list);
                } else if (cmd == Berg.searchMailCommand) {
                    showContactSearch();
                }
                return;
            case 16:
                switch (selectedIndex) {
                    case 0:
                        showComposeText();
                        return;
                    case 1:
                        showTextMessageList(list, false);
                        return;
                    case 2:
                        // Refresh sets refreshDue and re-shows the full text list once the request
                        // finishes.
                        startSync(16, "");
                        return;
                    default:
                        return;
                }
            case 17:
                switch (selectedIndex) {
                    case 0:
                        showComposeEmail(true);
                        return;
                    case 1:
                        showAccountsScreen(list, false);
                        return;
                    case 2:
                        // Action 17 also sets fullSyncRequested, so the next poll refresh asks for
                        // the wider mailbox sync.
                        startSync(17, "");
                        return;
                    default:
                        return;
                }
            case 18:
                showRecipientPicker();
                return;
            case 19:
                recipients = selectedId;
                String label = list.getSelectedType();
                // A label holding several addresses joined by US lists them to pick from; otherwise
                // the label is the address itself.
                if (label.indexOf('\u001f') == -1) {
                    toField.setString(label);
                    list.getPrevious().goBack();
                } else {
                    showRecipientSelection(label);
                }
                return;
            case 5:
                switch (selectedIndex) {
                    case 0:
                        showSearchContacts();
                        return;
                    case 1:
                        showSearchAnybody();
                        return;
                    default:
                        return;
                }
            case 6:
                switch (selectedIndex) {
                    case 0:
                        // Diverts are loaded from the server first. Action 45 shows the list only
                        // on success.
                        startSync(45, "");
                        return;
                    case 1:
                        showContactEditor("0", true);
                        return;
                    case 2:
                        showContactEditor("0", false);
                        return;
                    case 3:
                        showSetupPassword();
                        return;
                    case 4:
                        showOtherOptions();
                        return;
                    case 5:
                        // Action 6 syncs contacts and then returns to this menu.
                        startSync(6, "");
                        return;
                    case 6:
                        showDeveloperMenu();
                        return;
                    default:
                        return;
                }
            case 23:
            case 25:
            case 52:
                // An empty list has no selected id, so only delete-all goes on.
                if (selectedId == null && cmd != Berg.deleteAllCommand) {
                    break;
                }
                if (cmd != List.SELECT_COMMAND && cmd != Berg.readCommand) {
                    if (cmd == Berg.markReadCommand) {
                        RecordTable records = RecordTable.createMsTable();
                        if (records.containsPair(6, selectedId, 2, currentMessageType)) {
                            records.setValue(3, "1");
                            records.setValue(1, "1");
                            records.flushValues();
                        }
                        records.closeStore();
                        // Unread-only lists drop the marked row. Other lists keep it and switch
                        // its icon to the read image.
                        if (list.onlineOnly) {
                            list.removeItem(selectedId);
                        } else {
                            list.set(selectedIndex, list.getString(selectedIndex), Berg.imageR);
                        }
                    } else if (cmd == Berg.deleteCommand) {
                        RecordTable records = RecordTable.createMsTable();
                        if (records.containsPair(6, selectedId, 2, currentMessageType)) {
                            // Deleting keeps the row but sets column 1 to "2" and blanks its
                            // content columns. The inbox counts and the later lists skip rows
                            // marked "2".
                            records.setValue(1, "2");
                            records.setValue(8, "");
                            records.setValue(10, "");
                            records.setValue(11, "");
                            records.setValue(13, "");
                            records.setValue(14, "");
                            records.setValue(15, "");
                            records.setValue(16, "");
                            records.setValue(17, "");
                            records.setValue(18, "");
                            records.setValue(19, "");
                            records.flushValues();
                        }
                        records.closeStore();
                        list.removeItem(selectedId);
                        refreshDue = true;
                    } else if (cmd == Berg.deleteAllCommand) {
                        // The gauge is created before DeleteWorker starts, because the worker sets
                        // its maximum and value. The deleting form's parent is the message list
                        // that the worker clears and re-shows.
                        deleteProgress = new Gauge("", false, 100, 0);
                        NavigableForm deleting = new NavigableForm("");
                        deleting.append(new StringItem("", "Delete in process..."));
                        deleting.showForm(34, this);
                        deleting.append(deleteProgress);
                        (new Thread(new DeleteWorker())).start();
                    }
                } else {
                    selectedMessageId = selectedId;
                    // The detail marks the row read in the table. The list icon is changed here
                    // for when the list is shown again.
                    showMessageDetail(Berg.currentScreen, false);
                    list.set(selectedIndex, list.getString(selectedIndex), Berg.imageR);
                }
                return;
            case 24:
                if (cmd == Berg.replyCommand || cmd == Berg.replyAllCommand) {
                    returnScreen = screen.getPrevious();
                    pendingCommand = cmd;
                    body = "";
                    if (messageType.equals("2")) {
                        // "Re: " is added unless the subject already starts with it in any case:
                        // "hi" becomes "Re: hi", "RE: hi" stays.
                        if (!subject.toUpperCase().startsWith("Re:".toUpperCase())) {
                            subject = new StringBuffer().append("Re: ").append(subject).toString();
                        }
                        if (cmd == Berg.replyAllCommand) {
                            // Reply-all switches the type to "11", and RequestWorker then merges
                            // the To and CC lists into the recipients.
                            messageType = "11";
                        }
                        showEmailText();
                    } else {
                        showMessageText();
                    }
                } else if (cmd == Berg.forwardCommand) {
                    returnScreen = screen.getPrevious();
                    pendingCommand = cmd;
                    // Clearing the sender makes the body OK handler open the address form before
                    // sending.
                    sender = null;
                    if (!subject.toUpperCase().startsWith("Fw:".toUpperCase())) {
                        subject = new StringBuffer().append("Fw: ").append(subject).toString();
                    }
                    showEmailText();
                } else if (cmd == Berg.deleteCommand) {
                    RecordTable records = RecordTable.createMsTable();
                    if (records.containsPair(6, selectedMessageId, 2, currentMessageType)) {
                        records.setValue(1, "2");
                        records.setValue(8, "");
                        records.setValue(10, "");
                        records.setValue(11, "");
                        records.setValue(13, "");
                        records.setValue(14, "");
                        records.setValue(15, "");
                        records.setValue(16, "");
                        records.setValue(17, "");
                        records.setValue(18, "");
                        records.setValue(19, "");
                        records.flushValues();
                    }
                    records.closeStore();
                    ListScreen mailbox = (ListScreen) screen.getPrevious();
                    // The message is removed from the list behind the detail, which is then shown
                    // again, and the poll loop is asked to refresh.
                    mailbox.removeItem(selectedMessageId);
                    mailbox.goBack();
                    refreshDue = true;
                } else if (cmd == Berg.completeDownloadCommand) {
                    startSync(24, "");
                } else if (cmd == Berg.otherRecipientsCommand) {
                    // Missing recipient lists are fetched from the server (action 37) before the
                    // screen is shown.
                    if (toRecipients == null || ccRecipients == null
                            || (toRecipients.equals("") && ccRecipients.equals(""))) {
                        startSync(37, "");
                    } else {
                        showOtherRecipients(screen);
                    }
                } else if (cmd == Berg.moreInfoCommand) {
                    showMessageDetail(screen, true);
                }
                return;
            case 26:
                recipients = selectedId;
                showMessageText();
                return;
            case 28:
                switch (selectedIndex) {
                    case 0:
                        showTextMessageList(list, true);
                        return;
                    case 1:
                        showAccountsScreen(list, true);
                        return;
                    case 2:
                        showBuddies(list, true);
                        return;
                    case 3:
                        startSync(28, "");
                        return;
                    case 4: {
                        RecordTable records = RecordTable.createMsTable();
                        records.openEnumeration();
                        // Every unread row not marked "2" gets the same read pair as opening it.
                        // Then all in-memory messages are marked read and the per-contact counts
                        // recomputed.
                        while (records.nextRecord() != null) {
                            if (!records.getValue(1).equals("2")
                                    && records.getValue(3).equals("0")) {
                                records.setValue(3, "1");
                                records.setValue(1, "1");
                                records.flushValues();
                            }
                        }
                        records.destroyEnumeration();
                        records.closeStore();
                        synchronized (AppConfig.statusLock) {
                            for (int i = AppConfig.messages.size() - 1; i >= 0; i--) {
                                MessageRecord msg = (MessageRecord) AppConfig.messages.elementAt(i);
                                msg.read = true;
                            }
                        }
                        AppConfig.countUnreadPerContact();
                        list.goBack();
                        return;
                    }
                    default:
                        return;
                }
            case 29:
                // Add-buddy reuses the contact editor with the add-buddy flag, so saving appends a
                // short contact row.
                if (cmd == Berg.addBuddyCommand) {
                    addingBuddy = true;
                    showContactEditor(null, true);
                } else if (selectedId != null) {
                    selectedBuddyId = selectedId;
                    // The row's type text is the buddy name shown in the chat title and in message
                    // prefixes.
                    selectedBuddyName = list.getSelectedType();
                    showBuddyChat(list);
                }
                return;
            case 33:
                toField.setString(selectedId);
                // The contact's address list sits two levels above the address form, so this
                // returns to the address form with the chosen address filled in.
                list.getPrevious().getPrevious().goBack();
                return;
            case 39:
                switch (selectedIndex) {
                    case 0:
                        showHttpDebug();
                        return;
                    case 1:
                        showMobileInfo();
                        return;
                    case 2:
                        // Drops the whole messages table without confirmation and reports it in an
                        // alert.
                        RecordTable.createMsTable().deleteStore();
                        Alert dbAlert = new Alert(null, "Table Messages deleted!", null, AlertType.INFO);
                        Berg.currentScreen.showAlert(dbAlert);
                        return;
                    case 3:
                        AppConfig.clearRecordStores();
                        return;
                    default:
                        return;
                }
            case 40:
                showEmailMessages(list, accountsFlag, selectedId);
                return;
            case 43:
                // Row 0 is the new-user entry, and row 1 is an existing user logging in.
                newUser = selectedIndex == 0;
                showRegistration();
                return;
            case 48:
                // The row text itself is the protocol label that showServerForm compares.
                protocol = list.getString(selectedIndex);
                showServerForm();
                return;
            case 45:
                if (cmd != List.SELECT_COMMAND) {
                    if (cmd == Berg.newCommand) {
                        showDivertForm();
                    } else if (cmd == Berg.deleteCommand && selectedId != null) {
                        selectedDivertId = selectedId;
                        selectedDivertIndex = selectedIndex;
                        confirmDeleteDivert();
                    }
                }
                return;
            case 51: {
                // Only select and read open an entry, and only when a row is selected.
                if (selectedId == null || cmd != List.SELECT_COMMAND && cmd != Berg.readCommand) {
                    break;
                }
                String type = list.getSelectedType();
                chatTitle = list.getString(selectedIndex);
                // Type "1" rows open a buddy chat with no name prefix. Other rows open the thread
                // list for that address.
                if (type.equals("1")) {
                    selectedBuddyId = selectedId;
                    selectedBuddyName = "";
                    showBuddyChat(list);
                } else {
                    currentMessageType = "2";
                    showIMThread(Berg.currentScreen, selectedId);
                }
                return;
            }
            default:
                return;
        }
    }

    private void handleOtherCommand(Command cmd, BaseScreen screen) {
        int action = screen.getAction();
        // No screen handles ITEM commands, so every action returns.
        switch (action) {
            default:
                return;
        }
    }

    private void handleHelpCommand(Command cmd, BaseScreen screen) {
        int action = screen.getAction();
        switch (action) {
            case 4:
                startSync(4, "");
                break;
            case 29:
                startSync(29, "");
                break;
            case 31:
                startSync(31, "");
                break;
            // The About alert shows the client version and waits until the user dismisses it.
            case 39: {
                String about = new StringBuffer()
                        .append("Berggi ").append(Berg.clientVersion).append("\n")
                        .append("by Alex Example\n")
                        .append("Example Labs 2007\n").toString();
                Alert aboutAlert = new Alert("About us", about, Berg.iconImage, AlertType.INFO);
                aboutAlert.setTimeout(Alert.FOREVER);
                Berg.currentScreen.showAlert(aboutAlert);
                break;
            }
            case 51:
                startSync(51, "");
                break;
            default:
                break;
        }
    }

    private void cancelOperation(Command cmd, BaseScreen screen) {
        // Only the wait screens started by startSync are handled. The status text changes, the
        // cancel command and the gauge (item 1) are removed, and the running request sees
        // cancelled when its call returns.
        switch (screen.getAction()) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 16:
            case 17:
            case 24:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 37:
            case 45:
            case 46:
            case 47:
            case 49:
            case 51:
                cancelled = true;
                statusItem.setText("Cancelling! Please wait...");
                NavigableForm wait = (NavigableForm) screen;
                wait.removeCommand(cancelCommand);
                wait.delete(1);
                break;
            default:
                break;
        }
    }

    // Performs the server request for the pending action shown on the wait screen
    class RequestWorker implements Runnable {
        /**
         * Runs the request for pendingAction, then shows its result or an alert in place of the
         * wait form. syncFinished is set after the network call so that a running ProgressAnimator
         * stops, and it is set again at the end on every path.
         */
        public void run() {
            Alert syncAlert = null;
            String title = null;
            long requestStart = 0;

            try {
                requestStart = System.currentTimeMillis();
                MailSyncClient client = new MailSyncClient();
                // The wait form is still current because startSync shows it before starting this
                // thread. Its previous screen is where failures are reported.
                NavigableForm wait = (NavigableForm) Berg.currentScreen;
                BaseScreen previous = wait.getPrevious();
                title = wait.getTitle();
                switch (pendingAction) {
                    case 1:
                    case 4:
                    case 6: {
                        String text = null;
                        boolean authFailed = false;
                        // Actions 1, 4 and 6 all sync contacts and differ only in where they go
                        // afterwards.
                        boolean ok = client.syncContacts();
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        if (cancelled) {
                            ok = false;
                        } else if (!ok) {
                            text = client.connectionErrorMessage();
                            authFailed = client.authFailed;
                        }
                        // After a login sync (action 1) loginRequired is stored as "false" and the main
                        // menu opens; a refresh from contacts or personal info only returns to its
                        // list.
                        if (pendingAction == 4) {
                            showContacts(previous.getPrevious());
                        } else if (pendingAction == 6) {
                            previous.goBack();
                        } else if (ok) {
                            AppConfig.loginRequired = "false";
                            AppConfig.saveSettings();
                            showMainMenu();
                        } else {
                            if (authFailed) {
                                text = "Your login phone and/or password are wrong. Please correct it and try again.";
                            } else if (cancelled) {
                                text = "Synchronization interrupted";
                            }
                            syncAlert = new Alert(title, text, null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            previous.showAlert(syncAlert);
                        }
                        break;
                    }
                    case 2: {
                        wait.removeCommand(cancelCommand);
                        // An empty error string means the registration succeeded. initialSync is
                        // then cleared, so the first poll pass does the regular refresh.
                        String error = client.createNewUser();
                        syncFinished = true;
                        if (error.length() == 0) {
                            initialSync = false;
                            showWelcome();
                        } else {
                            syncAlert = new Alert(title, error, null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            previous.showAlert(syncAlert);
                        }
                        break;
                    }
                    case 28:
                    case 17:
                        // Inbox and Emails refresh fall through after asking for the wider sync.
                        // No request is made here: refreshDue hands the sync to the poll loop, and
                        // the rebuilt screen shows what is stored locally at that moment.
                        fullSyncRequested = true;
                    case 16:
                    case 29:
                    case 30:
                    case 31:
                    case 51:
                        refreshDue = true;
                        int increment = 0;
                        // Two steps of 50 with 100 ms pauses fill the gauge, because no animator
                        // runs for these actions.
                        for (int j = 0; j < 2; j++) {
                            increment += 50;
                            syncProgress.setValue(increment);
                            sleep(100);
                        }
                        wait.removeCommand(cancelCommand);
                        // errorMessage is read from the client created at the start of this run. A
                        // message shows as a warning for 2 seconds before the screen is rebuilt.
                        if (!cancelled && client.errorMessage != null) {
                            syncAlert = new Alert(title, client.errorMessage, null, AlertType.WARNING);
                            syncAlert.setTimeout(Alert.FOREVER);
                            Display.getDisplay(Berg.midlet).setCurrent(syncAlert);
                            sleep(2000);
                        }
                        switch (pendingAction) {
                            case 16:
                                showTextMessageList(previous, false);
                                break;
                            case 17:
                                showEmailMessages(previous, false, null);
                                break;
                            case 28:
                                showInbox(previous.getPrevious());
                                break;
                            case 29:
                                showBuddies(previous.getPrevious(), false);
                                break;
                            case 30:
                                showBuddies(previous, false);
                                break;
                            case 31:
                                showBuddyChat(previous.getPrevious());
                                break;
                            case 51:
                                showAlertCompanion(previous.getPrevious());
                                break;
                        }
                        break;
                    case 24: {
                        // Fetches the full message with syncMailbox(-1, id) and shows the detail
                        // again. A cancel also goes back to the detail.
                        boolean ok = client.syncMailbox(-1, selectedMessageId);
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        if (cancelled || ok) {
                            showMessageDetail(previous.getPrevious(), false);
                        } else {
                            syncAlert = new Alert(title, client.connectionErrorMessage(), null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            previous.showAlert(syncAlert);
                        }
                        break;
                    }
                    case 37: {
                        // On success, or after a cancel, the recipients screen opens with the wait
                        // form's parent as its parent.
                        boolean ok = client.receiveRecipients(selectedMessageId);
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        if (cancelled || ok) {
                            showOtherRecipients(previous);
                        } else {
                            syncAlert = new Alert(title, client.connectionErrorMessage(), null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            previous.showAlert(syncAlert);
                        }
                        break;
                    }
                    case 27: {
                        boolean ok = true;
                        if (pendingCommand == Berg.replyAllCommand) {
                            // Reply-all fetches the recipient lists only when they are missing,
                            // then sends to the original sender plus To, with the CC list passed
                            // as sender.
                            if (toRecipients == null || ccRecipients == null
                                    || (toRecipients.equals("") && ccRecipients.equals(""))) {
                                ok = client.receiveRecipients(selectedMessageId);
                            }
                            if (ok && !cancelled) {
                                recipients = new StringBuffer().append(sender).append("\n").append(toRecipients).toString();
                                sender = ccRecipients;
                            }
                        }
                        if (ok && !cancelled) {
                            ok = client.sendMessage(messageType, recipients, sender, subject, body, toAddress);
                        }
                        // A sent IM is added locally as read and outgoing, so the rebuilt chat
                        // shows it at once.
                        if (ok && !cancelled && messageType.equals("4")) {
                            MessageRecord msg = new MessageRecord();
                            msg.contactId = recipients;
                            msg.body = body;
                            msg.read = true;
                            msg.incoming = false;
                            AppConfig.messages.addElement(msg);
                        }
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        if (cancelled) {
                            previous.goBack();
                        } else if (ok) {
                            syncAlert = new Alert(title, sentMessage, null, AlertType.INFO);
                            syncAlert.setTimeout(Alert.FOREVER);
                            if (messageType.equals("4")) {
                                // An IM send returns to the chat. Other sends show the sent alert
                                // on returnScreen, or on the main menu when returnScreen is null.
                                showBuddyChat(returnScreen.getPrevious());
                            } else {
                                BaseScreen target = returnScreen != null ? returnScreen : Berg.session;
                                target.showAlert(syncAlert);
                            }
                        } else {
                            syncAlert = new Alert(title, client.connectionErrorMessage(), null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            previous.showAlert(syncAlert);
                        }
                        pendingCommand = null;
                        // Every send, even a failed one, asks the poll loop to check for new
                        // messages.
                        newMessagesDue = true;
                        break;
                    }
                    case 45: {
                        boolean ok = client.loadDiverts();
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        if (cancelled) {
                            previous.goBack();
                        } else if (!ok) {
                            String error = client.connectionErrorMessage();
                            syncAlert = new Alert(title, error, null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            previous.showAlert(syncAlert);
                        } else {
                            showEmailDiverts(previous);
                        }
                        break;
                    }
                    case 46: {
                        boolean ok = client.deleteDivert(selectedDivertId);
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        // A success removes the divert from both vectors at the remembered
                        // position and from the list. A failure that was not cancelled shows the
                        // error, and a cancelled failure just returns.
                        if (!cancelled || ok) {
                            if (ok) {
                                AppConfig.divertIds.removeElementAt(selectedDivertIndex);
                                AppConfig.divertLabels.removeElementAt(selectedDivertIndex);
                                emailDivertsScreen.removeItem(selectedDivertId);
                                emailDivertsScreen.goBack();
                            } else {
                                String error = client.connectionErrorMessage();
                                syncAlert = new Alert(title, error, null, AlertType.ERROR);
                                syncAlert.setTimeout(Alert.FOREVER);
                                emailDivertsScreen.showAlert(syncAlert);
                            }
                        } else {
                            emailDivertsScreen.goBack();
                        }
                        break;
                    }
                    case 47: {
                        boolean ok = client.createAutoDivert();
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        // A cancel goes back only when the request also failed. A success still
                        // counts.
                        if (cancelled && !ok) {
                            previous.goBack();
                        } else if (ok) {
                            if (editingAccount) {
                                editingAccount = false;
                                showMainMenu();
                            } else {
                                // A divert id that is already known is not added again, which
                                // keeps divertIds and divertLabels the same length.
                                if (AppConfig.divertIds.indexOf(client.autoDivertId) == -1) {
                                    AppConfig.divertIds.addElement(client.autoDivertId);
                                    AppConfig.divertLabels.addElement(emailAccountField.getString().trim());
                                }
                                showEmailDiverts(emailDivertsScreen.getPrevious());
                            }
                        } else {
                            String error = client.divertError;
                            syncAlert = new Alert(title, error, null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            // Status "0" keeps the user on the divert form with the error. Any
                            // other status opens the protocol picker and shows the error over it,
                            // leading to the manual server form.
                            if (client.divertStatus.equals("0")) {
                                previous.showAlert(syncAlert);
                            } else {
                                showProtocolPicker(previous);
                                pause();
                                Display.getDisplay(Berg.midlet).setCurrent(syncAlert, (Displayable) Berg.currentScreen);
                            }
                        }
                        break;
                    }
                    case 49: {
                        boolean ok = client.createFullDivert();
                        syncFinished = true;
                        wait.removeCommand(cancelCommand);
                        if (cancelled && !ok) {
                            previous.goBack();
                        } else if (ok) {
                            if (editingAccount) {
                                editingAccount = false;
                                showMainMenu();
                            } else {
                                // The same id guard as for the automatic divert keeps both vectors
                                // aligned.
                                if (AppConfig.divertIds.indexOf(client.fullDivertId) == -1) {
                                    AppConfig.divertIds.addElement(client.fullDivertId);
                                    AppConfig.divertLabels.addElement(emailLoginField.getString().trim());
                                }
                                showEmailDiverts(emailDivertsScreen.getPrevious());
                            }
                        } else {
                            String error = client.fullDivertError;
                            syncAlert = new Alert(title, error, null, AlertType.ERROR);
                            syncAlert.setTimeout(Alert.FOREVER);
                            previous.showAlert(syncAlert);
                        }
                        break;
                    }
                }
            } catch (OutOfMemoryError om) {
                // Memory errors end the wait with an alert on the main menu.
                syncFinished = true;
                syncAlert = new Alert(title, "Not enough memory available to complete this operation.", null, AlertType.ERROR);
                syncAlert.setTimeout(Alert.FOREVER);
                Berg.session.showAlert(syncAlert);
            } catch (Exception e) {
                syncFinished = true;
                // Before the main menu exists (login, registration) the screen under the wait
                // form is shown again.
                if (Berg.session != null) {
                    Berg.session.goBack();
                } else {
                    Berg.currentScreen.getPrevious().goBack();
                }
            }

            // Cancellation is cleared for the next request, and a storage shortage noted during
            // the request is reported once.
            cancelled = false;
            if (AppConfig.memoryLow) {
                AppConfig.memoryLow = false;
                syncFinished = true;
                syncAlert = new Alert(title, "Not enough memory available on your phone's local database to complete this operation. To allow further receipt or storage of data (emails, contacts, etc.), please delete some data.", null, AlertType.ERROR);
                syncAlert.setTimeout(Alert.FOREVER);
                Berg.session.showAlert(syncAlert);
            }
            syncFinished = true;
            // In debug mode the request time in milliseconds is added to the HTTP debug log.
            if (AppConfig.debugMode) {
                NetworkRequest.debugLog.append("\nSynchronizer TOTAL Time in Millis: ").append(System.currentTimeMillis() - requestStart);
                NetworkRequest.debugLog.append("\nEND\n");
            }
        }
    }

    /**
     * Animates the wait gauge for requests that do not drive it themselves. It ends at 100 once
     * RequestWorker sets syncFinished.
     */
    class ProgressAnimator implements Runnable {
        public void run() {
            int progress = 0;
            while (!syncFinished) {
                // Steps of 10 every 500 ms wrap from 100 back to 0, so one sweep takes about 5
                // seconds.
                progress += 10;
                if (progress > 100) {
                    progress = 0;
                }
                syncProgress.setValue(progress);
                MessengerController.sleep(500);
            }
            syncProgress.setValue(100);
        }
    }

    /**
     * Marks every row of currentMessageType that is not yet marked "2" as deleted, the same way
     * the single delete does, then clears and re-shows the message list under the deleting form.
     */
    class DeleteWorker implements Runnable {
        public void run() {
            RecordTable records = RecordTable.createMsTable();
            records.openEnumeration();
            // The gauge maximum is the total row count (at least 1, as a gauge needs), so the
            // gauge advances for every row, including rows that are skipped.
            deleteProgress.setMaxValue(Math.max(1, records.getRecordCount()));
            int index = 0;
            while (records.nextRecord() != null) {
                if (records.getValue(2).equals(currentMessageType)
                        && !records.getValue(1).equals("2")) {
                    records.setValue(1, "2");
                    records.setValue(8, "");
                    records.setValue(10, "");
                    records.setValue(11, "");
                    records.setValue(13, "");
                    records.setValue(14, "");
                    records.setValue(15, "");
                    records.setValue(16, "");
                    records.setValue(17, "");
                    records.setValue(18, "");
                    records.setValue(19, "");
                    records.flushValues();
                }
                deleteProgress.setValue(index++);
                // A 10 ms pause every fourth row lets the UI thread repaint the gauge.
                if (index % 4 == 0) {
                    MessengerController.sleep(10);
                }
            }
            records.destroyEnumeration();
            records.closeStore();
            // The deleting form is current, and its parent is the list being emptied.
            ListScreen mailbox = (ListScreen) Berg.currentScreen.getPrevious();
            mailbox.clearList();
            mailbox.goBack();
            deleteProgress = null;
            // The poll loop refreshes the mailbox afterwards.
            refreshDue = true;
        }
    }

    // Background loop that polls the server for new data while the application runs
    class PollWorker implements Runnable {
        /**
         * Set by the EXIT command. The loop checks it before waiting and before doing any work.
         */
        protected boolean stopRequested = false;

        public void run() {
            // Only one loop runs at a time. The flag is cleared when the loop ends, so a new
            // worker can run after that.
            if (pollStarted) {
                return;
            }
            pollStarted = true;
            MailSyncClient client = new MailSyncClient();
            while (!stopRequested) {
                try {
                    boolean shouldWait;
                    // Checks the deadlines and sleeps in 250 ms steps until some work flag is set
                    // or a stop is requested.
                    do {
                        long now = System.currentTimeMillis();
                        if (AppConfig.messageAutoRefresh && now >= nextSyncTime) {
                            refreshDue = true;
                        }
                        // IM checks by time happen only while a chat (action 31) is showing and IM
                        // auto-refresh is on.
                        if (Berg.currentScreen.getAction() == 31 && AppConfig.imAutoRefresh && now >= nextNotifyTime) {
                            newMessagesDue = true;
                        }
                        // The contacts check is one-shot: it disarms itself by going back to
                        // Long.MAX_VALUE.
                        if (now >= nextCheckTime) {
                            nextCheckTime = Long.MAX_VALUE;
                            contactsDue = true;
                        }
                        shouldWait = !stopRequested && !refreshDue && !newMessagesDue && !contactsDue && !alertCompanionDue;
                        if (shouldWait) {
                            sleep(250);
                        }
                    } while (shouldWait);

                    if (!stopRequested) {
                        if (refreshDue) {
                            refreshDue = false;
                            // The first refresh fetches with syncMailbox(106, null) and then sets
                            // refreshDue again, so the next pass runs the regular refresh at once.
                            if (initialSync) {
                                client.syncMailbox(106, null);
                                initialSync = false;
                                refreshDue = true;
                            } else {
                                client.refreshPresence();
                                // After a presence refresh, the buddies or Alert Companion list is
                                // rebuilt when it is the current screen.
                                switch (Berg.currentScreen.getAction()) {
                                    case 29:
                                        showBuddies(buddyScreen, buddyFlag);
                                        pause();
                                        break;
                                    case 51:
                                        showAlertCompanion(alertCompanionScreen);
                                        pause();
                                        break;
                                }
                                if (followUpSyncDue) {
                                    followUpSyncDue = false;
                                    nextCheckTime = System.currentTimeMillis() + 30000;
                                    nextSyncTime = System.currentTimeMillis() + 35000;
                                }
                                // A refresh asks for 255 after an Inbox or Emails refresh and 127
                                // otherwise.
                                client.syncMailbox(fullSyncRequested ? 255 : 127, null);
                                fullSyncRequested = false;
                            }

                            // Builds one line per non-zero counter from the last sync. For 2
                            // emails and 1 text the alert reads "You have received:" followed by
                            // "2 new emails" and "1 new text message".
                            String notification = "";
                            if (client.newEmailCount == 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newEmailCount).append(" new email").toString();
                            } else if (client.newEmailCount > 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newEmailCount).append(" new emails").toString();
                            }

                            if (client.newTextCount == 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newTextCount).append(" new text message").toString();
                            } else if (client.newTextCount > 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newTextCount).append(" new text messages").toString();
                            }

                            if (client.newImCount == 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newImCount).append(" new instant message").toString();
                            } else if (client.newImCount > 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newImCount).append(" new instant messages").toString();
                            }

                            if (client.newCompanionCount == 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newCompanionCount).append(" new alert companion message").toString();
                            } else if (client.newCompanionCount > 1) {
                                notification = new StringBuffer().append(notification).append("\n  ").append(client.newCompanionCount).append(" new alert companion messages").toString();
                            }

                            if (notification.length() != 0) {
                                String text = new StringBuffer().append("You have received:").append(notification).toString();
                                Alert alert = new Alert(null, text, null, AlertType.INFO);
                                alert.setTimeout(Alert.FOREVER);
                                // The current screen is rebuilt from its remembered parent and
                                // filters before the alert, so dismissing it returns to fresh
                                // data.
                                switch (Berg.currentScreen.getAction()) {
                                    case 23:
                                        showEmailMessages(emailScreen, emailFlag, emailAddress);
                                        break;
                                    case 25:
                                        showTextMessageList(textScreen, textFlag);
                                        break;
                                    case 28:
                                        showInbox(inboxScreen);
                                        break;
                                    case 29:
                                        showBuddies(buddyScreen, buddyFlag);
                                        break;
                                    case 31:
                                        showBuddyChat(imThreadScreen);
                                        break;
                                    case 51:
                                        showAlertCompanion(alertCompanionScreen);
                                        break;
                                    case 52:
                                        showIMThread(imChatScreen, selectedAccount);
                                        break;
                                    default:
                                        break;
                                }
                                Berg.currentScreen.showAlert(alert);
                            }
                            // Both deadlines restart from now after every refresh, whether or not
                            // it was due to a timer.
                            nextSyncTime = System.currentTimeMillis() + AppConfig.refreshIntervalMs;
                            nextNotifyTime = System.currentTimeMillis() + AppConfig.pollIntervalMs;
                        }

                        if (newMessagesDue) {
                            newMessagesDue = false;
                            // A quick check with syncMailbox(82, null). New IMs or companion
                            // messages rebuild the affected screen and play the confirmation sound
                            // without an alert.
                            client.syncMailbox(82, null);
                            if (client.newImCount != 0 || client.newCompanionCount != 0) {
                                switch (Berg.currentScreen.getAction()) {
                                    case 28:
                                        showInbox(inboxScreen);
                                        break;
                                    case 29:
                                        showBuddies(buddyScreen, buddyFlag);
                                        break;
                                    case 31:
                                        showBuddyChat(imThreadScreen);
                                        break;
                                    case 51:
                                        showAlertCompanion(alertCompanionScreen);
                                        break;
                                }
                                Alert soundAlert = new Alert(null, null, null, AlertType.CONFIRMATION);
                                soundAlert.getType().playSound(Display.getDisplay(Berg.midlet));
                            }
                            nextNotifyTime = System.currentTimeMillis() + AppConfig.pollIntervalMs;
                        }

                        if (contactsDue) {
                            contactsDue = false;
                            client.syncContacts();
                            // A contacts list on screen is rebuilt with its own parent after the
                            // sync.
                            if (Berg.currentScreen.getAction() == 4) {
                                showContacts(Berg.currentScreen.getPrevious());
                            }
                        }

                        if (alertCompanionDue) {
                            alertCompanionDue = false;
                            // In this class only the field's initial value sets this flag, so the
                            // companion list loads from the server once per controller. Refreshes
                            // re-read the local data.
                            client.loadCompanions();
                            if (Berg.currentScreen.getAction() == 51) {
                                showAlertCompanion(alertCompanionScreen);
                            }
                        }

                        pause();
                    }
                } catch (OutOfMemoryError om) {
                    // Failures are reported or ignored here, so one failing pass does not end the
                    // loop.
                    Alert oomAlert = new Alert(null, "Not enough memory available to complete this operation.", null, AlertType.ERROR);
                    oomAlert.setTimeout(Alert.FOREVER);
                    Berg.session.showAlert(oomAlert);
                } catch (Exception e) {
                }

                try {
                    if (AppConfig.memoryLow) {
                        AppConfig.memoryLow = false;
                        Alert storageAlert = new Alert(null, "Not enough memory available on your phone's local database to complete this operation. To allow further receipt or storage of data (emails, contacts, etc.), please delete some data.", null, AlertType.ERROR);
                        storageAlert.setTimeout(Alert.FOREVER);
                        Berg.session.showAlert(storageAlert);
                    }
                } catch (Exception e) {
                }
                // Runs the garbage collector after every pass to keep memory free on small
                // devices.
                System.gc();
            }
            pollStarted = false;
        }
    }
}
