/*
 * Stand-in for the chat gateway server, which can't be had here.
 *
 * Serves the client's binary socket protocol and its HTTP mode on one loopback port, keeping
 * accounts, contacts, rooms and the rest in memory.
 *
 *   java -cp target/classes gateway.Gateway PORT name:password[:mobile[:balance]][:inactive] ...
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Gateway implements Closeable {

    static final int OFFLINE = 99;
    static final int PAGE_SIZE = 10;
    static final int ROOM_MAX = 25;
    static final int SMS_COST = 10;
    static final int CALL_RATE = 25;
    static final int VOUCHER_VALUE = 1000;
    static final long IDLE_MS = 180000;

    // IM networks, indexed 0 = MSN, 1 = AIM, 2 = Yahoo!
    static final String[] IM_NAME = {"MSN", "AIM", "Yahoo!"};
    static final int[] IM_NET = {2, 3, 4};
    static final int[] IM_STATE_KEY = {6, 7, 8};
    static final int[] IM_USER_KEY = {15, 21, 18};
    static final int[] IM_PASS_KEY = {16, 22, 19};
    static final int[] IM_CONTACT_KEY = {14, 16, 18};
    static final int[] IM_PRESENCE_KEY = {3, 4, 5};
    static final int[] IM_MSG_TYPE = {4, 5, 6};

    static final Map<Integer, String> HELP = new HashMap<>();
    static {
        HELP.put(1, "Search Room: enter part of a room name to find chat rooms whose names contain it.");
        HELP.put(2, "Create Room: enter a name for the new chat room. You become its administrator.");
        HELP.put(3, "Credit Card: enter the card number, CVN, expiry date (MMYY), the name on the card and choose an amount.");
        HELP.put(4, "Make Call: enter the number to call. We call you back first, then connect you. Calls cost AUD$0.25 per minute.");
        HELP.put(6, "Voucher: enter the number printed on your recharge voucher to add its value to your balance.");
        HELP.put(16, "Send Money: recharge with a voucher or a credit card, or ask a friend to transfer credit to you.");
        HELP.put(17, "Transfer Credit: enter the username of the recipient and the amount. You are asked to confirm first.");
    }

    private final ServerSocket server;
    private final Thread acceptThread;
    private final Thread reaperThread;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, GroupChat> groupChats = new LinkedHashMap<>();
    private final Map<String, Session> httpSessions = new HashMap<>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new LinkedHashSet<Socket>());
    private volatile boolean billingAccepts;
    private volatile boolean closed;

    public Gateway(int port, String... accountSpecs) throws IOException {
        for (String spec : accountSpecs) {
            Account a = Account.parse(spec);
            if (accounts.containsKey(a.name)) {
                throw new IllegalArgumentException("duplicate account " + a.name);
            }
            accounts.put(a.name, a);
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "gateway-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        reaperThread = new Thread(this::reapLoop, "gateway-reaper");
        reaperThread.setDaemon(true);
        reaperThread.start();
    }

    public static Gateway start(int port, String... accountSpecs) throws IOException {
        return new Gateway(port, accountSpecs);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java gateway.Gateway PORT name:password[:mobile[:balance]][:inactive] ...");
            System.exit(2);
        }
        String[] specs = new String[args.length - 1];
        System.arraycopy(args, 1, specs, 0, specs.length);
        Gateway g = new Gateway(Integer.parseInt(args[0]), specs);
        System.out.println("gateway listening on 127.0.0.1:" + g.getPort() + " with " + specs.length + " account(s)");
        g.acceptThread.join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setBillingAccepts(boolean accepts) {
        billingAccepts = accepts;
    }

    public synchronized String getActivationCode(String user) {
        Account a = accounts.get(lower(user));
        return a == null ? null : a.lastCode;
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                closeQuietly(s);
            }
        }
        reaperThread.interrupt();
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!closed) {
            final Socket sock;
            try {
                sock = server.accept();
            } catch (IOException e) {
                if (closed) {
                    return;
                }
                continue;
            }
            Thread t = new Thread(() -> serveConnection(sock), "gateway-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serveConnection(Socket sock) {
        sockets.add(sock);
        Session session = null;
        try {
            sock.setSoTimeout((int) IDLE_MS);
            sock.setTcpNoDelay(true);
            PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(sock.getInputStream()), 1);
            int first = in.read();
            if (first == 2) {
                session = new Session(sock, sock.getOutputStream(), newPath());
                DataInputStream din = new DataInputStream(in);
                do {
                    serve(session, Msg.readAfterMarker(din));
                    first = din.read();
                } while (first == 2 && !sock.isClosed());
            } else if (first >= 0) {
                in.unread(first);
                serveHttp(sock, in);
            }
        } catch (IOException e) {
            // connection lost or timed out
        } finally {
            closeQuietly(sock);
            sockets.remove(sock);
            if (session != null) {
                synchronized (this) {
                    if (session.account != null) {
                        log("lost", session.account.name, "connection lost, signed out");
                        signOut(session);
                    }
                }
            }
        }
    }

    private void reapLoop() {
        while (!closed) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Iterator<Session> it = httpSessions.values().iterator(); it.hasNext(); ) {
                    Session s = it.next();
                    if (now - s.lastSeen > IDLE_MS) {
                        if (s.account != null) {
                            log("idle", s.account.name, "HTTP session timed out, signed out");
                            signOut(s);
                        }
                        it.remove();
                    }
                }
            }
        }
    }

    private void serveHttp(Socket sock, InputStream in) throws IOException {
        OutputStream out = sock.getOutputStream();
        while (true) {
            String requestLine = readLine(in);
            while (requestLine != null && requestLine.isEmpty()) {
                requestLine = readLine(in);
            }
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("POST"))) {
                out.write(("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, headers);
            String connection = headers.get("connection");
            boolean close = "close".equalsIgnoreCase(connection)
                    || (parts.length > 2 && parts[2].equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(connection));

            byte[] reply = handleHttp(pathOf(parts[1]), body);

            String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
                    + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply);
            out.flush();
            if (close) {
                return;
            }
        }
    }

    private synchronized byte[] handleHttp(String path, byte[] body) {
        List<Msg> requests = new ArrayList<>();
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(body));
            for (int marker = din.read(); marker >= 0; marker = din.read()) {
                if (marker != 2) {
                    throw new IOException("bad marker " + marker);
                }
                requests.add(Msg.readAfterMarker(din));
            }
        } catch (IOException e) {
            log("http", "-", "bad request body on /" + path + ": " + e.getMessage());
            return new Msg(0).s(2, "Bad request.").encode(1);
        }
        Session s = path.isEmpty() ? null : httpSessions.get(path);
        if (!path.isEmpty() && s == null) {
            log("http", "-", "unknown session path /" + path);
            int flags = requests.isEmpty() ? 1 : requests.get(0).flags;
            return new Msg(301).s(1, "Your session has ended. Please sign in again.").encode(flags);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (requests.isEmpty()) {
            if (s != null) {
                s.lastSeen = System.currentTimeMillis();
                drain(s, out);
                if (s.ended) {
                    httpSessions.remove(s.path);
                }
            }
            return out.toByteArray();
        }
        for (Msg q : requests) {
            Session target = s;
            if (target == null) {
                target = new Session(null, null, newPath());
                if (q.type == 200) {
                    httpSessions.put(target.path, target);
                    s = target;
                }
            }
            byte[] b = serve(target, q);
            out.write(b, 0, b.length);
            if (target.ended) {
                httpSessions.remove(target.path);
            }
        }
        return out.toByteArray();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException();
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers
                    }
                    return body.toByteArray();
                }
                copy(in, body, size);
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        if (length != null) {
            copy(in, body, Integer.parseInt(length.trim()));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[n];
        new DataInputStream(in).readFully(buf);
        out.write(buf, 0, n);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                int len = sb.length();
                return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static String pathOf(String target) {
        String p = target;
        int scheme = p.indexOf("://");
        if (scheme >= 0) {
            int slash = p.indexOf('/', scheme + 3);
            p = slash < 0 ? "" : p.substring(slash);
        }
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    // ---------------------------------------------------------------- request handling

    /** Handles one request; socket sessions get the answer written, HTTP sessions get it returned. */
    private synchronized byte[] serve(Session s, Msg q) {
        s.lastFlags = q.flags;
        s.lastSeen = System.currentTimeMillis();
        s.busy = true;
        List<Msg> reply = new ArrayList<>();
        String user = q.type == 200 ? String.valueOf(lower(q.str(5)))
                : s.account != null ? s.account.name : s.loginUser != null ? s.loginUser : "-";
        String result;
        try {
            result = dispatch(s, q, reply);
        } catch (RuntimeException e) {
            reply.clear();
            result = refuse(reply, "The server could not handle this request.") + " (" + e + ")";
        }
        if (reply.isEmpty()) {
            reply.add(new Msg(1));
        }
        log(String.valueOf(q.type), user, result);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Msg m : reply) {
            byte[] b = m.encode(q.flags);
            out.write(b, 0, b.length);
        }
        drain(s, out);
        s.busy = false;
        if (s.socket == null) {
            return out.toByteArray();
        }
        try {
            s.out.write(out.toByteArray());
            s.out.flush();
        } catch (IOException e) {
            closeQuietly(s.socket);
        }
        if (s.ended) {
            closeQuietly(s.socket);
        }
        return null;
    }

    private String dispatch(Session s, Msg q, List<Msg> r) {
        switch (q.type) {
            case 2:
                r.add(new Msg(3));
                return "pong";
            case 7:
                return help(q, r);
            case 200:
                return login(s, q, r);
            case 202:
                return password(s, q, r);
            case 904:
                return forgotDetails(q, r);
            case 300:
                return logout(s, r);
            default:
                break;
        }
        Account a = s.account;
        if (a == null) {
            return refuse(r, "Please sign in first.");
        }
        switch (q.type) {
            case 204: return activate(a, q, r);
            case 205: return resendCode(a, q, r);
            case 206: return imSignIn(s, a, q, r);
            case 302: return imSignOut(s, a, q, r);
            case 400: return contactList(s, a, r);
            case 405: return addContact(a, q, r);
            case 406: return deleteContact(a, q, r);
            case 407: return editContact(a, q, r);
            case 408: return addGroup(a, q, r);
            case 409: return deleteGroup(a, q, r);
            case 410: return renameGroup(a, q, r);
            case 411: return moveContact(a, q, r);
            case 413: return allow(s, a, q, r);
            case 414: return reject(a, q, r);
            case 415: return blockList(a, r);
            case 417: return block(a, q, r);
            case 500: return message(a, q, r);
            case 600: return setPresence(a, q, r);
            case 700: return roomList(q, r);
            case 703: return joinRoom(a, q, r);
            case 704: return leaveRoom(a, q, r);
            case 705: return createRoom(a, q, r);
            case 706: return kick(a, q, r);
            case 707: return roomMembers(q, r);
            case 751: return startGroupChat(a, q, r);
            case 752: return inviteToGroupChat(a, q, r);
            case 753: return leaveGroupChat(a, q, r);
            case 754: return groupChatMembers(a, q, r);
            case 800: return callBack(a, q, r);
            case 900: return invite(a, q, r);
            case 901: r.add(new Msg(902).s(1, "Your balance is AUD$ " + money(a.balance)));
                return "balance " + money(a.balance);
            case 903: return recharge(a, q, r);
            case 905: return imDetails(a, r);
            case 907: return saveImDetails(s, a, q, r);
            case 908: return changePassword(a, q, r);
            case 909: return transfer(a, q, r);
            default:
                r.add(new Msg(1));
                return "unknown type, ok";
        }
    }

    private String help(Msg q, List<Msg> r) {
        int topic = q.num(1, 0);
        String text = HELP.get(topic);
        r.add(new Msg(6).s(1, text != null ? text : "No help is available for this topic."));
        return "help topic " + topic;
    }

    private String login(Session s, Msg q, List<Msg> r) {
        String name = lower(q.str(5));
        Account a = name == null ? null : accounts.get(name);
        if (a == null) {
            return refuse(r, "Invalid username");
        }
        if (s.account != null) {
            signOut(s);
        }
        s.loginUser = name;
        s.challenge = String.valueOf(100000 + random.nextInt(900000));
        r.add(new Msg(201).s(1, s.challenge).s(2, s.path));
        return "challenge " + s.challenge + ", path " + s.path;
    }

    private String password(Session s, Msg q, List<Msg> r) {
        Account a = s.loginUser == null ? null : accounts.get(s.loginUser);
        if (a == null || s.challenge == null) {
            return refuse(r, "Please sign in first.");
        }
        int expected = (s.challenge + a.password.toLowerCase()).hashCode();
        if (q.num(1, 0) != expected) {
            return refuse(r, "Incorrect password");
        }
        s.challenge = null;
        Session old = a.session;
        if (old != null && old != s) {
            send(old, new Msg(301).s(1, "You have signed in from another location."));
            old.account = null;
            old.ended = true;
            a.session = null;
            leaveAll(a);
        }
        a.session = s;
        s.account = a;
        String note = "";
        if (!a.activated && a.lastCode == null) {
            issueCode(a);
            note = ", activation code " + a.lastCode;
        }
        Msg ok = new Msg(203).s(1, a.mobile).b(2, a.activated ? 1 : 0).s(11, "AUD$");
        for (int k = 0; k < 3; k++) {
            ok.b(IM_STATE_KEY[k], a.imState[k]);
        }
        r.add(ok);
        fanOutPresence(a);
        return "signed in" + (old != null && old != s ? ", old session ended" : "") + note;
    }

    private String logout(Session s, List<Msg> r) {
        r.add(new Msg(1));
        s.ended = true;
        if (s.account == null) {
            return "bye";
        }
        signOut(s);
        return "signed out";
    }

    private String forgotDetails(Msg q, List<Msg> r) {
        String mobile = blankToNull(q.str(2));
        for (Account a : accounts.values()) {
            if (mobile != null && mobile.equals(a.mobile)) {
                r.add(new Msg(1).s(1, "Your details have been sent to " + mobile + "."));
                return "details of " + a.name + " sent by SMS to " + mobile;
            }
        }
        return refuse(r, "No account is registered with that mobile number.");
    }

    private String activate(Account a, Msg q, List<Msg> r) {
        String code = blankToNull(q.str(1));
        if (a.activated) {
            r.add(new Msg(1).s(1, "Your account is already activated."));
            return "already active";
        }
        if (code == null || !code.trim().equals(a.lastCode)) {
            return refuse(r, "The activation code is not correct.");
        }
        a.activated = true;
        r.add(new Msg(1).s(1, "Your account has been activated."));
        return "activated";
    }

    private String resendCode(Account a, Msg q, List<Msg> r) {
        String mobile = blankToNull(q.str(1));
        if (mobile != null) {
            a.mobile = mobile;
        }
        issueCode(a);
        r.add(new Msg(1).s(1, "An activation code has been sent to " + a.mobile + "."));
        return "activation code " + a.lastCode + " sent by SMS to " + a.mobile;
    }

    private void issueCode(Account a) {
        a.lastCode = String.valueOf(1000 + random.nextInt(9000));
    }

    // ---------------------------------------------------------------- contacts and groups

    private String contactList(Session s, Account a, List<Msg> r) {
        for (Group g : a.groups) {
            r.add(new Msg(401).i(1, g.id).s(2, g.name));
        }
        for (Contact c : a.contacts) {
            r.add(contactMsg(a, c));
        }
        r.add(new Msg(403));
        for (String requester : a.pendingRequests) {
            send(s, new Msg(412).s(1, requester));
        }
        int queued = a.offline.size();
        for (Msg m : a.offline) {
            send(s, m);
        }
        a.offline.clear();
        return a.groups.size() + " groups, " + a.contacts.size() + " contacts, "
                + a.pendingRequests.size() + " requests, " + queued + " queued";
    }

    private Msg contactMsg(Account owner, Contact c) {
        Msg m = new Msg(402).i(1, c.id).i(2, c.group).s(3, c.name);
        if (c.mobile != null) {
            m.s(8, c.mobile);
        }
        if (c.username != null) {
            Account t = accounts.get(c.username);
            m.s(12, c.username).b(13, t == null ? OFFLINE : presenceFor(owner, t));
        }
        for (int k = 0; k < 3; k++) {
            if (c.im[k] != null) {
                m.s(IM_CONTACT_KEY[k], c.im[k]).b(IM_CONTACT_KEY[k] + 1, imPresence(owner, k, c.im[k]));
            }
        }
        return m;
    }

    private String addContact(Account a, Msg q, List<Msg> r) {
        String user = lower(blankToNull(q.str(12)));
        String mobile = blankToNull(q.str(8));
        String[] im = {blankToNull(q.str(14)), blankToNull(q.str(16)), blankToNull(q.str(18))};
        if (user == null && mobile == null && im[0] == null && im[1] == null && im[2] == null) {
            return refuse(r, "Please enter a username or a mobile number.");
        }
        Account t = null;
        if (user != null) {
            t = accounts.get(user);
            if (t == null) {
                return refuse(r, "The user " + user + " does not exist.");
            }
            if (t == a) {
                return refuse(r, "You cannot add yourself.");
            }
            if (a.contactByUser(user) != null) {
                return refuse(r, user + " is already in your contact list.");
            }
        }
        Contact c = new Contact(a.nextContactId++, groupOrFirst(a, q.num(2)));
        c.username = user;
        c.mobile = mobile;
        c.im = im;
        c.share = q.num(24, 0) == 1;
        c.name = firstNonNull(blankToNull(q.str(3)), user, im[0], im[1], im[2], mobile);
        a.contacts.add(c);
        r.add(contactMsg(a, c));
        if (t != null) {
            authorise(a, t);
            if (!t.authorised.contains(a.name)) {
                requestAuthorisation(a, t);
                return "added " + c.name + " (id " + c.id + "), request sent to " + t.name;
            }
        }
        return "added " + c.name + " (id " + c.id + ")";
    }

    private String editContact(Account a, Msg q, List<Msg> r) {
        Contact c = a.contact(q.num(1, -1));
        if (c == null) {
            return refuse(r, "That contact is not in your list.");
        }
        Integer gid = q.num(2);
        if (gid != null && a.group(gid) != null) {
            c.group = gid;
        }
        String name = blankToNull(q.str(3));
        if (name != null) {
            c.name = name;
        }
        if (q.has(8)) {
            c.mobile = blankToNull(q.str(8));
        }
        for (int k = 0; k < 3; k++) {
            if (q.has(IM_CONTACT_KEY[k])) {
                c.im[k] = blankToNull(q.str(IM_CONTACT_KEY[k]));
            }
        }
        String note = "";
        if (q.has(12)) {
            String user = lower(blankToNull(q.str(12)));
            if (user != null && !user.equals(c.username)) {
                Account t = accounts.get(user);
                if (t == null || t == a) {
                    return refuse(r, "The user " + user + " does not exist.");
                }
                c.username = user;
                authorise(a, t);
                if (!t.authorised.contains(a.name)) {
                    requestAuthorisation(a, t);
                    note = ", request sent to " + t.name;
                }
            } else if (user == null) {
                c.username = null;
            }
        }
        r.add(contactMsg(a, c));
        return "edited contact " + c.id + note;
    }

    private String deleteContact(Account a, Msg q, List<Msg> r) {
        Contact c = a.contact(q.num(1, -1));
        if (c == null) {
            return refuse(r, "That contact is not in your list.");
        }
        a.contacts.remove(c);
        r.add(new Msg(1));
        return "deleted contact " + c.id + " " + c.name;
    }

    private String moveContact(Account a, Msg q, List<Msg> r) {
        Contact c = a.contact(q.num(1, -1));
        Group g = a.group(q.num(2, -1));
        if (c == null || g == null) {
            return refuse(r, "That contact or group does not exist.");
        }
        c.group = g.id;
        r.add(new Msg(1));
        return "moved contact " + c.id + " to group " + g.id;
    }

    private String addGroup(Account a, Msg q, List<Msg> r) {
        String name = blankToNull(q.str(2));
        if (name == null) {
            return refuse(r, "Please enter a group name.");
        }
        Group g = new Group(a.nextGroupId++, name);
        a.groups.add(g);
        r.add(new Msg(401).i(1, g.id).s(2, g.name));
        return "group " + g.id + " " + name;
    }

    private String deleteGroup(Account a, Msg q, List<Msg> r) {
        Group g = a.group(q.num(1, -1));
        if (g == null) {
            return refuse(r, "That group does not exist.");
        }
        for (Contact c : a.contacts) {
            if (c.group == g.id) {
                return refuse(r, "The group " + g.name + " is not empty.");
            }
        }
        if (a.groups.size() == 1) {
            return refuse(r, "You cannot delete your last group.");
        }
        a.groups.remove(g);
        r.add(new Msg(1));
        return "deleted group " + g.id;
    }

    private String renameGroup(Account a, Msg q, List<Msg> r) {
        Group g = a.group(q.num(1, -1));
        String name = blankToNull(q.str(2));
        if (g == null || name == null) {
            return refuse(r, "That group does not exist.");
        }
        g.name = name;
        r.add(new Msg(1));
        return "renamed group " + g.id + " to " + name;
    }

    private int groupOrFirst(Account a, Integer gid) {
        Group g = gid == null ? null : a.group(gid);
        return g != null ? g.id : a.groups.get(0).id;
    }

    // ---------------------------------------------------------------- authorisation and blocking

    /** owner lets viewer see its presence, and tells viewer if it has owner in its list. */
    private void authorise(Account owner, Account viewer) {
        if (owner.authorised.add(viewer.name)) {
            tellPresence(owner, viewer);
        }
    }

    private void requestAuthorisation(Account from, Account to) {
        if (to.blocked.contains(from.name) || from.blocked.contains(to.name)) {
            return;
        }
        if (to.pendingRequests.add(from.name)) {
            push(to, new Msg(412).s(1, from.name));
        }
    }

    private String allow(Session s, Account a, Msg q, List<Msg> r) {
        Account req = accounts.get(lower(q.str(1)));
        if (req == null) {
            return refuse(r, "That user does not exist.");
        }
        a.pendingRequests.remove(req.name);
        boolean addBack = q.num(2, 0) == 1;
        boolean share = q.num(4, 0) == 1;
        Contact theirs = req.contactByUser(a.name);
        Contact mine = a.contactByUser(req.name);
        String result = "allowed " + req.name;
        if (addBack && mine == null) {
            mine = new Contact(a.nextContactId++, groupOrFirst(a, q.num(3)));
            mine.username = req.name;
            mine.name = req.name;
            mine.share = share;
            if (theirs != null && theirs.share) {
                mine.mobile = req.mobile;
            }
            a.contacts.add(mine);
            req.authorised.add(a.name);
            a.authorised.add(req.name);
            r.add(contactMsg(a, mine));
            result += ", added back as " + mine.id;
        } else {
            a.authorised.add(req.name);
            r.add(new Msg(1));
            if (mine != null && theirs != null && theirs.share && mine.mobile == null) {
                mine.mobile = req.mobile;
                send(s, contactMsg(a, mine));
            }
        }
        if (req.session != null && !a.blocked.contains(req.name)) {
            for (Contact e : req.contacts) {
                if (a.name.equals(e.username)) {
                    if (share && e.mobile == null && a.mobile != null) {
                        e.mobile = a.mobile;
                        push(req, contactMsg(req, e));
                    } else {
                        push(req, new Msg(404).i(1, e.id).b(2, presenceFor(req, a)));
                    }
                }
            }
        }
        return result;
    }

    private String reject(Account a, Msg q, List<Msg> r) {
        String name = lower(q.str(1));
        a.pendingRequests.remove(name);
        r.add(new Msg(1));
        return "rejected " + name;
    }

    private String blockList(Account a, List<Msg> r) {
        StringBuilder sb = new StringBuilder();
        for (String b : a.blocked) {
            sb.append(b).append(';');
        }
        r.add(new Msg(416).s(2, sb.toString()));
        return a.blocked.size() + " blocked";
    }

    private String block(Account a, Msg q, List<Msg> r) {
        String name = lower(blankToNull(q.str(1)));
        Account t = name == null ? null : accounts.get(name);
        if (t == null || t == a) {
            return refuse(r, "That user does not exist.");
        }
        boolean blocking = q.num(2, 2) == 2;
        boolean changed = blocking ? a.blocked.add(name) : a.blocked.remove(name);
        r.add(new Msg(1));
        if (changed) {
            tellPresence(a, t);
        }
        return (blocking ? "blocked " : "unblocked ") + name;
    }

    // ---------------------------------------------------------------- presence

    private static int presence(Account a) {
        return a.session == null ? OFFLINE : a.presence;
    }

    private static int presenceFor(Account viewer, Account target) {
        if (!target.authorised.contains(viewer.name) || target.blocked.contains(viewer.name)) {
            return OFFLINE;
        }
        return presence(target);
    }

    private void fanOutPresence(Account u) {
        for (Account o : accounts.values()) {
            if (o != u && o.session != null && u.authorised.contains(o.name)) {
                tellPresence(u, o);
            }
        }
    }

    private void tellPresence(Account u, Account viewer) {
        if (viewer.session == null) {
            return;
        }
        for (Contact c : viewer.contacts) {
            if (u.name.equals(c.username)) {
                push(viewer, new Msg(404).i(1, c.id).b(2, presenceFor(viewer, u)));
            }
        }
    }

    private String setPresence(Account a, Msg q, List<Msg> r) {
        a.presence = q.num(1, 1);
        r.add(new Msg(1));
        fanOutPresence(a);
        for (int k = 0; k < 3; k++) {
            fanOutImPresence(a, k, a.imUser[k]);
        }
        return "presence " + a.presence;
    }

    private void signOut(Session s) {
        Account a = s.account;
        s.account = null;
        if (a == null || a.session != s) {
            return;
        }
        a.session = null;
        leaveAll(a);
        fanOutPresence(a);
        for (int k = 0; k < 3; k++) {
            if (a.imState[k] == 2) {
                a.imState[k] = 1;
                fanOutImPresence(a, k, a.imUser[k]);
            }
        }
    }

    // ---------------------------------------------------------------- messages

    private String message(Account a, Msg q, List<Msg> r) {
        int msgType = q.num(1, 1);
        int chatType = q.num(3, 1);
        String to = blankToNull(q.str(4));
        String text = q.str(8) == null ? "" : q.str(8);
        if (to == null) {
            return refuse(r, "No recipient.");
        }
        if (msgType == 2) {
            if (a.balance < SMS_COST) {
                return refuse(r, "Your balance is too low to send an SMS.");
            }
            a.balance -= SMS_COST;
            r.add(new Msg(1));
            return "SMS to " + to + " sent (AUD$" + money(SMS_COST) + "): " + text;
        }
        if (chatType == 3) {
            Room room = rooms.get(lower(to));
            if (room == null || !room.members.contains(a.name)) {
                return refuse(r, "You are not in the chat room " + to + ".");
            }
            int n = relayToMembers(a, room.members, 3, room.name, text);
            r.add(new Msg(1));
            return "room " + room.name + ": relayed to " + n;
        }
        if (chatType == 2) {
            GroupChat gc = groupChats.get(lower(to));
            if (gc == null || !gc.members.contains(a.name)) {
                return refuse(r, "You are not in the group chat " + to + ".");
            }
            int n = relayToMembers(a, gc.members, 2, gc.name, text);
            r.add(new Msg(1));
            return "group chat " + gc.name + ": relayed to " + n;
        }
        int k = msgType - 4;
        if (k >= 0 && k < 3) {
            return imMessage(a, k, to, text, r);
        }
        Account t = accounts.get(lower(to));
        if (t == null) {
            return refuse(r, "The user " + to + " does not exist.");
        }
        r.add(new Msg(1));
        if (t.blocked.contains(a.name) || a.blocked.contains(t.name)) {
            return "to " + t.name + ": dropped (blocked)";
        }
        Msg m = new Msg(500).b(1, 1).s(2, a.name).b(3, 1).s(4, t.name).s(8, text);
        Contact c = t.contactByUser(a.name);
        if (c != null) {
            m.i(5, c.id);
        }
        if (t.session == null) {
            t.offline.add(m);
            return "to " + t.name + ": queued (offline)";
        }
        push(t, m);
        return "to " + t.name + ": delivered";
    }

    private int relayToMembers(Account from, Set<String> members, int chatType, String name, String text) {
        int n = 0;
        for (String member : members) {
            Account t = accounts.get(member);
            if (t != from && t.session != null && !t.blocked.contains(from.name) && !from.blocked.contains(t.name)) {
                push(t, new Msg(500).b(1, 1).s(2, from.name).b(3, chatType).s(4, name).s(8, text));
                n++;
            }
        }
        return n;
    }

    private String imMessage(Account a, int k, String to, String text, List<Msg> r) {
        if (a.imState[k] != 2) {
            return refuse(r, "You are not signed in to " + IM_NAME[k] + ".");
        }
        Account t = byImId(k, to);
        if (t == null) {
            r.add(new Msg(1));
            return IM_NAME[k] + " message to " + to + " passed to the network";
        }
        if (t.session == null || t.imState[k] != 2) {
            return refuse(r, to + " is offline.");
        }
        Msg m = new Msg(500).b(1, IM_MSG_TYPE[k]).s(2, a.imUser[k]).b(3, 1).s(4, to).s(8, text);
        for (Contact c : t.contacts) {
            if (a.imUser[k].equalsIgnoreCase(c.im[k] == null ? "" : c.im[k])) {
                m.i(5, c.id);
                break;
            }
        }
        push(t, m);
        r.add(new Msg(1));
        return IM_NAME[k] + " message to " + to + " (" + t.name + ") delivered";
    }

    private void systemLine(Account to, int chatType, String name, String text) {
        push(to, new Msg(500).b(1, 1).s(2, name).b(3, chatType).s(4, name).s(8, text));
    }

    // ---------------------------------------------------------------- rooms

    private String roomList(Msg q, List<Msg> r) {
        String recent = q.str(3);
        if (recent != null) {
            Set<Room> found = new LinkedHashSet<>();
            for (String part : recent.split(";")) {
                Room room = part.isEmpty() ? null : rooms.get(lower(part));
                if (room != null) {
                    found.add(room);
                }
            }
            for (Room room : found) {
                r.add(roomMsg(room));
            }
            r.add(new Msg(702).b(1, 1));
            return found.size() + " recent rooms";
        }
        String filter = lower(blankToNull(q.str(1)));
        List<Room> match = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (filter == null || lower(room.name).contains(filter)) {
                match.add(room);
            }
        }
        int pages = Math.max(1, (match.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(Math.max(1, q.num(2, 1)), pages);
        List<Room> shown = match.subList((page - 1) * PAGE_SIZE, Math.min(match.size(), page * PAGE_SIZE));
        for (Room room : shown) {
            r.add(roomMsg(room));
        }
        r.add(new Msg(702).b(1, pages));
        return (filter != null ? "search '" + filter + "': " : "") + shown.size() + " rooms, page " + page + "/" + pages;
    }

    private static Msg roomMsg(Room room) {
        return new Msg(701).s(1, room.name).i(3, room.max).i(4, room.members.size());
    }

    private String createRoom(Account a, Msg q, List<Msg> r) {
        String name = blankToNull(q.str(1));
        if (name == null) {
            return refuse(r, "Please enter a room name.");
        }
        name = name.trim();
        if (rooms.containsKey(lower(name))) {
            return refuse(r, "A chat room called " + name + " already exists.");
        }
        Room room = new Room(name, a.name);
        rooms.put(lower(name), room);
        r.add(new Msg(1));
        return "created room " + name;
    }

    private String joinRoom(Account a, Msg q, List<Msg> r) {
        Room room = rooms.get(lower(q.str(1)));
        if (room == null) {
            return refuse(r, "The chat room " + q.str(1) + " does not exist.");
        }
        if (!room.members.contains(a.name) && room.members.size() >= room.max) {
            return refuse(r, "The chat room " + room.name + " is full.");
        }
        room.members.add(a.name);
        r.add(new Msg(1));
        systemLine(a, 3, room.name, "Welcome to " + room.name);
        for (String m : room.members) {
            if (!m.equals(a.name)) {
                systemLine(accounts.get(m), 3, room.name, a.name + " has entered");
            }
        }
        return "joined " + room.name + " (" + room.members.size() + " members)";
    }

    private String leaveRoom(Account a, Msg q, List<Msg> r) {
        Room room = rooms.get(lower(q.str(1)));
        r.add(new Msg(1));
        if (room == null || !room.members.remove(a.name)) {
            return "not in " + q.str(1);
        }
        for (String m : room.members) {
            systemLine(accounts.get(m), 3, room.name, a.name + " has left");
        }
        return "left " + room.name;
    }

    private String kick(Account a, Msg q, List<Msg> r) {
        Room room = rooms.get(lower(q.str(1)));
        String target = lower(q.str(2));
        if (room == null) {
            return refuse(r, "The chat room " + q.str(1) + " does not exist.");
        }
        if (!room.admins.contains(a.name)) {
            return refuse(r, "Only an administrator of " + room.name + " can kick users.");
        }
        if (target == null || !room.members.remove(target)) {
            return refuse(r, q.str(2) + " is not in " + room.name + ".");
        }
        r.add(new Msg(1));
        systemLine(accounts.get(target), 3, room.name, "You have been kicked from " + room.name + " by " + a.name);
        for (String m : room.members) {
            systemLine(accounts.get(m), 3, room.name, target + " has been kicked by " + a.name);
        }
        return "kicked " + target + " from " + room.name;
    }

    private String roomMembers(Msg q, List<Msg> r) {
        Room room = rooms.get(lower(q.str(1)));
        if (room == null) {
            return refuse(r, "The chat room " + q.str(1) + " does not exist.");
        }
        r.add(new Msg(708).s(2, list(room.members)).s(3, list(room.admins)));
        return room.members.size() + " members in " + room.name;
    }

    private void leaveAll(Account a) {
        for (Room room : rooms.values()) {
            if (room.members.remove(a.name)) {
                for (String m : room.members) {
                    systemLine(accounts.get(m), 3, room.name, a.name + " has left");
                }
            }
        }
        for (Iterator<GroupChat> it = groupChats.values().iterator(); it.hasNext(); ) {
            GroupChat gc = it.next();
            if (gc.members.remove(a.name)) {
                for (String m : gc.members) {
                    systemLine(accounts.get(m), 2, gc.name, a.name + " has left");
                }
                if (gc.members.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    // ---------------------------------------------------------------- group chats

    private String startGroupChat(Account a, Msg q, List<Msg> r) {
        Account partner = accounts.get(lower(q.str(1)));
        Account invitee = accounts.get(lower(q.str(2)));
        if (partner == null || invitee == null) {
            return refuse(r, "That user does not exist.");
        }
        if (invitee.session == null) {
            return refuse(r, invitee.name + " is not online.");
        }
        String name = a.name + "'s chat";
        for (int n = 2; groupChats.containsKey(lower(name)); n++) {
            name = a.name + "'s chat " + n;
        }
        GroupChat gc = new GroupChat(name);
        gc.members.add(a.name);
        gc.members.add(partner.name);
        gc.members.add(invitee.name);
        groupChats.put(lower(name), gc);
        r.add(new Msg(750).s(1, name));
        push(partner, new Msg(750).s(1, name).s(2, a.name));
        systemLine(partner, 2, name, a.name + " has invited " + invitee.name);
        systemLine(invitee, 2, name, a.name + " has invited you to a group chat with " + partner.name);
        return "group chat '" + name + "' with " + partner.name + ", " + invitee.name;
    }

    private String inviteToGroupChat(Account a, Msg q, List<Msg> r) {
        GroupChat gc = groupChats.get(lower(q.str(1)));
        Account invitee = accounts.get(lower(q.str(2)));
        if (gc == null || !gc.members.contains(a.name)) {
            return refuse(r, "You are not in the group chat " + q.str(1) + ".");
        }
        if (invitee == null) {
            return refuse(r, "That user does not exist.");
        }
        if (invitee.session == null) {
            return refuse(r, invitee.name + " is not online.");
        }
        if (gc.members.add(invitee.name)) {
            systemLine(invitee, 2, gc.name, a.name + " has invited you to " + gc.name);
            for (String m : gc.members) {
                if (!m.equals(invitee.name) && !m.equals(a.name)) {
                    systemLine(accounts.get(m), 2, gc.name, invitee.name + " has joined");
                }
            }
        }
        r.add(new Msg(1));
        return "invited " + invitee.name + " to " + gc.name;
    }

    private String leaveGroupChat(Account a, Msg q, List<Msg> r) {
        GroupChat gc = groupChats.get(lower(q.str(1)));
        r.add(new Msg(1));
        if (gc == null || !gc.members.remove(a.name)) {
            return "not in " + q.str(1);
        }
        for (String m : gc.members) {
            systemLine(accounts.get(m), 2, gc.name, a.name + " has left");
        }
        if (gc.members.isEmpty()) {
            groupChats.remove(lower(gc.name));
        }
        return "left " + gc.name;
    }

    private String groupChatMembers(Account a, Msg q, List<Msg> r) {
        GroupChat gc = groupChats.get(lower(q.str(1)));
        if (gc == null) {
            return refuse(r, "The group chat " + q.str(1) + " does not exist.");
        }
        r.add(new Msg(755).s(2, list(gc.members)).s(3, ""));
        return gc.members.size() + " members in " + gc.name;
    }

    // ---------------------------------------------------------------- money

    private String callBack(Account a, Msg q, List<Msg> r) {
        String from = q.str(1);
        String to = blankToNull(q.str(2));
        if (to == null) {
            return refuse(r, "Please enter a number to call.");
        }
        if (a.balance < CALL_RATE) {
            return refuse(r, "Your balance is too low to make a call.");
        }
        if (q.num(4, 0) == 1) {
            r.add(new Msg(1).s(1, "Call " + to + " from " + from + " at AUD$" + money(CALL_RATE) + "/min. Continue?"));
            return "call quote " + from + " -> " + to;
        }
        a.balance -= CALL_RATE;
        r.add(new Msg(1).s(1, "You will be called back shortly."));
        return "call-back placed " + from + " -> " + to + ", balance " + money(a.balance);
    }

    private String invite(Account a, Msg q, List<Msg> r) {
        String mobile = blankToNull(q.str(1));
        String name = q.str(2) == null ? "" : q.str(2);
        if (mobile == null) {
            return refuse(r, "Please enter your friend's mobile number.");
        }
        r.add(new Msg(1).s(1, "Invitation sent to " + name + " (" + mobile + ")."));
        return "invitation SMS to " + name + " " + mobile;
    }

    private String recharge(Account a, Msg q, List<Msg> r) {
        int method = q.num(2, 0);
        if (!billingAccepts) {
            return refuse(r, "Your payment could not be processed. Your account has not been charged.");
        }
        int amount = method == 3 ? q.num(10, 0) : VOUCHER_VALUE;
        if (amount <= 0) {
            return refuse(r, "Invalid amount.");
        }
        a.balance += amount;
        r.add(new Msg(1).s(1, "AUD$" + money(amount) + " has been added. Your balance is AUD$" + money(a.balance) + "."));
        return "recharged " + money(amount) + " by method " + method;
    }

    private String transfer(Account a, Msg q, List<Msg> r) {
        Account t = accounts.get(lower(blankToNull(q.str(1))));
        int amount = q.num(2, 0);
        if (t == null || t == a) {
            return refuse(r, "The user " + q.str(1) + " does not exist.");
        }
        if (amount <= 0 || amount > a.balance) {
            return refuse(r, "You do not have enough credit for this transfer.");
        }
        if (q.num(3, 1) == 1) {
            r.add(new Msg(1).s(1, "Transfer AUD$" + money(amount) + " to " + t.name + "?"));
            return "quote " + money(amount) + " to " + t.name;
        }
        a.balance -= amount;
        t.balance += amount;
        r.add(new Msg(1).s(1, "Transferred AUD$" + money(amount) + " to " + t.name + ". Your balance is AUD$" + money(a.balance) + "."));
        Msg notice = new Msg(5).s(2, "You received AUD$" + money(amount) + " from " + a.name + ".");
        if (t.session != null) {
            push(t, notice);
        } else {
            t.offline.add(notice);
        }
        return "transferred " + money(amount) + " to " + t.name;
    }

    private String changePassword(Account a, Msg q, List<Msg> r) {
        String old = q.str(1);
        String fresh = blankToNull(q.str(2));
        if (old == null || !old.toLowerCase().equals(a.password.toLowerCase())) {
            return refuse(r, "Your old password is not correct.");
        }
        if (fresh == null) {
            return refuse(r, "Please enter a new password.");
        }
        a.password = fresh;
        r.add(new Msg(1));
        return "password changed";
    }

    // ---------------------------------------------------------------- IM networks

    private String imDetails(Account a, List<Msg> r) {
        Msg m = new Msg(906).s(1, a.name).s(12, a.imExtra);
        for (int k = 0; k < 3; k++) {
            if (a.imUser[k] != null) {
                m.s(IM_USER_KEY[k], a.imUser[k]).s(IM_PASS_KEY[k], a.imPass[k]);
            }
        }
        r.add(m);
        return "IM details";
    }

    private String saveImDetails(Session s, Account a, Msg q, List<Msg> r) {
        if (q.has(12)) {
            a.imExtra = q.str(12);
        }
        StringBuilder result = new StringBuilder("IM details saved:");
        List<Msg> after = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            if (!q.has(IM_USER_KEY[k])) {
                continue;
            }
            String user = blankToNull(q.str(IM_USER_KEY[k]));
            String old = a.imUser[k];
            if (user == null) {
                boolean wasOn = a.imState[k] == 2;
                a.imUser[k] = null;
                a.imPass[k] = null;
                a.imState[k] = 0;
                if (wasOn) {
                    after.add(new Msg(207).b(1, IM_NET[k]).b(2, 0).s(3, "Signed out of " + IM_NAME[k]));
                    fanOutImPresence(a, k, old);
                }
                result.append(' ').append(IM_NAME[k]).append(" removed");
            } else {
                a.imUser[k] = user;
                a.imPass[k] = q.str(IM_PASS_KEY[k]) == null ? "" : q.str(IM_PASS_KEY[k]);
                a.imState[k] = Math.max(a.imState[k], 1);
                result.append(' ').append(IM_NAME[k]).append('=').append(user);
            }
        }
        r.add(new Msg(1));
        for (Msg m : after) {
            send(s, m);
        }
        return result.toString();
    }

    private String imSignIn(Session s, Account a, Msg q, List<Msg> r) {
        int k = imIndex(q.num(1, 0));
        if (k < 0) {
            return refuse(r, "Unknown network.");
        }
        if (a.imUser[k] == null) {
            return refuse(r, "Please set up your " + IM_NAME[k] + " account first.");
        }
        a.imState[k] = 2;
        r.add(new Msg(1));
        send(s, new Msg(207).b(1, IM_NET[k]).b(2, 1).s(3, "Signed in to " + IM_NAME[k]));
        for (Contact c : a.contacts) {
            if (c.im[k] != null) {
                send(s, new Msg(404).i(1, c.id).b(IM_PRESENCE_KEY[k], imPresence(a, k, c.im[k])));
            }
        }
        fanOutImPresence(a, k, a.imUser[k]);
        return "signed in to " + IM_NAME[k] + " as " + a.imUser[k];
    }

    private String imSignOut(Session s, Account a, Msg q, List<Msg> r) {
        int k = imIndex(q.num(1, 0));
        if (k < 0) {
            return refuse(r, "Unknown network.");
        }
        boolean wasOn = a.imState[k] == 2;
        if (wasOn) {
            a.imState[k] = 1;
        }
        r.add(new Msg(1));
        if (wasOn) {
            send(s, new Msg(207).b(1, IM_NET[k]).b(2, 0).s(3, "Signed out of " + IM_NAME[k]));
            fanOutImPresence(a, k, a.imUser[k]);
        }
        return "signed out of " + IM_NAME[k] + (wasOn ? "" : " (was not signed in)");
    }

    private static int imIndex(int net) {
        for (int k = 0; k < 3; k++) {
            if (IM_NET[k] == net) {
                return k;
            }
        }
        return -1;
    }

    private Account byImId(int k, String id) {
        for (Account x : accounts.values()) {
            if (x.imUser[k] != null && x.imUser[k].equalsIgnoreCase(id)) {
                return x;
            }
        }
        return null;
    }

    private int imPresence(Account viewer, int k, String id) {
        if (viewer.imState[k] != 2) {
            return OFFLINE;
        }
        Account x = byImId(k, id);
        return x == null || x.session == null || x.imState[k] != 2 ? OFFLINE : x.presence;
    }

    private void fanOutImPresence(Account u, int k, String id) {
        if (id == null) {
            return;
        }
        for (Account o : accounts.values()) {
            if (o == u || o.session == null || o.imState[k] != 2) {
                continue;
            }
            for (Contact c : o.contacts) {
                if (id.equalsIgnoreCase(c.im[k] == null ? "" : c.im[k])) {
                    push(o, new Msg(404).i(1, c.id).b(IM_PRESENCE_KEY[k], imPresence(o, k, id)));
                }
            }
        }
    }

    // ---------------------------------------------------------------- output

    private void push(Account a, Msg m) {
        if (a != null && a.session != null) {
            send(a.session, m);
        }
    }

    /** Queues a pushed packet with non-colliding flags; sockets not busy with a request get it at once. */
    private void send(Session s, Msg m) {
        int flags = Math.floorMod(s.lastFlags + 16383, 32767) + 1;
        s.outbox.add(m.encode(flags));
        if (s.socket != null && !s.busy) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            drain(s, out);
            try {
                s.out.write(out.toByteArray());
                s.out.flush();
            } catch (IOException e) {
                closeQuietly(s.socket);
            }
        }
    }

    private static void drain(Session s, ByteArrayOutputStream out) {
        for (byte[] b : s.outbox) {
            out.write(b, 0, b.length);
        }
        s.outbox.clear();
    }

    private static String refuse(List<Msg> r, String text) {
        r.add(new Msg(0).s(2, text));
        return "refused: " + text;
    }

    private static void log(String what, String user, String result) {
        System.out.println("[gateway] " + what + " " + user + ": " + result);
    }

    private String newPath() {
        String p;
        do {
            p = "s/" + Integer.toHexString(0x100000 + random.nextInt(0xF00000));
        } while (httpSessions.containsKey(p));
        return p;
    }

    static String money(int cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    static String list(Set<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(n).append(';');
        }
        return sb.toString();
    }

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    static String firstNonNull(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- state

    static final class Session {
        final Socket socket;
        final OutputStream out;
        final String path;
        final List<byte[]> outbox = new ArrayList<>();
        Account account;
        String loginUser;
        String challenge;
        int lastFlags;
        long lastSeen = System.currentTimeMillis();
        boolean busy;
        boolean ended;

        Session(Socket socket, OutputStream out, String path) {
            this.socket = socket;
            this.out = out;
            this.path = path;
        }
    }

    static final class Account {
        final String name;
        String password;
        String mobile;
        int balance;
        boolean activated = true;
        String lastCode;
        int presence = 1;
        Session session;
        final List<Group> groups = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
        int nextGroupId = 2;
        int nextContactId = 1;
        final Set<String> authorised = new LinkedHashSet<>();
        final Set<String> pendingRequests = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<Msg> offline = new ArrayList<>();
        final String[] imUser = new String[3];
        final String[] imPass = new String[3];
        final int[] imState = new int[3];
        String imExtra;

        Account(String name, String password) {
            this.name = name;
            this.password = password;
            groups.add(new Group(1, "Contacts"));
        }

        static Account parse(String spec) {
            List<String> f = new ArrayList<>();
            Collections.addAll(f, spec.split(":", -1));
            boolean inactive = f.size() > 2 && f.get(f.size() - 1).equalsIgnoreCase("inactive");
            if (inactive) {
                f.remove(f.size() - 1);
            }
            if (f.size() < 2 || f.size() > 4 || f.get(0).trim().isEmpty()) {
                throw new IllegalArgumentException("account must be name:password[:mobile[:balance]][:inactive]: " + spec);
            }
            Account a = new Account(lower(f.get(0)), f.get(1));
            a.mobile = f.size() > 2 ? blankToNull(f.get(2)) : null;
            a.balance = f.size() > 3 && !f.get(3).isEmpty()
                    ? new BigDecimal(f.get(3)).movePointRight(2).intValueExact() : 1000;
            a.activated = !inactive;
            return a;
        }

        Group group(int id) {
            for (Group g : groups) {
                if (g.id == id) {
                    return g;
                }
            }
            return null;
        }

        Contact contact(int id) {
            for (Contact c : contacts) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }

        Contact contactByUser(String user) {
            for (Contact c : contacts) {
                if (user.equals(c.username)) {
                    return c;
                }
            }
            return null;
        }
    }

    static final class Group {
        final int id;
        String name;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Contact {
        final int id;
        int group;
        String name;
        String mobile;
        String username;
        String[] im = new String[3];
        boolean share;

        Contact(int id, int group) {
            this.id = id;
            this.group = group;
        }
    }

    static final class Room {
        final String name;
        final int max = ROOM_MAX;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> admins = new LinkedHashSet<>();

        Room(String name, String creator) {
            this.name = name;
            admins.add(creator);
        }
    }

    static final class GroupChat {
        final String name;
        final Set<String> members = new LinkedHashSet<>();

        GroupChat(String name) {
            this.name = name;
        }
    }

    /** One packet: marker 0x02, short type, short flags, int payload length, then key/length/value fields. */
    static final class Msg {
        final int type;
        int flags;
        final Map<Integer, byte[]> fields = new LinkedHashMap<>();

        Msg(int type) {
            this.type = type;
        }

        Msg b(int key, int value) {
            fields.put(key, new byte[] {(byte) value});
            return this;
        }

        Msg i(int key, int value) {
            fields.put(key, ByteBuffer.allocate(4).putInt(value).array());
            return this;
        }

        Msg s(int key, String value) {
            if (value != null) {
                fields.put(key, value.getBytes(StandardCharsets.UTF_8));
            }
            return this;
        }

        boolean has(int key) {
            return fields.containsKey(key);
        }

        String str(int key) {
            byte[] v = fields.get(key);
            return v == null ? null : new String(v, StandardCharsets.UTF_8);
        }

        /** A byte, short or int field, by its length. */
        Integer num(int key) {
            byte[] v = fields.get(key);
            if (v == null || v.length == 0) {
                return null;
            }
            if (v.length == 1) {
                return (int) v[0];
            }
            if (v.length < 4) {
                return (int) (short) (((v[0] & 0xff) << 8) | (v[1] & 0xff));
            }
            return ByteBuffer.wrap(v, 0, 4).getInt();
        }

        int num(int key, int fallback) {
            Integer n = num(key);
            return n == null ? fallback : n;
        }

        byte[] encode(int flags) {
            int length = 0;
            for (byte[] v : fields.values()) {
                length += 6 + v.length;
            }
            ByteBuffer buf = ByteBuffer.allocate(9 + length);
            buf.put((byte) 2).putShort((short) type).putShort((short) flags).putInt(length);
            for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
                buf.putShort((short) (int) e.getKey()).putInt(e.getValue().length).put(e.getValue());
            }
            return buf.array();
        }

        static Msg readAfterMarker(DataInputStream in) throws IOException {
            Msg m = new Msg(in.readShort());
            m.flags = in.readShort();
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("bad length " + length);
            }
            while (length > 0) {
                int key = in.readShort();
                int n = in.readInt();
                if (n < 0 || n > length - 6) {
                    throw new IOException("bad field length " + n);
                }
                byte[] v = new byte[n];
                in.readFully(v);
                m.fields.put(key, v);
                length -= 6 + n;
            }
            return m;
        }
    }
}
