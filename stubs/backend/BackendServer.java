/**
 * Stand-in for the app's backend server (not served here): a small HTTP server on the JDK's
 * com.sun.net.httpserver with an in-memory store, doing the work behind every ApiManager call.
 *
 * Wire: POST /api/&lt;method&gt; (form or multipart parameters; GET with a query works too),
 * POST /upload/{aff,certify,publish} (multipart, part "file"), GET /file/&lt;name&gt; for stored
 * uploads. "Authorization: Bearer &lt;accessToken&gt;" names the user ("me"). Every reply is
 * {"code":"100000","msg":"ok","data":...}, or another code with a readable msg and data null.
 * The IM relay (ImRelay) shares the HTTP server under /im/.
 *
 * The store starts empty apart from the 8 gifts, the moment tags and the app-version record.
 * No mail is sent: email codes are printed to stdout and kept for {@link #lastEmailCode}.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class BackendServer {
    static final String OK = "100000";
    static final String IM_PREFIX = "JSB_AFF_";
    static final String CMD_MESSAGE_LIKE = "GOLIVE_userlike_send";
    static final long MINUTE = 60_000L;
    static final long DAY = 24 * 60 * MINUTE;
    static final String[] TAGS = {"Love Story", "Romance", "Hobby", "Casual Life", "Food", "Reading", "Travel", "Sport", "Gym"};
    static final int[] GIFT_SCORES = {50, 100, 200, 300, 500, 800, 1000, 2000};
    /** Profile fields editUserProfile may change (only non-null ones are applied). */
    static final String[] EDITABLE = {"nickname", "name", "birthday", "age", "seeking", "address", "introduce",
            "likeintroduce", "height", "weight", "bodytype", "rekigion", "ethnicity", "smoking", "drinking",
            "drinks", "sexual", "occupation", "relationship", "personality", "interest"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final ImRelay relay = new ImRelay();
    private final Path fileDir;     // uploads served under /file/
    private final Path privateDir;  // feedback attachments and logs
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();

    // The store; every access holds the lock of this server.
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();      // access token -> user id
    private final Map<String, Rel> likes = new HashMap<>();            // "from>to"
    private final Map<String, Rel> views = new HashMap<>();            // "viewer>viewed"
    private final Map<String, Rel> blocks = new HashMap<>();           // "owner>blocked"
    private final Set<String> dislikes = new HashSet<>();              // "from>to"
    private final List<String[]> reports = new ArrayList<>();          // reporter, target, reason, time
    private final Map<String, Photo> photos = new LinkedHashMap<>();
    private final Map<String, Post> moments = new LinkedHashMap<>();   // oldest first
    private final List<Note> comments = new ArrayList<>();
    private final List<Pay> payRecords = new ArrayList<>();
    private final Map<String, JsonObject> purchases = new LinkedHashMap<>();  // purchase token -> purchase
    private final Map<String, String[]> emailCodes = new HashMap<>();  // email -> code, expiry
    private final Map<String, Long> resetAllowed = new HashMap<>();    // user id -> expiry
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final List<Path> logs = new ArrayList<>();
    private final JsonObject appVersion = new JsonObject();
    private boolean receiptsAccepted;  // no store receipt can be checked here: refused unless a test accepts them
    private int nextUserId = 1;
    private long seq;

    static class User {
        String id, email, pwHash, platform, uid, imToken;
        /** Text fields under their UserInfo names (nickname, birthday, icon_url, ...). */
        final JsonObject p = new JsonObject();
        final List<String> gifts = new ArrayList<>();  // images of gifts received, newest first
        int gender, iscertify, iscertifyemail, balance, boostnum, rnum, banstate;
        Double lat, lng;
        long created, active, payUntil, boostUntil, hiddenUntil;
        String lastViewed;  // the profile opened last, left out of the similar profiles its page asks for next
        boolean deleted;

        String s(String key) {
            JsonElement e = p.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }
    }

    /** A like, view or block from one user to another; seq orders them, newest last. */
    static class Rel {
        final String from, to;
        long time, seq;
        int isnew = 1;

        Rel(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    static class Photo {
        String id, userId, kind, location;
        int position;
        Path file;
    }

    static class Post {
        String id, userId, content, title, fileContent;
        long time;
        final Map<String, Long> likes = new LinkedHashMap<>();  // user id -> seq, oldest first
    }

    static class Note {
        String id, momentId, userId, content;
        long time;
    }

    static class Pay {
        String userId, peer;
        int type, price, num, giftid;
        long time;
    }

    static class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** A refused call: code and readable message go back to the app. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        final List<Runnable> after = new ArrayList<>();  // relay calls, run outside the store lock
        String host;
        User me;

        String str(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        int num(String key, int def) {
            try {
                return (int) Double.parseDouble(str(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double dbl(String key, double def) {
            try {
                return Double.parseDouble(str(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        User me() {
            if (me == null) {
                throw new Fail("401", "Please sign in again.");
            }
            return me;
        }
    }

    private BackendServer(int port) throws IOException {
        fileDir = Files.createTempDirectory("backend-files");
        privateDir = Files.createTempDirectory("backend-private");
        setAppVersion(0, "1.0", "");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/api/", ex -> handle(ex, ex.getRequestURI().getPath().substring(5), null));
        server.createContext("/upload/", ex -> handle(ex, "upload", ex.getRequestURI().getPath().substring(8)));
        server.createContext("/file/", this::serveFile);
        // The relay refuses a message when either user has blocked the other.
        relay.setBlockChecker((from, to) -> {
            synchronized (this) {
                return blocked(strip(from), strip(to));
            }
        });
        relay.setBanChecker(imUserId -> {
            synchronized (this) {
                User u = users.get(strip(imUserId));
                return u != null && (u.deleted || u.banstate == 1);
            }
        });
        relay.register(server);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on http://127.0.0.1:" + backend.getPort() + "/");
    }

    /** The last email code made for this address (no mail is sent), or null. */
    public synchronized String lastEmailCode(String email) {
        String[] code = emailCodes.get(lower(email));
        return code == null ? null : code[0];
    }

    /** state 1 asks the app to force the update. */
    public synchronized void setAppVersion(int state, String version, String content) {
        appVersion.addProperty("State", state);
        appVersion.addProperty("version", version);
        appVersion.addProperty("content", content);
    }

    /** For tests alone: takes membership receipts as paid (nothing here can check them). */
    public synchronized void acceptReceipts(boolean accepted) {
        receiptsAccepted = accepted;
    }

    /** A banned user is refused at sign-in, logged out by the app and kept off the IM relay. */
    public synchronized void setBanned(String userId, boolean banned) {
        User u = users.get(userId);
        if (u != null) {
            u.banstate = banned ? 1 : 0;
        }
    }

    /** Reviews a verification photo: iscertify becomes 2 (verified) or 3 (failed). */
    public synchronized void reviewCertify(String userId, boolean approved) {
        User u = users.get(userId);
        if (u != null && u.iscertify != 0) {
            u.iscertify = approved ? 2 : 3;
        }
    }

    // ------------------------------------------------------------------------------ dispatch

    private JsonElement call(String name, Req r) {
        switch (name) {
            case "login": return login(r);
            case "register": return register(r);
            case "registOrLoginByOtherPlat": return otherPlatform(r);
            case "checkEmailExsit": return new JsonPrimitive(byEmail(lower(r.str("email"))) != null ? 0 : 1);
            case "getEmailCode": return emailCode(r);
            case "verifyEmailByCode": return verifyEmail(r, false);
            case "verifiedEmailByCode": return verifyEmail(r, true);
            case "changePassword": return changePassword(r);
            case "deleteAccount": return deleteAccount(r);
            case "hiddenAccount": return hiddenAccount(r);
            case "normalAccount": r.me().hiddenUntil = 0; return ok();
            case "updateUserActiveTime": r.me().active = now(); return ok();
            case "updateLocation": return updateLocation(r);
            case "getNewVerison": return appVersion.deepCopy();
            case "viewUserProfile": return viewProfile(r);
            case "editUserProfile": return editProfile(r);
            case "upload": return upload(r);
            case "editUserMorePhotos": return editAvatar(r);
            case "deleteImage": return deleteImage(r);
            case "countall": return countAll(r);
            case "likeSomeOne": return likeSomeOne(r);
            case "dislikeSomeOne": return dislikeSomeOne(r);
            case "saveLikeAll": return saveLikeAll(r);
            case "viewUserLike": return viewUserLike(r);
            case "viewUserLook": return viewUserLook(r);
            case "getLikeMeCardsList": return relations(r, likes, true);
            case "getILikeCardsList": return relations(r, likes, false);
            case "whoViewedMe": return relations(r, views, true);
            case "matchLikeEachOhterMemberList": return matches(r);
            case "getblacklist": return relations(r, blocks, false);
            case "recommondsCardsList": return recommends(r);
            case "getDisoverCardsList": return discover(r);
            case "popularMemberList": return popular(r);
            case "rankList": return rank(r);
            case "randomMemberList": return randomMembers(r);
            case "searchPeopleNearby": return nearby(r);
            case "addBlacklist": return addBlacklist(r);
            case "removeblacklist": blocks.remove(r.me().id + ">" + r.str("userId")); return ok();
            case "reportUser": return reportUser(r);
            case "shareMoments": return shareMoments(r);
            case "queryMoments": return queryMoments(r);
            case "likeMoment": return likeMoment(r);
            case "queryLikesMoment": return momentLikes(r);
            case "queryComments": return queryComments(r);
            case "makeComments": return makeComment(r);
            case "getTags": return toArray(Arrays.stream(TAGS).map(JsonPrimitive::new));
            case "getallgift": return gifts(r);
            case "buygifts": return buyGift(r);
            case "recharge": return recharge(r);
            case "googlePlay": return googlePlay(r);
            case "usingBoost": return useBoost(r);
            case "getPayRecordList": return payRecords(r);
            case "feedback": return feedback(r);
            case "uploadLog": return uploadLog(r);
            default: throw new Fail("404", "Unknown request: " + name);
        }
    }

    // ------------------------------------------------------------------------------ accounts

    private JsonElement login(Req r) {
        User u = byEmail(lower(r.str("email")));
        if (u == null || u.pwHash == null || !checkPassword(r.str("password"), u.pwHash)) {
            throw new Fail("1001", "Incorrect email or password.");
        }
        return session(u);
    }

    /**
     * Creates an account, or completes the bare one a third-party sign-in made (platform + uid),
     * storing the avatar sent as part "file".
     */
    private JsonElement register(Req r) {
        String email = lower(r.str("email"));
        String password = r.str("password");
        String nickname = r.str("nickname");
        String platform = r.str("platform");
        String uid = r.str("uid");
        User u = platform.isEmpty() || uid.isEmpty() ? null : byPlatform(platform, uid);
        if (u != null && !u.s("nickname").isEmpty()) {
            throw new Fail("1003", "This account is already registered.");
        }
        if (!email.isEmpty()) {
            if (!email.contains("@")) {
                throw new Fail("1005", "Please enter a valid email.");
            }
            User other = byEmail(email);
            if (other != null && other != u) {
                throw new Fail("1004", "Email is already registered.");
            }
        } else if (u == null) {
            throw new Fail("1005", "Please enter a valid email.");
        }
        if (u == null && password.isEmpty()) {
            throw new Fail("1006", "Please enter a password.");
        }
        if (nickname.isEmpty()) {
            throw new Fail("1007", "Please enter a nickname.");
        }
        if (u == null) {
            u = newUser(r, platform.isEmpty() ? null : platform, uid.isEmpty() ? null : uid);
        }
        if (!email.isEmpty()) {
            u.email = email;
        }
        if (!password.isEmpty()) {
            u.pwHash = hashPassword(password);
        }
        u.p.addProperty("nickname", nickname);
        u.p.addProperty("name", nickname);
        for (String key : new String[]{"birthday", "age", "seeking"}) {
            if (!r.str(key).isEmpty()) {
                u.p.addProperty(key, r.str(key));
            }
        }
        setGender(u, r.num("gender", 0));
        Upload avatar = r.files.get("file");
        if (avatar != null) {
            u.p.addProperty("icon_url", store(r, avatar, u, "avatar", 0).location);
        }
        return session(u);
    }

    /** Signs in by a third-party account; an unknown one gets a bare account (empty nickname). */
    private JsonElement otherPlatform(Req r) {
        String platform = r.str("platform");
        String uid = r.str("uid");
        if (platform.isEmpty() || uid.isEmpty()) {
            throw new Fail("1008", "Sign-in failed, please try again.");
        }
        User u = byPlatform(platform, uid);
        return session(u != null ? u : newUser(r, platform, uid));
    }

    private User newUser(Req r, String platform, String uid) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.platform = platform;
        u.uid = uid;
        u.created = u.active = now();
        u.imToken = newToken();
        users.put(u.id, u);
        String imToken = u.imToken;
        String imUserId = IM_PREFIX + u.id;
        r.after.add(() -> relay.registerToken(imToken, imUserId));
        return u;
    }

    /** A new access token and the full profile with accessToken and token (the IM token). */
    private JsonElement session(User u) {
        if (u.banstate == 1) {
            throw new Fail("1002", "This account has been banned.");
        }
        String token = newToken();
        sessions.put(token, u.id);
        u.active = now();
        JsonObject o = userJson(u, true);
        o.addProperty("accessToken", token);
        return o;
    }

    private JsonElement emailCode(Req r) {
        String email = lower(r.str("email"));
        if (!email.contains("@")) {
            throw new Fail("1005", "Please enter a valid email.");
        }
        User owner = byEmail(email);
        if (r.me == null && owner == null) {
            throw new Fail("1009", "No account uses this email.");
        }
        if (r.me != null && owner != null && owner != r.me) {
            throw new Fail("1004", "This email is used by another account.");
        }
        String code = String.format(Locale.US, "%05d", random.nextInt(100000));
        emailCodes.put(email, new String[]{code, String.valueOf(now() + 10 * MINUTE)});
        System.out.println("[backend] email code for " + email + ": " + code);
        return ok();
    }

    /**
     * userid is the account's id when the code is right, else null. For a reset (signedIn false)
     * the account may then change its password for 15 minutes; signed in, my email is verified.
     */
    private JsonElement verifyEmail(Req r, boolean signedIn) {
        String email = lower(r.str("email"));
        User u = signedIn ? r.me() : byEmail(email);
        User owner = byEmail(email);
        String[] code = emailCodes.get(email);
        if (u == null || code == null || Long.parseLong(code[1]) < now() || !code[0].equals(r.str("code"))
                || (owner != null && owner != u)) {
            return obj("userid", null);
        }
        emailCodes.remove(email);
        if (signedIn) {
            u.email = email;
            u.iscertifyemail = 1;
        } else {
            resetAllowed.put(u.id, now() + 15 * MINUTE);
        }
        return obj("userid", u.id);
    }

    /** Allowed for myself, or after a verified reset code; every session of the user ends. */
    private JsonElement changePassword(Req r) {
        String userId = r.str("userId");
        String password = r.str("password");
        if (password.isEmpty()) {
            throw new Fail("1006", "Please enter a password.");
        }
        boolean mine = r.me != null && r.me.id.equals(userId);
        if (!mine && resetAllowed.getOrDefault(userId, 0L) < now()) {
            throw new Fail("1010", "Please verify your email first.");
        }
        User u = other(userId);
        u.pwHash = hashPassword(password);
        resetAllowed.remove(userId);
        sessions.values().removeIf(userId::equals);
        return ok();
    }

    private JsonElement deleteAccount(Req r) {
        User me = r.me();
        me.deleted = true;
        sessions.values().removeIf(me.id::equals);
        String imToken = me.imToken;
        r.after.add(() -> relay.revokeToken(imToken));
        return ok();
    }

    /** tag: "&lt;n&gt; day|week|month|year", e.g. "3 day", "100 year". */
    private JsonElement hiddenAccount(Req r) {
        Matcher m = Pattern.compile("(\\d+)\\s*(day|week|month|year)s?").matcher(r.str("tag").toLowerCase(Locale.US));
        if (!m.matches()) {
            throw new Fail("1011", "Unknown pause period.");
        }
        int unit = Arrays.asList("day", "week", "month", "year").indexOf(m.group(2));
        long days = Long.parseLong(m.group(1)) * new int[]{1, 7, 30, 365}[unit];
        r.me().hiddenUntil = now() + days * DAY;
        return ok();
    }

    private JsonElement updateLocation(Req r) {
        User me = r.me();
        double lat = r.dbl("lat", Double.NaN);
        double lng = r.dbl("lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw new Fail("1012", "Invalid location.");
        }
        me.lat = lat;
        me.lng = lng;
        me.active = now();
        return ok();
    }

    // ------------------------------------------------------------------------------ profiles and photos

    private JsonElement viewProfile(Req r) {
        User me = r.me();
        if (me.id.equals(r.str("userId"))) {
            return userJson(me, true);
        }
        User u = other(r.str("userId"));
        if (u.banstate == 1 || blocked(me.id, u.id)) {
            throw new Fail("1013", "This user is not available.");
        }
        me.lastViewed = u.id;
        return userJson(u, false);
    }

    private JsonElement editProfile(Req r) {
        User me = r.me();
        if (!r.str("id").isEmpty() && !r.str("id").equals(me.id)) {
            throw new Fail("403", "You can only edit your own profile.");
        }
        for (String key : EDITABLE) {
            String v = r.p.get(key);
            if (v != null && !(key.equals("nickname") && v.trim().isEmpty())) {
                me.p.addProperty(key, v.trim());
            }
        }
        setGender(me, r.num("gender", 0));
        return userJson(me, true);
    }

    /** /upload/aff (position 0 the avatar, 2..6 the photo slots), /upload/certify, /upload/publish. */
    private JsonElement upload(Req r) {
        User me = r.me();
        String kind = r.p.get("_path");
        Upload file = r.files.get("file");
        if (file == null) {
            throw new Fail("1014", "No file received.");
        }
        int position = r.num("position", 0);
        if ("aff".equals(kind)) {
            if (position >= 2 && position <= 6) {
                photos.values().removeIf(ph -> {
                    boolean old = ph.userId.equals(me.id) && "aff".equals(ph.kind) && ph.position == position;
                    if (old) {
                        deleteQuietly(ph.file);
                    }
                    return old;
                });
            } else {
                kind = "avatar";
            }
        } else if ("certify".equals(kind)) {
            me.iscertify = 1;
        } else if (!"publish".equals(kind)) {
            throw new Fail("404", "Unknown upload.");
        }
        Photo ph = store(r, file, me, kind, position);
        return obj("id", ph.id, "location", ph.location);
    }

    private JsonElement editAvatar(Req r) {
        String url = r.str("icon_url");
        if (url.isEmpty()) {
            throw new Fail("1015", "No avatar given.");
        }
        r.me().p.addProperty("icon_url", url);
        return ok();
    }

    private JsonElement deleteImage(Req r) {
        Photo ph = photos.get(r.str("id"));
        if (ph == null || !ph.userId.equals(r.me().id)) {
            throw new Fail("1016", "Photo not found.");
        }
        photos.remove(ph.id);
        deleteQuietly(ph.file);
        return ok();
    }

    private Photo store(Req r, Upload up, User owner, String kind, int position) {
        String name = up.filename == null ? "" : up.filename;
        String ext = name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')) : "";
        Photo ph = new Photo();
        ph.id = UUID.randomUUID().toString().replace("-", "");
        ph.userId = owner.id;
        ph.kind = kind;
        ph.position = position;
        ph.file = fileDir.resolve(ph.id + ext.toLowerCase(Locale.US));
        try {
            Files.write(ph.file, up.bytes);
        } catch (IOException e) {
            throw new Fail("500", "Could not store the file.");
        }
        ph.location = "http://" + r.host + "/file/" + ph.file.getFileName();
        photos.put(ph.id, ph);
        return ph;
    }

    // ------------------------------------------------------------------------------ likes, views, lists

    private JsonElement countAll(Req r) {
        User me = r.me();
        return obj("likeme", likes.values().stream().filter(l -> l.to.equals(me.id) && visible(me, users.get(l.from))).count(),
                "lookeme", views.values().stream().filter(v -> v.to.equals(me.id) && visible(me, users.get(v.from))).count(),
                "likemeall", matchRels(me).size());
    }

    private JsonElement likeSomeOne(Req r) {
        return obj("relation", like(r, r.me(), r.str("userId")));
    }

    /**
     * Records my like (once) and drops a dislike; the first like also sends the user a system chat
     * message "&lt;name&gt; liked you" with a userId:// link and the like cmd as extra.
     * Returns 1 when the user already liked me (a match), else 0.
     */
    private int like(Req r, User me, String userId) {
        User u = other(userId);
        if (u == me) {
            throw new Fail("1017", "You can't like yourself.");
        }
        if (blocked(me.id, u.id)) {
            throw new Fail("1013", "This user is not available.");
        }
        dislikes.remove(me.id + ">" + u.id);
        if (!likes.containsKey(me.id + ">" + u.id)) {
            likes.put(me.id + ">" + u.id, rel(me.id, u.id));
            JsonObject content = obj("content", me.s("nickname") + " liked you. <a href=\"userId://" + me.id + "\">View profile</a>",
                    "extra", obj("cmd", CMD_MESSAGE_LIKE, "userId", me.id).toString());
            String to = IM_PREFIX + u.id;
            r.after.add(() -> relay.push(IM_PREFIX + "system", to, "RC:TxtMsg", content.toString()));
        }
        return likes.containsKey(u.id + ">" + me.id) ? 1 : 0;
    }

    private JsonElement dislikeSomeOne(Req r) {
        User me = r.me();
        User u = other(r.str("userId"));
        dislikes.add(me.id + ">" + u.id);
        likes.remove(me.id + ">" + u.id);
        return ok();
    }

    private JsonElement saveLikeAll(Req r) {
        User me = r.me();
        for (String id : r.str("userIds").split(",")) {
            User u = users.get(id.trim());
            if (u != null && visible(me, u)) {
                like(r, me, u.id);
            }
        }
        return ok();
    }

    /** I have seen userId's like of me. */
    private JsonElement viewUserLike(Req r) {
        Rel l = likes.get(r.str("userId") + ">" + r.me().id);
        if (l != null) {
            l.isnew = 0;
        }
        return ok();
    }

    /** I viewed userId: a new view for them; their views of me count as seen. */
    private JsonElement viewUserLook(Req r) {
        User me = r.me();
        User u = other(r.str("userId"));
        if (u != me) {
            Rel v = views.get(me.id + ">" + u.id);
            if (v == null) {
                views.put(me.id + ">" + u.id, rel(me.id, u.id));
            } else {
                v.time = now();
                v.seq = ++seq;
                v.isnew = 1;
            }
            Rel back = views.get(u.id + ">" + me.id);
            if (back != null) {
                back.isnew = 0;
            }
        }
        return ok();
    }

    /**
     * Relations to me (incoming) or from me, newest first, as cards with isnew (incoming only) and
     * createTime (epoch seconds). Blocked users show only in my blacklist.
     */
    private JsonElement relations(Req r, Map<String, Rel> source, boolean incoming) {
        User me = r.me();
        boolean blacklist = source == blocks;
        List<JsonElement> cards = source.values().stream()
                .filter(l -> (incoming ? l.to : l.from).equals(me.id))
                .sorted(Comparator.comparingLong((Rel l) -> l.seq).reversed())
                .filter(l -> {
                    User u = users.get(incoming ? l.from : l.to);
                    return blacklist ? u != null && !u.deleted : visible(me, u);
                })
                .map(l -> card(users.get(incoming ? l.from : l.to), incoming ? l.isnew : 0, l.time))
                .collect(Collectors.toList());
        return toArray(page(cards, r, 20).stream());
    }

    /** Users who like me and whom I like: [my like, their like], newest match first. */
    private List<Rel[]> matchRels(User me) {
        return likes.values().stream()
                .filter(l -> l.from.equals(me.id) && likes.containsKey(l.to + ">" + me.id) && visible(me, users.get(l.to)))
                .map(l -> new Rel[]{l, likes.get(l.to + ">" + me.id)})
                .sorted(Comparator.comparingLong((Rel[] m) -> -Math.max(m[0].seq, m[1].seq)))
                .collect(Collectors.toList());
    }

    private JsonElement matches(Req r) {
        return toArray(matchRels(r.me()).stream()
                .map(m -> card(users.get(m[0].to), m[1].isnew, Math.max(m[0].time, m[1].time))));
    }

    // ------------------------------------------------------------------------------ discovery

    /**
     * type "1" most recently active first, "2" random (a stable order per user and day, so pages
     * don't repeat), anything else ("3") VIP members first. The first list after a profile was
     * opened is its page's similar profiles: that profile is left out (and, as everywhere, me).
     */
    private JsonElement recommends(Req r) {
        User me = r.me();
        String viewed = me.lastViewed;
        me.lastViewed = null;
        List<User> list = candidates(me, u -> filterMatch(u, r) && !u.id.equals(viewed));
        String type = r.str("type");
        if ("2".equals(type)) {
            Collections.shuffle(list, new Random((me.id + "/" + now() / DAY).hashCode()));
        } else {
            Comparator<User> active = Comparator.comparingLong((User u) -> -u.active);
            list.sort("1".equals(type) ? active : Comparator.comparingInt((User u) -> -isVip(u)).thenComparing(active));
        }
        return toArray(page(list, r, 20).stream().map(u -> card(u, 0, 0)));
    }

    /** Up to 20 users I have neither liked nor disliked: boosted first, then my seeking, then active. */
    private JsonElement discover(Req r) {
        User me = r.me();
        Set<String> seeking = csv(me.s("seeking"));
        List<User> list = candidates(me, u -> !likes.containsKey(me.id + ">" + u.id) && !dislikes.contains(me.id + ">" + u.id));
        list.sort(Comparator.comparingInt((User u) -> u.boostUntil > now() ? 0 : 1)
                .thenComparingInt(u -> seeking.isEmpty() || seeking.contains(String.valueOf(u.gender)) ? 0 : 1)
                .thenComparingLong(u -> -u.active));
        return toArray(list.stream().limit(20).map(u -> card(u, 0, 0)));
    }

    /** Users boosted now, latest boost first. */
    private JsonElement popular(Req r) {
        List<User> list = candidates(r.me(), u -> u.boostUntil > now());
        list.sort(Comparator.comparingLong((User u) -> -u.boostUntil));
        return toArray(page(list, r, 20).stream().map(u -> card(u, 0, 0)));
    }

    /** The daily rank: users ordered by the likes, views and gifts they received today (UTC), at least one. */
    private JsonElement rank(Req r) {
        long today = now() / DAY * DAY;
        Map<String, Long> received = Stream.concat(
                Stream.concat(likes.values().stream(), views.values().stream()).filter(l -> l.time >= today).map(l -> l.to),
                payRecords.stream().filter(p -> p.type == 2 && p.time >= today).map(p -> p.peer))
                .collect(Collectors.groupingBy(id -> id, Collectors.counting()));
        List<User> list = candidates(r.me(), u -> received.containsKey(u.id));
        list.sort(Comparator.comparingLong((User u) -> -received.get(u.id)).thenComparingLong(u -> -u.active));
        return toArray(page(list, r, 20).stream().map(u -> card(u, 0, 0)));
    }

    /** Up to 9 random users of my seeking whom I have not liked. */
    private JsonElement randomMembers(Req r) {
        User me = r.me();
        Set<String> seeking = csv(me.s("seeking"));
        List<User> list = candidates(me, u -> !likes.containsKey(me.id + ">" + u.id)
                && (seeking.isEmpty() || seeking.contains(String.valueOf(u.gender))));
        Collections.shuffle(list, random);
        return toArray(list.stream().limit(9).map(u -> card(u, 0, 0)));
    }

    /** Users with a known location within distance km (default 20000) of lat/lng, nearest first. */
    private JsonElement nearby(Req r) {
        double lat = r.dbl("lat", Double.NaN);
        double lng = r.dbl("lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new Fail("1012", "Invalid location.");
        }
        double max = r.dbl("distance", 20000);
        Map<String, Double> distance = new HashMap<>();
        List<User> list = candidates(r.me(), u -> {
            if (u.lat == null || !filterMatch(u, r)) {
                return false;
            }
            distance.put(u.id, haversineKm(lat, lng, u.lat, u.lng));
            return distance.get(u.id) <= max;
        });
        list.sort(Comparator.comparingDouble(u -> distance.get(u.id)));
        return toArray(page(list, r, 20).stream().map(u -> obj("userid", u.id,
                    "name", u.s("nickname"),
                    "images", u.s("icon_url"),
                    "lat", u.lat,
                    "lng", u.lng,
                    "distance", Math.round(distance.get(u.id) * 100) / 100.0)));
    }

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The search filter: seeking (CSV of genders), startage/endage, country/province/city (in the address). */
    private boolean filterMatch(User u, Req r) {
        Set<String> seeking = csv(r.str("seeking"));
        if (!seeking.isEmpty() && !seeking.contains(String.valueOf(u.gender))) {
            return false;
        }
        int age = toInt(age(u), -1);
        if (age >= 0 && (age < r.num("startage", 0) || age > r.num("endage", 200))) {
            return false;
        }
        for (String key : new String[]{"country", "province", "city"}) {
            String place = r.str(key).toLowerCase(Locale.US);
            if (!place.isEmpty() && !"null".equals(place) && !u.s("address").toLowerCase(Locale.US).contains(place)) {
                return false;
            }
        }
        return true;
    }

    private List<User> candidates(User me, Predicate<User> filter) {
        return users.values().stream().filter(u -> visible(me, u) && filter.test(u)).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------------------ blocking and reports

    private JsonElement addBlacklist(Req r) {
        User me = r.me();
        User u = other(r.str("userId"));
        if (u == me) {
            throw new Fail("1018", "You can't block yourself.");
        }
        blocks.putIfAbsent(me.id + ">" + u.id, rel(me.id, u.id));
        return ok();
    }

    private JsonElement reportUser(Req r) {
        User u = other(r.str("userId"));
        reports.add(new String[]{r.me().id, u.id, r.str("reason"), format(now())});
        return ok();
    }

    // ------------------------------------------------------------------------------ moments

    private JsonElement shareMoments(Req r) {
        User me = r.me();
        List<String> images = new ArrayList<>();
        for (String id : csv(r.str("imageIds"))) {
            Photo ph = photos.get(id);
            if (ph == null || !ph.userId.equals(me.id)) {
                throw new Fail("1016", "Photo not found.");
            }
            images.add(ph.location);
        }
        Post post = new Post();
        post.id = String.valueOf(++seq);
        post.userId = me.id;
        post.content = r.str("content");
        post.title = r.p.containsKey("title") ? r.str("title") : r.str("tags");
        post.fileContent = r.p.containsKey("fileContent") ? r.str("fileContent") : String.join(",", images);
        post.time = now();
        if (post.content.isEmpty() && post.fileContent.isEmpty()) {
            throw new Fail("1019", "Please write something or add a photo.");
        }
        moments.put(post.id, post);
        return obj("id", post.id);
    }

    /** Newest first; sex 1/2 (else all), filterImg 1 (photos only), filterTags CSV (any shared tag). */
    private JsonElement queryMoments(Req r) {
        User me = r.me();
        int sex = r.num("sex", -1);
        boolean photosOnly = r.num("filterImg", -1) == 1;
        Set<String> tags = csv(r.str("filterTags"));
        List<Post> list = new ArrayList<>(moments.values());
        Collections.reverse(list);
        list.removeIf(post -> {
            User author = users.get(post.userId);
            return !(author == me || visible(me, author))
                    || (sex > 0 && author.gender != sex)
                    || (photosOnly && post.fileContent.isEmpty())
                    || (!tags.isEmpty() && Collections.disjoint(tags, csv(post.title)));
        });
        return toArray(page(list, r, 15).stream().map(post -> {
            User author = users.get(post.userId);
            List<String> likers = new ArrayList<>(post.likes.keySet());
            Collections.reverse(likers);
            return obj("id", post.id, "userId", author.id, "userName", author.s("nickname"),
                    "userAvatar", author.s("icon_url"), "content", post.content, "title", post.title,
                    "fileContent", post.fileContent, "likeCount", String.valueOf(post.likes.size()),
                    "commentCount", String.valueOf(comments.stream().filter(c -> c.momentId.equals(post.id)).count()),
                    "isLiked", post.likes.containsKey(me.id) ? 1 : 0,
                    "goodimageslist", likers.stream().map(users::get).filter(u -> u != null && !u.s("icon_url").isEmpty())
                            .limit(3).map(u -> u.s("icon_url")).collect(Collectors.joining(",")));
        }));
    }

    private Post moment(String id) {
        Post post = moments.get(id);
        if (post == null || users.get(post.userId).deleted) {
            throw new Fail("1020", "This moment no longer exists.");
        }
        return post;
    }

    private JsonElement likeMoment(Req r) {
        moment(r.str("momentId")).likes.putIfAbsent(r.me().id, ++seq);
        return ok();
    }

    /** Likers, newest first, as {userId, name, avatar}. */
    private JsonElement momentLikes(Req r) {
        User me = r.me();
        List<String> likers = new ArrayList<>(moment(r.str("momentId")).likes.keySet());
        Collections.reverse(likers);
        List<User> list = likers.stream().map(users::get).filter(u -> u == me || visible(me, u)).collect(Collectors.toList());
        return toArray(page(list, r, 20).stream().map(u -> obj("userId", u.id, "name", u.s("nickname"), "avatar", u.s("icon_url"))));
    }

    /** Comments, newest first; createTime in epoch ms. */
    private JsonElement queryComments(Req r) {
        User me = r.me();
        Post post = moment(r.str("momentId"));
        List<Note> list = comments.stream().filter(c -> c.momentId.equals(post.id))
                .filter(c -> c.userId.equals(me.id) || visible(me, users.get(c.userId)))
                .collect(Collectors.toList());
        Collections.reverse(list);
        return toArray(page(list, r, 15).stream().map(c -> {
            User u = users.get(c.userId);
            return obj("id", c.id,
                    "userId", u.id,
                    "name", u.s("nickname"),
                    "avatar", u.s("icon_url"),
                    "content", c.content,
                    "publishid", c.momentId,
                    "createTime", c.time);
        }));
    }

    private JsonElement makeComment(Req r) {
        Note c = new Note();
        c.momentId = moment(r.str("momentId")).id;
        c.userId = r.me().id;
        c.content = r.str("content");
        if (c.content.isEmpty()) {
            throw new Fail("1021", "Please write a comment.");
        }
        c.id = String.valueOf(++seq);
        c.time = now();
        comments.add(c);
        return obj("id", c.id);
    }

    // ------------------------------------------------------------------------------ gifts, coins, VIP, boost

    private String giftImage(Req r, int id) {
        return "http://" + r.host + "/file/gift/gift" + id + ".png";
    }

    private JsonElement gifts(Req r) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < GIFT_SCORES.length; i++) {
            a.add(obj("id", i + 1, "image", giftImage(r, i + 1), "score", GIFT_SCORES[i]));
        }
        return a;
    }

    /** Pays the gift's score from my coins; the receiver gains it in rnum and the gift in giftlist. */
    private JsonElement buyGift(Req r) {
        User me = r.me();
        int giftId = r.num("giftid", 0);
        if (giftId < 1 || giftId > GIFT_SCORES.length) {
            throw new Fail("1022", "Unknown gift.");
        }
        User u = other(r.str("userId"));
        if (u == me || blocked(me.id, u.id)) {
            throw new Fail("1013", "This user is not available.");
        }
        int price = GIFT_SCORES[giftId - 1];
        if (me.balance < price) {
            throw new Fail("1023", "Not enough coins, please top up.");
        }
        me.balance -= price;
        u.rnum += price;
        u.gifts.add(0, giftImage(r, giftId));
        Pay pay = pay(me, 2, price);
        pay.giftid = giftId;
        pay.peer = u.id;
        return obj("balance", me.balance);
    }

    /** Adds bought coins (the store receipt can't be checked here). */
    private JsonElement recharge(Req r) {
        User me = r.me();
        int coins = r.num("coins", 0);
        if (coins <= 0) {
            throw new Fail("1024", "Invalid amount.");
        }
        me.balance += coins;
        pay(me, 3, coins);
        return obj("balance", me.balance);
    }

    /** A membership purchase, while receipts are accepted, extends ispay by a week, a month or three months (once per purchase token). */
    private JsonElement googlePlay(Req r) {
        User me = r.me();
        if (!receiptsAccepted) {
            throw new Fail("1029", "The purchase could not be verified.");
        }
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(r.str("purchase")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("1025", "Invalid purchase.");
        }
        String product = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
        int days = Arrays.asList("one_week_membership", "one_month_membership", "three_months_membership").indexOf(product);
        if (days < 0) {
            throw new Fail("1026", "Unknown product.");
        }
        String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : UUID.randomUUID().toString();
        if (!purchases.containsKey(token)) {
            purchases.put(token, purchase);
            me.payUntil = Math.max(now(), me.payUntil) + new int[]{7, 30, 90}[days] * DAY;
        }
        return obj("ispay", isVip(me));
    }

    /** Spends a boost: 24 hours at the top of discover and in the popular list. */
    private JsonElement useBoost(Req r) {
        User me = r.me();
        if (me.boostnum <= 0) {
            throw new Fail("1027", "You have no boosts left.");
        }
        me.boostnum--;
        me.boostUntil = now() + DAY;
        return obj("boostnum", me.boostnum);
    }

    private Pay pay(User me, int type, int price) {
        Pay pay = new Pay();
        pay.userId = me.id;
        pay.type = type;
        pay.price = price;
        pay.time = now();
        payRecords.add(pay);
        return pay;
    }

    private JsonElement payRecords(Req r) {
        User me = r.me();
        List<Pay> list = payRecords.stream().filter(p -> p.userId.equals(me.id)).collect(Collectors.toList());
        Collections.reverse(list);
        return toArray(page(list, r, 20).stream().map(p -> {
            User peer = p.peer == null ? null : users.get(p.peer);
            return obj("time", format(p.time), "type", p.type, "price", p.price, "num", p.num, "giftid", p.giftid,
                    "name", peer == null ? null : peer.s("nickname"), "images", peer == null ? null : peer.s("icon_url"));
        }));
    }

    // ------------------------------------------------------------------------------ feedback and logs

    private JsonElement feedback(Req r) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("userId", r.me == null ? "" : r.me.id);
        f.put("title", r.str("title"));
        f.put("content", r.str("content"));
        f.put("time", format(now()));
        Upload file = r.files.get("file");
        if (file != null) {
            f.put("file", save(file, "feedback-").toString());
        }
        if (f.get("content").isEmpty() && file == null) {
            throw new Fail("1028", "Please describe your feedback.");
        }
        feedbacks.add(f);
        return ok();
    }

    private JsonElement uploadLog(Req r) {
        Upload file = r.files.get("file");
        if (file == null) {
            throw new Fail("1014", "No file received.");
        }
        logs.add(save(file, "log-" + (r.me == null ? "" : r.me.id + "-")));
        return ok();
    }

    private Path save(Upload up, String prefix) {
        try {
            Path path = Files.createTempFile(privateDir, prefix, ".dat");
            Files.write(path, up.bytes);
            return path;
        } catch (IOException e) {
            throw new Fail("500", "Could not store the file.");
        }
    }

    // ------------------------------------------------------------------------------ views of the store

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    private static JsonObject ok() {
        return new JsonObject();
    }

    /** A JSON object of key/value pairs; values are JSON elements, numbers, or text (null stays null). */
    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    private static String strip(String imUserId) {
        return imUserId != null && imUserId.startsWith(IM_PREFIX) ? imUserId.substring(IM_PREFIX.length()) : imUserId;
    }

    private static Set<String> csv(String s) {
        return Arrays.stream(s == null ? new String[0] : s.split(",")).map(String::trim)
                .filter(t -> !t.isEmpty()).collect(Collectors.toCollection(HashSet::new));
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static <T> List<T> page(List<T> all, Req r, int defaultSize) {
        int size = r.num("size", defaultSize);
        size = size > 0 ? size : defaultSize;
        int from = (int) Math.min(all.size(), (long) (Math.max(1, r.num("page", 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static JsonArray toArray(Stream<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private Rel rel(String from, String to) {
        Rel l = new Rel(from, to);
        l.time = now();
        l.seq = ++seq;
        return l;
    }

    private User byEmail(String email) {
        return email.isEmpty() ? null : users.values().stream()
                .filter(u -> !u.deleted && email.equals(u.email)).findFirst().orElse(null);
    }

    private User byPlatform(String platform, String uid) {
        return users.values().stream()
                .filter(u -> !u.deleted && platform.equals(u.platform) && uid.equals(u.uid)).findFirst().orElse(null);
    }

    /** An existing, not deleted user. */
    private User other(String id) {
        User u = users.get(id);
        if (u == null || u.deleted) {
            throw new Fail("1029", "This user does not exist.");
        }
        return u;
    }

    private boolean blocked(String a, String b) {
        return blocks.containsKey(a + ">" + b) || blocks.containsKey(b + ">" + a);
    }

    private static boolean hidden(User u) {
        return u.hiddenUntil > now();
    }

    private static int isVip(User u) {
        return u.payUntil > now() ? 1 : 0;
    }

    /** Whether u may show up for me: another signed-up user, neither deleted, banned, hidden nor blocked. */
    private boolean visible(User me, User u) {
        return u != null && u != me && !u.deleted && u.banstate == 0 && !hidden(u)
                && !u.s("nickname").isEmpty() && !blocked(me.id, u.id);
    }

    private static void setGender(User u, int gender) {
        if (gender >= 1 && gender <= 4) {
            u.gender = gender;
        }
    }

    /** Age from the birthday (yyyy-MM-dd), else the age given. */
    private static String age(User u) {
        try {
            Calendar birth = Calendar.getInstance();
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(u.s("birthday")));
            Calendar today = Calendar.getInstance();
            int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return String.valueOf(age);
        } catch (Exception e) {
            return u.s("age");
        }
    }

    /** Profile photos (slots 2..6), highest slot first. */
    private List<Photo> profilePhotos(User u) {
        return photos.values().stream().filter(ph -> ph.userId.equals(u.id) && "aff".equals(ph.kind))
                .sorted(Comparator.comparingInt((Photo ph) -> -ph.position)).collect(Collectors.toList());
    }

    /** The UserInfo JSON; email, token (IM), balance and boostnum only for the user themself. */
    private JsonObject userJson(User u, boolean self) {
        JsonObject o = u.p.deepCopy();
        List<Photo> list = profilePhotos(u);
        obj("id", u.id, "gender", u.gender, "age", age(u), "activetime", format(u.active), "iscertify", u.iscertify,
                "iscertifyemail", u.iscertifyemail, "address", u.s("address"), "ispay", isVip(u), "rnum", u.rnum, "hiddenstate", hidden(u) ? 1 : 0,
                "banstate", u.banstate, "giftlist", toArray(u.gifts.stream().map(image -> obj("image", image))),
                "list", toArray(list.stream().map(ph -> obj("id", ph.id, "location", ph.location))),
                "pics", String.valueOf(list.size())).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        if (self) {
            if (u.email != null) {
                o.addProperty("email", u.email);
            }
            o.addProperty("token", u.imToken);
            o.addProperty("balance", u.balance);
            o.addProperty("boostnum", u.boostnum);
        }
        return o;
    }

    /** The CardEntity JSON; createTime (epoch seconds) only when time is given. */
    private JsonObject card(User u, int isnew, long time) {
        JsonObject o = obj("userId", u.id, "name", u.s("nickname"), "avatar", u.s("icon_url"), "age", age(u),
                "gender", u.gender, "isVip", isVip(u), "pics", String.valueOf(profilePhotos(u).size()),
                "activetime", format(u.active), "address", u.s("address"), "iscertify", u.iscertify,
                "isboostbuy", u.boostUntil > now() ? 1 : 0, "isnew", isnew);
        if (time > 0) {
            o.addProperty("createTime", String.valueOf(time / 1000));
        }
        return o;
    }

    // ------------------------------------------------------------------------------ passwords and tokens

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String hashPassword(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    private static boolean checkPassword(String password, String stored) {
        String[] parts = stored.split(":");
        byte[] expected = Base64.getDecoder().decode(parts[1]);
        return java.security.MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[0])));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex, String name, String uploadKind) throws IOException {
        JsonObject reply;
        Req r = new Req();
        try {
            read(ex, r);
            if (uploadKind != null) {
                r.p.put("_path", uploadKind);
            }
            JsonElement data;
            synchronized (this) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.startsWith("Bearer ")) {
                    User u = users.get(sessions.get(auth.substring(7).trim()));
                    r.me = u == null || u.deleted ? null : u;
                }
                data = call(name, r);
            }
            reply = obj("code", OK, "msg", "ok", "data", data);
        } catch (Fail f) {
            reply = obj("code", f.code, "msg", f.getMessage(), "data", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = obj("code", "500", "msg", "Server error, please try again later.", "data", null);
        }
        for (Runnable task : r.after) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(6);
        if ("GET".equals(ex.getRequestMethod()) && name.matches("gift/gift[1-8]\\.png")) {
            // the gift pictures: the app's own (mipmap/gift_N.png), put on the classpath by the pom
            send(ex, 200, "image/png", BackendServer.class.getResourceAsStream(name.replace("gift/gift", "gift/gift_")).readAllBytes());
            return;
        }
        Path file = fileDir.resolve(name).normalize();
        if (!"GET".equals(ex.getRequestMethod()) || name.contains("/") || !file.startsWith(fileDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** Query, then form or multipart body parameters; the client's Host for the URLs of stored files. */
    private void read(HttpExchange ex, Req r) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host != null && !host.isEmpty() ? host : "127.0.0.1:" + getPort();
        parseForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && boundary.find()) {
            parseMultipart(body, boundary.group(1), r);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF in front of it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name != null && filename != null) {
                r.files.put(name, new Upload(filename, content));
            } else if (name != null) {
                r.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // left in the temp dir
        }
    }
}
