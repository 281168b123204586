/*
 * Exercises the contacts list end to end: creating, showing, editing and deleting a contact,
 * pulling contacts added on the server, and the two search paths. contacts() waits for the
 * Contacts screen and returns it as a ListScreen, which the tests use both to wait for a step to
 * finish and to read the focused row's id. Server state is set up with Phone.register and raw
 * Phone.call requests, and is checked again through later screens such as Send message and My
 * Profile.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Contacts: new, view, edit, delete, refresh and the sync behind them; search. */
public class ContactsTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    /**
     * Waits on the Contacts title, so a call after Save or Refresh also waits for that step to
     * finish.
     */
    private static ListScreen contacts() {
        return (ListScreen) Phone.waitFor("Contacts");
    }

    @Test
    public void newContactGetsAServerKeyAndTheRegisteredUsersNumber() throws Exception {
        Phone.register("+15550202", "pwb", "Bea");
        Phone.start();
        Phone.registerOnPhone("5550201", "pwa", "Alf");
        Phone.select("Contacts");
        contacts();
        Phone.press("New");
        Phone.waitFor("Define new contact");
        Phone.type("First name", "Bea");
        Phone.type("Last name", "Smith");
        Phone.type("Mobile phone", "+15550202");
        Phone.press("Save");
        contacts();
        Phone.focus("Bea Smith");
        // The saved row's id is taken as a server key when it has no leading minus.
        assertFalse(contacts().getSelectedId().startsWith("-"));

        Phone.select("Bea Smith");
        Phone.waitFor("Show contacts");
        assertThat(Phone.text(), containsString("Mobile phone:  +15550202"));
        Phone.press("Edit");
        Phone.waitFor("Edit contact");
        // Cancel on the edit form returns to Show contacts with nothing changed; the second Edit
        // then saves a change.
        Phone.press("Cancel");
        Phone.waitFor("Show contacts");
        Phone.press("Edit");
        Phone.waitFor("Edit contact");
        Phone.type("Last name", "Jones");
        Phone.press("Save");
        Phone.waitFor("Show contacts");
        assertThat(Phone.text(), containsString("Last name:  Jones"));
        Phone.press("Back");
        contacts();
        Phone.press("Back");

        // Send message lists the contacts that are registered users, by their number
        Phone.waitFor(Berg.appName);
        Phone.menu("Text Messages", "Send message");
        Phone.focus("Bea Jones");
        // Bea is a registered user, so Send message lists her, and her row id is her phone number.
        assertEquals("+15550202", ((ListScreen) Phone.waitFor("To")).getSelectedId());
        Phone.press("Back");
        Phone.press("Back");

        Phone.waitFor(Berg.appName);
        Phone.select("Contacts");
        Phone.focus("Bea Jones");
        Phone.press("Delete");
        Phone.waitFor("Delete");
        Phone.press("Yes");
        contacts();
        // With the only contact deleted, the list has no rows at all, not even a separator.
        assertEquals("", Phone.rows());
    }

    @Test
    public void refreshAndAFreshStoreBringBackTheUsersContactsAndProfile() throws Exception {
        Phone.start();
        Phone.registerOnPhone("5550203", "pwc", "Cat");
        // Another phone of the same user adds a contact on the server
        Phone.call("scontacts", "J1\u001een-US\u001e+15550203\u001epwc\u001e0\u001e1\u001e\u001e"
                + "7\u001f1\u001f-9\u001f0\u001fDan\u001fDoe\u001f\u001f+15559999" + new String(new char[21]).replace((char) 0, (char) 31) + "\u001e\u001e");
        Phone.select("Contacts");
        contacts();
        // Dan Doe reaches this phone only through Refresh, since the server call above goes around
        // the app.
        Phone.press("Refresh");
        contacts();
        Phone.focus("Dan Doe");
        // Exits and logs in again, so both the contact and the profile nickname must come back
        // after a new login.
        Phone.exit();

        Phone.start();
        Phone.logInOnPhone("5550203", "pwc");
        Phone.waitFor(Berg.appName);
        Phone.select("Contacts");
        Phone.focus("Dan Doe");
        Phone.press("Back");
        Phone.waitFor(Berg.appName);
        Phone.menu("My personal info", "My Profile");
        Phone.waitFor("My Profile");
        // The profile form text joins label and value with no space, giving NicknameCat.
        assertThat(Phone.text(), containsString("NicknameCat"));
    }

    @Test
    public void newContactAfterACancelledBuddyIsAContact() throws Exception {
        Phone.start();
        Phone.registerOnPhone("5550206", "pwf", "Fay");
        Phone.select("Instant Messages");
        Phone.waitFor("IM - Buddies");
        Phone.press("Add a buddy");
        Phone.waitFor("Add your buddies");
        // The buddy form is left by Cancel; the test then checks that Contacts New still opens the
        // contact form.
        Phone.press("Cancel");
        Phone.waitFor("IM - Buddies");
        Phone.press("Back");
        Phone.waitFor(Berg.appName);
        Phone.select("Contacts");
        contacts();
        Phone.press("New");
        Phone.waitFor("Define new contact");
    }

    @Test
    public void searchesMyContactsAndAnybody() throws Exception {
        Phone.register("+15550205", "pwe", "Evangeline");
        Phone.start();
        Phone.registerOnPhone("5550204", "pwd", "Dov");
        Phone.select("Contacts");
        contacts();
        Phone.press("New");
        Phone.waitFor("Define new contact");
        Phone.type("First name", "Fern");
        Phone.type("Nickname", "Fernie");
        Phone.press("Save");
        contacts();

        Phone.press("Search");
        Phone.select("My Contacts");
        Phone.waitFor("Search in contacts");
        // ER has two letters, below the three the search needs, so the alert comes before any
        // search is made.
        Phone.type("First name (min 3 letters)", "ER");
        Phone.press("Search");
        Phone.expectAlert("Please complete at least one field with three or more characters.");
        // ern matches inside Fern, and the result row shows the nickname Fernie.
        Phone.type("First name (min 3 letters)", "ern");
        Phone.press("Search");
        Phone.waitFor("Contacts");
        Phone.select("Fernie");
        Phone.waitFor("Show contacts");
        assertThat(Phone.text(), containsString("First name:  Fern"));
        // The three Backs leave the contact, the results and the search form, returning to the
        // choice of where to search.
        Phone.press("Back");
        Phone.press("Back");
        Phone.press("Back");

        Phone.waitFor("Search a contact");
        Phone.select("From anybody");
        Phone.waitFor("Search from anybody");
        // vangel finds Evangeline from a piece in the middle of the nickname.
        Phone.type("Nickname (min 3 letters)", "vangel");
        Phone.press("Search");
        Phone.waitFor("Contacts");
        Phone.select("Evangeline");
        Phone.waitFor("Show contacts");
        assertThat(Phone.text(), containsString("Mobile phone:  +15550205"));
        Phone.press("Back");
        Phone.press("Back");
        Phone.waitFor("Search from anybody");
        // A nickname that no user has ends in the Nothing found alert.
        Phone.type("Nickname (min 3 letters)", "Nobody");
        Phone.press("Search");
        Phone.expectAlert("Nothing found");
    }
}
