// Stand-in for the game's server (for local runs and tests, no push delivery, no database): everything lives in memory.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's game server as its own code uses it: POST
 * &lt;base&gt;/suzzle/&lt;name&gt; with a UTF-8 form, answered with the XML the datastore classes
 * read (root r, status s, optional message m), and GET /suzzlegame/profile_imgs/&lt;file&gt; for
 * the stored pictures. Every answer is computed from the requests received so far. Written in
 * Java 8 syntax because the Maven build compiles stubs/server as test sources at source 1.8.
 */
public final class GameServer {
    public static final int DEFAULT_PORT = 18089;
    /** Utility.MAX_ROUND_ONLINE: rounds in an online match. */
    public static final int MAX_ROUND = 2;
    /** Boards given for one round (the app reads the count from "chessboard_per_round"). */
    public static final int BOARDS_PER_ROUND = 10;
    /** Utility.SESSION_CLOSED: the sid answered for a match that is over. */
    public static final String SESSION_CLOSED = "SESSION_CLOSED";

    // Status codes of the datastore classes.
    static final String OK = "0", ERROR = "-1", NO_USER = "-100", BAD_PASSWORD = "-101", USER_EXISTS = "-102",
            FRIEND_INSERT = "-103", FRIEND_UPDATE = "-104", FRIEND_DELETE = "-105", MATCH_EXISTS = "-106",
            ALREADY_WAITING = "-107";

    static final class User {
        String login, password, nickname, pushToken;
        boolean facebook, online;
    }

    static final class Friendship {
        final String from, to;
        String status; // I (request pending), A (accepted), R (refused)
        Friendship(String from, String to) { this.from = from; this.to = to; this.status = "I"; }
    }

    static final class Round {
        Long[] points = new Long[3]; // index 1 = login1, 2 = login2; -1 = abandoned
        String boards;               // JSON, made on the first G for this round
    }

    static final class Match {
        String sid, start, end;
        String[] login = new String[3], state = new String[3]; // state: null (not answered), P, Q, F
        boolean[] removed = new boolean[3];
        boolean accepted;
        int side;
        Round[] rounds = new Round[MAX_ROUND + 1];

