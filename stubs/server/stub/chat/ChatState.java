// Stand-in for the chat server, which can't be had: its accounts, sessions, teams, friend lists,
// positions and message relaying, all kept in memory.
package stub.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command handlers. Error codes: 1 bad request or unknown command, 14 login on a connection
 * displaced by a login elsewhere, 15 not logged in, 100 wrong password, 101 unknown user (cid or uid),
 * 102 cid already registered, 103 unknown team.
 */
final class ChatState {
    static final String KEFU = "#CustomerService";
    static final int PAGE = 28, MAX_COUNT = 200;

    static final class Account {
        final String appKey, cid, password;
        final long uid;
        String baseinfo = "", exinfo;
        Double xpos, ypos;
        final Map<Integer, Set<Long>> lists = new HashMap<>(); // 1 friends, 2 blacklist
        final Map<String, JSONObject> pending = new LinkedHashMap<>(); // "u|t|s"+id -> push frame
        StubChatServer.Conn conn;

        Account(String appKey, String cid, String password, long uid) {
            this.appKey = appKey; this.cid = cid; this.password = password; this.uid = uid;
        }

        Set<Long> list(int type) { return lists.computeIfAbsent(type, t -> new LinkedHashSet<>()); }
    }

    static final class Team {
        final long id, owner;
        final int type;
        String name, coreinfo = "", exinfo = "";
        final Set<Long> members = new LinkedHashSet<>();

        Team(long id, int type, String name, long owner) {
            this.id = id; this.type = type; this.name = name; this.owner = owner;
            members.add(owner);
        }
    }

    static final class Fail extends Exception {
        final long code;
        Fail(long code) { super(null, null, false, false); this.code = code; }
    }

    private final Map<String, Map<String, Account>> apps = new HashMap<>();
    private final Map<Long, Account> byUid = new HashMap<>();
    private final Map<Long, Team> teams = new LinkedHashMap<>();
    private final Random random = new Random();
    private final List<Runnable> outbox = new ArrayList<>(); // pushes sent after the reply
    // ids are unique across the servers of one JVM: a client keeps what it learnt of them, as with one real server
    private static final AtomicLong nextUid = new AtomicLong(10001);
    private static long nextTeam = 50001, nextMsg = 1, nextSetup = 1;

    synchronized void handle(StubChatServer.Conn c, JSONObject req) throws JSONException {
        int cmd = req.optInt("cmd");
        JSONObject p = req.optJSONObject("params");
        JSONObject reply = new JSONObject().put("cmd", cmd).put("seq", req.optLong("seq"));
        try {
            reply.put("data", exec(c, cmd, p == null ? new JSONObject() : p)).put("errcode", 0);
        } catch (Fail f) {
            reply.put("errcode", f.code);
        } catch (JSONException | RuntimeException e) {
            reply.put("errcode", 1);
        }
        c.send(reply);
        flushOutbox();
        if (cmd <= 3 && reply.getLong("errcode") == 0) resend(c, ""); // pending pushes follow the login reply
    }

    /** Sends the connection's unacked pushes whose key starts with the prefix ("t" for team messages). */
    private static void resend(StubChatServer.Conn c, String prefix) {
        for (Iterator<Map.Entry<String, JSONObject>> it = c.account.pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JSONObject> e = it.next();
            if (!e.getKey().startsWith(prefix)) continue;
            c.send(e.getValue());
            if (once(e.getValue())) it.remove();
        }
    }

    private void flushOutbox() {
        for (Runnable r : outbox) r.run();
        outbox.clear();
    }

    synchronized void disconnected(StubChatServer.Conn c) {
        if (c.account != null && c.account.conn == c) c.account.conn = null;
        c.account = null;
    }

