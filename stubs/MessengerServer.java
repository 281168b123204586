/*
 * Stand-in for the app's server, which can't be had: a small working replacement that speaks
 * the protocol of the app's MailSyncClient and NetworkRequest (HTTP POST to /MsgSuite4/<call>)
 * and computes every answer from its own in-memory state: users, their contacts with a version
 * behind the sync key, their mailboxes, diverts, the alert companions and each user's last call.
 * It does not send real mail or texts.
 *
 * Run: java stubs/MessengerServer.java <port> [data file]
 * The data file (stubs/messenger-data.txt) lists the alert companions, the mail domains whose
 * settings the server knows, and messages waiting for a phone until that user registers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessengerServer {
    static final String RS = "\u001e", US = "\u001f";
    static final String DOMAIN = "messenger.example";
    static final long ONLINE_MILLIS = 10 * 60 * 1000L;

    static class Message {
        int key;
        String type, from, subject, body, account = "", senderAddress = "", fromAccount = "";
        int flags, status;
        List<String> to = new ArrayList<String>(), cc = new ArrayList<String>();
        long date = System.currentTimeMillis() / 1000;
    }

    static class Contact {
        String[] cols = new String[29];
        int version;
    }

    static class User {
        String phone, password, nickname;
        long lastCall;
        int version, imAck;
        Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        Map<String, Integer> removed = new LinkedHashMap<String, Integer>();
        List<Message> mailbox = new ArrayList<Message>();
        Map<String, String> diverts = new LinkedHashMap<String, String>();
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<String[]> companions = new ArrayList<String[]>();
    private final Set<String> mailHosts = new HashSet<String>();
    private final List<String[]> waiting = new ArrayList<String[]>();
    private int nextKey = 1000, nextDivertId = 1;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        MessengerServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Messenger stand-in server on 127.0.0.1:" + server.port());
    }

    public static MessengerServer start(int port, String dataFile) throws IOException {
        MessengerServer server = new MessengerServer();
        if (dataFile != null) server.load(dataFile);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/MsgSuite4/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f[0].equals("companion")) companions.add(new String[] {f[1], f[2], f[3]});
            else if (f[0].equals("mailhost")) mailHosts.add(f[1].toLowerCase());
            else if (f[0].equals("message")) waiting.add(f);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/MsgSuite4/".length());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            try {
                answer = call.equals("search") || call.equals("syncmail") || call.equals("presence")
                        ? lineCall(call, body.split("\n", -1)) : recordCall(call, body.split(RS, -1));
            } catch (RuntimeException e) {
                answer = "ERROR\t-1\t" + e;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    private User login(String phone, String password) {
        User user = users.get(phone);
        if (user == null || !user.password.equals(password)) return null;
        user.lastCall = System.currentTimeMillis();
        return user;
    }

    // ---- Line calls ----

    private String lineCall(String call, String[] lines) {
        User user = login(lines[1], lines[2]);
        if (user == null) return "ERROR\t-2\tWrong phone or password\n";
        if (call.equals("search")) return search(lines);
        if (call.equals("presence")) return presence(user);
        String[] command = lines[3].split("\t", -1);
        if (command[0].equals("receive_st2")) return receive(user, lines, Integer.parseInt(command[1]));
        if (command[0].equals("recv_full_msg")) {
            StringBuilder out = new StringBuilder("OK\n").append(nicknameOf(user)).append('\n');
            Message m = find(user, lines[4]);
            if (m != null) writeMessage(out, m, Integer.MAX_VALUE);
            return out.append("END\n").toString();
        }
        if (command[0].equals("send")) return send(user, lines);
        if (command[0].equals("recv_recipients")) {
            Message m = find(user, lines[4]);
            if (m == null) return "OK\n\n\n";
            return "OK\n" + String.join("\t", m.to) + "\n" + String.join("\t", m.cc) + "\n";
        }
        return "ERROR\t-1\tUnknown call\n";
    }

    private String search(String[] lines) {
        StringBuilder out = new StringBuilder("OK\n");
        for (User u : users.values()) {
            String[] names = {col(u, 4), col(u, 5), nicknameOf(u)};
            boolean match = true;
            for (int i = 0; i < 3; i++) {
                String wanted = lines[6 + i].trim().toLowerCase();
                if (wanted.length() > 0 && names[i].toLowerCase().indexOf(wanted) == -1) match = false;
            }
            if (match) out.append(u.phone.substring(1)).append('\t').append(names[0]).append('\t')
                    .append(names[1]).append('\t').append(names[2]).append('\t').append(u.phone).append('\n');
        }
        return out.length() == 3 ? "OK\nNOT FOUND\n" : out.append('\n').toString();
    }

    private String presence(User user) {
        StringBuilder out = new StringBuilder("OK\n");
        Set<String> listed = new HashSet<String>();
        for (Contact c : user.contacts.values()) {
            User buddy = users.get(c.cols[3]);
            if (buddy == null || buddy == user || !listed.add(buddy.phone)) continue;
            boolean online = System.currentTimeMillis() - buddy.lastCall < ONLINE_MILLIS;
            out.append(buddy.phone).append("\t\t").append(online ? "1" : "0").append('\t')
                    .append(c.cols[6]).append('\t').append(nicknameOf(buddy)).append('\n');
        }
        for (String[] companion : companions) {
            if (companion[1].equals("1")) out.append(companion[0]).append("\t\t1\t").append(companion[2]).append("\t\n");
        }
        return out.append("END\n").toString();
    }

    private String receive(User user, String[] lines, int fetchCount) {
        int maxBody = Integer.parseInt(lines[5].split("\t")[0]);
        StringBuilder out = new StringBuilder("OK\n");
        if ((fetchCount & 32) != 0) out.append(String.join("\t", user.diverts.values())).append('\n');
        if ((fetchCount & 8) != 0) out.append(nicknameOf(user)).append('\n');
        Set<Integer> held = new HashSet<Integer>();
        for (int i = 6; i < lines.length && lines[i].length() > 0; i++) {
            String[] action = lines[i].split("\t", -1);
            int key = Integer.parseInt(action[2]);
            if (action[1].equals("4")) {
                if (action[0].equals("2")) user.imAck = Math.max(user.imAck, key);
                continue;
            }
            held.add(key);
            Message m = find(user, action[2]);
            if (action[0].equals("2") || m == null) {
                if (m != null) user.mailbox.remove(m);
                out.append("2\t").append(action[1]).append('\t').append(key).append('\n');
            } else if (action[0].equals("0")) {
                m.flags = Integer.parseInt(action[3]);
                out.append("0\t").append(action[1]).append('\t').append(key).append('\t').append(m.flags).append('\n');
            }
        }
        for (Message m : user.mailbox) {
            boolean im = m.type.equals("4");
            if (im ? (fetchCount & 2) != 0 && m.key > user.imAck : (fetchCount & 1) != 0 && !held.contains(m.key)) {
                writeMessage(out, m, maxBody);
            }
        }
        return out.append("END\n").toString();
    }

    private void writeMessage(StringBuilder out, Message m, int maxBody) {
        boolean partial = m.body.length() > maxBody;
        User sender = users.get(m.from);
        out.append("1\t").append(m.type).append('\t').append(m.key).append('\t').append(m.flags)
                .append('\t').append(partial ? "1" : "0").append('\n');
        out.append("1536\t").append(m.from).append("\t1026\t").append(sender == null ? "" : nicknameOf(sender))
                .append("\t1024\t").append(sender == null ? "" : col(sender, 4))
                .append("\t1025\t").append(sender == null ? "" : col(sender, 5))
                .append("\t1851\t").append(sender == null ? "" : sender.phone)
                .append("\t1040\t").append(sender == null ? "" : col(sender, 10))
                .append("\t1056\t").append(m.senderAddress).append("\t1057\t").append(m.account)
                .append("\t1537\t").append(m.date).append("\t1543\t").append(Math.max(0, m.to.size() + m.cc.size() - 1))
                .append("\t1540\t").append(m.fromAccount).append("\t1850\t").append(m.status)
                .append("\t1853\t").append(m.senderAddress.length() > 0 ? m.senderAddress : m.from).append('\n');
        out.append(m.subject.length() > 0 ? m.subject + "\n" : "").append(".\n");
        String body = partial ? m.body.substring(0, maxBody) : m.body;
        out.append(body.length() > 0 ? body + "\n" : "").append(".\n");
    }

    private String send(User user, String[] lines) {
        String[] from = lines[4].split("\t", -1);
        String kind = lines[5];
        String[] recipients = lines[6].split("\t", -1);
        int i = 8;
        StringBuilder subject = new StringBuilder(), body = new StringBuilder();
        for (; i < lines.length && !lines[i].equals("."); i++) subject.append(subject.length() > 0 ? "\n" : "").append(lines[i]);
        for (i++; i < lines.length && !lines[i].equals("."); i++) body.append(body.length() > 0 ? "\n" : "").append(lines[i]);

        Message m = new Message();
        m.type = kind.equals("11") ? "2" : kind;
        m.from = user.phone;
        m.subject = subject.toString();
        m.body = body.toString();
        if (kind.equals("1") || kind.equals("4")) {
            deliver(m, users.get(recipients[0]), "");
            return "OK\n";
        }
        if (kind.equals("11")) {
            for (int r = 0; r + 1 < recipients.length; r += 2) (recipients[r].equals("6") ? m.cc : m.to).add(recipients[r + 1]);
        } else {
            m.to.add(recipients[1]);
        }
        m.fromAccount = from.length > 1 ? from[1] : "";
        m.senderAddress = m.fromAccount.length() > 0 ? m.fromAccount : addressOf(user);
        List<String> all = new ArrayList<String>(m.to);
        all.addAll(m.cc);
        for (String address : all) {
            for (User u : users.values()) {
                if (address.equalsIgnoreCase(addressOf(u))) deliver(m, u, "");
                for (String divert : u.diverts.values()) if (address.equalsIgnoreCase(divert)) deliver(m, u, divert);
            }
        }
        return "OK\n";
    }

    private void deliver(Message original, User to, String account) {
        if (to == null) return;
        Message m = new Message();
        m.type = original.type;
        m.from = original.from;
        m.subject = original.subject;
        m.body = original.body;
        m.to = original.to;
        m.cc = original.cc;
        m.senderAddress = original.senderAddress;
        m.fromAccount = original.fromAccount;
        m.account = account;
        m.key = nextKey++;
        to.mailbox.add(m);
    }

    private static Message find(User user, String key) {
        for (Message m : user.mailbox) if (String.valueOf(m.key).equals(key)) return m;
        return null;
    }

    // ---- RS calls ----

    private String recordCall(String call, String[] f) {
        if (call.equals("snewuserBerg")) return newUser(f);
        User user = login(f[2], f[3]);
        if (user == null) return "ERROR" + US + "-2" + US + "Wrong phone or password";
        if (call.equals("scontacts")) return contacts(user, f);
        if (call.equals("sdivertslist")) {
            StringBuilder out = new StringBuilder("OK" + RS);
            for (Map.Entry<String, String> d : user.diverts.entrySet()) out.append(d.getKey()).append(US).append(d.getValue()).append(RS);
            return out.toString();
        }
        if (call.equals("sdeletedivert")) {
            user.diverts.remove(f[4]);
            return "OK" + RS;
        }
        if (call.equals("snewdivertauto")) {
            String email = f[4].trim().toLowerCase();
            String error = divertError(email);
            if (error != null) return "OK" + RS + "0" + RS + error + RS + "0" + RS;
            if (!mailHosts.contains(email.substring(email.indexOf('@') + 1))) {
                return "OK" + RS + "0" + RS + "The settings of this mail server are unknown: please enter them." + RS + "1" + RS;
            }
            return "OK" + RS + "1" + RS + addDivert(user, email) + RS;
        }
        if (call.equals("snewdivertfull")) {
            String email = f[4].trim().toLowerCase();
            String error = divertError(email);
            if (error == null && !f[6].matches("pop3s?|imap4s?")) error = "Unknown protocol";
            if (error == null && !f[7].matches("[0-9]{1,5}")) error = "Invalid port";
            if (error == null && (f[8].trim().length() == 0 || f[9].trim().length() == 0)) error = "Server and user are required";
            if (error != null) return "OK" + RS + "0" + RS + error + RS;
            return "OK" + RS + "1" + RS + addDivert(user, email) + RS;
        }
        if (call.equals("companionList")) {
            StringBuilder out = new StringBuilder("OK" + RS);
            for (String[] c : companions) out.append(c[0]).append(US).append(c[1]).append(US).append(c[2]).append(RS);
            return out.toString();
        }
        return "ERROR" + US + "-1" + US + "Unknown call";
    }

    private String newUser(String[] f) {
        String phone = f[3].trim().indexOf('+') != -1 ? f[3].trim() : f[2].trim() + f[3].trim();
        if (users.containsKey(phone)) return "ERROR" + US + "1" + US + "This phone number is already registered.";
        User user = new User();
        user.phone = phone;
        user.password = f[4];
        user.nickname = f[5];
        user.lastCall = System.currentTimeMillis();
        users.put(phone, user);
        for (Iterator<String[]> it = waiting.iterator(); it.hasNext(); ) {
            String[] w = it.next();
            if (!w[1].equals(phone)) continue;
            Message m = new Message();
            m.type = w[2];
            m.from = w[3];
            m.subject = w[4];
            m.body = w[5];
            deliver(m, user, "");
            it.remove();
        }
        return "OK" + RS;
    }

    private String contacts(User user, String[] f) {
        int syncKey = Integer.parseInt(f[4]);
        Set<String> sent = new HashSet<String>(), dropped = new HashSet<String>();
        for (String key : f[6].split(",")) {
            if (key.length() == 0 || user.contacts.remove(key) == null) continue;
            user.removed.put(key, ++user.version);
            dropped.add(key);
        }
        StringBuilder confirmations = new StringBuilder();
        List<Contact> conflicts = new ArrayList<Contact>();
        for (int i = 7; i < f.length && f[i].length() > 0; i++) {
            String[] row = f[i].split(US, -1);
            String key = row[2];
            Contact c = user.contacts.get(key);
            if (c != null && c.version > syncKey) {
                conflicts.add(c); // changed on the server since this phone's sync key: the server's row wins
            } else {
                if (key.startsWith("-")) key = String.valueOf(nextKey++);
                if (c == null) c = new Contact();
                for (int col = 3; col < 29; col++) c.cols[col] = col < row.length ? row[col] : "";
                c.cols[2] = key;
                User registered = users.get(c.cols[7].trim());
                c.cols[3] = registered == null ? "0" : registered.phone;
                c.version = ++user.version;
                user.contacts.put(key, c);
                user.removed.remove(key);
                sent.add(key);
            }
            if (confirmations.length() > 0) confirmations.append(',');
            confirmations.append(row[0]).append(',').append(key).append(',').append(c.cols[3]);
        }
        StringBuilder out = new StringBuilder("OK").append(RS).append(user.version).append(RS);
        StringBuilder removed = new StringBuilder();
        for (Map.Entry<String, Integer> r : user.removed.entrySet()) {
            if (r.getValue() > syncKey && !dropped.contains(r.getKey())) removed.append(removed.length() > 0 ? "," : "").append(r.getKey());
        }
        out.append(removed).append(RS).append(confirmations).append(RS);
        for (Contact c : user.contacts.values()) {
            if (c.version <= syncKey && !conflicts.contains(c) || sent.contains(c.cols[2])) continue;
            for (int col = 2; col < 29; col++) out.append(col > 2 ? US : "").append(c.cols[col] == null ? "" : c.cols[col]);
            out.append(RS);
        }
        return out.toString();
    }

    private String divertError(String email) {
        if (email.indexOf('@') < 1 || email.indexOf('.', email.indexOf('@')) == -1) return "Invalid email address";
        for (User u : users.values()) if (u.diverts.containsValue(email)) return "This email account is already diverted.";
        return null;
    }

    private String addDivert(User user, String email) {
        String id = String.valueOf(nextDivertId++);
        user.diverts.put(id, email);
        return id;
    }

    private static String col(User user, int column) {
        Contact profile = user.contacts.get("0");
        return profile == null || profile.cols[column] == null ? "" : profile.cols[column];
    }

    private static String nicknameOf(User user) {
        return col(user, 6).length() > 0 ? col(user, 6) : user.nickname;
    }

    private static String addressOf(User user) {
        return user.phone.substring(1) + "@" + DOMAIN;
    }
}