        int index(String l) { return l == null ? 0 : l.equals(login[1]) ? 1 : l.equals(login[2]) ? 2 : 0; }
        boolean over() {
            return "Q".equals(state[1]) || "Q".equals(state[2]) || ("F".equals(state[1]) && "F".equals(state[2]));
        }
        int played(int who) { int n = 0; for (int r = 1; r <= MAX_ROUND; r++) if (rounds[r].points[who] != null) n++; return n; }
        /** Round in play: the first one that misses a score. */
        int currentRound() {
            for (int r = 1; r <= MAX_ROUND; r++) if (rounds[r].points[1] == null || rounds[r].points[2] == null) return r;
            return MAX_ROUND;
        }
        /** Whose turn: the second player opens each round, the other one answers it. */
        String turn() {
            return rounds[currentRound()].points[2] == null ? login[2] : login[1];
        }
        /** Rounds listed by matchdata: the ones played plus the one in play. */
        int listedRounds() {
            if (!over()) return currentRound();
            int n = 1;
            for (int r = 1; r <= MAX_ROUND; r++) if (rounds[r].points[1] != null || rounds[r].points[2] != null) n = r;
            return n;
        }
        long total(int who) {
            long t = 0;
            for (int r = 1; r <= MAX_ROUND; r++) { Long p = rounds[r].points[who]; if (p != null && p > 0) t += p; }
            return t;
        }
        boolean anyScore() { return played(1) + played(2) > 0; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<String, User>();       // lower-case login -> user
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();      // file name -> JPEG bytes
    private final List<Friendship> friendships = new ArrayList<Friendship>();
    private final Map<String, Match> matches = new LinkedHashMap<String, Match>();   // sid -> match
    private final Map<String, Integer> waiting = new LinkedHashMap<String, Integer>(); // random: login -> side
    private final Map<String, List<Map<String, String>>> messages = new HashMap<String, List<Map<String, String>>>();
    private int nextSid = 1;

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", ex -> handle(ex));
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) and returns it. */
    public static GameServer start(int port) {
        try {
            GameServer s = new GameServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the game server on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Messages kept by sendmessage for one addressee (each one the posted form fields). */
    public synchronized List<Map<String, String>> messages(String login) {
        List<Map<String, String>> l = messages.get(canon(login));
        return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(l);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final GameServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> s.stop()));
        System.out.println("Game server stand-in on http://127.0.0.1:" + s.port() + " (POST /suzzle/<name>)");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/suzzlegame/profile_imgs/")) {
                byte[] img;
                synchronized (this) { img = pictures.get(path.substring("/suzzlegame/profile_imgs/".length())); }
                if (img == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", img);
                return;
            }
            String xml = null;
            if (path.startsWith("/suzzle/")) {
                Map<String, String> form = new HashMap<String, String>();
                parse(ex.getRequestURI().getRawQuery(), form);
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
                synchronized (this) { xml = answer(path.substring("/suzzle/".length()), form); }
            }
            if (xml == null) send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Form fields; a field sent without '=' (the app's null values) is kept with a null value. */
    private static void parse(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private String answer(String name, Map<String, String> f) {
        switch (name) {
            case "access": return access(f);
            case "register": return register(f);
            case "users": return users(f);
            case "friends": return friends(f);
            case "friendstatus": return friendStatus(f);
            case "opponents": return opponents(f, false);
            case "online": return opponents(f, true);
            case "random": return random(f);
            case "play": return play(f);
            case "matches": return matchesList(f);
            case "matchdata": return matchData(f);
            case "taketurn": return takeTurn(f);
            case "standing": return standing(f);
            case "sendmessage": return sendMessage(f);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- XML

    /** XML-escapes a value; quotes only matter inside attributes. */
    private static String esc(Object o, boolean attribute) {
        String s = String.valueOf(o);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append(attribute ? "&quot;" : "\""); break;
                default: b.append(c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? ' ' : c);
            }
        }
        return b.toString();
    }

    private static String el(String name, Object text) { return text == null ? "" : "<" + name + ">" + esc(text, false) + "</" + name + ">"; }

    private static String at(String name, Object value) { return value == null ? "" : " " + name + "=\"" + esc(value, true) + "\""; }

    private static String reply(String rootAttrs, String status, String message, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r" + rootAttrs + ">" + el("s", status) + el("m", message) + body + "</r>";
    }

    private static String ok(String body) { return reply("", OK, null, body); }

    private static String fail(String status, String message) { return reply("", status, message, ""); }

    /** l, n and i (or the given names) of a login; n and i only when known. */
    private String person(String login, String l, String n, String i) {
        User u = users.get(key(login));
        return el(l, login) + el(n, u == null ? null : u.nickname) + el(i, picture(login));
    }

    private String picture(String login) {
        String file = login + ".jpg";
        return pictures.containsKey(file) ? file : null;
    }

    // ---------------------------------------------------------------- users

    private static String key(String login) { return login == null ? null : login.toLowerCase(); }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static int num(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }

    /** The login as registered (logins are matched case-insensitively), else as sent. */
    private String canon(String login) {
        User u = login == null ? null : users.get(key(login));
        return u != null ? u.login : login;
    }

    private User newUser(String login, String password, String nickname, boolean facebook) {
        User u = new User();
        u.login = login;
        u.password = password;
        u.nickname = empty(nickname) ? login : nickname;
        u.facebook = facebook;
        users.put(key(login), u);
        return u;
    }

    private boolean storePicture(String login, String base64) {
        if (empty(base64)) return false;
        try {
            pictures.put(login + ".jpg", Base64.getMimeDecoder().decode(base64.replace(' ', '+')));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String access(Map<String, String> f) {
        String login = canon(f.get("login"));
        if (empty(login)) return fail(NO_USER, "login missing");
        boolean facebook = "1".equals(f.get("facebook"));
        User u = users.get(key(login));
        if (u == null) {
            if (!facebook) return fail(NO_USER, "unknown user");
            u = newUser(login, null, f.get("nickname"), true);
        } else if (facebook) {
            if (!empty(f.get("nickname"))) u.nickname = f.get("nickname");
        } else if (u.password == null || !u.password.equals(f.get("password"))) {
            return fail(BAD_PASSWORD, "wrong password");
        }
        if (f.get("online") != null) u.online = "1".equals(f.get("online"));
        if (f.containsKey("push_token")) u.pushToken = f.get("push_token");
        return ok(el("n", u.nickname) + el("i", picture(u.login)));
    }

    private String register(Map<String, String> f) {
        String login = canon(f.get("login"));
        if (empty(login)) return fail(ERROR, "login missing");
        User u = users.get(key(login));
        if ("1".equals(f.get("cpw"))) {
            if (u == null) return fail(NO_USER, "unknown user");
            if (empty(f.get("password"))) return fail(ERROR, "password missing");
            u.password = f.get("password");
            return ok("");
        }
        if ("1".equals(f.get("cpi"))) {
            if (u == null) return fail(NO_USER, "unknown user");
            return storePicture(u.login, f.get("image")) ? ok("") : fail(ERROR, "image missing or not Base64");
        }
        if (u != null) return fail(USER_EXISTS, "user exists");
        boolean facebook = "1".equals(f.get("facebook"));
        if (empty(f.get("password")) && !facebook) return fail(ERROR, "password missing");
        u = newUser(login, f.get("password"), f.get("nickname"), facebook);
        u.online = "1".equals(f.get("online"));
        u.pushToken = f.get("push_token");
        storePicture(login, f.get("image"));
        return ok("");
    }

    private String users(Map<String, String> f) {
        String search = f.get("search") == null ? "" : f.get("search").trim().toLowerCase();
        boolean facebook = "1".equals(f.get("facebook"));
        StringBuilder b = new StringBuilder("<ul>");
        for (User u : users.values()) {
            if (u.facebook != facebook) continue;
            if (!search.isEmpty() && !u.login.toLowerCase().contains(search)
                    && (u.nickname == null || !u.nickname.toLowerCase().contains(search))) continue;
            b.append("<u").append(at("o", u.online)).append(at("f", u.facebook)).append(">")
                    .append(person(u.login, "l", "n", "i")).append("</u>");
        }
        return ok(b.append("</ul>").toString());
    }

    // ---------------------------------------------------------------- friends

    private Friendship friendship(String a, String b, boolean bothWays) {
        for (Friendship fs : friendships) {
            if (fs.from.equals(a) && fs.to.equals(b)) return fs;
            if (bothWays && fs.from.equals(b) && fs.to.equals(a)) return fs;
        }
        return null;
    }

    private String friends(Map<String, String> f) {
        String me = canon(f.get("login"));
        StringBuilder b = new StringBuilder("<fl>");
        for (Friendship fs : friendships) {
            if (fs.from.equals(me)) { // requester: I (waiting), A or R
                b.append("<f").append(at("s", fs.status)).append(">").append(person(fs.to, "l", "n", "i")).append("</f>");
            } else if (fs.to.equals(me) && !"R".equals(fs.status)) { // addressee: pending (no s) or A
                b.append("<f").append(at("s", "A".equals(fs.status) ? "A" : null)).append(">")
                        .append(person(fs.from, "l", "n", "i")).append("</f>");
            }
        }
        return ok(b.append("</fl>").toString());
    }

    private String friendStatus(Map<String, String> f) {
        String me = canon(f.get("login")), other = canon(f.get("loginamico")), status = f.get("status");
        if (empty(me) || empty(other)) return fail(ERROR, "login and loginamico needed");
        if ("I".equals(status)) {
            if (me.equals(other) || users.get(key(other)) == null || friendship(me, other, true) != null)
                return fail(FRIEND_INSERT, "cannot add " + other);
            friendships.add(new Friendship(me, other));
            return ok("");
        }
        if ("A".equals(status) || "R".equals(status)) {
            Friendship fs = friendship(other, me, false);
            if (fs == null || !"I".equals(fs.status)) return fail(FRIEND_UPDATE, "no request from " + other);
            fs.status = status;
            return ok("");
        }
        if ("D".equals(status)) {
            Friendship fs = friendship(me, other, true);
            if (fs == null) return fail(FRIEND_DELETE, "no friendship with " + other);
            friendships.remove(fs);
            return ok("");
        }
        return fail(ERROR, "unknown status " + status);
    }

    /** online: users whose last access said online=1; opponents: those the caller has played with. */
    private String opponents(Map<String, String> f, boolean online) {
        String me = canon(f.get("login"));
        List<String> logins = new ArrayList<String>();
        if (online) {
            for (User u : users.values()) if (u.online && !u.login.equals(me)) logins.add(u.login);
        } else {
            for (Match m : matches.values()) {
                int who = m.index(me);
                if (who != 0 && m.accepted && !logins.contains(m.login[3 - who])) logins.add(m.login[3 - who]);
            }
        }
        StringBuilder b = new StringBuilder("<ol>");
        for (String l : logins) b.append("<o>").append(person(l, "l", "n", "i")).append("</o>");
        return ok(b.append("</ol>").toString());
    }

    // ---------------------------------------------------------------- matches

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    private Match openMatch(String a, String b) {
        for (Match m : matches.values()) if (m.index(a) != 0 && m.index(b) != 0 && !m.over()) return m;
        return null;
    }

    private Match newMatch(String login1, String login2, int side) {
        Match m = new Match();
        m.sid = String.valueOf(nextSid++);
        m.login[1] = login1;
        m.login[2] = login2;
        m.state[1] = "P";
        m.side = side;
        m.start = now();
        for (int r = 1; r <= MAX_ROUND; r++) m.rounds[r] = new Round();
        matches.put(m.sid, m);
        return m;
    }

    private static int side(String gc) {
        int n = num(gc, 4);
        return n < 3 || n > 9 ? 4 : n;
    }

    private static String pd(String sid, String boards) { return "<pd" + at("sid", sid) + ">" + el("cb", boards) + "</pd>"; }

    private String random(Map<String, String> f) {
        String me = canon(f.get("login"));
        if (empty(me)) return fail(ERROR, "login missing");
        int side = side(f.get("gc"));
        if (waiting.containsKey(me)) return fail(ALREADY_WAITING, "already waiting for a random opponent");
        for (Iterator<Map.Entry<String, Integer>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> w = it.next();
            if (w.getValue() != side || openMatch(w.getKey(), me) != null) continue;
            it.remove();
            Match m = newMatch(w.getKey(), me, side); // the waiting one is the first player
            m.state[2] = "P";
            m.accepted = true;
            return ok("<ro>" + el("sid", m.sid) + person(w.getKey(), "l", "n", "i") + "</ro>");
        }
        waiting.put(me, side);
        return ok("");
    }

    private String play(Map<String, String> f) {
        String action = f.get("action") == null ? "" : f.get("action");
        if (action.equals("I")) {
            String a = canon(f.get("login1")), b = canon(f.get("login2"));
            if (empty(a) || empty(b) || a.equals(b)) return fail(ERROR, "login1 and login2 needed");
            if (openMatch(a, b) != null) return fail(MATCH_EXISTS, "a match between the two exists");
            return ok(pd(newMatch(a, b, side(f.get("gc"))).sid, null));
        }
        Match m = matches.get(f.get("sessionid"));
        if (m == null) return fail(ERROR, "unknown session");
        if (action.equals("G")) {
            if (m.over()) return ok(pd(SESSION_CLOSED, null));
            int rn = num(f.get("round"), 0);
            if (rn < 1 || rn > MAX_ROUND) return fail(ERROR, "no round " + f.get("round"));
            if (m.rounds[rn].boards == null) m.rounds[rn].boards = boards(m.side);
            return ok(pd(m.sid, m.rounds[rn].boards));
        }
        int who = m.index(canon(f.get("login1")));
        if (who == 0) return fail(ERROR, "not a player of this match");
        if (action.equals("P")) {
            if (m.over()) return ok(pd(SESSION_CLOSED, null));
            if (m.state[who] == null) { m.state[who] = "P"; m.accepted = true; }
            return ok(pd(m.sid, null));
        }
        if (action.equals("Q") || action.equals("R")) {
            if (!m.over()) { m.state[who] = "Q"; m.end = now(); } // removing a running match quits it
            if (action.equals("R")) m.removed[who] = true;
            return ok(pd(m.sid, null));
        }
        return fail(ERROR, "unknown action " + action);
    }

    private String matchesList(Map<String, String> f) {
        String me = canon(f.get("login"));
        List<Match> list = new ArrayList<Match>(matches.values());
        Collections.reverse(list); // newest first
        StringBuilder b = new StringBuilder("<sl>");
        for (Match m : list) {
            int who = m.index(me);
            if (who == 0 || m.removed[who]) continue;
            b.append("<ms").append(at("sid", m.sid)).append(at("so", m.state[3 - who])).append(at("sc", m.state[who]))
                    .append(at("gs", m.side)).append(at("is", m.start)).append(at("fs", m.end)).append(at("p", m.total(who)))
                    .append(">").append(person(m.login[3 - who], "lo", "no", "io"))
                    .append(el("gc", m.over() ? null : m.turn())).append("</ms>");
        }
        return ok(b.append("</sl>").toString());
    }

    private String matchData(Map<String, String> f) {
        Match m = matches.get(f.get("sessionid"));
        int who = m == null ? 0 : m.index(canon(f.get("login")));
        if (who == 0) return fail(ERROR, "no such match for this login");
        StringBuilder b = new StringBuilder("<md" + at("sid", m.sid) + ">");
        b.append(person(m.login[who], "l1", "n1", "i1")).append(person(m.login[3 - who], "l2", "n2", "i2"));
        b.append(el("gc", m.turn())).append("<rl>");
        for (int r = 1; r <= m.listedRounds(); r++) {
            b.append("<rd>").append(el("rn", r)).append(el("p1", m.rounds[r].points[who]))
                    .append(el("p2", m.rounds[r].points[3 - who])).append("</rd>");
        }
        return ok(b.append("</rl></md>").toString());
    }

    private static String td(String sid, String opponent, String opponentState) {
        return "<td" + at("sid", sid) + at("so", opponentState) + ">" + el("lo", opponent) + "</td>";
    }

    private String takeTurn(Map<String, String> f) {
        String sid = f.get("sessionid") == null ? "" : f.get("sessionid");
        Match m = matches.get(sid);
        int who = m == null ? 0 : m.index(canon(f.get("login")));
        if (who == 0) return reply("", ERROR, "no such match for this login", td(sid, null, null));
        int opp = 3 - who;
        if (m.over()) return reply("", ERROR, "the match is over", td(SESSION_CLOSED, m.login[opp], m.state[opp]));
        int rn = num(f.get("rn"), 0);
        long rp;
        try { rp = Long.parseLong(f.get("rp").trim()); } catch (Exception e) { rp = -2; }
        if (rp == -1) { // abandon: -1 in the first round from rn the player has not played, and Q
            for (int r = Math.max(rn, 1); r <= MAX_ROUND; r++) {
                if (m.rounds[r].points[who] == null) { m.rounds[r].points[who] = -1L; break; }
            }
            m.state[who] = "Q";
            m.end = now();
        } else {
            if (rp < 0 || rn < 1 || rn > MAX_ROUND || m.played(who) != rn - 1)
                return reply("", ERROR, "round " + f.get("rn") + " cannot take " + f.get("rp"), td(m.sid, m.login[opp], m.state[opp]));
            m.rounds[rn].points[who] = rp;
            if (m.state[who] == null) { m.state[who] = "P"; m.accepted = true; }
            if (m.played(1) == MAX_ROUND && m.played(2) == MAX_ROUND) {
                m.state[1] = "F";
                m.state[2] = "F";
                m.end = now();
            }
        }
        return ok(td(m.sid, m.login[opp], m.state[opp]));
    }

    private String standing(Map<String, String> f) {
        String me = canon(f.get("login"));
        int side = side(f.get("gc"));
        final Map<String, Long> points = new HashMap<String, Long>();
        List<String> logins = new ArrayList<String>();
        for (Match m : matches.values()) {
            if (m.side != side || !m.anyScore()) continue;
            for (int who = 1; who <= 2; who++) {
                String l = m.login[who];
                if (!points.containsKey(l)) { points.put(l, 0L); logins.add(l); }
                points.put(l, points.get(l) + m.total(who));
            }
        }
        Collections.sort(logins, (a, b) -> {
            int c = Long.compare(points.get(b), points.get(a));
            return c != 0 ? c : a.compareToIgnoreCase(b);
        });
        StringBuilder b = new StringBuilder("<sl>");
        for (String l : logins) {
            User u = users.get(key(l));
            b.append("<sp").append(at("p", points.get(l))).append(at("f", u != null ? u.facebook : l.startsWith("facebook_")))
                    .append(">").append(person(l, "l", "n", "i")).append("</sp>");
        }
        b.append("</sl>");
        return reply(at("up", logins.indexOf(me) + 1), OK, null, b.toString());
    }

    private String sendMessage(Map<String, String> f) {
        String to = canon(f.get("login"));
        if (empty(to)) return fail(ERROR, "login missing");
        List<Map<String, String>> box = messages.get(to);
        if (box == null) messages.put(to, box = new ArrayList<Map<String, String>>());
        box.add(new LinkedHashMap<String, String>(f));
        return ok("");
    }

    // ---------------------------------------------------------------- boards

    /** One round's boards as the JSON the app reads (OnlineGameActivity.parseChessboard). */
    String boards(int size) {
        StringBuilder b = new StringBuilder("[");
        for (int k = 0; k < BOARDS_PER_ROUND; k++) {
            int[][] grid = grid(size);
            String[] bonus = bonuses(size);
            int start = random.nextInt(size * size);
            b.append(k == 0 ? "" : ",").append("{\"chessboard_per_round\":").append(BOARDS_PER_ROUND)
                    .append(",\"target\":").append(target(grid, start)).append(",\"start_position\":").append(start)
                    .append(",\"data\":[");
            for (int c = 0; c < size * size; c++) {
                b.append(c == 0 ? "" : ",").append("{\"number\":\"").append(grid[c / size][c % size])
                        .append("\",\"bonus\":").append(bonus[c] == null ? "null" : "\"" + bonus[c] + "\"").append("}");
            }
            b.append("]}");
        }
        return b.append("]").toString();
    }

    /** Digits 1-9: on 3x3 each once; otherwise no cell equals a neighbour (as the app's generator). */
    private int[][] grid(int size) {
        int[][] g = new int[size][size];
        if (size == 3) {
            List<Integer> d = new ArrayList<Integer>();
            for (int i = 1; i <= 9; i++) d.add(i);
            Collections.shuffle(d, random);
            for (int i = 0; i < 9; i++) g[i / 3][i % 3] = d.get(i);
            return g;
        }
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                int digit;
                boolean clash;
                do {
                    digit = 1 + random.nextInt(9);
                    clash = false;
                    for (int dr = -1; dr <= 1; dr++)
                        for (int dc = -1; dc <= 1; dc++)
                            if (r + dr >= 0 && r + dr < size && c + dc >= 0 && c + dc < size && g[r + dr][c + dc] == digit) clash = true;
                } while (clash);
                g[r][c] = digit;
            }
        }
        return g;
    }

    /** Four distinct bonus cells: DN, TN, DS, TS. */
    private String[] bonuses(int size) {
        String[] b = new String[size * size];
        for (String kind : new String[] {"DN", "TN", "DS", "TS"}) {
            int c;
            do { c = random.nextInt(size * size); } while (b[c] != null);
            b[c] = kind;
        }
        return b;
    }

    /** Sum along a random path of adjacent (8 directions) distinct cells from start, 3 to size*size/2+1 steps. */
    private int target(int[][] g, int start) {
        int size = g.length, steps = 3 + random.nextInt(size * size / 2 + 1 - 3 + 1);
        int r = start / size, c = start % size, sum = g[r][c];
        boolean[][] visited = new boolean[size][size];
        visited[r][c] = true;
        for (int s = 0; s < steps; s++) {
            List<int[]> free = new ArrayList<int[]>();
            for (int dr = -1; dr <= 1; dr++)
                for (int dc = -1; dc <= 1; dc++) {
                    int nr = r + dr, nc = c + dc;
                    if (nr >= 0 && nr < size && nc >= 0 && nc < size && !visited[nr][nc]) free.add(new int[] {nr, nc});
                }
            if (free.isEmpty()) break;
            int[] next = free.get(random.nextInt(free.size()));
            r = next[0];
            c = next[1];
            visited[r][c] = true;
            sum += g[r][c];
        }
        return sum;
    }
}