    synchronized long sendSystemText(String appKey, String cid, String text) {
        Account to = app(appKey).get(cid);
        if (to == null) throw new IllegalArgumentException("unknown user " + cid);
        long id = nextMsg++;
        try {
            deliver(to, "s" + id, push(102, new JSONObject().put("touid", to.uid).put("sendtime", now())
                    .put("msgcontent", text).put("systemmsgid", id)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        flushOutbox();
        return id;
    }

    private JSONObject exec(StubChatServer.Conn c, int cmd, JSONObject p) throws JSONException, Fail {
        JSONObject out = new JSONObject();
        if (cmd <= 3 && c.displaced) throw new Fail(14);
        switch (cmd) {
        case 1: { // one-key: register if absent, else log in
            Account a = app(p.getString("appkey")).get(p.getString("cid"));
            if (a == null) a = create(p.getString("appkey"), p.getString("cid"), p.getString("password"));
            return login(c, checked(a, p));
        }
        case 2: {
            Account a = app(p.getString("appkey")).get(p.getString("cid"));
            if (p.getInt("login") == 1) {
                if (a == null) throw new Fail(101);
                return login(c, checked(a, p));
            }
            if (a != null) throw new Fail(102);
            return login(c, create(p.getString("appkey"), p.getString("cid"), p.getString("password")));
        }
        case 3:
            return login(c, checked(user(p.getLong("uid")), p));
        case 4: {
            JSONArray cids = p.getJSONArray("cidlist"), uids = new JSONArray();
            for (int i = 0; i < cids.length(); i++) {
                Account a = app(p.getString("appkey")).get(cids.getString(i));
                if (a == null) throw new Fail(101);
                uids.put(a.uid);
            }
            return out.put("uidlist", uids);
        }
        case 5: {
            JSONArray uids = p.getJSONArray("uidlist"), infos = new JSONArray();
            String props = String.valueOf(p.optJSONArray("propertylist"));
            for (int i = 0; i < uids.length(); i++) {
                Account a = user(uids.getLong(i));
                JSONObject info = new JSONObject().put("uid", a.uid);
                if (props.contains("\"cid\"")) info.put("cid", a.cid);
                if (props.contains("\"baseinfo\"")) info.put("baseinfo", a.baseinfo);
                if (props.contains("\"exinfo\"") && a.exinfo != null) info.put("exinfo", a.exinfo);
                infos.put(info);
            }
            return out.put("infolist", infos);
        }
        case 6: {
            Account me = me(c);
            if (p.has("baseinfo")) me.baseinfo = p.getString("baseinfo");
            if (p.has("exinfo")) me.exinfo = p.getString("exinfo");
            return out;
        }
        case 7: {
            Account kefu = app(p.getString("appkey")).get(KEFU);
            if (kefu == null) kefu = create(p.getString("appkey"), KEFU, null);
            return out.put("kefu", kefu.uid);
        }
        case 8:
            return out.put("setupid", nextSetup++);
        case 9: case 10:
            return out;
        case 20: {
            Team t = new Team(nextTeam++, p.optInt("teamtype"), p.optString("teamname"), me(c).uid);
            teams.put(t.id, t);
            return out.put("teamid", t.id).put("maxcount", MAX_COUNT);
        }
        case 21:
            me(c);
            team(p.getLong("teamid"));
            teams.remove(p.getLong("teamid"));
            return out;
        case 22: {
            JSONArray ids = p.getJSONArray("teamidlist"), infos = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                Team t = teams.get(ids.getLong(i));
                if (t != null) infos.put(new JSONObject().put("teamid", t.id).put("teamtype", t.type)
                        .put("teamname", t.name).put("uid", t.owner).put("coreinfo", t.coreinfo)
                        .put("exinfo", t.exinfo).put("maxcount", MAX_COUNT));
            }
            return out.put("teaminfolist", infos);
        }
        case 23: {
            me(c);
            Team t = team(p.getLong("teamid"));
            // The client drops a team's pushes until it holds the team: the last member list of its
            // group sync (the teams of case 30) is followed by the team pushes it has not acked.
            if (c.unsynced.remove(t.id) && c.unsynced.isEmpty()) outbox.add(() -> resend(c, "t"));
            return out.put("uidlist", new JSONArray(t.members));
        }
        case 24:
            me(c);
            team(p.getLong("teamid")).members.add(user(p.getLong("uid")).uid);
            return out;
        case 25:
            me(c);
            team(p.getLong("teamid")).members.remove(p.getLong("uid"));
            return out;
        case 26: {
            me(c);
            Team t = team(p.getLong("teamid"));
            if (p.has("teamname")) t.name = p.getString("teamname");
            if (p.has("exinfo")) t.exinfo = p.getString("exinfo");
            return out;
        }
        case 27: {
            Account me = me(c);
            int type = p.getInt("type");
            me.list(type).add(p.getLong("uid"));
            me.list(3 - type).remove(p.getLong("uid"));
            return out;
        }
        case 28:
            me(c).list(p.getInt("type")).remove(p.getLong("uid"));
            return out;
        case 29:
            return out.put("uidlist", new JSONArray(me(c).list(p.getInt("type"))));
        case 30: {
            long uid = me(c).uid;
            JSONArray ids = new JSONArray();
            c.unsynced.clear();
            for (Team t : teams.values()) if (t.members.contains(uid)) { ids.put(t.id); c.unsynced.add(t.id); }
            return out.put("teamidlist", ids);
        }
        case 40: {
            Account me = me(c), to = user(p.getLong("touid"));
            long id = nextMsg++, time = now();
            deliver(to, "u" + id, push(100, new JSONObject().put("fromuid", me.uid).put("touid", to.uid)
                    .put("msgid", id).put("msgtype", p.getInt("msgtype"))
                    .put("msgcontent", p.getString("msgcontent")).put("sendtime", time)));
            return out.put("msgid", id).put("sendtime", time);
        }
        case 41: {
            Account me = me(c);
            Team t = team(p.getLong("toteamid"));
            long id = nextMsg++, time = now();
            JSONObject push = push(101, new JSONObject().put("fromuid", me.uid).put("toteamid", t.id)
                    .put("msgid", id).put("msgtype", p.getInt("msgtype"))
                    .put("msgcontent", p.getString("msgcontent")).put("sendtime", time));
            for (long uid : t.members) if (byUid.containsKey(uid)) deliver(byUid.get(uid), "t" + id, push);
            return out.put("msgid", id).put("sendtime", time);
        }
        case 42:
            me(c).pending.remove("u" + p.getLong("msgid"));
            return out;
        case 43:
            me(c).pending.remove("t" + p.getLong("msgid"));
            return out;
        case 44:
            me(c).pending.remove("s" + p.getLong("systemmsgid"));
            return out;
        case 50: {
            Account me = me(c);
            me.xpos = p.getDouble("xpos");
            me.ypos = p.getDouble("ypos");
            List<Account> near = new ArrayList<>();
            for (Account a : app(me.appKey).values()) if (a != me && a.xpos != null) near.add(a);
            near.sort((a, b) -> Double.compare(distance(me, a), distance(me, b)));
            JSONArray list = new JSONArray();
            int from = p.optInt("page") * PAGE;
            for (int i = from; i < Math.min(near.size(), from + PAGE); i++) {
                Account a = near.get(i);
                list.put(new JSONObject().put("uid", a.uid).put("xpos", a.xpos).put("ypos", a.ypos));
            }
            return out.put("userlocations", list);
        }
        default:
            throw new Fail(1);
        }
    }

    private JSONObject login(StubChatServer.Conn c, Account a) throws JSONException {
        if (a.conn != null && a.conn != c) { // the older connection is told and unbound
            a.conn.send(push(103, new JSONObject()));
            a.conn.account = null;
            a.conn.displaced = true;
        }
        if (c.account != null && c.account != a) c.account.conn = null;
        c.account = a;
        a.conn = c;
        long sid;
        do sid = random.nextLong(); while (sid == 0);
        return new JSONObject().put("uid", a.uid).put("sid", sid);
    }

    /** Pushes now if the receiver is online; keeps it until acked, except long user texts (never acked). */
    private void deliver(Account to, String key, JSONObject push) throws JSONException {
        StubChatServer.Conn conn = to.conn;
        if (conn != null) outbox.add(() -> conn.send(push));
        if (to.conn == null || !once(push)) to.pending.put(key, push);
    }

    private static boolean once(JSONObject push) {
        JSONObject d = push.optJSONObject("data");
        return push.optInt("cmd") == 100 && d != null && d.optString("msgcontent").length() > 400;
    }

    private static JSONObject push(int cmd, JSONObject data) throws JSONException {
        return new JSONObject().put("cmd", cmd).put("seq", 0).put("data", data);
    }

    private Account create(String appKey, String cid, String password) {
        Account a = new Account(appKey, cid, password, nextUid.getAndIncrement());
        app(appKey).put(cid, a);
        byUid.put(a.uid, a);
        return a;
    }

    private static Account checked(Account a, JSONObject p) throws Fail {
        if (!p.optString("password").equals(a.password)) throw new Fail(100);
        return a;
    }

    private Map<String, Account> app(String appKey) {
        return apps.computeIfAbsent(appKey, k -> new LinkedHashMap<>());
    }

    private Account user(long uid) throws Fail {
        Account a = byUid.get(uid);
        if (a == null) throw new Fail(101);
        return a;
    }

    private Team team(long id) throws Fail {
        Team t = teams.get(id);
        if (t == null) throw new Fail(103);
        return t;
    }

    private static Account me(StubChatServer.Conn c) throws Fail {
        if (c.account == null) throw new Fail(15);
        return c.account;
    }

    private static double distance(Account a, Account b) {
        double dx = (a.xpos - b.xpos) * Math.cos(Math.toRadians((a.ypos + b.ypos) / 2)), dy = a.ypos - b.ypos;
        return dx * dx + dy * dy;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }
}
