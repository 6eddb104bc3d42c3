package com.ixrovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend server (the `server_url` resource, http://localhost:8765/).
 * It keeps in memory what the app sends (accounts, tokens, profile, customers, business contacts,
 * notes, places, suppliers, galleries, media files, messages, share links, ad requests) and answers
 * every call the app makes in the JSON shape its parsers read. Data the app cannot create comes
 * from stubs/server/data/seed.json. Only 200 is success to the app; 400 carries the licence answers
 * of initiateSession/auth and "ad request already handled", 507 "storage full" / "customers limit".
 * Other refusals use 401 (token), 404 (unknown record or endpoint), 409 and 422 (bad input).
 * Requests come as the app sends them: a GET keeps its trailing "?" and "&", and keys and values
 * are URL-encoded (standard form encoding).
 */
public class BackendServer implements HttpHandler {

    public static final int PORT = 8765;
    static final String JSON = "application/json; charset=utf-8";
    static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final String RUNNING = "ixrovio.stubs.server";
    private static BackendServer instance;
    private HttpServer server;
    private static boolean started;

    final JSONObject seed;
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<Integer, Media> media = new LinkedHashMap<>();
    final List<JSONObject> places = new ArrayList<>(), suppliers = new ArrayList<>();
    final Map<Integer, JSONObject> subRegions = new LinkedHashMap<>();
    final Map<Integer, Integer> regionOf = new HashMap<>();
    final File dir;
    int nextId = 1000;
    private Matcher match;

    /** An account; tests may change the licence fields, e.g. {@code account(email).trialUntil = 0}. */
    public static class Account {
        public final int id;
        public String email, password, googleId;
        public long trialUntil, paidUntil, storageAmount, lastLogin;
        public boolean blocked;
        boolean registered, adRequested;
        int sessions, categoryId, bannerIndex;
        List<Integer> subRegionIds = new ArrayList<>();
        final JSONObject user = new JSONObject();
        final List<JSONObject> customers = new ArrayList<>(), contacts = new ArrayList<>(), messages = new ArrayList<>(),
                banners = new ArrayList<>(), shares = new ArrayList<>();
        final List<Gallery> galleries = new ArrayList<>();
        final Map<String, Integer> tags = new HashMap<>();

        Account(int id) {
            this.id = id;
        }
    }

    static class Media {
        int id, owner, thumbnailId;
        String type;
        File file;

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("type", type).put("thumbnailId", thumbnailId);
        }
    }

    static class Gallery {
        int id;
        String name;
        boolean main;
        List<Integer> media = new ArrayList<>();
    }

    static class Req {
        String method, path, base, token, fileName;
        Map<String, String> params = new HashMap<>();
        byte[] file;
        Account acc;
    }

    static class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    static Fail fail(int code, Object error) {
        try {
            return new Fail(code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    BackendServer() throws IOException, JSONException {
        File f = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (f != null && !new File(f, "stubs/server/data/seed.json").isFile())
            f = f.getParentFile();
        if (f == null)
            throw new IOException("stubs/server/data/seed.json not found above " + System.getProperty("user.dir"));
        seed = new JSONObject(new String(Files.readAllBytes(new File(f, "stubs/server/data/seed.json").toPath()), StandardCharsets.UTF_8));
        for (JSONObject r : list(seed.getJSONArray("regions")))
            for (JSONObject s : list(r.getJSONArray("subRegions"))) {
                subRegions.put(s.getInt("id"), s);
                regionOf.put(s.getInt("id"), r.getInt("id"));
            }
        suppliers.addAll(list(seed.getJSONArray("suppliers")));
        dir = Files.createTempDirectory("ixrovio-media").toFile();
        dir.deleteOnExit();
    }

    private static HttpServer serverOf(BackendServer backend) {
        return backend == null ? null : backend.server;
    }

    public static BackendServer get() {
        return instance;
    }

    /** Starts the backend, weather and directions stand-ins on localhost:8765. */
    public static BackendServer start() throws IOException, JSONException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        BackendServer backend = new BackendServer();
        backend.server = server;
        server.createContext("/", backend);
        WeatherStub.register(server);
        DirectionsStub.register(server);
        server.start();
        System.getProperties().put(RUNNING, server);
        return instance = backend;
    }

    /**
     * For tests: starts the stand-ins unless this class's own server runs; a port taken by another
     * process counts as running. Robolectric loads this class again in each of its sandboxes, so a
     * server that another sandbox started (kept in a system property, since the JDK's classes are
     * shared) is stopped and this one takes over the port.
     */
    public static synchronized void ensureStarted() {
        Object running = System.getProperties().get(RUNNING);
        if (started && (running == null || running == serverOf(instance)))
            return;
        if (running instanceof HttpServer)
            ((HttpServer) running).stop(0);
        try {
            start();
        } catch (BindException e) {
            System.out.println("BackendServer: port " + PORT + " in use, assuming the stand-ins run there");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins listening on http://localhost:" + PORT + "/ (backend, /darksky/forecast/, /directions/json)");
    }

    /** The account with this e-mail, or null. */
    public synchronized Account account(String email) {
        for (Account a : accounts)
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }

    // ---- HTTP plumbing, shared with the weather and directions stand-ins

    @Override
    public synchronized void handle(HttpExchange x) throws IOException {
        try {
            Req q = new Req();
            q.method = x.getRequestMethod();
            q.path = x.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            q.base = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
            params(x.getRequestURI().getRawQuery(), q.params, false);
            if (q.method.equals("POST"))
                body(x, q);
            if (q.path.startsWith("api/")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                q.token = auth == null ? "" : auth.replaceFirst("^Token ", "");
                q.acc = tokens.get(q.token);
                if (q.acc == null)
                    throw fail(401, "missing or unknown token");
            }
            Object r = route(q);
            if (r instanceof File)
                send(x, 200, URLConnection.guessContentTypeFromName(((File) r).getName()), Files.readAllBytes(((File) r).toPath()));
            else if (r instanceof byte[])
                send(x, 200, "application/pdf", (byte[]) r);
            else
                send(x, 200, r instanceof String ? "text/plain; charset=utf-8" : JSON, r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            send(x, f.code, JSON, f.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            if (!(e instanceof NumberFormatException))
                e.printStackTrace();
            String body = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
            send(x, e instanceof NumberFormatException ? 422 : 500, JSON, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Splits on "&" and the first "=", then decodes standard form encoding. The outside services'
     * URLs (outside) end with a stray "?" from the app, e.g. "alternatives=true?".
     */
    static void params(String s, Map<String, String> p, boolean outside) {
        if (s == null)
            return;
        for (String kv : (outside ? s.replaceAll("\\?$", "") : s).split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty())
                p.put(decode(i < 0 ? kv : kv.substring(0, i)), decode(i < 0 ? "" : kv.substring(i + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void body(HttpExchange x, Req q) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = x.getRequestBody()) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; )
                buf.write(b, 0, n);
        }
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            params(buf.toString("UTF-8"), q.params, false);
            return;
        }
        // Parts: "description" (text) and the file part, with no Content-Type of their own.
        String all = buf.toString("ISO-8859-1");
        for (String part : all.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0)
                continue;
            String head = part.substring(0, h), data = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                q.file = data.getBytes(StandardCharsets.ISO_8859_1);
                q.fileName = file.group(1);
            } else if (name.find()) {
                q.params.put(name.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- routes

    private boolean is(Req q, String pattern) {
        match = Pattern.compile(pattern.replace("#", "(-?\\d+)")).matcher(q.method + " " + q.path);
        return match.matches();
    }

    private int pathId(int group) {
        return Integer.parseInt(match.group(group));
    }

    private Object route(Req q) throws Exception {
        Account a = q.acc;
        if (is(q, "POST auth")) return auth(q);
        if (is(q, "POST register")) return register(q);
        if (is(q, "POST login")) return login(q);
        if (is(q, "POST resetPassword")) return resetPassword(q);
        if (is(q, "GET categories")) return seed.getJSONArray("userCategories");
        if (is(q, "GET (api/misc/)?regions")) return seed.getJSONArray("regions");
        if (is(q, "GET api/misc/subRegions")) return new JSONArray(subRegions.values());
        if (is(q, "GET images/#")) return mediaOf(null, pathId(1)).file;

        if (is(q, "GET api/profile/initiateSession")) return session(q);
        if (is(q, "GET api/profile/terms")) return pdf(seed.getJSONArray("terms"));
        if (is(q, "POST api/profile/acceptTerms")) return ok(a.user.put("termsAcceptedAt", iso(now())));
        if (is(q, "GET api/profile/logout")) return ok(tokens.remove(q.token));
        if (is(q, "GET api/profile/adRequest")) return adRequest(a);
        if (is(q, "GET api/profile/share")) return share(q);
        if (is(q, "POST api/profile/settings")) return settings(q);
        if (is(q, "POST api/(profile/updatePersonalDetails|register)")) return personalDetails(q);
        if (is(q, "POST api/profile/uploadMainImage")) return mainImage(q);
        if (is(q, "POST api/profile/backup(Contacts|Apps)")) return backup(q, match.group(1).equals("Contacts"));
        if (is(q, "GET api/(weather|calendar|distanceMeasure)")) return ok(null);
        if (is(q, "GET api/banner")) return banner(a);
        if (is(q, "GET api/v2/dashboard")) return dashboard(a);

        if (is(q, "GET api/customers/types")) return customerTypes(a);
        if (is(q, "GET api/(customers|bizRelations)")) return new JSONArray(people(q));
        if (is(q, "POST api/(customers|bizRelations)")) return person(q, null);
        if (is(q, "GET api/(customers|bizRelations)/#")) return find(people(q), pathId(2));
        if (is(q, "POST api/(customers|bizRelations)/#")) return person(q, find(people(q), pathId(2)));
        if (is(q, "POST api/(customers|bizRelations)/#/delete")) return ok(people(q).remove(find(people(q), pathId(2))));
        if (is(q, "POST api/(customers|bizRelations)/#/note")) return note(q, find(people(q), pathId(2)));
        if (is(q, "GET api/(customers|bizRelations)/#/delete/#")) return deleteNote(find(people(q), pathId(2)), pathId(3));

        if (is(q, "GET api/places/categories")) return seed.getJSONArray("placeCategories");
        if (is(q, "GET api/suppliers/categories")) return seed.getJSONArray("supplierCategories");
        if (is(q, "GET api/(places|suppliers)")) return directory(q);
        if (is(q, "GET api/suppliers/#")) return supplier(q, find(suppliers, pathId(1)));
        if (is(q, "POST api/(places|suppliers)")) return listing(q, null);
        if (is(q, "POST api/(places|suppliers)/#")) return listing(q, find(mine(q), pathId(2)));

        if (is(q, "GET api/galleries")) return galleries(a, "true".equals(q.params.get("withMain")));
        if (is(q, "POST api/galleries")) return newGallery(a, required(q, "name"), false);
        if (is(q, "GET api/galleries/mainGallery")) return String.valueOf(a.galleries.get(0).id);
        if (is(q, "GET api/galleries/#")) return json(gallery(a, pathId(1)));
        if (is(q, "POST api/galleries/#/rename")) return rename(gallery(a, pathId(1)), required(q, "name"));
        if (is(q, "POST api/galleries/#/delete")) return deleteGallery(a, gallery(a, pathId(1)));
        if (is(q, "POST api/galleries/#/delete/#")) return removeFromGallery(gallery(a, pathId(1)), pathId(2));
        if (is(q, "POST api/galleries/#/add/?(image|video|Image|Video)")) return addToGallery(q, pathId(1), match.group(2).equalsIgnoreCase("video"));

        if (is(q, "GET api/media")) return mediaList(a, q.params.get("mediaType"));
        if (is(q, "POST api/media/delete/#")) return deleteMedia(a, mediaOf(a, pathId(1)));
        if (is(q, "POST api/media/#(/#)?/addThumbnail")) return thumbnail(q, mediaOf(a, pathId(1)), match.group(2) == null ? null : gallery(a, pathId(3)));

        if (is(q, "GET api/messages")) return new JSONArray(a.messages);
        if (is(q, "GET api/messages/#")) return read(find(a.messages, pathId(1)));
        if (is(q, "POST api/messages/#/delete")) return ok(a.messages.remove(find(a.messages, pathId(1))));

        if (is(q, "GET api/fuel(/fuelType)?")) return seed.getJSONArray("fuelTypes");
        if (is(q, "GET api/fuel/vehiclesType")) return seed.getJSONArray("vehicleTypes");
        if (is(q, "POST api/fuel(/calculate)?")) return fuelPrice(q, match.group(1) != null);
        throw fail(404, "no endpoint " + q.method + " " + q.path);
    }

    // ---- accounts, licence and profile

    private Object auth(Req q) throws JSONException {
        String googleId = required(q, "googleId"), email = required(q, "email");
        Account a = null;
        for (Account each : accounts)
            if (googleId.equals(each.googleId))
                a = each;
        if (a == null)
            a = account(email);
        boolean created = a == null;
        if (created)
            a = newAccount(email, q.params.get("name"));
        licence(a);
        a.googleId = googleId;
        a.user.put("googleName", q.params.getOrDefault("name", "")).put("fcmToken", q.params.getOrDefault("fcmToken", ""))
                .put("deviceId", q.params.getOrDefault("deviceId", "")).put("deviceInfo", q.params.getOrDefault("deviceInfo", ""));
        if (a.user.isNull("image") && q.params.containsKey("image"))
            a.user.put("image", q.params.get("image"));
        return signIn(a, created);
    }

    private Object register(Req q) throws JSONException {
        if (account(required(q, "email")) != null)
            throw fail(409, "email already registered");
        Account a = newAccount(q.params.get("email"), required(q, "name"));
        a.password = required(q, "password");
        a.user.put("phone", q.params.getOrDefault("phone", "")).put("countryCode", q.params.getOrDefault("countryCode", ""));
        return signIn(a, true);
    }

    private Object login(Req q) throws JSONException {
        Account a = account(required(q, "email"));
        if (a == null || a.password == null || !a.password.equals(q.params.get("password")))
            throw fail(401, "wrong email or password");
        licence(a);
        return signIn(a, false);
    }

    /** Sets a new password; its e-mail to the user is stood in for by this log line. */
    private Object resetPassword(Req q) throws JSONException {
        Account a = account(required(q, "email"));
        if (a == null)
            throw fail(404, "unknown email");
        a.password = UUID.randomUUID().toString().substring(0, 8);
        System.out.println("BackendServer: password of " + a.email + " reset to " + a.password);
        return ok(null);
    }

    private Account newAccount(String email, String name) throws JSONException {
        Account a = new Account(nextId++);
        a.email = email;
        a.trialUntil = now() + seed.getInt("trialDays") * DAY;
        a.storageAmount = seed.getLong("storageAmount");
        for (String k : new String[]{"name", "googleName", "phone", "address", "fcmToken", "contactsSyncAt", "installedAppsSyncAt"})
            a.user.put(k, "");
        // Business card fields the account has not set are null, as the app's parsers expect.
        for (String k : new String[]{"info", "facebook", "website", "stageName"})
            a.user.put(k, JSONObject.NULL);
        a.user.put("name", name == null ? "" : name).put("image", JSONObject.NULL).put("kmPrice", 0).put("gender", false)
                .put("finishedSettings", false).put("phoneVerified", false).put("displayPhone", false)
                .put("displayEmail", false).put("workOnShabat", false);
        newGallery(a, "\u05d2\u05dc\u05e8\u05d9\u05d9\u05ea \u05db\u05e8\u05d8\u05d9\u05e1 \u05d1\u05d9\u05e7\u05d5\u05e8", true);
        for (JSONObject s : list(seed.getJSONArray("messages")))
            a.messages.add(new JSONObject(s.toString()).put("id", nextId++).put("createdAt", iso(now())).put("readAt", ""));
        for (JSONObject s : list(seed.getJSONArray("banners")))
            a.banners.add(new JSONObject(s.toString()).put("id", nextId++));
        accounts.add(a);
        return a;
    }

    private Object signIn(Account a, boolean created) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        a.lastLogin = now();
        return new JSONObject().put("token", token).put("status", a.registered ? 10 : created ? 0 : 1);
    }

    /** The licence runs until paidUntil, else trialUntil; nothing here ever sets paidUntil. */
    private static void licence(Account a) {
        if (a.blocked)
            throw fail(400, 2);
        if ((a.paidUntil > 0 ? a.paidUntil : a.trialUntil) < now())
            throw fail(400, 1);
    }

    private Object session(Req q) throws JSONException {
        Account a = q.acc;
        licence(a);
        int unread = 0;
        for (JSONObject msg : a.messages)
            unread += msg.optString("readAt").isEmpty() ? 1 : 0;
        JSONArray tips = seed.getJSONArray("dailyTips");
        JSONObject profile = new JSONObject().put("user", user(a)).put("usedStorage", used(a)).put("phoneSync", false)
                .put("firstLogin", a.sessions++ == 0)
                .put("licenseAlmostEnd", (a.paidUntil > 0 ? a.paidUntil : a.trialUntil) - now() < 7 * DAY)
                .put("status", a.paidUntil > now() ? "paid" : "trial")
                .put("messages", new JSONObject().put("total", a.messages.size()).put("unread", unread))
                .put("totalUsers", accounts.size()).put("weatherApiKey", "").put("directionsApiKey", "")
                .put("bannerTimeout", seed.getLong("bannerTimeout"));
        if ("true".equals(q.params.get("tip")))
            profile.put("dailyTip", tips.get((int) (now() / DAY % tips.length())));
        return profile;
    }

    private JSONObject user(Account a) throws JSONException {
        JSONArray regions = new JSONArray();
        for (int id : a.subRegionIds)
            regions.put(subRegion(id));
        JSONObject u = new JSONObject(a.user.toString()).put("id", a.id).put("email", a.email)
                .put("trialUntil", iso(a.trialUntil)).put("paidUntil", a.paidUntil > 0 ? iso(a.paidUntil) : "")
                .put("lastLogin", iso(a.lastLogin)).put("storageAmount", a.storageAmount).put("disabled", a.blocked)
                .put("modules", seed.getJSONArray("modules")).put("subRegions", regions);
        if (a.categoryId != 0)
            u.put("category", find(list(seed.getJSONArray("userCategories")), a.categoryId));
        return u;
    }

    private Object personalDetails(Req q) throws JSONException {
        Account a = q.acc;
        List<Integer> ids = new ArrayList<>();
        for (String id : q.params.getOrDefault("regionIds", "").split(","))
            if (!id.trim().isEmpty())
                ids.add(subRegion(number(id)).getInt("id"));
        a.subRegionIds = ids;
        String category = q.params.getOrDefault("category", "").trim();
        if (!category.isEmpty())
            a.categoryId = category(category);
        for (String k : new String[]{"name", "address", "phone"})
            if (q.params.containsKey(k))
                a.user.put(k, q.params.get(k));
        if (q.params.containsKey("kmPrice"))
            a.user.put("kmPrice", Double.parseDouble(q.params.get("kmPrice")));
        if (q.params.containsKey("gender"))
            a.user.put("gender", q.params.get("gender").equals("1"));
        if (q.path.endsWith("register")) {
            a.email = required(q, "email");
            a.password = required(q, "password");
        }
        a.registered = true;
        return user(a);
    }

    /** The user category with this name; a new name ("Other" typed in) is added. */
    private int category(String name) throws JSONException {
        JSONArray all = seed.getJSONArray("userCategories");
        for (JSONObject c : list(all))
            if (c.getString("name").equalsIgnoreCase(name))
                return c.getInt("id");
        all.put(new JSONObject().put("id", nextId).put("name", name));
        return nextId++;
    }

    private Object settings(Req q) throws JSONException {
        for (String k : new String[]{"stageName", "facebook", "website", "info"})
            if (q.params.containsKey(k))
                q.acc.user.put(k, q.params.get(k).trim().isEmpty() ? JSONObject.NULL : q.params.get(k).trim());
        for (String k : new String[]{"displayPhone", "displayEmail", "workOnShabat"})
            if (q.params.containsKey(k))
                q.acc.user.put(k, Boolean.parseBoolean(q.params.get(k)));
        q.acc.user.put("finishedSettings", true);
        return user(q.acc);
    }

    private Object mainImage(Req q) throws JSONException, IOException {
        Media md = q.file != null ? store(q, "image") : mediaOf(q.acc, number(required(q, "mediaId")));
        q.acc.user.put("image", q.base + "images/" + md.id);
        return user(q.acc);
    }

    /** What each account's phone backed up last, by account id: "contacts" and "apps", as sent. */
    public final Map<Integer, JSONObject> backups = new HashMap<>();

    private Object backup(Req q, boolean contacts) throws JSONException {
        String key = contacts ? "contacts" : "apps";
        JSONArray items = new JSONArray(required(q, key));
        if (!backups.containsKey(q.acc.id))
            backups.put(q.acc.id, new JSONObject());
        backups.get(q.acc.id).put(key, items);
        q.acc.user.put(contacts ? "contactsSyncAt" : "installedAppsSyncAt", iso(now()));
        return user(q.acc);
    }

    private Object adRequest(Account a) throws JSONException {
        if (a.adRequested)
            throw fail(400, "request already being handled");
        a.adRequested = true;
        return ok(null);
    }

    private Object banner(Account a) {
        if (a.banners.isEmpty())
            throw fail(404, "no banner");
        return a.banners.get(a.bannerIndex++ % a.banners.size());
    }

    private Object dashboard(Account a) throws JSONException {
        JSONArray latest = new JSONArray();
        int unread = 0;
        for (int i = a.messages.size() - 1; i >= 0; i--) {
            unread += a.messages.get(i).optString("readAt").isEmpty() ? 1 : 0;
            if (latest.length() < 3)
                latest.put(a.messages.get(i));
        }
        return new JSONObject().put("unreadMessagesCount", unread).put("latestMessages", latest);
    }

    /** A share link for the business card and galleries; a target with a phone also gets an SMS. */
    private Object share(Req q) throws JSONException {
        String phone = q.params.getOrDefault("phone", "0");
        if (q.params.containsKey("customerId"))
            phone = find(q.acc.customers, number(q.params.get("customerId"))).getString("phone1");
        else if (q.params.containsKey("bizRelationId"))
            phone = find(q.acc.contacts, number(q.params.get("bizRelationId"))).getString("phone");
        JSONArray ids = new JSONArray();
        for (String id : q.params.getOrDefault("galleries", "").split(","))
            if (!id.trim().isEmpty())
                ids.put(gallery(q.acc, number(id)).id);
        String code = UUID.randomUUID().toString().substring(0, 8);
        q.acc.shares.add(new JSONObject().put("code", code).put("phone", phone).put("galleries", ids)
                .put("displayCard", "true".equals(q.params.get("displayCard"))).put("createdAt", iso(now())));
        JSONObject r = new JSONObject().put("response", q.base + "share/" + code);
        return phone.trim().isEmpty() || phone.equals("0") ? r : r.put("message", "SMS will be sent to " + phone);
    }

    // ---- customers and business contacts (same shape: fields, notes; contacts also tags)

    private List<JSONObject> people(Req q) {
        return match.group(1).equals("customers") ? q.acc.customers : q.acc.contacts;
    }

    private Object person(Req q, JSONObject p) throws JSONException {
        boolean customer = match.group(1).equals("customers");
        if (p == null && customer && q.acc.customers.size() >= seed.getInt("customerLimit"))
            throw fail(507, "customers limit reached");
        String[] keys = customer ? new String[]{"name", "email", "phone1", "type", "country", "city", "address"}
                : new String[]{"name", "email", "phone", "desc"};
        if (p == null) {
            p = new JSONObject().put("id", nextId++).put("notes", new JSONArray());
            for (String k : keys)
                p.put(k, "");
            if (!customer)
                p.put("tags", new JSONArray());
            people(q).add(p);
        }
        for (String k : keys)
            if (q.params.containsKey(k))
                p.put(k, q.params.get(k));
        if (!customer && q.params.containsKey("tags")) {
            JSONArray tags = new JSONArray();
            for (String name : q.params.get("tags").split(","))
                if (!name.trim().isEmpty()) {
                    if (!q.acc.tags.containsKey(name.trim()))
                        q.acc.tags.put(name.trim(), nextId++);
                    tags.put(new JSONObject().put("id", q.acc.tags.get(name.trim())).put("name", name.trim()));
                }
            p.put("tags", tags);
        }
        return p;
    }

    private Object note(Req q, JSONObject p) throws JSONException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        p.getJSONArray("notes").put(new JSONObject().put("id", nextId++).put("content", required(q, "content"))
                .put("createdAt", day.format(new Date())).put("editedAt", ""));
        return p;
    }

    private Object deleteNote(JSONObject p, int noteId) throws JSONException {
        JSONArray notes = p.getJSONArray("notes");
        for (int i = 0; i < notes.length(); i++)
            if (notes.getJSONObject(i).getInt("id") == noteId) {
                notes.remove(i);
                return p;
            }
        throw fail(404, "no note " + noteId);
    }

    private Object customerTypes(Account a) throws JSONException {
        Map<String, JSONObject> types = new LinkedHashMap<>();
        for (JSONObject t : list(seed.getJSONArray("customerTypes")))
            types.put(t.getString("name"), t);
        for (JSONObject c : a.customers)
            if (!c.getString("type").isEmpty() && !types.containsKey(c.getString("type")))
                types.put(c.getString("type"), new JSONObject().put("name", c.getString("type")));
        return new JSONArray(types.values());
    }

    // ---- places and suppliers (shared directories with an owner)

    private List<JSONObject> mine(Req q) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject r : match.group(1).equals("places") ? places : suppliers)
            if (r.getInt("userId") == q.acc.id)
                own.add(r);
        return own;
    }

    /** share=true lists what is shared (every supplier), share=false the caller's own; regionId is a main region. */
    private Object directory(Req q) throws JSONException {
        boolean shared = "true".equals(q.params.get("share"));
        int region = number(q.params.getOrDefault("regionId", "-1")), category = number(q.params.getOrDefault("categoryId", "-1"));
        JSONArray out = new JSONArray();
        for (JSONObject r : match.group(1).equals("places") ? places : suppliers) {
            boolean inCategory = category == -1;
            for (JSONObject c : r.has("category") ? list(new JSONArray().put(r.get("category"))) : list(r.getJSONArray("categories")))
                inCategory |= c.getInt("id") == category;
            boolean inRegion = region == -1 || regionOf.get(r.getJSONObject("subRegion").getInt("id")) == region;
            if ((shared ? r.optBoolean("share", true) : r.getInt("userId") == q.acc.id) && inCategory && inRegion)
                out.put(r);
        }
        return out;
    }

    /** bannerClick=true (the ad banner opened it) is counted on the record as bannerClicks. */
    private JSONObject supplier(Req q, JSONObject r) throws JSONException {
        if ("true".equals(q.params.get("bannerClick")))
            r.put("bannerClicks", r.optInt("bannerClicks") + 1);
        return r;
    }

    private Object listing(Req q, JSONObject r) throws JSONException {
        boolean place = match.group(1).equals("places"), created = r == null;
        if (created)
            r = new JSONObject().put("id", nextId++).put("userId", q.acc.id);
        for (String k : place ? new String[]{"name", "address", "website", "desc", "phone"}
                : new String[]{"name", "phone", "email", "address", "products", "website", "facebook", "services"})
            r.put(k, q.params.getOrDefault(k, r.optString(k)));
        r.put("subRegion", subRegion(number(required(q, "subRegionId"))));
        if (place) {
            String max = q.params.getOrDefault("max", "0");
            r.put("max", max.matches("\\d{1,9}") ? Integer.parseInt(max) : 0).put("share", "true".equals(q.params.get("share")))
                    .put("category", find(list(seed.getJSONArray("placeCategories")), number(required(q, "categoryId"))));
        } else {
            JSONArray categories = new JSONArray();
            for (String id : required(q, "categoryIds").split(","))
                categories.put(find(list(seed.getJSONArray("supplierCategories")), number(id)));
            r.put("categories", categories).put("delivery", "true".equals(q.params.get("delivery")));
        }
        if (created)
            (place ? places : suppliers).add(r);
        return r;
    }

    private JSONObject subRegion(int id) {
        if (!subRegions.containsKey(id))
            throw fail(422, "no sub-region " + id);
        return subRegions.get(id);
    }

    // ---- galleries and media

    private JSONObject newGallery(Account a, String name, boolean main) throws JSONException {
        Gallery g = new Gallery();
        g.id = nextId++;
        g.name = name;
        g.main = main;
        a.galleries.add(g);
        return json(g);
    }

    private Gallery gallery(Account a, int id) {
        for (Gallery g : a.galleries)
            if (g.id == id)
                return g;
        throw fail(404, "no gallery " + id);
    }

    private JSONObject json(Gallery g) throws JSONException {
        JSONArray items = new JSONArray();
        for (int id : g.media)
            if (media.containsKey(id))
                items.put(media.get(id).json());
        return new JSONObject().put("id", g.id).put("name", g.name).put("main", g.main).put("media", items);
    }

    /** The main (business card) gallery is listed only with withMain=true. */
    private Object galleries(Account a, boolean withMain) throws JSONException {
        JSONArray out = new JSONArray();
        for (Gallery g : a.galleries)
            if (withMain || !g.main)
                out.put(json(g));
        return out;
    }

    private Object rename(Gallery g, String name) throws JSONException {
        g.name = name;
        return json(g);
    }

    private Object deleteGallery(Account a, Gallery g) throws JSONException {
        return new JSONObject().put("response", !g.main && a.galleries.remove(g));
    }

    private Object removeFromGallery(Gallery g, int mediaId) throws JSONException {
        g.media.remove(Integer.valueOf(mediaId));
        return json(g);
    }

    /** A multipart body adds a new file, a form body adds existing media ("mediaId=3,7"); gallery 0 is the profile image. */
    private Object addToGallery(Req q, int galleryId, boolean video) throws JSONException, IOException {
        if (galleryId <= 0)
            return mainImage(q);
        Gallery g = gallery(q.acc, galleryId);
        if (q.file != null)
            g.media.add(store(q, video ? "video" : "image").id);
        else
            for (String id : required(q, "mediaId").split(","))
                if (!g.media.contains(mediaOf(q.acc, number(id)).id))
                    g.media.add(number(id));
        return json(g);
    }

    private Object thumbnail(Req q, Media video, Gallery g) throws JSONException, IOException {
        Media thumb = store(q, "thumbnail");
        if (media.containsKey(video.thumbnailId))
            remove(q.acc, media.get(video.thumbnailId));
        video.thumbnailId = thumb.id;
        return g == null ? video.json() : json(g);
    }

    private Object mediaList(Account a, String type) throws JSONException {
        JSONArray out = new JSONArray();
        for (Media md : media.values())
            if (md.owner == a.id && (type == null || md.type.equals(type)))
                out.put(md.json());
        return out;
    }

    /** Answers the size freed as a negative delta: the app adds it to its used storage. */
    private Object deleteMedia(Account a, Media md) throws JSONException {
        return new JSONObject().put("size", -remove(a, md));
    }

    /** Removes the item, its thumbnail and its gallery entries; returns the bytes freed. */
    private long remove(Account a, Media md) {
        long size = md.file.length() + (media.containsKey(md.thumbnailId) ? remove(a, media.get(md.thumbnailId)) : 0);
        media.remove(md.id);
        md.file.delete();
        for (Gallery g : a.galleries)
            g.media.remove(Integer.valueOf(md.id));
        return size;
    }

    /** The media item; owner null means anyone's (the public images/{id} address). */
    private Media mediaOf(Account owner, int id) {
        Media md = media.get(id);
        if (md == null || owner != null && md.owner != owner.id)
            throw fail(404, "no media " + id);
        return md;
    }

    private Media store(Req q, String type) throws IOException {
        if (q.file == null)
            throw fail(422, "no file part");
        if (used(q.acc) + q.file.length > q.acc.storageAmount)
            throw fail(507, "storage full");
        Media md = new Media();
        md.id = nextId++;
        md.owner = q.acc.id;
        md.type = type;
        md.file = new File(dir, md.id + (q.fileName.matches(".*\\.\\w+") ? q.fileName.substring(q.fileName.lastIndexOf('.')) : ""));
        md.file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(md.file)) {
            out.write(q.file);
        }
        media.put(md.id, md);
        return md;
    }

    private long used(Account a) {
        long sum = 0;
        for (Media md : media.values())
            sum += md.owner == a.id ? md.file.length() : 0;
        return sum;
    }

    // ---- messages, fuel, terms

    private Object read(JSONObject message) throws JSONException {
        return message.optString("readAt").isEmpty() ? message.put("readAt", iso(now())) : message;
    }

    /** Price per km: fuel per km plus, for "fuel", the yearly costs over the yearly km, or, for "calculate", the vehicle's cost per km. */
    private Object fuelPrice(Req q, boolean byVehicle) throws JSONException {
        JSONObject fuel = find(list(seed.getJSONArray("fuelTypes")), number(required(q, "fuelId")));
        double kmPerLitre = Double.parseDouble(q.params.getOrDefault("kmPerLitter", "0")), price;
        if (byVehicle) {
            JSONObject vehicle = find(list(seed.getJSONArray("vehicleTypes")), number(required(q, "vehicleId")));
            kmPerLitre = kmPerLitre > 0 && !Double.isInfinite(kmPerLitre) ? kmPerLitre : vehicle.getDouble("kmPerLitre");
            price = fuel.getDouble("pricePerLitre") / kmPerLitre + vehicle.getDouble("costPerKm");
        } else {
            double yearly = Double.parseDouble(q.params.getOrDefault("insurancePrice", "0")) + Double.parseDouble(q.params.getOrDefault("extras", "0"))
                    + Double.parseDouble(q.params.getOrDefault("vehicleValue", "0")) * Double.parseDouble(q.params.getOrDefault("percent", "0")) / 100;
            price = (kmPerLitre > 0 && !Double.isInfinite(kmPerLitre) ? fuel.getDouble("pricePerLitre") / kmPerLitre : 0)
                    + yearly / seed.getDouble("yearlyKm");
        }
        return new JSONObject().put("estimatedPrice", Math.round(price * 100) / 100.0);
    }

    /** A one-page PDF of the seed's terms (Helvetica has no Hebrew, so both languages get the same text). */
    static byte[] pdf(JSONArray lines) throws JSONException {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL");
        for (int i = 0; i < lines.length(); i++)
            text.append(" (").append(lines.getString(i).replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(pdf.length() - xref.length()).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- small helpers

    static long now() {
        return System.currentTimeMillis();
    }

    /** The date format Message parses: GMT, with a literal ".000+0000". */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000+0000'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return millis == 0 ? "" : f.format(new Date(millis));
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            out.add(array.getJSONObject(i));
        return out;
    }

    static JSONObject find(List<JSONObject> records, int id) throws JSONException {
        for (JSONObject r : records)
            if (r.getInt("id") == id)
                return r;
        throw fail(404, "no record " + id);
    }

    static String required(Req q, String key) {
        String v = q.params.get(key);
        if (v == null || v.trim().isEmpty())
            throw fail(422, key + " missing");
        return v;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw fail(422, "not a number: " + s);
        }
    }

    /** The plain success answer; the argument is only evaluated, for its side effect. */
    static JSONObject ok(Object ignored) throws JSONException {
        return new JSONObject().put("response", true);
    }
}
