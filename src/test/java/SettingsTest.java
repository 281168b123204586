/*
 * Runs the real MIDlet through Phone on the file-backed record store, so that what one start saves
 * is read back by the next. A temporary directory is set as user.home once for the class, before
 * any start. Each test begins by deleting that home's MicroEmulator folder and ends by exiting the
 * MIDlet. Each test starts twice in a row on the same store and checks what the second start
 * shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Exit and the next start on the same store; the settings rules the jobs rest on. */
public class SettingsTest {
    private static File home;

    @BeforeClass
    public static void home() throws Exception {
        // MicroEmulator keeps a file store under the user's home: this JVM gets its own
        home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @Before
    public void emptyStore() throws Exception {
        // rm -rf exits 0 even when the folder is absent, so the assert holds on the first test
        // too; this relies on an rm command being on the PATH.
        Process wipe = new ProcessBuilder("rm", "-rf", new File(home, ".microemulator").getPath()).start();
        assertEquals(0, wipe.waitFor());
    }

    @After
    public void tearDown() {
        Phone.exit();
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartOpensTheMainMenuWithThem() throws Exception {
        // "file" rather than Phone.start's "memory" is what lets the settings outlive this run and
        // reach the second startOn.
        Phone.startOn("file");
        Phone.registerOnPhone("5550601", "pwa", "Sam");
        Phone.menu("My personal info", "Other Options Setup");
        Phone.type("IMs - Seconds between each refresh", "1");
        Phone.type("Messages - Minutes between each refresh", "7");
        Phone.press("Save");
        Phone.press("Back");
        Phone.waitFor(Berg.appName);
        Phone.press("Exit");
        assertNull(Berg.midlet);

        Phone.startOn("file");
        Phone.waitFor(Berg.appName);
        assertEquals("Inbox|Alert Companion|Text Messages|Emails|Instant Messages|Contacts|My personal info|", Phone.rows());
        // The number typed as 5550601 comes back with a +1 prefix.
        assertEquals("+15550601", AppConfig.userPhone);
        assertEquals("pwa", AppConfig.userPassword);
        assertEquals("Sam", AppConfig.nickname);
        assertEquals("1", AppConfig.pollSeconds);
        // The test expects 2000 ms from a one-second setting, not 1000.
        assertEquals(2000L, AppConfig.pollIntervalMs);
        // Seven minutes gives 7 × 60 × 1000 = 420000 ms.
        assertEquals(420000L, AppConfig.refreshIntervalMs);
    }

    @Test
    public void aStoreOfAnotherVersionIsWipedToTheDefaults() throws Exception {
        Phone.startOn("file");
        Phone.registerOnPhone("5550602", "pwa", "Old");
        Phone.exit();
        // Another version of the app left its settings
        RecordTable config = RecordTable.createConfigTable();
        config.upsertEntry("4", "3.7");
        config.closeStore();

        Phone.startOn("file");
        Phone.waitFor(Berg.appName);
        assertEquals("New Berggi User|Existing Berggi User|", Phone.rows());
        assertEquals("+1", AppConfig.userPhone);
        // After the wipe, exactly one record store, CNF2, is left.
        assertEquals("[CNF2]", java.util.Arrays.toString(javax.microedition.rms.RecordStore.listRecordStores()));
    }
}
