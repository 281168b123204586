/*
 * Tests texts and emails between a phone user and a second user who exists only on the server. The
 * phone side is driven through screens, and the second user's view is read with mailboxOf, a raw
 * syncmail request whose reply the assertions search for the fields, subjects and bodies sent from
 * the phone. Incoming mail is put on the server with Phone.send or a raw syncmail send, then
 * pulled onto the phone with Refresh. The tests cover replies, read and delete marks, long bodies
 * and their full download, recipients, and mail to a second account.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Texts, emails, IMs, the inbox, alert companions and polling, between two users. */
public class MessagesTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    /** What the other user's phone receives on its next sync. */
    private static String mailboxOf(String phone, String password) throws Exception {
        // The request names the user by phone and password; the tests only search its reply for
        // substrings, and the 1536 matches the length of a long body shown before Complete
        // download.
        return Phone.call("syncmail", "1.0\tTest\n" + phone + "\n" + password + "\nreceive_st2\t127\nx\n1536\t0\n\n\n");
    }

    @Test
    public void textMessagesGoBothWays() throws Exception {
        Phone.register("+15550402", "pwb", "Bob");
        Phone.start();
        Phone.registerOnPhone("5550401", "pwa", "Ann");
        Phone.addContact("Bob", "+15550402", "");
        // The menu path picks Bob from the recipient list of Send message.
        Phone.menu("Text Messages", "Send message", "Bob");
        Phone.waitFor("Message");
        Phone.type("", "Hello Bob");
        Phone.press("Ok");
        Phone.expectAlert("Message sent");
        // Bob's sync shows the sender's phone and nickname, Ann.
        assertThat(mailboxOf("+15550402", "pwb"), containsString("\n1536\t+15550401\t1026\tAnn\t"));

        // Three texts give the list enough rows to mark and delete one in the middle.
        Phone.send("+15550402", "pwb", "1", "+15550401", "", "Hi Ann");
        Phone.send("+15550402", "pwb", "1", "+15550401", "", "Second");
        Phone.send("+15550402", "pwb", "1", "+15550401", "", "Third");
        Phone.waitFor("Text Messages");
        Phone.select("Refresh");
        Phone.waitForRow("Text Messages", "Hi Ann");
        Phone.select("Hi Ann");
        Phone.waitFor("Show Message");
        assertThat(Phone.text(), startsWith("From:  Bob \n"));
        assertThat(Phone.text(), containsString("Date:  "));
        assertThat(Phone.text(), containsString("Message:  Hi Ann"));
        // Reply goes straight to the message body, with the recipient taken from the message
        // shown.
        Phone.press("Reply");
        Phone.waitFor("Message");
        Phone.type("", "Hi Bob");
        Phone.press("Ok");
        Phone.expectAlert("Message sent");
        // The reply reaches Bob with its body between lines holding only a dot.
        assertThat(mailboxOf("+15550402", "pwb"), containsString("\n.\nHi Bob\n.\n"));

        Phone.waitFor("Text Messages");
        Phone.focus("Second");
        Phone.press("Mark as read");
        Phone.focus("Second");
        // After Mark as read the row's icon is Berg.imageR, compared by identity.
        assertTrue(((ListScreen) Phone.screen()).getImage(((ListScreen) Phone.screen()).getSelectedIndex()) == Berg.imageR);
        Phone.press("Delete");
        assertEquals(-1, Phone.rows().indexOf("Second"));
        // Four rows less Second leave three: the two other texts and the separator.
        assertEquals(3, Phone.rows().split("\\|").length);
        Phone.press("Delete All");
        Phone.waitFor("Text Messages");
        // Delete All leaves only the separator row.
        assertEquals("  -----  |", Phone.rows());
        // The phone told the server: nothing comes back on the next sync
        Phone.press("Back");
        Phone.select("Refresh");
        Phone.waitFor("Text Messages");
        assertEquals("  -----  |", Phone.rows());
    }

    @Test
    public void emailsSendReceiveReplyAllForwardAndCompleteDownload() throws Exception {
        Phone.register("+15550412", "pwb", "Bea");
        Phone.start();
        Phone.registerOnPhone("5550411", "pwa", "Abe");
        Phone.menu("Emails", "Send email");
        Phone.waitFor("To");
        Phone.type("To", "15550412@messenger.example");
        Phone.press("Ok");
        Phone.type("", "Lunch");
        Phone.press("Ok");
        Phone.type("", "At noon?");
        Phone.press("Ok");
        Phone.expectAlert("Email sent");
        assertThat(mailboxOf("+15550412", "pwb"), containsString("\nLunch\n.\nAt noon?\n.\n"));

        StringBuilder longBody = new StringBuilder();
        while (longBody.length() < 2000) longBody.append("line ").append(longBody.length()).append(' ');
        // Bea sends Plans from the server side, to the phone user's address with carl in copy, so
        // the phone gets a mail with more than one recipient.
        Phone.call("syncmail", "1.0\n+15550412\npwb\nsend\n0\n11\n5\t15550411@messenger.example\t6\tcarl@elsewhere.example\n\n"
                + "Plans\n.\n" + longBody + "\n.\n\n\n");
        Phone.waitFor("Emails");
        Phone.select("Refresh");
        Phone.waitForRow("Emails", "Plans");
        Phone.select("Plans");
        Phone.waitFor("Show email");
        assertThat(Phone.text(), containsString("Subject:  Plans"));
        // One other recipient, carl, beside the phone user's own address.
        assertThat(Phone.text(), containsString("Other email recipients:  1"));
        // Only the first 1536 characters arrive at first, followed by a space and a line break.
        assertThat(Phone.text(), containsString("Message:  " + longBody.substring(0, 1536) + " \n"));
        Phone.press("Complete download");
        Phone.waitFor("Show email");
        // Complete download replaces that with the whole body.
        assertThat(Phone.text(), containsString("Message:  " + longBody + " \n"));
        Phone.press("Other email recipients");
        Phone.waitFor("Other email recipients");
        assertThat(Phone.text(), startsWith("To:   \n15550411@messenger.example \n"));
        assertThat(Phone.text(), containsString("CC:   \ncarl@elsewhere.example \n"));
        Phone.press("Back");
        Phone.press("More info");
        Phone.waitFor("More info");
        assertThat(Phone.text(), containsString("From:  Bea (15550412@messenger.example)"));
        Phone.press("Back");

        Phone.waitFor("Show email");
        Phone.press("Reply All");
        Phone.type("", "Count me in");
        Phone.press("Ok");
        Phone.alert();
        // Splits Bea's mailbox on the record start the tests use for emails and keeps the last
        // piece.
        String[] bea = mailboxOf("+15550412", "pwb").split("\n1\t2\t");
        assertThat(bea[bea.length - 1], containsString("\nRe: Plans\n.\nCount me in\n.\n"));
        // That piece's first tab field is the mail's id; recv_recipients answers with the To
        // addresses on one line, Bea and the phone user, and carl as CC on the next.
        assertEquals("OK\n15550412@messenger.example\t15550411@messenger.example\ncarl@elsewhere.example\n",
                Phone.call("syncmail", "1.0\n+15550412\npwb\nrecv_recipients\n" + bea[bea.length - 1].split("\t")[0] + "\n\n"));

        Phone.waitFor("Emails");
        Phone.select("Plans");
        Phone.waitFor("Show email");
        // Forward asks for the body first and the recipient after, the reverse of Send email.
        Phone.press("Forward");
        Phone.type("", "See below");
        Phone.press("Ok");
        Phone.waitFor("To");
        Phone.type("To", "15550412@messenger.example");
        Phone.press("Ok");
        Phone.expectAlert("Email sent");
        // The forwarded subject gains the Fw: prefix.
        assertThat(mailboxOf("+15550412", "pwb"), containsString("\nFw: Plans\n.\nSee below\n.\n"));
    }

    @Test
    public void readMarksMadeBeforeACompleteDownloadReachTheServer() throws Exception {
        Phone.register("+15550432", "pwb", "Ben");
        Phone.start();
        Phone.registerOnPhone("5550431", "pwa", "Amy");
        StringBuilder longBody = new StringBuilder();
        while (longBody.length() < 2000) longBody.append("word ");
        Phone.send("+15550432", "pwb", "2", "15550431@messenger.example", "Short", "Read me");
        Phone.send("+15550432", "pwb", "2", "15550431@messenger.example", "Long", longBody.toString());
        Phone.menu("Emails");
        Phone.waitFor("Emails");
        Phone.select("Refresh");
        Phone.waitForRow("Emails", "Short");
        Phone.focus("Short");
        // Short is marked read here, before the long mail's full download, and the check below is
        // that this mark is not lost.
        Phone.press("Mark as read");
        Phone.select("Long");
        Phone.waitFor("Show email");
        Phone.press("Complete download");
        Phone.waitForText("Show email", longBody.toString().trim());
        Phone.press("Back");
        Phone.waitFor("Emails");
        Phone.press("Back");
        Phone.select("Refresh");
        Phone.waitFor("Emails");
        // amy[0] is what comes before the first email record, so amy[1] is the first one, which
        // the next line checks is Short.
        String[] amy = mailboxOf("+15550431", "pwa").split("\n1\t2\t");
        assertThat(amy[1], containsString("\nShort\n"));
        // Its second tab field is 1 once the read mark has reached the server.
        assertEquals("1", amy[1].split("\t")[1]);
    }

    @Test
    public void emailToAContactsAddressAndToAnotherAccount() throws Exception {
        Phone.register("+15550422", "pwb", "Bart");
        Phone.start();
        Phone.registerOnPhone("5550421", "pwa", "Ada");
        Phone.addContact("Bart", "+15550422", "15550422@messenger.example");
        Phone.menu("Contacts");
        Phone.waitFor("Contacts");
        Phone.select("Bart");
        Phone.press("Edit");
        Phone.waitFor("Edit contact");
        // A second address for Bart, so picking him below lists more than one address to choose
        // from.
        Phone.type("Second Email", "bart@elsewhere.example");
        Phone.press("Save");
        Phone.waitFor("Show contacts");
        Phone.press("Back");
        Phone.press("Back");

        Phone.waitFor(Berg.appName);
        Phone.menu("Emails", "Send email");
        Phone.waitFor("To");
        // Picks the recipient from the contacts instead of typing it; choosing Bart then lists his
        // addresses.
        Phone.press("Contacts (Chatter)");
        Phone.select("Bart");
        Phone.select("15550422@messenger.example");
        Phone.waitFor("To");
        // The picked address fills the To field.
        assertThat(Phone.text(), startsWith("To15550422@messenger.example\n"));
        Phone.press("Ok");
        Phone.type("", "Picked");
        Phone.press("Ok");
        Phone.type("", "From my contacts");
        Phone.press("Ok");
        Phone.expectAlert("Email sent");
        assertThat(mailboxOf("+15550422", "pwb"), containsString("\nPicked\n.\nFrom my contacts\n.\n"));

        // A second account of the user's: mail to it is listed under it
        Phone.call("snewdivertauto", "J1\u001een-US\u001e+15550421\u001epwa\u001eada@mail.example\u001esecret\u001e\u001e");
        Phone.send("+15550422", "pwb", "2", "ada@mail.example", "To the other account", "Hello");
        Phone.send("+15550422", "pwb", "2", "15550421@messenger.example", "To the own address", "Hello");
        Phone.waitFor("Emails");
        Phone.select("Refresh");
        // The prefix To the matches both subjects, so this waits until either one shows.
        Phone.waitForRow("Emails", "To the");
        Phone.press("Back");
        Phone.select("Read email");
        Phone.waitFor("Accounts");
        // Read email now first asks which account, listing the own address and the added one.
        assertEquals("15550421@messenger.example|ada@mail.example|", Phone.rows());
        Phone.select("ada@mail.example");
        Phone.waitFor("Emails");
        assertEquals("To the other account|  -----  |", Phone.rows());
    }
}
