// Stub server: stands in for the ZxswElf HTTP backend and push server for tests and local runs; it loads its starting state from stubs/server/stubdata.txt, keeps it in memory and serves 127.0.0.1 at the ports in res/raw/config.properties (HTTP here, push in PushServer).
package com.dravavex.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Start with {@link #start()}, stop with {@link #stop()}. The public collections are the live state; a test reading
 * them while the app talks to the server should hold the server's lock (synchronized (server) {...}), as the handlers do.
 */
public class StubServer {
    static final String DIR = "stubs/server/";
    static final String COOKIE = "ZXSESSION";
    /** Amount keys a sheet of each kind carries (and its rows answer with). */
    static final Map<String, List<String>> AMOUNTS = Map.of(
            "acc", List.of("SalAmo", "BonAmo", "CardAmo", "PayAmo"),
            "bonus", List.of("SalAmo", "PayAmo"),
            "ownacc", List.of("BuyAmo", "PayAmo"));
    /** Detail keys that are text; the others are numbers. */
    static final Set<String> TEXT_KEYS = Set.of("GoodsName", "Remark", "FromStoreName", "ToStoreName");

    public static class User {
        public int userID, userType;
        public String userName, password = "", nickName = "", qq, email, tel, birthday, qqOpenID;
        public boolean canUIDLogin, canMobileLogin;
        public String regTime, loginTime = "", lastLoginTime = "";
        /** Followed managers by MgrID, in follow order. */
        public final Map<String, Follow> follows = new LinkedHashMap<>();
    }

    public static class Follow {
        public boolean receivePublicMsg = true, receivePrivateMsg = true;
        /** IDs bound under this manager, as sent (kept even when the manager's data has no such customer/owner). */
        public final List<String> custIDs = new ArrayList<>(), ownerIDs = new ArrayList<>();
    }

    public static class Manager {
        public String mgrID, mgrName, url, tel, address;
        public int custType;
        public final Map<String, String> custs = new LinkedHashMap<>(), owners = new LinkedHashMap<>();   // ID -> name
        public final Map<String, List<String>> hosts = new HashMap<>();   // OwnerID -> upstream OwnerIDs
    }

    public static class Sheet {
        public String kind, mgrID, id, fromID, sheetID, date, summary;   // kind: acc, bonus or ownacc; id: CustID or OwnerID
        public final Map<String, Double> amounts = new LinkedHashMap<>();
        public final List<Map<String, Object>> items = new ArrayList<>();

        double amo(String key) {
            return amounts.getOrDefault(key, 0.0);
        }

        double change() {
            return round(amo("SalAmo") + amo("BuyAmo") + amo("CardAmo") - amo("PayAmo"));
        }
    }

    public static class Message {
        public int msgID, userID;
        public String fromMgrID, title, content;
        public long time;   // ms since 1970 UTC
        public boolean read, marked, hidden, deleted;
    }

    public final Map<String, User> users = new LinkedHashMap<>();            // by UserName
    public final Map<String, Manager> managers = new LinkedHashMap<>();      // by MgrID
    public final List<Sheet> sheets = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, Integer> devices = new LinkedHashMap<>();       // IMEI -> UserID, bound by each login
    public final Map<String, Set<Integer>> received = new LinkedHashMap<>(); // device ID -> msg IDs it acknowledged
    public final Map<String, String> deviceTokens = new LinkedHashMap<>();   // device ID -> push token
    public final List<Map<String, String>> crashReports = new ArrayList<>(); // forms posted to echo.ashx
    public final List<String> passwordResets = new ArrayList<>();            // user names ForgotPassword accepted
    public String versionName, versionDate, versionFile;
    public int versionCode;
    public final int httpPort, pushPort;
    final Map<String, Integer> sessions = new HashMap<>();                   // cookie value -> UserID
    private HttpServer http;
    PushServer push;

    private StubServer() throws IOException {
        Properties props = new Properties();
        InputStream in = StubServer.class.getResourceAsStream("/res/raw/config.properties");
        try (InputStream s = in != null ? in : new FileInputStream("src/main/res/raw/config.properties")) {
            props.load(s);
        }
        httpPort = new URL(props.getProperty("httpServerUrl").trim()).getPort();
        pushPort = Integer.parseInt(props.getProperty("pushServerPort").trim());
    }

    /** Loads stubs/server/stubdata.txt (relative to the working directory) and serves both ports on 127.0.0.1. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.load(Paths.get(DIR + "stubdata.txt"));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        s.push = new PushServer(s, new InetSocketAddress(local, s.pushPort));
        try {
            s.http = HttpServer.create(new InetSocketAddress(local, s.httpPort), 0);
        } catch (IOException e) {
            s.push.close();
            throw e;
        }
        s.http.createContext("/", s::handle);
        s.http.start();
        s.push.start();
        return s;
    }

    /** Frees both ports and ends every push connection. */
    public void stop() {
        http.stop(0);
        push.close();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("ZxswElf stub HTTP server: http://127.0.0.1:" + s.httpPort + "/");
        System.out.println("ZxswElf stub push server: 127.0.0.1:" + s.pushPort);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data file

    private void load(Path file) throws IOException {
        Sheet sheet = null;
        int n = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", line.startsWith("msg|") ? 8 : -1);
            try {
                switch (f[0]) {
                    case "user": {
                        User u = new User();
                        u.userID = Integer.parseInt(f[1]);
                        u.userName = f[2];
                        u.password = f[3];
                        u.nickName = f[4];
                        u.qq = blankToNull(f[5]);
                        u.email = blankToNull(f[6]);
                        u.tel = blankToNull(f[7]);
                        u.birthday = blankToNull(f[8]);
                        u.canUIDLogin = Boolean.parseBoolean(f[9]);
                        u.canMobileLogin = Boolean.parseBoolean(f[10]);
                        u.qqOpenID = blankToNull(f[11]);
                        u.userType = Integer.parseInt(f[12]);
                        u.regTime = f[13];
                        users.put(u.userName, u);
                        break;
                    }
                    case "mgr": {
                        Manager g = new Manager();
                        g.mgrID = f[1];
                        g.mgrName = f[2];
                        g.custType = Integer.parseInt(f[3]);
                        g.url = f[4];
                        g.tel = f[5];
                        g.address = f[6];
                        managers.put(g.mgrID, g);
                        break;
                    }
                    case "cust":
                        known(f[1]).custs.put(f[2], f[3]);
                        break;
                    case "owner":
                        known(f[1]).owners.put(f[2], f[3]);
                        known(f[1]).hosts.put(f[2], f[4].isEmpty() ? List.of() : Arrays.asList(f[4].split(",")));
                        break;
                    case "follow":
                        users.get(f[1]).follows.put(known(f[2]).mgrID, new Follow());
                        break;
                    case "bind": {
                        Follow fo = users.get(f[1]).follows.get(f[2]);
                        if (!f[3].equals("cust") && !f[3].equals("owner"))
                            throw new IllegalArgumentException("bind needs cust or owner");
                        (f[3].equals("owner") ? fo.ownerIDs : fo.custIDs).add(f[4]);
                        break;
                    }
                    case "acc":
                    case "bonus":
                    case "ownacc": {
                        sheet = new Sheet();
                        sheet.kind = f[0];
                        sheet.mgrID = known(f[1]).mgrID;
                        sheet.id = f[2];
                        int i = 3;
                        if (f[0].equals("ownacc"))
                            sheet.fromID = f[i++];
                        sheet.sheetID = f[i++];
                        sheet.date = LocalDate.parse(f[i++]).toString();
                        sheet.summary = f[i++];
                        for (; i < f.length; i++) {
                            String[] kv = f[i].split("=", 2);
                            if (!AMOUNTS.get(sheet.kind).contains(kv[0]))
                                throw new IllegalArgumentException("amount " + kv[0] + " is not one of " + AMOUNTS.get(sheet.kind));
                            sheet.amounts.put(kv[0], Double.parseDouble(kv[1]));
                        }
                        sheets.add(sheet);
                        break;
                    }
                    case "item": {
                        Map<String, Object> item = new LinkedHashMap<>();
                        for (int i = 1; i < f.length; i++) {
                            String[] kv = f[i].split("=", 2);
                            item.put(kv[0], TEXT_KEYS.contains(kv[0]) ? kv[1] : (Object) Double.parseDouble(kv[1]));
                        }
                        sheet.items.add(item);
                        break;
                    }
                    case "msg": {
                        Message m = new Message();
                        m.msgID = Integer.parseInt(f[1]);
                        m.userID = users.get(f[2]).userID;
                        m.fromMgrID = f[3].isEmpty() ? null : known(f[3]).mgrID;
                        m.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(f[4]).getTime();
                        List<String> flags = Arrays.asList(f[5].split(","));
                        m.read = flags.contains("read");
                        m.marked = flags.contains("marked");
                        m.hidden = flags.contains("hidden");
                        m.title = f[6];
                        m.content = f[7];
                        messages.add(m);
                        break;
                    }
                    case "version":
                        versionName = f[1];
                        versionCode = Integer.parseInt(f[2]);
                        versionDate = f[3];
                        versionFile = f[4];
                        break;
                    default:
                        throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException | ParseException e) {
                throw new IOException(file + " line " + n + ": " + e, e);
            }
        }
    }

    private Manager known(String mgrID) {
        Manager g = managers.get(mgrID);
        if (g == null)
            throw new IllegalArgumentException("no mgr " + mgrID);
        return g;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/update/")) {
                String name = path.substring("/update/".length());
                if (name.equals(versionFile))
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(DIR + name)));
                else
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
                return;
            }
            Map<String, String> p = params(ex);
            String body = null;
            synchronized (this) {
                if (path.equals("/echo.ashx")) {
                    crashReports.add(p);
                    body = ok(map());
                } else if (path.startsWith("/Notification/") && path.endsWith(".ashx")) {
                    body = api(path.substring("/Notification/".length(), path.length() - ".ashx".length()), p, ex);
                }
            }
            if (body == null)
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
            else
                send(ex, 200, "application/json; charset=utf-8", body.getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    /** Query string and form body together; a name without "=" gets "". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return p;
    }

    /** Answers one Notification/NAME.ashx call, or null for an unknown NAME. */
    private String api(String name, Map<String, String> p, HttpExchange ex) {
        try {
            switch (name) {
                case "NotifyLogin": return login(p, ex);
                case "ForgotPassword": return forgotPassword(p);
                case "GetVersion":
                    return ok(map("VersionName", versionName, "VersionCode", versionCode, "Date", versionDate,
                            "Url", "http://127.0.0.1:" + httpPort + "/update/" + versionFile));
                case "UserGetProfile": return userGetProfile(me(ex));
                case "UserSaveProfile": return userSaveProfile(me(ex), p);
                case "NotifyGetMessage": return getMessages(me(ex), p);
                case "NotifyMsgSetState": return setMessageState(me(ex), p);
                case "NotifyGetBindMgr": return getBindMgr(me(ex));
                case "NotifyBindMgr": return bindMgr(me(ex), p);
                case "NotifyUnBindMgr": return unbindMgr(me(ex), p);
                case "CustGetProfile": return custGetProfile(me(ex), p);
                case "CustSaveProfile": return custSaveProfile(me(ex), p);
                case "CustGetAcc": return ledger(me(ex), p, "acc");
                case "CustGetBonus": return ledger(me(ex), p, "bonus");
                case "OwnerGetAcc": return ledger(me(ex), p, "ownacc");
                case "OwnerGetHostOwnerID": return hostOwners(me(ex), p);
                case "PushBillNO": return pushBill(me(ex), p);
                default: return null;
            }
        } catch (Refusal r) {
            return json(map("StatusCode", r.code, "ErrorMessage", r.getMessage()));
        }
    }

    /** The user of the request's session cookie; refuses (StatusCode 2) without one. */
    private User me(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1]))
                    return userByID(sessions.get(kv[1]));
            }
        throw new Refusal(2, "尚未登录或登录已过期，请重新登录。");
    }

    private User userByID(int id) {
        for (User u : users.values())
            if (u.userID == id)
                return u;
        return null;
    }

    /** Register (IsReg=true), QQ login (QQOpenID), password login (UserName) or, with none of these, phone login (IMEI). */
    private String login(Map<String, String> p, HttpExchange ex) {
        String imei = p.getOrDefault("IMEI", "").trim();
        User u;
        int loginType;
        boolean isNew = false;
        if ("true".equals(p.get("IsReg"))) {
            String name = p.getOrDefault("UserName", "").trim();
            if (name.isEmpty())
                throw fail("用户名不能为空。");
            if (name.matches("\\d+"))
                throw fail("用户名不能全为数字。");
            if (users.containsKey(name))
                throw fail("用户名 " + name + " 已被注册。");
            u = newUser(name, p.get("NickName"));
            u.password = p.getOrDefault("Password", "");
            u.qq = blankToNull(p.get("QQ"));
            u.email = blankToNull(p.get("Email"));
            loginType = 1;
            isNew = true;
        } else if (p.containsKey("QQOpenID")) {
            String openID = p.get("QQOpenID").trim();
            if (openID.isEmpty())
                throw fail("QQ登录失败：没有得到 OpenID。");
            u = null;
            for (User x : users.values())
                if (openID.equals(x.qqOpenID))
                    u = x;
            if (u == null) {
                u = newUser(uniqueName("qq"), p.get("QQNickName"));
                u.qqOpenID = openID;
                isNew = true;
            }
            loginType = 3;
        } else if (p.containsKey("UserName")) {
            String name = p.get("UserName").trim();
            u = users.get(name);
            loginType = 1;
            if (u == null && name.matches("\\d{1,9}")) {
                User byID = userByID(Integer.parseInt(name));
                if (byID != null && byID.canUIDLogin)
                    u = byID;
                loginType = 2;
            }
            if (u == null || !u.password.equals(p.getOrDefault("Password", "")))
                throw fail("用户名或密码错误。");
        } else {
            if (imei.isEmpty())
                throw fail("无法取得本机识别码，不能用本机登录。");
            Integer id = devices.get(imei);
            if (id == null) {
                u = newUser(uniqueName("m"), "手机用户");
                u.canMobileLogin = true;
                isNew = true;
            } else {
                u = userByID(id);
                if (!u.canMobileLogin)
                    throw fail("本机绑定的账号未开通本机登录，请用用户名登录。");
            }
            loginType = 4;
        }
        u.lastLoginTime = u.loginTime;
        u.loginTime = format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, u.userID);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        if (!imei.isEmpty()) {
            devices.put(imei, u.userID);
            push.deliverAll();
        }
        return ok(map("UserID", u.userID, "UserName", u.userName, "NickName", u.nickName, "IsNewReg", isNew,
                "UserType", u.userType, "LoginType", loginType));
    }

    private User newUser(String name, String nickName) {
        User u = new User();
        u.userID = 10001;
        for (User x : users.values())
            u.userID = Math.max(u.userID, x.userID + 1);
        u.userName = name;
        u.nickName = nickName == null || nickName.trim().isEmpty() ? name : nickName.trim();
        u.regTime = format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        users.put(name, u);
        return u;
    }

    private String uniqueName(String prefix) {
        for (int i = users.size() + 1; ; i++)
            if (!users.containsKey(prefix + i))
                return prefix + i;
    }

    /** UserName is a name or a numeric user ID; the user needs a mail address to send the reset to. */
    private String forgotPassword(Map<String, String> p) {
        String name = p.getOrDefault("UserName", "").trim();
        User u = users.get(name);
        if (u == null && name.matches("\\d{1,9}"))
            u = userByID(Integer.parseInt(name));
        if (u == null)
            throw fail("用户 " + name + " 不存在。");
        if (u.email == null)
            throw fail("该账号没有设置邮箱，无法找回密码。");
        passwordResets.add(u.userName);
        return ok(map());
    }

    private String userGetProfile(User u) {
        return ok(map("UserID", u.userID, "UserName", u.userName, "NickName", u.nickName, "UserType", u.userType,
                "RegTime", u.regTime, "LoginTime", u.loginTime, "LastLoginTime", u.lastLoginTime,
                "QQ", u.qq, "Email", u.email, "Tel", u.tel, "Birthday", u.birthday,
                "IsEmptyPassword", u.password.isEmpty(), "CanUIDLogin", u.canUIDLogin,
                "CanMobileLogin", u.canMobileLogin, "CanQQLogin", u.qqOpenID != null));
    }

    /** Either a password change (OldPassword/NewPassword, old one checked) or the profile fields sent; "" clears a field. */
    private String userSaveProfile(User u, Map<String, String> p) {
        if (p.containsKey("OldPassword") || p.containsKey("NewPassword")) {
            if (!u.password.equals(p.getOrDefault("OldPassword", "")))
                throw fail("原密码不正确。");
            u.password = p.getOrDefault("NewPassword", "");
            return ok(map());
        }
        String birthday = p.get("Birthday"), openID = p.get("QQOpenID");
        if (birthday != null && !birthday.trim().isEmpty())   // a date, or a date and time: only yyyy-MM-dd is kept
            birthday = date(birthday.trim().replaceFirst(" \\d{1,2}:\\d{2}(:\\d{2})?$", ""), "生日");
        if (openID != null && !openID.isEmpty())
            for (User x : users.values())
                if (x != u && openID.equals(x.qqOpenID))
                    throw fail("该QQ已绑定其他账号。");
        if (p.containsKey("NickName"))
            u.nickName = p.get("NickName").trim();
        if (p.containsKey("QQ"))
            u.qq = blankToNull(p.get("QQ"));
        if (p.containsKey("Email"))
            u.email = blankToNull(p.get("Email"));
        if (p.containsKey("Tel"))
            u.tel = blankToNull(p.get("Tel"));
        if (birthday != null)
            u.birthday = blankToNull(birthday);
        if (p.containsKey("CanUIDLogin"))
            u.canUIDLogin = Boolean.parseBoolean(p.get("CanUIDLogin"));
        if (openID != null)
            u.qqOpenID = blankToNull(openID);
        return ok(map());
    }

    /**
     * The user's messages that are not deleted, hidden ones only with Hidden=true (else none), marked ones only with
     * Marked=true (else any); ID below Before and above After where these are above 0; by ID descending (ascending with
     * Asc=true), at most Top (if above 0). FirstRead is true the first time a message is listed; listing marks it read.
     */
    private String getMessages(User u, Map<String, String> p) {
        int before = number(p, "Before"), after = number(p, "After"), top = number(p, "Top");
        boolean asc = "true".equals(p.get("Asc")), marked = "true".equals(p.get("Marked")), hidden = "true".equals(p.get("Hidden"));
        List<Message> list = new ArrayList<>();
        for (Message m : messages)
            if (m.userID == u.userID && !m.deleted && m.hidden == hidden && (!marked || m.marked)
                    && (before <= 0 || m.msgID < before) && (after <= 0 || m.msgID > after))
                list.add(m);
        list.sort(Comparator.comparingInt(m -> asc ? m.msgID : -m.msgID));
        if (top > 0 && list.size() > top)
            list = list.subList(0, top);
        List<Object> items = new ArrayList<>();
        for (Message m : list) {
            Manager g = m.fromMgrID == null ? null : managers.get(m.fromMgrID);
            items.add(map("MsgID", m.msgID, "Title", m.title, "Content", m.content,
                    "CreateTime", format(m.time, "yyyy-MM-dd HH:mm"), "FromMgrID", m.fromMgrID,
                    "FromMgrName", g == null ? null : g.mgrName, "FirstRead", !m.read, "Marked", m.marked, "Hidden", m.hidden));
            m.read = true;
        }
        return ok(map("Count", items.size(), "MsgItems", items));
    }

    /** MsgID is a comma list of the user's messages; Mark, Hide and Delete (each optional) set those states. */
    private String setMessageState(User u, Map<String, String> p) {
        List<Message> list = new ArrayList<>();
        for (String id : p.getOrDefault("MsgID", "").split(",")) {
            if (id.trim().isEmpty())
                continue;
            Message found = null;
            for (Message m : messages)
                if (String.valueOf(m.msgID).equals(id.trim()) && m.userID == u.userID && !m.deleted)
                    found = m;
            if (found == null)
                throw fail("消息 " + id.trim() + " 不存在。");
            list.add(found);
        }
        if (list.isEmpty())
            throw fail("没有选择消息。");
        for (Message m : list) {
            if (p.containsKey("Mark"))
                m.marked = Boolean.parseBoolean(p.get("Mark"));
            if (p.containsKey("Hide"))
                m.hidden = Boolean.parseBoolean(p.get("Hide"));
            if ("true".equals(p.get("Delete")))
                m.deleted = true;
        }
        return ok(map());
    }

    private String getBindMgr(User u) {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Follow> e : u.follows.entrySet()) {
            Manager g = managers.get(e.getKey());
            List<Object> infos = new ArrayList<>();
            for (String id : e.getValue().custIDs)
                infos.add(custInfo(id, g.custs.get(id), bonusOf(g, id)));
            for (String id : e.getValue().ownerIDs)
                infos.add(custInfo(id, g.owners.get(id), 0));
            items.add(map("MgrID", g.mgrID, "MgrName", g.mgrName, "Url", g.url, "CustType", g.custType,
                    "Count", infos.size(), "CustInfo", infos));
        }
        return ok(map("Count", items.size(), "MgrItems", items));
    }

    private static Map<String, Object> custInfo(String id, String name, double bonus) {
        return name == null
                ? map("CustID", id, "CustName", "", "CustIDConfirmed", true, "Bonus", 0.0, "Error", 3)
                : map("CustID", id, "CustName", name, "CustIDConfirmed", true, "Bonus", bonus, "Error", 0);
    }

    private double bonusOf(Manager g, String custID) {
        double sum = 0;
        for (Sheet s : sheets)
            if (s.kind.equals("bonus") && s.mgrID.equals(g.mgrID) && s.id.equals(custID))
                sum = round(sum + s.change());
        return sum;
    }

    /** CustID or OwnerID binds that ID under a followed manager; otherwise Submit=false looks the manager up, Submit=true follows it. */
    private String bindMgr(User u, Map<String, String> p) {
        Manager g = manager(p);
        if (p.containsKey("CustID") || p.containsKey("OwnerID")) {
            boolean owner = p.containsKey("OwnerID");
            String id = p.get(owner ? "OwnerID" : "CustID").trim();
            if (id.isEmpty())
                throw fail("客户或分销商编号不能为空。");
            Follow f = followed(u, g);
            List<String> ids = owner ? f.ownerIDs : f.custIDs;
            if (ids.contains(id))
                throw fail("已经关联了 " + id + "。");
            ids.add(id);
        } else if ("true".equals(p.get("Submit"))) {
            u.follows.putIfAbsent(g.mgrID, new Follow());
        } else if (u.follows.containsKey(g.mgrID)) {
            throw fail("已经关注了 " + g.mgrName + "(" + g.mgrID + ")。");
        }
        return ok(map("MgrID", g.mgrID, "MgrName", g.mgrName));
    }

    /** With CustID or OwnerID removes that binding, otherwise unfollows the manager. */
    private String unbindMgr(User u, Map<String, String> p) {
        Manager g = manager(p);
        Follow f = followed(u, g);
        if (p.containsKey("CustID") || p.containsKey("OwnerID")) {
            boolean owner = p.containsKey("OwnerID");
            String id = p.get(owner ? "OwnerID" : "CustID").trim();
            if (!(owner ? f.ownerIDs : f.custIDs).remove(id))
                throw fail("没有关联 " + id + "。");
        } else {
            u.follows.remove(g.mgrID);
        }
        return ok(map());
    }

    /** The manager's details, the user's first (known) bound customer or owner there and the message settings. */
    private String custGetProfile(User u, Map<String, String> p) {
        Manager g = manager(p);
        Follow f = followed(u, g);
        List<String> ids = g.custType == 1 ? f.ownerIDs : f.custIDs;
        Map<String, String> names = g.custType == 1 ? g.owners : g.custs;
        String id = ids.isEmpty() ? "" : ids.get(0);
        for (String x : ids)
            if (names.containsKey(x)) {
                id = x;
                break;
            }
        return ok(map("MgrID", g.mgrID, "MgrName", g.mgrName, "MgrTel", g.tel, "MgrAddress", g.address,
                "CustID", id, "CustName", names.getOrDefault(id, ""),
                "ReceivePublicMsg", f.receivePublicMsg, "ReceivePrivateMsg", f.receivePrivateMsg));
    }

    private String custSaveProfile(User u, Map<String, String> p) {
        Follow f = followed(u, manager(p));
        if (p.containsKey("receivePublicMsg"))
            f.receivePublicMsg = Boolean.parseBoolean(p.get("receivePublicMsg"));
        if (p.containsKey("receivePrivateMsg"))
            f.receivePrivateMsg = Boolean.parseBoolean(p.get("receivePrivateMsg"));
        return ok(map());
    }

    /**
     * CustGetAcc (acc), CustGetBonus (bonus) and OwnerGetAcc (ownacc): the sheets of that manager and bound ID (and
     * FromOwnerID) dated DtStart..DtEnd, each with its running balance; the sheets before DtStart give the opening one.
     */
    private String ledger(User u, Map<String, String> p, String kind) {
        Manager g = manager(p);
        boolean own = kind.equals("ownacc"), bonus = kind.equals("bonus");
        String id = boundID(u, g, p, own), from = null;
        if (own) {
            from = p.getOrDefault("FromOwnerID", "").trim();
            if (!g.hosts.get(id).contains(from))
                throw fail(from + " 不是分销商 " + id + " 的上级。");
        }
        String start = date(p.get("DtStart"), "起始日期"), end = date(p.get("DtEnd"), "结束日期");
        if (start.compareTo(end) > 0)
            throw fail("起始日期不能晚于结束日期。");
        List<Sheet> list = new ArrayList<>();
        for (Sheet s : sheets)
            if (s.kind.equals(kind) && s.mgrID.equals(g.mgrID) && s.id.equals(id) && (from == null || from.equals(s.fromID))
                    && s.date.compareTo(end) <= 0)
                list.add(s);
        list.sort(Comparator.comparing(s -> s.date));
        double balance = 0;
        List<Object> rows = new ArrayList<>();
        for (Sheet s : list) {
            balance = round(balance + s.change());
            if (s.date.compareTo(start) < 0)
                continue;
            Map<String, Object> row = map("TypeID", typeID(s.sheetID));
            for (String key : AMOUNTS.get(kind))
                row.put(key, s.amo(key));
            row.putAll(map("BalAmo", balance, "Date", s.date, "Summary", s.summary, "SheetID", s.sheetID,
                    "Count", s.items.size(), "SheetInfo", s.items));
            rows.add(row);
        }
        return ok(map(own ? "OwnerID" : "CustID", id, "MgrID", g.mgrID, bonus ? "BalBonus" : "BalAmo", balance,
                "Count", rows.size(), bonus ? "BonusList" : "AccList", rows));
    }

    private static String typeID(String sheetID) {
        String prefix = sheetID.length() < 2 ? sheetID : sheetID.substring(0, 2);
        return prefix.equals("EX") ? "ES" : prefix.equals("RS") ? "BS" : prefix;
    }

    /** The upstream owners of the user's bound owner at that manager. */
    private String hostOwners(User u, Map<String, String> p) {
        Manager g = manager(p);
        List<Object> list = new ArrayList<>();
        for (String host : g.hosts.get(boundID(u, g, p, true)))
            list.add(map("OwnerID", host, "OwnerName", g.owners.getOrDefault(host, host)));
        return ok(map("Count", list.size(), "OwnerInfo", list));
    }

    /** Finds the sheet with that number and adds a message about it for the user, which the push side sends at once. */
    private String pushBill(User u, Map<String, String> p) {
        String no = p.getOrDefault("billNO", "").trim();
        if (no.isEmpty())
            throw fail("单号不能为空。");
        Sheet sheet = null;
        for (Sheet s : sheets)
            if (sheet == null && s.sheetID.equalsIgnoreCase(no))
                sheet = s;
        if (sheet == null)
            throw fail("单号 " + no + " 不存在。");
        Manager g = managers.get(sheet.mgrID);
        Message m = new Message();
        for (Message x : messages)
            m.msgID = Math.max(m.msgID, x.msgID);
        m.msgID++;
        m.userID = u.userID;
        m.fromMgrID = g.mgrID;
        m.time = System.currentTimeMillis();
        m.title = "单据 " + sheet.sheetID;
        m.content = g.mgrName + " " + sheet.date + " " + sheet.summary + "，金额 " + new DecimalFormat("0.##").format(sheet.change())
                + "，<a href=\"zxsw://sheet/" + g.mgrID + "/" + sheet.sheetID + "\">查看单据 " + sheet.sheetID + "</a>";
        messages.add(m);
        push.deliverAll();
        return ok(map());
    }

    // ---------------------------------------------------------------- checks

    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    static Refusal fail(String message) {
        return new Refusal(1, message);
    }

    private Manager manager(Map<String, String> p) {
        String id = p.getOrDefault("MgrID", "").trim();
        Manager g = managers.get(id);
        if (g == null)
            throw fail("商家 " + id + " 不存在。");
        return g;
    }

    /** The user's follow of that manager; refuses when not followed. */
    private static Follow followed(User u, Manager g) {
        Follow f = u.follows.get(g.mgrID);
        if (f == null)
            throw fail("尚未关注商家 " + g.mgrName + "(" + g.mgrID + ")。");
        return f;
    }

    /** The request's CustID (or OwnerID), which must be bound by the user and be in the manager's data. */
    private static String boundID(User u, Manager g, Map<String, String> p, boolean owner) {
        String id = p.getOrDefault(owner ? "OwnerID" : "CustID", "").trim();
        Follow f = followed(u, g);
        if (!(owner ? f.ownerIDs : f.custIDs).contains(id))
            throw fail("没有关联" + (owner ? "分销商 " : "客户 ") + id + "。");
        if (!(owner ? g.owners : g.custs).containsKey(id))
            throw fail((owner ? "分销商" : "客户") + "档案不存在：" + id + "。");
        return id;
    }

    private static int number(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            throw fail("参数 " + key + " 不正确。");
        }
    }

    /** A yyyy-MM-dd date, as yyyy-MM-dd. */
    private static String date(String value, String what) {
        try {
            return LocalDate.parse(value == null ? "" : value.trim()).toString();
        } catch (RuntimeException e) {
            throw fail(what + "格式不正确：" + value);
        }
    }

    // ---------------------------------------------------------------- small helpers

    static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** A success answer: StatusCode 0, empty ErrorMessage, then the given keys. */
    static String ok(Map<String, Object> fields) {
        Map<String, Object> m = map("StatusCode", 0, "ErrorMessage", "");
        m.putAll(fields);
        return json(m);
    }

    static String json(Object v) {
        if (v == null)
            return "null";
        if (v instanceof Boolean || v instanceof Integer || v instanceof Long)
            return v.toString();
        if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                j.add(json(e.getKey().toString()) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object o : (Collection<?>) v)
                j.add(json(o));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.append('"').toString();
    }
}
