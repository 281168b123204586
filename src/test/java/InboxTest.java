/*
 * Checks the inbox summary rows and the polling of the text message list. A second registered user
 * sends to the phone user with Phone.send; the tests then read the rows, where each count row
 * opens its own list and Mark all as read sets every count to zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The inbox counts and lists, and the background polling. */
public class InboxTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    @Test
    public void countsAndListsTheNewMessagesAndMarksAllRead() throws Exception {
        Phone.register("+15550442", "pwb", "Bud");
        Phone.start();
        Phone.registerOnPhone("5550441", "pwa", "Amy");
        // Bud is a contact, so the buddy row below shows his name.
        Phone.addContact("Bud", "+15550442", "");
        Phone.send("+15550442", "pwb", "1", "+15550441", "", "a text");
        Phone.send("+15550442", "pwb", "2", "15550441@messenger.example", "an email", "body");
        Phone.send("+15550442", "pwb", "4", "+15550441", "", "an IM");
        Phone.select("Inbox");
        Phone.select("Refresh");
        // The inbox the Refresh shows may count mid-sync: open it again once the sync has ended
        Phone.waitFor("Inbox");
        Phone.press("Back");
        Phone.waitFor(Berg.appName);
        Phone.select("Inbox");
        Phone.waitForRow("Inbox", "1 new IMs");
        // One count row for each kind of message sent above, then the two command rows.
        assertEquals("1 new messages|1 new emails|1 new IMs|Refresh|Mark all as read|", Phone.rows());
        Phone.select("1 new messages");
        Phone.waitForRow("Text Messages", "a text");
        Phone.press("Back");
        Phone.select("1 new emails");
        Phone.waitForRow("Emails", "an email");
        Phone.press("Back");
        Phone.select("1 new IMs");
        Phone.waitForRow("IM - Buddies", "Bud (1 new message)");
        Phone.press("Back");
        Phone.select("Mark all as read");
        Phone.waitForRow("Inbox", "0 new IMs");
        // Only the counts change; the command rows stay as they were.
        assertEquals("0 new messages|0 new emails|0 new IMs|Refresh|Mark all as read|", Phone.rows());
    }

    @Test
    public void pollingBringsNewMessagesIntoTheListOnScreen() throws Exception {
        Phone.register("+15550444", "pwb", "Bo");
        Phone.start();
        Phone.registerOnPhone("5550443", "pwa", "Ari");
        Phone.menu("My personal info", "Other Options Setup");
        Phone.waitFor("Other Options Setup");
        // Zero minutes, which the app stores as a 10000 ms refresh interval, keeps the wait for
        // the poll short.
        Phone.type("Messages - Minutes between each refresh", "0");
        Phone.press("Save");
        Phone.waitFor("My personal info");
        Phone.press("Back");
        Phone.menu("Text Messages", "Refresh");
        Phone.waitFor("Text Messages");
        Phone.send("+15550444", "pwb", "1", "+15550443", "", "polled");
        // The poll announces the new text by itself, without Refresh being chosen again.
        Phone.expectAlert("You have received:\n  1 new text message");
        // The polled message joins the list above the separator row.
        assertEquals("polled|  -----  |", Phone.rows());
    }
}
