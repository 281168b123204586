import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator in-process, as a user would: it selects list rows,
 * fills form fields and fires the screens' commands through Berg.controller, against the
 * stand-in server on this machine.
 */
public class Phone {
    static MessengerServer server;
    static final long WAIT = 15000;
    private static boolean started;

    static MessengerServer server() throws Exception {
        if (server == null) server = MessengerServer.start(0, "stubs/messenger-data.txt");
        return server;
    }

    /** Starts the MIDlet with a JAD naming the stand-in server and the given extra lines. */
    static void startOn(String rms, String... jadLines) throws Exception {
        // Port 0 lets the system pick a free port, so the JAD must carry the port the server
        // really bound.
        String host = "127.0.0.1:" + server().port();
        StringBuilder jad = new StringBuilder("MIDlet-1: Chatter, /icons/I.png, Berg\nMIDlet-Name: Chatter\n"
                + "MIDlet-Vendor: Chatter\nMIDlet-Version: 1.0.0\nServerHost: " + host + "\n");
        for (String line : jadLines) {
            // A given ServerHost line replaces the default one. The cut at the default line also
            // drops any extra lines appended before it, so a ServerHost line goes first.
            if (line.startsWith("ServerHost")) jad.setLength(jad.indexOf("ServerHost"));
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("chatter", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        // Every start after the first in this JVM resets the statics first, as a new VM would have
        // them.
        if (started) freshVm();
        started = true;
        // With the system class loader, the MIDlet sets the same Berg and AppConfig statics this
        // class reads.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "Berg", "--propertiesjad", file.getPath()});
        // Does not fail on timeout; the first waitFor after it reports the screen that is missing.
        long end = System.currentTimeMillis() + WAIT;
        while ((Berg.midlet == null || Berg.currentScreen == null) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** A phone starts each MIDlet in a fresh VM: put the statics back as a new VM has them. */
    private static void freshVm() throws Exception {
        // Puts back the values captured when Phone was first used, which is before any MIDlet
        // start.
        for (java.util.Map.Entry<java.lang.reflect.Field, Object> initial : APP_CONFIG.entrySet()) initial.getKey().set(null, initial.getValue());
        AppConfig.clearCache();
        Berg.currentScreen = null; // Berg's statics need the emulator's device: touched only after a start
        Berg.appName = "Chatter";
    }

    private static final java.util.Map<java.lang.reflect.Field, Object> APP_CONFIG = new java.util.HashMap<java.lang.reflect.Field, Object>();

    static {
        for (java.lang.reflect.Field field : AppConfig.class.getDeclaredFields()) {
            // Only non-Vector statics are captured and restored; Vector statics are left as they
            // are.
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getType() == java.util.Vector.class) continue;
            field.setAccessible(true);
            try {
                APP_CONFIG.put(field, field.get(null));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void start(String... jadLines) throws Exception {
        startOn("memory", jadLines);
    }

    /** Ends the MIDlet as its Exit command does, so its polling stops. */
    static void exit() {
        // Does nothing when no MIDlet runs, so an @After also works for a test that failed before
        // its start.
        if (!started || Berg.midlet == null || Berg.controller == null) return;
        // Lets running requests finish so that Exit does not race them.
        settle();
        Berg.controller.commandAction(Berg.exitCommand, screen());
    }

    static Displayable screen() {
        return (Displayable) Berg.currentScreen;
    }

    /** Waits until the screen with this title is current and the background work is done. */
    static Displayable waitFor(String title) {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            if (Berg.currentScreen != null && title.equals(screen().getTitle()) && !busy()) {
                settle();
                // The title is checked again because the background work that settle waits for may
                // have switched the screen.
                if (title.equals(screen().getTitle())) return screen();
            }
            MessengerController.sleep(20);
        }
        fail("expected screen '" + title + "' but was '" + (Berg.currentScreen == null ? null : screen().getTitle()) + "'");
        return null;
    }

    /** Waits until the list with this title shows a row that starts with the label. */
    static void waitForRow(String title, String label) {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            // rows() ends every row with '|', so the leading '|' matches the label only at a row
            // start. Example: "|Inbox|Contacts|" holds "|Con".
            if (waitFor(title) instanceof List && ("|" + rows()).indexOf("|" + label) != -1) return;
            MessengerController.sleep(50);
        }
        fail("no row '" + label + "' in " + rows());
    }

    /** Waits until the form with this title shows the text. */
    static void waitForText(String title, String part) {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            if (text(waitFor(title)).indexOf(part) != -1) return;
            MessengerController.sleep(50);
        }
        fail("no '" + part + "' in " + text());
    }

    /** Waits until the polling thread idles and no request runs. */
    static void settle() {
        int idle = 0;
        long end = System.currentTimeMillis() + WAIT;
        // Settled means 7 idle samples in a row, 50 ms apart, about 350 ms of quiet. On timeout it
        // returns without failing.
        while (idle < 7 && System.currentTimeMillis() < end) {
            idle = busy() ? 0 : idle + 1;
            MessengerController.sleep(50);
        }
    }

    private static boolean busy() {
        // Any thread with a RequestWorker or DeleteWorker frame counts as busy. PollWorker counts
        // as idle only while it sits in MessengerController.sleep called straight from frame 2.
        // Changing the call depth of that sleep changes this test.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                String frame = stack[i].getClassName();
                if (frame.equals("MessengerController$RequestWorker") || frame.equals("MessengerController$DeleteWorker")) return true;
                if (frame.equals("MessengerController$PollWorker")) {
                    boolean idleWait = i == 2 && stack[1].getMethodName().equals("sleep") && stack[1].getClassName().equals("MessengerController");
                    if (!idleWait) return true;
                }
            }
        }
        return false;
    }

    static void fire(Command command) {
        Berg.controller.commandAction(command, screen());
    }

    /** The labels of the commands the screen offers. */
    static java.util.List<String> commands() {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        for (Object command : commandsOf(screen())) labels.add(((Command) command).getLabel().trim());
        return labels;
    }

    private static java.util.Vector<?> commandsOf(Displayable screen) {
        try {
            // getCommands is not public MIDP API; it is read by reflection from the Displayable on
            // the classpath.
            java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (java.util.Vector<?>) getCommands.invoke(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Fires the command with this label that the screen offers, as its soft key does. */
    static void press(String label) {
        for (Object command : commandsOf(screen())) {
            // Labels are compared trimmed, as commands() lists them. The first match wins.
            if (((Command) command).getLabel().trim().equals(label)) {
                fire((Command) command);
                return;
            }
        }
        fail("no command '" + label + "' on '" + screen().getTitle() + "': " + commands());
    }

    /** Selects the first row that starts with the label, as the phone's select key does. */
    static void select(String label) {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(label)) {
                // The row must be selected before SELECT_COMMAND is fired, since the controller
                // reads the list's selection.
                list.setSelectedIndex(i, true);
                fire(List.SELECT_COMMAND);
                return;
            }
        }
        fail("no row '" + label + "' in " + rows());
    }

    /** Focuses a row without selecting it, for the list's other commands. */
    static void focus(String label) {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(label)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no row '" + label + "' in " + rows());
    }

    static String rows() {
        List list = (List) screen();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.size(); i++) rows.append(list.getString(i)).append('|');
        return rows.toString();
    }

    static void type(String label, String text) {
        if (screen() instanceof TextBox) {
            ((TextBox) screen()).setString(text);
            return;
        }
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && label.equals(item.getLabel())) {
                ((TextField) item).setString(text);
                return;
            }
        }
        fail("no field '" + label + "'");
    }

    static void check(String label, boolean on) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            // A ChoiceGroup is found by the text of its first choice, not by its label, and only
            // that choice is set.
            if (form.get(i) instanceof ChoiceGroup && ((ChoiceGroup) form.get(i)).getString(0).equals(label)) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(0, on);
                return;
            }
        }
        fail("no choice '" + label + "'");
    }

    /** The text the form shows, its items' labels and texts joined. */
    static String text() {
        return text(screen());
    }

    private static String text(Displayable screen) {
        if (screen instanceof TextBox) return ((TextBox) screen).getString();
        // Any other screen than a TextBox or a Form throws ClassCastException here.
        Form form = (Form) screen;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // One line per item: the label and the value are joined with no separator, so a
            // searched part may span both.
            if (item.getLabel() != null) text.append(item.getLabel());
            if (item instanceof StringItem) text.append(((StringItem) item).getText());
            if (item instanceof TextField) text.append(((TextField) item).getString());
            text.append('\n');
        }
        return text.toString();
    }

    /** Waits for an alert over the screen and returns its text. */
    static String alert() {
        return alert(null);
    }

    /** Waits for an alert with this text (any text if null) and returns the last alert text seen. */
    private static String alert(String text) {
        String last = null;
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            // The alert is read from the display, because screen() gives Berg.currentScreen, the
            // screen under the alert.
            Displayable shown = Display.getDisplay(Berg.midlet).getCurrent();
            if (shown instanceof Alert && !busy()) {
                last = ((Alert) shown).getString();
                if (text == null || text.equals(last)) return last;
            }
            MessengerController.sleep(20);
        }
        // Fails only if no alert came at all. An alert with another text is returned, so
        // expectAlert's assertEquals shows what was seen.
        if (last == null) fail("no alert over '" + screen().getTitle() + "': " + (screen() instanceof List ? rows() : text()));
        return last;
    }

    /** Waits for an alert with this text, so that an alert still up from before is not read. */
    static void expectAlert(String text) {
        assertEquals(text, alert(text));
    }

    // ---- The other side: a second phone played through the server's own calls ----

    static String call(String call, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + "/MsgSuite4/" + call).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        // "\\A" makes the whole response one token; an empty response gives "".
        Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** A server on this machine that answers every call with these raw bytes and hangs up. */
    static int answering(final String reply) throws Exception {
        // The reply is written raw, so it must carry its own HTTP status line and headers.
        final java.net.ServerSocket socket = new java.net.ServerSocket(0);
        Thread answers = new Thread() {
            public void run() {
                try {
                    while (true) {
                        java.net.Socket call = socket.accept();
                        java.io.DataInputStream in = new java.io.DataInputStream(call.getInputStream());
                        String head = "";
                        while (!head.endsWith("\r\n\r\n")) head += (char) in.read();
                        java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                        // The request body is read before answering, so the client has finished
                        // sending before the reply and hang-up.
                        if (length.find()) in.readFully(new byte[Integer.parseInt(length.group(1))]);
                        call.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                        call.close();
                    }
                } catch (Exception e) {
                }
            }
        };
        // Daemon thread: the socket is never closed, and this thread must not keep the JVM alive.
        answers.setDaemon(true);
        answers.start();
        return socket.getLocalPort();
    }

    static void register(String phone, String password, String nickname) throws Exception {
        call("snewuserBerg", "J1\u001een-US\u001e\u001e" + phone + "\u001e" + password + "\u001e" + nickname + "\u001e\u001e");
    }

    /** Sends a message of the given kind (1 text, 2 email, 4 IM) from a user to a recipient. */
    static void send(String phone, String password, String kind, String to, String subject, String body) throws Exception {
        String recipients = kind.equals("2") ? "-1\t" + to : to + "\t-1";
        // Subject and body each end with a line holding only ".".
        call("syncmail", "1.0\n" + phone + "\n" + password + "\nsend\n0\n" + kind + "\n" + recipients + "\n\n"
                + subject + "\n.\n" + body + "\n.\n\n\n");
    }

    // ---- Journeys the tests share ----

    static void registerOnPhone(String phone, String password, String nickname) {
        waitFor(Berg.appName);
        select("New");
        type("Your phone number (e.g. 7137900000):", phone);
        type("Create your password (min 3 letters):", password);
        type("Create your nickname (min 3 letters):", nickname);
        press("Continue");
        waitFor(Berg.appName);
        press("Continue");
        waitFor(Berg.appName);
    }

    static void logInOnPhone(String phone, String password) {
        waitFor(Berg.appName);
        select("Existing");
        type("Phone (e.g.7137900000):", phone);
        type("Password (min 3 letters):", password);
        // Does not wait for the result; the caller waits for the screen it expects.
        press("Continue");
    }

    /** From the main menu, adds a contact and comes back. */
    static void addContact(String first, String mobile, String email) {
        waitFor(Berg.appName);
        select("Contacts");
        waitFor("Contacts");
        press("New");
        waitFor("Define new contact");
        type("First name", first);
        type("Mobile phone", mobile);
        type("Email", email);
        press("Save");
        waitFor("Contacts");
        press("Back");
        waitFor(Berg.appName);
    }

    /** From the main menu, opens an entry of a menu list. */
    static void menu(String... path) {
        // Each row is selected on whatever list is current at that moment, with no wait between
        // the steps.
        for (String row : path) select(row);
    }
}
