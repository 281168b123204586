/*
 * Drives the phone app through its account flows with the Phone helper and checks both the screens
 * and the server. Most tests seed a user with Phone.register, start the app, fill the registration
 * or login form, then assert on the alert shown or on Inbox as the first main-menu row. Others
 * point the ServerHost descriptor entry at a closed port or at a canned answer, to see how a
 * failed login call is reported. Each test starts the app itself, and tearDown calls Phone.exit
 * after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Register, log in and the preset login, through the account choice and the login form. */
public class AccountTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    @Test
    public void registersANewUserAndOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor(Berg.appName);
        Phone.select("New");
        // The form takes 5550101, yet the server call below succeeds with +15550101, so that is
        // the phone the user is stored under.
        Phone.type("Your phone number (e.g. 7137900000):", "5550101");
        Phone.type("Create your password (min 3 letters):", "pw1");
        Phone.type("Create your nickname (min 3 letters):", "Ann");
        Phone.press("Continue");
        Phone.waitFor(Berg.appName);
        assertTrue(Phone.text().contains("Thank you for registering."));
        Phone.press("Continue");
        Phone.waitFor(Berg.appName);
        // Inbox as row 0 of the List is how these tests recognise the main menu.
        assertEquals("Inbox", ((javax.microedition.lcdui.List) Phone.screen()).getString(0));
        // The server holds the user: its own calls now log in with that phone and password
        assertTrue(Phone.call("presence", "1.0\n+15550101\npw1\nfalse\n\n\n").startsWith("OK\n"));
    }

    @Test
    public void registrationRejectsShortFieldsAndATakenPhone() throws Exception {
        // Seeds +15550102 on the server first, so the form below collides with it once the
        // password is long enough.
        Phone.register("+15550102", "pw2", "Bob");
        Phone.start();
        Phone.waitFor(Berg.appName);
        Phone.select("New");
        Phone.type("Your phone number (e.g. 7137900000):", "5550102");
        // pw has two letters, one under the minimum, so the first Continue stops at the
        // required-field alert and only the second one reaches the taken-phone check.
        Phone.type("Create your password (min 3 letters):", "pw");
        Phone.type("Create your nickname (min 3 letters):", "Bob");
        Phone.press("Continue");
        Phone.expectAlert("Please enter the required field.");
        Phone.type("Create your password (min 3 letters):", "pw2");
        Phone.press("Continue");
        Phone.expectAlert("This phone number is already registered.");
    }

    @Test
    public void logsInAnExistingUserAfterTheContactSync() throws Exception {
        Phone.register("+15550103", "pw3", "Cy");
        Phone.start();
        // A wrong password first; the alert leaves the form open, so only the password field is
        // retyped below.
        Phone.logInOnPhone("5550103", "wrong");
        Phone.expectAlert("Your login phone and/or password are wrong. Please correct it and try again.");
        Phone.type("Password (min 3 letters):", "pw3");
        Phone.press("Continue");
        Phone.waitFor(Berg.appName);
        assertEquals("Inbox", ((javax.microedition.lcdui.List) Phone.screen()).getString(0));
        // AppConfig holds the full +1 number after login, though only 5550103 was typed.
        assertEquals("+15550103", AppConfig.userPhone);
    }

    @Test
    public void loginWithNoServerSaysTheConnectionIsNotAvailable() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so the login call is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        Phone.start("ServerHost: 127.0.0.1:" + port);
        Phone.logInOnPhone("5550104", "pw4");
        Phone.expectAlert("Connection not available, please try later");
    }

    @Test
    public void loginWhoseAnswerBreaksOffSaysTheConnectionIsNotAvailable() throws Exception {
        // The chunked body sends one two-byte chunk, OK, and never the closing zero-length chunk,
        // so the answer breaks off mid-body.
        Phone.start("ServerHost: 127.0.0.1:" + Phone.answering("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Transfer-Encoding: chunked\r\n\r\n2\r\nOK\r\n"));
        Phone.logInOnPhone("5550106", "pw6");
        Phone.expectAlert("Connection not available, please try later");
    }

    @Test
    public void loginWhoseAnswerCannotBeReadReturnsToTheLoginForm() throws Exception {
        // This answer is complete, two bytes of OK under Content-Length 2, but holds nothing past
        // OK; the app stays on the login form with the typed password still in it.
        Phone.start("ServerHost: 127.0.0.1:" + Phone.answering("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nOK"));
        Phone.logInOnPhone("5550107", "pw7");
        Phone.waitForText(Berg.appName, "Password (min 3 letters):pw7");
    }

    @Test
    public void logsInByItselfWithTheLoginPresetInTheDescriptor() throws Exception {
        Phone.register("+15550105", "secret", "Dee");
        StringBuilder encoded = new StringBuilder();
        // Each UTF-8 byte of the password is XORed with 0x0B and written as two hex digits,
        // inserted at the front so the bytes come out last first: the first byte 0x73 becomes 78
        // and ends the string.
        for (byte b : "secret".getBytes("UTF-8")) encoded.insert(0, String.format("%02x", b ^ 0x0B));
        Phone.start("UserPhone: +15550105", "UserPassword: " + encoded);
        Phone.waitFor(Berg.appName);
        assertEquals("Inbox", ((javax.microedition.lcdui.List) Phone.screen()).getString(0));
        // The app turned the encoded descriptor value back into the plain password.
        assertEquals("secret", AppConfig.userPassword);
    }
}
