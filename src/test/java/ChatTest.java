/*
 * Tests instant messages between a phone user and buddies who act only through the server, plus
 * the alert companions read from stub data. The phone side is worked through Phone's screen
 * helpers, while the other users act through Phone.call and Phone.send. addBuddy factors out the
 * buddy form and online a presence request.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import org.junit.After;
import org.junit.Test;

/** Instant messages with buddies, and the alert companions. */
public class ChatTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    /**
     * Starts and ends on IM - Buddies, so calls can be chained one after another.
     */
    private static void addBuddy(String nickname, String phone) {
        Phone.waitFor("IM - Buddies");
        Phone.press("Add a buddy");
        Phone.waitFor("Add your buddies");
        Phone.type("Create nickname for your buddy", nickname);
        Phone.type("His/Her phone (optional)", phone);
        Phone.press("Save");
        Phone.waitFor("IM - Buddies");
    }

    private static void online(String phone, String password) throws Exception {
        // Sends the presence request with the given phone and password, as that user's own phone
        // would, without going through the app's screens.
        Phone.call("presence", "1.0\n" + phone + "\n" + password + "\nfalse\n\n\n");
    }

    @Test
    public void chatsWithABuddy() throws Exception {
        Phone.register("+15550432", "pwb", "Bix");
        Phone.register("+15550433", "pwc", "Cid");
        Phone.start();
        Phone.registerOnPhone("5550431", "pwa", "Axe");
        Phone.menu("My personal info", "Other Options Setup");
        Phone.waitFor("Other Options Setup");
        // A two-second IM refresh keeps the waits below short.
        Phone.type("IMs - Seconds between each refresh", "2");
        Phone.press("Save");
        Phone.waitFor("My personal info");
        Phone.press("Back");

        Phone.waitFor(Berg.appName);
        Phone.select("Instant Messages");
        addBuddy("Cid", "+15550433");
        addBuddy("Bix", "+15550432");
        online("+15550433", "pwc");
        Phone.send("+15550432", "pwb", "4", "+15550431", "", "hi Axe");
        Phone.press("Refresh");
        Phone.waitForRow("IM - Buddies", "Bix (1 new message)");
        // Rows keep the order the buddies were added in; only Bix carries the new-message suffix.
        assertEquals("Cid|Bix (1 new message)|", Phone.rows());
        // The focus goes to Bix, the buddy with the new message.
        assertEquals(1, ((ListScreen) Phone.screen()).getSelectedIndex());

        Phone.select("Bix");
        Phone.waitForText("IM - Bix", "Bix: hi Axe");
        Phone.press("Write");
        Phone.type("", "hello Bix");
        Phone.press("Ok");
        Phone.waitForText("IM - Bix", "I: hello Bix");
        // Bix's own sync now returns the phone's reply, which the test matches by its
        // tab-separated fields.
        assertThat(Phone.call("syncmail", "1.0\tTest\n+15550432\npwb\nreceive_st2\t2\nx\n1536\t0\n\n\n"),
                containsString("\n1\t4\t"));

        // While the chat is open, the buddy's next IM comes by itself
        Phone.send("+15550432", "pwb", "4", "+15550431", "", "still there?");
        Phone.waitForText("IM - Bix", "Bix: still there?");
        Phone.press("Back");
        Phone.waitFor("IM - Buddies");
        // Once the chat was read, Bix loses the new-message suffix.
        assertEquals("Cid|Bix|", Phone.rows());
    }

    @Test
    public void listsTheAlertCompanionsWithTheirMessages() throws Exception {
        // stubs/messenger-data.txt holds an alert and an IM waiting for +15550001
        Phone.start();
        Phone.registerOnPhone("5550001", "pwz", "Zed");
        Phone.select("Alert Companion");
        Phone.waitForRow("Alert Companion", "Weather Alerts");
        Phone.select("Weather Alerts");
        Phone.waitForRow("Weather Alerts", "Storm warning");
        Phone.select("Storm warning");
        Phone.waitForText("Weather Alerts", "Message:  Heavy rain expected tonight.");
        Phone.press("Back");
        Phone.press("Back");
        Phone.select("Chat Companion");
        // The companion's chat screen shows it as Online in its title.
        Phone.waitForText("Chat Companion (Online)", "Hello from your chat companion!");
        Phone.press("Back");
        Phone.press("Refresh");
        // After Refresh the companion list shows again, with Chat Companion in it.
        Phone.waitForRow("Alert Companion", "Chat Companion");
    }
}
