/*
 * Tests the My personal info screens: email diverts, IM setup, profile, password and option
 * settings, the Developers Menu, and cancelling a server call from the wait screen. personalInfo
 * opens one entry from the main menu, and fullDivertForm brings a new divert to the filled IMAP4S
 * form without sending it, so each test can finish that form its own way. Some tests check the
 * app's state directly through AppConfig or RecordStore, others through raw server calls or a
 * local socket the test controls.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** My personal info: diverts, IM setup, profile, password, options, refresh; the developers menu; cancel. */
public class PersonalInfoTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    /**
     * Waits for the main menu first, so it can follow a step that returns there.
     */
    private static void personalInfo(String entry) {
        Phone.waitFor(Berg.appName);
        Phone.menu("My personal info", entry);
    }

    @Test
    public void setsUpAndDeletesEmailDiverts() throws Exception {
        Phone.start();
        Phone.registerOnPhone("5550501", "pwa", "Div");
        personalInfo("Email Diverts");
        // A new user starts with only the placeholder row.
        Phone.waitForRow("Email Diverts", "No diverts configured");
        Phone.press("New");
        Phone.waitFor("New Email Divert");
        // This address goes through with email and password alone, while the next one needs the
        // server form.
        Phone.type("Email", "div@mail.example");
        Phone.type("Password", "secret");
        Phone.press("Continue");
        Phone.waitForRow("Email Diverts", "div@mail.example");

        Phone.press("New");
        Phone.type("Email", "div@other.example");
        Phone.type("Password", "secret");
        Phone.press("Continue");
        // For other.example the app has no settings and asks for them.
        Phone.expectAlert("The settings of this mail server are unknown: please enter them.");
        Phone.select("IMAP4S");
        Phone.waitFor("New Email Divert");
        // Choosing IMAP4S fills in its port, 993.
        assertThat(Phone.text(), containsString("Port993"));
        Phone.type("User", "div");
        Phone.type("Server", "imap.other.example");
        Phone.press("Continue");
        Phone.waitForRow("Email Diverts", "div@other.example");
        assertEquals("div@mail.example|div@other.example|", Phone.rows());

        Phone.focus("div@mail.example");
        Phone.press("Delete");
        Phone.waitFor("Delete");
        Phone.press("Yes");
        Phone.waitFor("Email Diverts");
        assertEquals("div@other.example|", Phone.rows());
        // The server's own list holds only the remaining divert.
        assertEquals("OK\u001e2\u001fdiv@other.example\u001e",
                Phone.call("sdivertslist", "J1\u001een-US\u001e+15550501\u001epwa\u001e\u001e"));
    }

    /** From the divert list, New with an address whose server is unknown, then its IMAP4S form. */
    private static void fullDivertForm(String email) {
        // Leaves the form filled but not sent; callers press Continue themselves.
        personalInfo("Email Diverts");
        Phone.waitFor("Email Diverts");
        Phone.press("New");
        Phone.type("Email", email);
        Phone.type("Password", "secret");
        Phone.press("Continue");
        // Dismisses the unknown-settings alert without checking its text.
        Phone.alert();
        Phone.select("IMAP4S");
        Phone.waitFor("New Email Divert");
        Phone.type("User", "div");
        Phone.type("Server", "imap.other.example");
    }

    @Test
    public void cancellingANewDivertShowsTheMainMenuAgain() throws Exception {
        Phone.start();
        Phone.registerOnPhone("5550506", "pwa", "Can");
        personalInfo("Email Diverts");
        Phone.waitFor("Email Diverts");
        Phone.press("New");
        Phone.waitFor("New Email Divert");
        // Cancel leads back to the main menu rather than the divert list.
        Phone.press("Cancel");
        Phone.waitForRow(Berg.appName, "Inbox");
    }

    @Test
    public void fullDivertIsListedUnderTheAddressItSent() throws Exception {
        Phone.start();
        Phone.registerOnPhone("5550507", "pwa", "Ful");
        fullDivertForm("first@other.example");
        // Overwrites the address in the filled form, so the divert must be stored under the one
        // sent on Continue.
        Phone.type("Email", "second@other.example");
        Phone.press("Continue");
        Phone.waitForRow("Email Diverts", "second@other.example");
        assertEquals("second@other.example|", Phone.rows());
    }

    @Test
    public void fullDivertWithoutAServerSaysSo() throws Exception {
        // A server of the test's own on a free port, so it can be stopped partway through.
        MessengerServer gone = MessengerServer.start(0, null);
        Phone.start("ServerHost: 127.0.0.1:" + gone.port());
        Phone.registerOnPhone("5550508", "pwa", "Off");
        fullDivertForm("off@other.example");
        // Stopped only after the login and the form, so just the final Continue finds no server.
        gone.stop();
        Phone.press("Continue");
        Phone.expectAlert("Connection not available, please try later");
    }

    @Test
    public void editsTheProfileImAccountsPasswordAndOptions() throws Exception {
        Phone.start();
        Phone.registerOnPhone("5550502", "pwa", "Pro");
        personalInfo("My Profile");
        Phone.waitFor("My Profile");
        assertThat(Phone.text(), containsString("Mobile phone:  +15550502"));
        Phone.type("First name", "Pat");
        Phone.type("Last name", "Debugger");
        Phone.press("Save");
        // Save returns to the personal info list.
        Phone.waitForRow("My personal info", "Developers Menu");
        Phone.select("Refresh");
        Phone.waitFor("My personal info");
        // A search by first name Pat, made as the user, finds the saved names with the nickname
        // and the phone.
        assertThat(Phone.call("search", "1.0\n+15550502\npwa\n4\nnull\nnull\nPat\n\n\n\n"), containsString("\tPat\tDebugger\tPro\t+15550502\n"));

        Phone.select("IM Setup");
        Phone.waitFor("IM Setup");
        Phone.type("AIM user", "pat_aim");
        Phone.type("AIM password", "aimpw");
        Phone.press("Save");
        Phone.select("IM Setup");
        Phone.waitFor("IM Setup");
        // The form text joins label and value, so the saved AIM values read back as shown.
        assertThat(Phone.text(), containsString("AIM userpat_aim\nAIM passwordaimpw\n"));
        Phone.press("Cancel");

        Phone.select("Other Options Setup");
        Phone.waitFor("Other Options Setup");
        // 25 is the value stored before any change.
        assertThat(Phone.text(), startsWith("Emails to be stored(*)25\n"));
        Phone.type("Emails to be stored(*)", "40");
        Phone.check("IMs Autorefresh", false);
        Phone.type("IMs - Seconds between each refresh", "1");
        // An empty minutes field blocks the save with the required-field alert.
        Phone.type("Messages - Minutes between each refresh", "");
        Phone.press("Save");
        Phone.expectAlert("Please enter the required field.");
        Phone.type("Messages - Minutes between each refresh", "0");
        Phone.press("Save");
        Phone.select("Other Options Setup");
        Phone.waitFor("Other Options Setup");
        assertThat(Phone.text(), startsWith("Emails to be stored(*)40\n"));
        assertThat(Phone.text(), containsString("IMs - Seconds between each refresh1\n"));
        // With 1 second and 0 minutes entered, the app holds a 2000 ms poll and a 10000 ms refresh
        // interval.
        assertEquals(2000L, AppConfig.pollIntervalMs);
        assertEquals(10000L, AppConfig.refreshIntervalMs);
        // Unticking IMs Autorefresh clears the flag.
        assertEquals(false, AppConfig.imAutoRefresh);
        Phone.press("Cancel");

        Phone.select("Setup - Password");
        // pw is below the three-letter minimum, so Save is refused.
        Phone.type("Password (min 3 letters):", "pw");
        Phone.press("Save");
        Phone.expectAlert("Please enter the required field.");
        Phone.type("Password (min 3 letters):", "changed");
        Phone.press("Save");
        Phone.waitFor("My personal info");
        Phone.press("Back");
        // The next server call goes with the new password, which the server does not know
        Phone.menu("Emails", "Send email");
        Phone.type("To", "x@elsewhere.example");
        Phone.press("Ok");
        Phone.type("", "s");
        Phone.press("Ok");
        Phone.type("", "b");
        Phone.press("Ok");
        Phone.expectAlert("Your password is wrong. You can change it in the menu 'My personal info'");
    }

    @Test
    public void developersMenuSendsItsInfoAndResets() throws Exception {
        Phone.register("+15550504", "pwb", "Dev");
        Phone.start();
        Phone.registerOnPhone("5550503", "pwa", "Ops");
        personalInfo("My Profile");
        Phone.type("Last name", "debug");
        Phone.press("Save");
        Phone.select("Developers Menu");
        Phone.waitFor("Developers Menu");

        Phone.select("Last HTTP call info");
        Phone.waitFor("Last HTTP call data");
        assertThat(Phone.text(), startsWith("Servlet "));
        // Send mails the shown text to an address typed next.
        Phone.press("Send");
        Phone.type("To", "15550504@messenger.example");
        Phone.press("Ok");
        Phone.expectAlert("Email sent");
        Phone.press("Back");

        Phone.waitFor("Developers Menu");
        Phone.select("Mobile info");
        Phone.waitFor("Mobile info");
        // Mobile info starts with the user's phone.
        assertThat(Phone.text(), startsWith(">phone=+15550503 \n"));
        Phone.press("Send");
        Phone.type("To", "15550504@messenger.example");
        Phone.press("Ok");
        Phone.expectAlert("Email sent");
        // Dev's mailbox holds the debug mail, its subject naming the sender's phone and its body
        // the Mobile info text.
        assertThat(Phone.call("syncmail", "1.0\tTest\n+15550504\npwb\nreceive_st2\t127\nx\n1536\t0\n\n\n"),
                containsString("HTTP DEBUG DATA - phone = +15550503\n.\n>phone=+15550503 \n"));
        Phone.press("Back");

        Phone.waitFor("Developers Menu");
        Phone.press("About");
        assertThat(Phone.alert(), containsString("v1.0.0"));
        Phone.select("Drop table Messages");
        // Drop table Messages confirms with an alert.
        Phone.expectAlert("Table Messages deleted!");
        Phone.select("Reset RMS");
        // Reset RMS shows no alert, so the test settles before listing the record stores.
        Phone.settle();
        // After the reset no record store named CNT2 remains.
        assertEquals(-1, java.util.Arrays.toString(javax.microedition.rms.RecordStore.listRecordStores()).indexOf("CNT2"));
    }

    @Test
    public void cancelOnTheWaitScreenReturnsToTheScreenBefore() throws Exception {
        // Accepts the connection but never answers, so the login call stays open on the wait
        // screen.
        ServerSocket silent = new ServerSocket(0);
        Phone.start("ServerHost: 127.0.0.1:" + silent.getLocalPort());
        Phone.logInOnPhone("5550505", "pwa");
        // accept returns only once the app has connected, so Cancel below is pressed while the
        // call is under way.
        Socket call = silent.accept();
        Phone.press("Cancel");
        // The wait screen shows Cancelling while the call is still open.
        assertThat(Phone.text(), startsWith("Cancelling! Please wait..."));
        // Closing the accepted socket ends the call, letting the cancel finish.
        call.close();
        silent.close();
        Phone.expectAlert("Synchronization interrupted");
        assertEquals(Berg.appName, Phone.screen().getTitle());
        // Back on the login form, with the typed password kept.
        assertThat(Phone.text(), containsString("Password (min 3 letters):pwa"));
    }
}
