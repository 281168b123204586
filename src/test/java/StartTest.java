/*
 * Checks that a first start on the in-memory store shows the two account rows and offers Exit,
 * then ends the MIDlet after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    @Test
    public void startsOnTheAccountChoice() throws Exception {
        Phone.start();
        Phone.waitFor(Berg.appName);
        assertEquals("New Berggi User|Existing Berggi User|", Phone.rows());
        assertTrue(Phone.commands().contains("Exit"));
    }
}
