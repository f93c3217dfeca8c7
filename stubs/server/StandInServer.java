// Stands in for the app's three remote servers (the account/device API, the push-notification registration server and the terms-and-privacy server) for local runs: one HTTPS server on 127.0.0.1 that keeps in memory what the app sends and answers from it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Started as {@code java StandInServer.java <stateDir> [port]}. Hosts are told apart by the Host
 * header: api.vendor.example, notifications.vendor.example and terms.vendor.example.
 */
public class StandInServer {

    static final String API_HOST = "api.vendor.example";
    static final String NOTIFICATIONS_HOST = "notifications.vendor.example";
    static final String TERMS_HOST = "terms.vendor.example";
    static final String PASSWORD = "changeit";
    static final long ONLINE_SECONDS = 3600;
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    // ---- state (all access under LOCK) ----
    static final Object LOCK = new Object();
    /**
     * Two spellings of one email differing only in case map to the same account.
     */
    static final Map<String, Account> accounts = new HashMap<>();       // by lowercased email
    static final Map<String, String> tokens = new HashMap<>();          // token -> account key
    /**
     * Linked maps keep insertion order, so lists come out in the order items were created.
     */
    static final Map<Integer, Room> rooms = new LinkedHashMap<>();
    static final Map<String, Device> devices = new LinkedHashMap<>();   // by lowercase id
    static final Map<String, Scene> scenes = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>(); // by device_id
    static final Map<String, Map<String, Map<String, Object>>> agreements = new HashMap<>(); // user -> doc type -> record
    /**
     * Ids start at 1, so room id 0 is free to mean "no room" for a device.
     */
    static int nextRoomId = 1, nextSceneId = 1, nextUserId = 1;
    static final SecureRandom random = new SecureRandom();

    static class Account {
        String key, email, passwordSha1, lang, timezone, mailPermissions, pushPermissions;
    }

    static class Room {
        int id;
        long modified;
        String owner;
        Map<String, Object> data = new LinkedHashMap<>();
    }

    static class Device {
        String id, owner;
        Map<String, Object> info = new LinkedHashMap<>();   // interface data from bulk_add/bulk_update
        List<Report> reports = new ArrayList<>();            // sorted by t
        double temperatureThreshold = 1.0, humidityThreshold = 1.0, temperatureOffset, humidityOffset;
        String temperatureUnit = "C";
        int externalPower;
        boolean rainSensor;
    }

    /** One sensor report; null fields were not in it. */
    static class Report {
        long t; Double tmp, hum; Integer bat; Boolean flood;
    }

    static class Scene {
        String id, owner; boolean enabled; Map<String, Object> script;
    }

    /** A failed request: HTTP status, error code and readable message. */
    static class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Every error built here answers 400; 401 and 404 are built directly.
     */
    static ApiError error(String code, String message) {
        return new ApiError(400, code, message);
    }

    /** One parsed request. */
    static class Req {
        String method, hostHeader, host, rawPath, path, token;
        Map<String, String> params = new HashMap<>();

        String need(String name) {
            String v = params.get(name);
            // Values are trimmed, and a blank value counts as missing.
            if (v == null || v.trim().isEmpty()) throw error("missing_parameter", "Missing parameter: " + name);
            return v.trim();
        }
    }

    record Resp(int status, String contentType, String body) { }

    /**
     * Endpoints that need a valid bearer token, keyed by path; filled in the static block below.
     */
    static final Map<String, BiFunction<Req, Account, Object>> AUTHORISED = new HashMap<>();

    public static void main(String[] args) throws Exception {
        File stateDir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        stateDir.mkdirs();
        File keyStore = new File(stateDir, "standin.p12");
        File certPem = new File(stateDir, "standin.pem");
        File trustStore = new File(stateDir, "truststore.p12");
        if (!keyStore.exists()) {
            // A new key pair makes any old trust store hold the wrong certificate, so it is
            // dropped and rebuilt below.
            trustStore.delete();
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + API_HOST,
                    "-ext", "SAN=dns:" + API_HOST + ",dns:" + NOTIFICATIONS_HOST + ",dns:" + TERMS_HOST + ",dns:localhost,ip:127.0.0.1",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        }
        if (!trustStore.exists()) {
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-file", certPem.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certPem.getPath(),
                    "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Binds to loopback only, so nothing outside this machine can connect.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        // Four threads read requests at once, but all routing runs under LOCK, so state changes
        // one request at a time.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // Printed only after start(), so a process watching stdout can treat this line as
        // "accepting connections".
        System.out.println("ready");
        System.out.flush();
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(args));
        // Uses keytool from the JDK that runs this server, so PATH does not matter.
        cmd.add(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is drained before waitFor so the child cannot block on a full pipe.
        p.getInputStream().transferTo(System.err);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", cmd));
    }

    // ---- HTTP plumbing ----

    static void handle(HttpExchange ex) {
        Req r = new Req();
        Resp resp;
        try {
            r.method = ex.getRequestMethod();
            r.hostHeader = ex.getRequestHeaders().getFirst("Host") == null ? "" : ex.getRequestHeaders().getFirst("Host");
            // Port dropped and case folded: "API.vendor.example:8443" routes as
            // "api.vendor.example".
            r.host = r.hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.rawPath = ex.getRequestURI().getRawPath();
            String path = ex.getRequestURI().getPath();
            // One trailing slash is ignored, except on the root "/": "/auth/login/" matches
            // "/auth/login".
            r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            // The body is parsed after the query, so a key in both takes the body's value.
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.params);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // The scheme is matched case-insensitively, so "bearer abc" also gives token "abc".
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.token = auth.substring(7).trim();
            synchronized (LOCK) {
                resp = route(r);
            }
        } catch (ApiError e) {
            // Error shape depends on host: the API host gets
            // {"isok":false,"errors":{code:message}}, the others {"error":message}.
            resp = json(e.status, API_HOST.equals(r.host) ? map("isok", false, "errors", map(e.code, e.getMessage())) : map("error", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            // Unexpected failures always use the API shape, whatever the host.
            resp = json(500, map("isok", false, "errors", map("internal_error", String.valueOf(e))));
        }
        System.err.println(r.method + " " + r.hostHeader + " " + r.rawPath + " -> " + resp.status());
        try {
            byte[] bytes = resp.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", resp.contentType());
            ex.sendResponseHeaders(resp.status(), bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("Could not send the answer: " + e);
        } finally {
            ex.close();
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        // A pair with no '=' gets the value "", which need() then treats as missing. URLDecoder
        // turns '+' into a space.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // A malformed percent escape makes URLDecoder throw IllegalArgumentException, which
            // handle answers with 500.
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static Resp json(int status, Object body) {
        return new Resp(status, "application/json; charset=utf-8", toJson(body));
    }

    static Resp ok(Object data) {
        return json(200, map("isok", true, "data", data));
    }

    static Resp route(Req r) {
        switch (r.host) {
            case API_HOST: return api(r);
            case NOTIFICATIONS_HOST: return notifications(r);
            case TERMS_HOST: return terms(r);
            default: throw new ApiError(404, "not_found", "Unknown host " + r.hostHeader);
        }
    }

    // ---- API host ----

    static Resp api(Req r) {
        // These paths need no token; /standin/report is how readings get in.
        switch (r.path) {
            case "/auth/register": return ok(register(r));
            case "/auth/login": return ok(login(r));
            case "/auth/reset_password":
                // Only checks that the account exists; nothing is changed or sent.
                if (!accounts.containsKey(r.need("email").toLowerCase(Locale.ROOT)))
                    throw error("wrong_email", "No account is registered with this email");
                return ok(map());
            // Answers with this server's zone, not anything from the request.
            case "/timezone/autodetect": return ok(map("time_zone", ZoneId.systemDefault().getId()));
            case "/standin/report": return ok(report(r));
        }
        BiFunction<Req, Account, Object> h = AUTHORISED.get(r.path);
        // The path segment is not read; the device comes from the "id" parameter.
        if (h == null && r.path.matches("/statistics/[^/]+/values")) h = StandInServer::statistics;
        if (h == null) throw new ApiError(404, "not_found", "Unknown endpoint " + r.path);
        String key = r.token == null ? null : tokens.get(r.token);
        // A missing token and an unknown one both give 401.
        if (key == null || !accounts.containsKey(key)) throw new ApiError(401, "unauthorized", "Token expired");
        return ok(h.apply(r, accounts.get(key)));
    }

    static Object register(Req r) {
        String email = r.need("email");
        String key = email.toLowerCase(Locale.ROOT);
        // The email is kept as typed; only the key is lowercased.
        if (!email.contains("@")) throw error("wrong_email", "Please enter a valid email address");
        if (accounts.containsKey(key)) throw error("email_exists", "An account with this email already exists");
        byte[] raw;
        try {
            // The password comes as URL-safe Base64 of the raw bytes. Whitespace is removed first;
            // '+' or '/' from standard Base64 make the decoder throw.
            raw = Base64.getUrlDecoder().decode(r.need("password").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw error("wrong_password", "The password could not be read");
        }
        if (raw.length == 0) throw error("wrong_password", "Please enter a password");
        Account a = new Account();
        a.key = key;
        a.email = email;
        // Stored as lowercase SHA-1 hex of the decoded bytes. Register with "YWJj" (bytes "abc")
        // and login must send "a9993e364706816aba3e25717850c26c9cd0d89d", in either case.
        a.passwordSha1 = sha1(raw);
        a.lang = r.params.get("lang");
        a.timezone = r.params.get("timezone");
        accounts.put(key, a);
        return map();
    }

    static Object login(Req r) {
        Account a = accounts.get(r.need("email").toLowerCase(Locale.ROOT));
        // An unknown email and a wrong password give the same error.
        if (a == null || !a.passwordSha1.equalsIgnoreCase(r.need("password")))
            throw error("wrong_credentials", "Wrong email or password");
        byte[] b = new byte[16];
        random.nextBytes(b);
        // 16 random bytes as 32 hex chars; a token lasts until logout or account deletion.
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, a.key);
        // Echoes the Host header with its port, so later calls go to the same address.
        return map("token", token, "user_api_url", "https://" + r.hostHeader);
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only a literal "1" or "0"; unlike flag(), "true" and "false" are rejected.
     */
    static String permissions(Req r) {
        String p = r.need("permissions");
        if (!p.equals("1") && !p.equals("0")) throw error("wrong_value", "Permissions must be 1 or 0");
        return p;
    }

    static {
        // Removes only the token presented; other logins of the same account stay valid.
        AUTHORISED.put("/auth/logout", (r, a) -> { tokens.remove(r.token); return map(); });
        AUTHORISED.put("/user/delete_user", (r, a) -> {
            accounts.remove(a.key);
            // Every token of the account goes, not just the one used for this call.
            tokens.values().removeIf(a.key::equals);
            rooms.values().removeIf(room -> a.key.equals(room.owner));
            scenes.values().removeIf(s -> a.key.equals(s.owner));
            // Devices are removed with their reports, so the same ids can be added again with no
            // history.
            devices.values().removeIf(d -> a.key.equals(d.owner));
            return map();
        });
        // Settings never set come out as JSON null.
        AUTHORISED.put("/user/get_settings", (r, a) -> map("settings", map(
                "mail_notifications_permissions", a.mailPermissions, "push_notifications_permissions", a.pushPermissions,
                "lang", a.lang, "timezone", a.timezone)));
        AUTHORISED.put("/user/set_push_notifications_permissions", (r, a) -> { a.pushPermissions = permissions(r); return map(); });
        AUTHORISED.put("/user/set_mail_notifications_permissions", (r, a) -> { a.mailPermissions = permissions(r); return map(); });
        AUTHORISED.put("/user/set_language", (r, a) -> { a.lang = r.need("lang"); return map(); });

        // rooms
        AUTHORISED.put("/interface/room/list", (r, a) -> {
            Map<String, Object> list = new LinkedHashMap<>();
            for (Room room : rooms.values()) if (a.key.equals(room.owner)) list.put(String.valueOf(room.id), roomJson(room));
            return map("rooms", list);
        });
        AUTHORISED.put("/interface/room/save", StandInServer::saveRoom);
        AUTHORISED.put("/interface/room/delete", (r, a) -> {
            Room room = ownedRoom(a, r.need("id"));
            // Devices count by the room_id in their interface data; they must be moved or cleared
            // first.
            if (countDevices(a, room.id) > 0) throw error("room_not_empty", "The room still has devices");
            rooms.remove(room.id);
            return map();
        });

        // devices
        AUTHORISED.put("/device/is_nb_available", (r, a) -> {
            Device d = devices.get(r.need("id").toLowerCase(Locale.ROOT));
            // An unknown id is available, and so is one known only from reports, which has no
            // owner.
            return map("is_available", d == null || d.owner == null);
        });
        AUTHORISED.put("/device/add_nb", (r, a) -> {
            // Creates the device if no report has arrived yet; adding one already in this account
            // changes nothing.
            Device d = device(r.need("id"));
            if (d.owner != null && !d.owner.equals(a.key))
                throw error("device_not_available", "This device is already in another account");
            d.owner = a.key;
            return map();
        });
        AUTHORISED.put("/interface/device/bulk_add", StandInServer::saveDeviceData);
        AUTHORISED.put("/interface/device/bulk_update", StandInServer::saveDeviceData);
        // Clears interface data only; owner and reports stay. Unknown ids are skipped, and an
        // error midway leaves earlier ids already cleared.
        AUTHORISED.put("/interface/device/bulk_delete", (r, a) -> {
            Object ids = jsonParam(r, "ids");
            if (!(ids instanceof List)) throw error("wrong_data", "ids must be a JSON array");
            for (Object id : (List<?>) ids) {
                Device d = devices.get(String.valueOf(id).toLowerCase(Locale.ROOT));
                if (d == null) continue;
                if (d.owner != null && !d.owner.equals(a.key)) throw error("wrong_device", "This device is not in your account");
                d.info.clear();
            }
            return map();
        });
        AUTHORISED.put("/interface/device/list", (r, a) -> {
            Map<String, Object> list = new LinkedHashMap<>();
            for (Device d : devices.values()) if (a.key.equals(d.owner)) list.put(d.id, deviceJson(d));
            return map("devices", list);
        });
        // Unlinks the device: its readings and settings go with it, and it is free to be added again.
        AUTHORISED.put("/device/delete", (r, a) -> { devices.remove(ownedDevice(a, r.need("id")).id); return map(); });
        AUTHORISED.put("/device/settings", (r, a) -> map("device_settings", settingsJson(ownedDevice(a, r.need("id")))));
        // Stored as 1 or 0, whichever spelling flag() accepted.
        AUTHORISED.put("/device/sensor/settings/power_supply", (r, a) -> { ownedDevice(a, r.need("id")).externalPower = flag(r.need("enabled")) ? 1 : 0; return map(); });
        AUTHORISED.put("/device/sensor/settings/temperature", (r, a) -> {
            // Lower case is accepted. Readings stay in Celsius; the unit only changes how status
            // and statistics show them.
            String unit = r.need("unit").toUpperCase(Locale.ROOT);
            if (!unit.equals("C") && !unit.equals("F")) throw error("wrong_value", "The unit must be C or F");
            ownedDevice(a, r.need("id")).temperatureUnit = unit;
            return map();
        });
        // Any double is taken, including negatives; "NaN" and "Infinity" parse too and are later
        // written as JSON null.
        AUTHORISED.put("/device/sensor/settings/temperature_threshold", (r, a) -> { ownedDevice(a, r.need("id")).temperatureThreshold = number(r.need("threshold")); return map(); });
        AUTHORISED.put("/device/sensor/settings/humidity_threshold", (r, a) -> { ownedDevice(a, r.need("id")).humidityThreshold = number(r.need("threshold")); return map(); });
        AUTHORISED.put("/device/sensor/settings/set_offset", (r, a) -> {
            Device d = ownedDevice(a, r.need("id"));
            d.temperatureOffset = number(r.need("tmp"));
            d.humidityOffset = number(r.need("hum"));
            return map();
        });
        AUTHORISED.put("/device/sensor/settings/rain_mode", (r, a) -> { ownedDevice(a, r.need("id")).rainSensor = flag(r.need("rain_mode")); return map(); });

        // readings
        AUTHORISED.put("/device/all_status", (r, a) -> {
            Map<String, Object> all = new LinkedHashMap<>();
            for (Device d : devices.values()) if (a.key.equals(d.owner)) all.put(d.id, status(d));
            return map("devices_status", all);
        });
        AUTHORISED.put("/device/status", (r, a) -> {
            Map<String, Object> st = status(ownedDevice(a, r.need("id")));
            // "online" is given twice, inside device_status and at the top level.
            return map("device_status", st, "online", st.get("online"));
        });
        AUTHORISED.put("/events/event_log", StandInServer::eventLog);

        // scenes
        AUTHORISED.put("/scene/list", (r, a) -> {
            Map<String, Object> list = new LinkedHashMap<>();
            for (Scene s : scenes.values()) {
                if (!a.key.equals(s.owner)) continue;
                // A copy, so _id and _enabled never go into the stored script.
                Map<String, Object> scene = new LinkedHashMap<>(s.script);
                scene.put("_id", s.id);
                scene.put("_enabled", s.enabled);
                list.put(s.id, scene);
            }
            return map("scene_scripts", list);
        });
        AUTHORISED.put("/scene/add", (r, a) -> {
            Scene s = new Scene();
            // Scene ids come from a counter and are never reused, even after deletion.
            s.id = String.valueOf(nextSceneId++);
            s.owner = a.key;
            s.script = sceneScript(r);
            scenes.put(s.id, s);
            return map("scene_id", s.id);
        });
        AUTHORISED.put("/scene/edit", (r, a) -> {
            Scene s = ownedScene(a, r.need("id"));
            // The whole script is replaced; the enabled state is kept.
            s.script = sceneScript(r);
            return map("scene_id", s.id);
        });
        AUTHORISED.put("/scene/enable", (r, a) -> { ownedScene(a, r.need("id")).enabled = flag(r.need("enabled")); return map(); });
        AUTHORISED.put("/scene/delete", (r, a) -> { scenes.remove(ownedScene(a, r.need("id")).id); return map(); });
    }

    static boolean flag(String v) {
        // Accepts 1, 0, true and false in any case.
        switch (v.toLowerCase(Locale.ROOT)) {
            case "1": case "true": return true;
            case "0": case "false": return false;
            default: throw error("wrong_value", "Expected 1 or 0, got " + v);
        }
    }

    static double number(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw error("wrong_value", "Not a number: " + v);
        }
    }

    static int intOf(Object v) {
        try {
            // A JSON number is truncated (2.9 gives 2); a string must be a whole number, so "2.0"
            // fails.
            return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw error("wrong_value", "Not a whole number: " + v);
        }
    }

    static Object jsonParam(Req r, String name) {
        try {
            return parseJson(r.need(name));
        } catch (IllegalArgumentException e) {
            throw error("wrong_data", name + " is not valid JSON");
        }
    }

    static Map<String, Object> jsonObject(Req r, String name) {
        Object o = jsonParam(r, name);
        if (!(o instanceof Map)) throw error("wrong_data", name + " must be a JSON object");
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
        return m;
    }

    // ---- rooms ----

    static Object saveRoom(Req r, Account a) {
        Map<String, Object> data = jsonObject(r, "data");
        // Computed fields are dropped so a client cannot overwrite them; the room id comes only
        // from the "id" parameter.
        data.remove("id");
        data.remove("modified");
        data.remove("device_count");
        Room room;
        // Whether "id" is present decides edit or create; a blank id fails in need() rather than
        // creating a room.
        if (r.params.containsKey("id")) {
            room = ownedRoom(a, r.need("id"));
        } else {
            // A name is checked only on create; an edit can still set it blank.
            if (String.valueOf(data.getOrDefault("name", "")).trim().isEmpty()) throw error("wrong_data", "The room needs a name");
            room = new Room();
            room.id = nextRoomId++;
            room.owner = a.key;
            rooms.put(room.id, room);
        }
        // Merges: keys not sent keep their old values, and a key can only be set to null, not
        // removed.
        room.data.putAll(data);
        room.modified = Instant.now().getEpochSecond();
        return map("room_data", roomJson(room), "room_id", room.id);
    }

    static Room ownedRoom(Account a, String id) {
        Room room = null;
        try {
            // A non-numeric id gives the same error as an unknown one.
            room = rooms.get(Integer.parseInt(id));
        } catch (NumberFormatException ignored) { }
        if (room == null || !a.key.equals(room.owner)) throw error("wrong_room", "This room is not in your account");
        return room;
    }

    static int countDevices(Account a, int roomId) {
        int n = 0;
        for (Device d : devices.values()) if (a.key.equals(d.owner) && roomIdOf(d) == roomId) n++;
        return n;
    }

    static Map<String, Object> roomJson(Room room) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", room.id);
        m.putAll(room.data);
        m.put("modified", room.modified);
        m.put("device_count", countDevices(accounts.get(room.owner), room.id));
        return m;
    }

    // ---- devices ----

    static Device device(String id) {
        // Device ids are case-insensitive and stored lowercased.
        return devices.computeIfAbsent(id.toLowerCase(Locale.ROOT), k -> {
            Device d = new Device();
            d.id = k;
            return d;
        });
    }

    static Device ownedDevice(Account a, String id) {
        Device d = devices.get(id.toLowerCase(Locale.ROOT));
        if (d == null || !a.key.equals(d.owner)) throw error("wrong_device", "This device is not in your account");
        return d;
    }

    static int roomIdOf(Device d) {
        Object v = d.info.get("room_id");
        // No room_id means 0, "no room". Stored values were already made ints in saveDeviceData.
        return v == null ? 0 : intOf(v);
    }

    static Object saveDeviceData(Req r, Account a) {
        Map<String, Object> all = jsonObject(r, "devices_data");
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if (!(e.getValue() instanceof Map)) throw error("wrong_data", "devices_data." + e.getKey() + " must be an object");
            // Every entry must be a device in this account; the first bad one stops the call with
            // earlier entries already saved.
            Device d = ownedDevice(a, e.getKey());
            @SuppressWarnings("unchecked") Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) e.getValue());
            // The device id cannot be changed through its data.
            fields.remove("id");
            if (fields.containsKey("room_id")) {
                int roomId = intOf(fields.get("room_id"));
                // Only a positive id must be one of the caller's rooms; 0 or below skips the
                // check.
                if (roomId > 0) ownedRoom(a, String.valueOf(roomId));
                fields.put("room_id", roomId);
            }
            d.info.putAll(fields);
        }
        return map();
    }

    static Map<String, Object> deviceJson(Device d) {
        // Defaults for fields the client reads; stored interface data overrides them, and the keys
        // put after it override that.
        Map<String, Object> m = map("id", d.id, "mac", "", "type", "", "name", "", "description", "", "use_case", "",
                "fw", "", "ip", "", "hostname", "", "image", "", "category", "", "channel", 0, "template", "",
                "has_user_image", false, "widgetId", 0, "ison", false, "sensor_values", map());
        m.putAll(d.info);
        m.put("id", d.id);
        int roomId = roomIdOf(d);
        Room room = rooms.get(roomId);
        m.put("room_id", roomId);
        // d.owner is set here, since only owned devices are listed.
        m.put("room_name", room != null && d.owner.equals(room.owner) ? String.valueOf(room.data.getOrDefault("name", "")) : "");
        m.put("settings", settingsJson(d));
        m.put("status", status(d));
        m.put("rain_sensor", d.rainSensor);
        return m;
    }

    static Map<String, Object> settingsJson(Device d) {
        return map("_pending_cmds", 0,
                "sensors", map("temperature_threshold", d.temperatureThreshold, "humidity_threshold", d.humidityThreshold,
                        "temperature_unit", d.temperatureUnit),
                "temperature_offset", d.temperatureOffset, "humidity_offset", d.humidityOffset,
                "external_power", d.externalPower, "rain_sensor", d.rainSensor);
    }

    // ---- readings ----

    static Object report(Req r) {
        Report rep = new Report();
        // Seconds since the epoch; fractions are dropped, and without t the report is stamped now.
        // An unknown id creates the device with no owner.
        rep.t = r.params.containsKey("t") ? (long) number(r.need("t")) : Instant.now().getEpochSecond();
        if (r.params.containsKey("tmp")) rep.tmp = number(r.need("tmp"));
        if (r.params.containsKey("hum")) rep.hum = number(r.need("hum"));
        if (r.params.containsKey("bat")) rep.bat = (int) Math.round(number(r.need("bat")));
        if (r.params.containsKey("flood")) rep.flood = flag(r.need("flood"));
        Device d = device(r.need("id"));
        // Insert from the end to keep reports sorted by t; an equal t goes after existing ones, so
        // the later report wins in merge().
        int i = d.reports.size();
        while (i > 0 && d.reports.get(i - 1).t > rep.t) i--;
        d.reports.add(i, rep);
        return map("device_status", status(d));
    }

    /** Folds report x into m, which then holds the latest known value of each quantity. */
    static void merge(Report m, Report x) {
        // Reports are sorted, so after a full pass m.t is the newest time.
        m.t = x.t;
        if (x.tmp != null) m.tmp = x.tmp;
        if (x.hum != null) m.hum = x.hum;
        if (x.bat != null) m.bat = x.bat;
        if (x.flood != null) m.flood = x.flood;
    }

    static double inUnit(double celsius, String unit) {
        // 21.37 C in F: 21.37 * 9 / 5 + 32 = 70.466, rounded to 70.47.
        return round("F".equals(unit) ? celsius * 9 / 5 + 32 : celsius, 2);
    }

    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        // Math.round rounds halves upward: round(70.465, 2) would give 70.47, round(-0.5, 0) gives
        // -0.0.
        return Math.round(v * f) / f;
    }

    static Map<String, Object> status(Device d) {
        Map<String, Object> st = new LinkedHashMap<>();
        boolean online = false;
        if (!d.reports.isEmpty()) {
            Report m = new Report();
            for (Report x : d.reports) merge(m, x);
            // Online means the newest report is under an hour old; a report stamped in the future
            // also counts.
            online = Instant.now().getEpochSecond() - m.t < ONLINE_SECONDS;
            // Always shown in UTC, not the account's zone.
            st.put("_updated", DATE_TIME.format(Instant.ofEpochSecond(m.t).atZone(ZoneOffset.UTC)));
            if (m.bat != null) st.put("bat", map("value", m.bat));
            if (m.tmp != null) st.put("tmp", map("value", inUnit(m.tmp, d.temperatureUnit), "units", d.temperatureUnit,
                    "tC", inUnit(m.tmp, "C"), "tF", inUnit(m.tmp, "F"), "is_valid", true));
            // Humidity shows as a whole number: 55.5 becomes 56.
            if (m.hum != null) st.put("hum", map("value", Math.round(m.hum), "is_valid", true));
            if (m.flood != null) st.put("flood", m.flood);
        }
        st.put("rain_sensor", d.rainSensor);
        st.put("online", online);
        return st;
    }

    static Object eventLog(Req r, Account a) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Device d : devices.values()) {
            if (!a.key.equals(d.owner)) continue;
            Report m = new Report();
            for (Report x : d.reports) {
                merge(m, x);
                // Each event carries the merged state up to that report, so a quantity missing
                // from it repeats the earlier value. The last slot holds flood once any report had
                // it, humidity otherwise.
                events.add(map("t", m.t, "p", Arrays.asList(d.id, "sensor", m.tmp, m.bat, m.flood != null ? m.flood : m.hum)));
            }
        }
        // Newest first; the sort is stable, so equal times keep device order.
        events.sort((x, y) -> Long.compare((Long) y.get("t"), (Long) x.get("t")));
        return events;
    }

    static ZoneId zoneOf(Account a) {
        try {
            // A null or unknown timezone falls back to the server's default zone.
            return ZoneId.of(a.timezone);
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    static LocalDate date(Req r, String name) {
        try {
            return LocalDate.parse(r.need(name));
        } catch (java.time.format.DateTimeParseException e) {
            throw error("wrong_date_range", name + " must be yyyy-MM-dd");
        }
    }

    static Object statistics(Req r, Account a) {
        Device d = ownedDevice(a, r.need("id"));
        ZoneId zone = zoneOf(a);
        ZonedDateTime now = ZonedDateTime.now(zone);
        boolean hourly = false;
        LocalDate firstDay = null;
        int count;
        switch (r.need("date_range")) {
            // Hourly slots: the current hour and the 23 before it.
            case "day": hourly = true; count = 24; break;
            // Seven days ending today, today included; "month" below is 30.
            case "week": firstDay = now.toLocalDate().minusDays(6); count = 7; break;
            case "month": firstDay = now.toLocalDate().minusDays(29); count = 30; break;
            case "custom":
                firstDay = date(r, "date_from");
                LocalDate to = date(r, "date_to");
                if (to.isBefore(firstDay)) throw error("wrong_date_range", "date_to is before date_from");
                // Both ends count: date_from equal to date_to gives one slot.
                count = (int) ChronoUnit.DAYS.between(firstDay, to) + 1;
                break;
            default: throw error("wrong_date_range", "Unknown date_range " + r.params.get("date_range"));
        }
        // Used only for "day". At 14:25 the first slot starts at 15:00 the day before and the last
        // covers 14:00 to 15:00 today.
        ZonedDateTime firstHour = now.truncatedTo(ChronoUnit.HOURS).minusHours(count - 1);
        List<Object> history = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Days start at midnight in the account's zone, so a daylight-saving day is 23 or 25
            // hours long.
            ZonedDateTime start = hourly ? firstHour.plusHours(i) : firstDay.plusDays(i).atStartOfDay(zone);
            ZonedDateTime end = hourly ? start.plusHours(1) : firstDay.plusDays(i + 1).atStartOfDay(zone);
            long from = start.toEpochSecond(), until = end.toEpochSecond();
            // Sentinels are never output, since min and max are written only when tmpCount > 0.
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, humSum = 0;
            int tmpCount = 0, humCount = 0;
            for (Report x : d.reports) {
                // Slots are half-open: a report exactly on a boundary belongs to the later slot.
                if (x.t < from || x.t >= until) continue;
                if (x.tmp != null) { min = Math.min(min, x.tmp); max = Math.max(max, x.tmp); tmpCount++; }
                if (x.hum != null) { humSum += x.hum; humCount++; }
            }
            // Local time in the account's zone, with no offset in the text.
            Map<String, Object> slot = map("datetime", DATE_TIME.format(start), "available", tmpCount + humCount > 0);
            if (tmpCount > 0) {
                slot.put("min_temperature", inUnit(min, d.temperatureUnit));
                slot.put("max_temperature", inUnit(max, d.temperatureUnit));
            }
            // Average humidity to one decimal: 55 and 56 give 55.5.
            if (humCount > 0) slot.put("humidity", round(humSum / humCount, 1));
            history.add(slot);
        }
        return map("history", history, "timezone", zone.getId(), "history_interval", hourly ? "hour" : "day",
                "units", map("temperature", d.temperatureUnit, "humidity", "%"));
    }

    // ---- scenes ----

    static Map<String, Object> sceneScript(Req r) {
        Map<String, Object> script = jsonObject(r, "scene_script");
        // These come from the record when listed, so they are not kept in the script.
        script.remove("_id");
        script.remove("_enabled");
        return script;
    }

    static Scene ownedScene(Account a, String id) {
        // Scene ids are matched exactly, with no case folding.
        Scene s = scenes.get(id);
        if (s == null || !a.key.equals(s.owner)) throw error("wrong_scene", "This alarm is not in your account");
        return s;
    }

    // ---- notifications host ----

    static Resp notifications(Req r) {
        switch (r.path) {
            case "/app/user/register": {
                String deviceId = r.need("device_id");
                Map<String, Object> old = registrations.get(deviceId);
                Map<String, Object> reg = new LinkedHashMap<>();
                // Registering the same device_id again keeps its user_id; a new device_id takes
                // the next number.
                reg.put("user_id", old != null ? old.get("user_id") : nextUserId++);
                for (String k : List.of("register_id", "device_id", "sim", "imsi", "user_data", "is_huawei"))
                    reg.put(k, r.params.get(k));
                registrations.put(deviceId, reg);
                return json(200, map("user_id", reg.get("user_id")));
            }
            case "/app/user/unregister":
                // An unknown device_id gives "removed": false, not an error.
                return json(200, map("removed", registrations.remove(r.need("device_id")) != null));
            case "/standin/registrations":
                return json(200, new ArrayList<>(registrations.values()));
            default:
                throw new ApiError(404, "not_found", "Unknown endpoint " + r.path);
        }
    }

    // ---- terms host ----

    /** The current version of each document; every version from 1 up to it can be served. */
    static final Map<String, Integer> CURRENT = Map.of("terms", 1, "privacy", 1);

    static final Map<String, String> TITLES = Map.of("terms", "Terms and Conditions", "privacy", "Privacy Policy");

    static final Map<String, String[]> TEXTS = Map.of(
            "terms", new String[] {
                    "These terms apply to your use of the app and of the service it connects to.",
                    "You may use the service to register sensors you own, to read their measurements and to set alarms for them.",
                    "Keep your password secret. You are responsible for what is done with your account.",
                    "The service is provided as it is. Measurements may be late or missing, so do not rely on it alone for safety.",
                    "You can delete your account at any time from your profile. Your rooms, devices and alarms are deleted with it.",
                    "We may change these terms. When we do, the app asks you to read and accept the new version."},
            "privacy", new String[] {
                    "This policy explains which data the service keeps about you and why.",
                    "We keep your email address, a hash of your password, your language and your time zone to run your account.",
                    "We keep the measurements your sensors send, so that the app can show their status, history and events.",
                    "We keep a registration of your phone so that we can send you notifications; you can turn them off in your profile.",
                    "We do not sell your data. It is deleted when you delete your account.",
                    "We may change this policy. When we do, the app asks you to read and accept the new version."});

    static Resp terms(Req r) {
        // Split on the raw path before decoding, so an encoded "/" stays inside its segment. A
        // trailing slash adds no empty segment.
        String[] seg = r.rawPath.replaceFirst("^/", "").split("/");
        for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
        String base = "https://" + r.hostHeader + "/";
        // The four segments after the name are not read; the answer is always the current version
        // of both documents.
        if (seg[0].equals("checkNewVersion") && seg.length == 5) {
            return json(200, map("terms", document(base, "terms", CURRENT.get("terms")), "privacy", document(base, "privacy", CURRENT.get("privacy"))));
        }
        // The user is the third segment; the second is not read.
        if (seg[0].equals("readLastAgreedTexts") && seg.length == 3) {
            Map<String, Map<String, Object>> agreed = agreements.get(seg[2]);
            // With no agreements the answer is an empty JSON array, not an object.
            if (agreed == null || agreed.isEmpty()) return json(200, new ArrayList<>());
            Map<String, Object> answer = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> e : agreed.entrySet()) {
                // Every version has the same paragraphs; only the version line differs.
                Map<String, Object> document = document(base, e.getKey(), (Integer) e.getValue().get("version"));
                document.put("data", e.getValue().get("data"));
                answer.put(e.getKey(), document);
            }
            return json(200, answer);
        }
        if (seg[0].equals("userAgreed") && seg.length == 1) {
            String user = r.need("user_name"), id = r.need("id");
            String[] idParts = id.split("-");
            // The id is "<type>-<version>", e.g. "terms-1". At most 9 digits keeps parseInt below
            // 2^31; "terms-" splits into one part and gives -1.
            int version = idParts.length == 2 && idParts[1].matches("\\d{1,9}") ? Integer.parseInt(idParts[1]) : -1;
            // An unknown type gets a current version of 0, so every version is rejected.
            if (version < 1 || version > CURRENT.getOrDefault(idParts[0], 0)) throw error("wrong_id", "Unknown document id " + id);
            // A later agreement for the same user and type replaces the earlier one.
            agreements.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(idParts[0],
                    map("id", id, "version", version, "data", r.params.get("data"), "t", Instant.now().getEpochSecond()));
            return json(200, map("status", "ok"));
        }
        // Same 9-digit limit before parseInt; the version must be from 1 to the current one.
        if (seg[0].equals("page") && seg.length == 3 && seg[2].matches("\\d{1,9}")
                && Integer.parseInt(seg[2]) >= 1 && Integer.parseInt(seg[2]) <= CURRENT.getOrDefault(seg[1], 0))
            return new Resp(200, "text/html; charset=utf-8", page(seg[1], Integer.parseInt(seg[2])));
        throw new ApiError(404, "not_found", "Unknown endpoint " + r.path);
    }

    static Map<String, Object> document(String base, String type, int version) {
        return map("version", version, "url", base + "page/" + type + "/" + version, "id", type + "-" + version,
                "content", documentBody(type, version));
    }

    static String documentBody(String type, int version) {
        StringBuilder sb = new StringBuilder("<h1>" + TITLES.get(type) + "</h1>\n<p><i>Version " + version + "</i></p>\n");
        for (String p : TEXTS.get(type)) sb.append("<p>").append(p).append("</p>\n");
        return sb.toString();
    }

    /** The page the app's WebView shows: the text, one required checkbox and the calls into the app's "Android" bridge. */
    static String page(String type, int version) {
        // For terms version 1 this is "terms_1_agree".
        String box = type + "_" + version + "_agree";
        // Android.checked gets a JSON array of the checked box names once every data-required box
        // is ticked, otherwise the string 'false'. Android.scrolled(true) fires within 2 px of the
        // bottom, and also on load, so a page shorter than the screen counts as scrolled at once.
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + TITLES.get(type) + "</title>"
                + "<style>body{font-family:sans-serif;font-size:16px;margin:16px;line-height:1.5}</style></head><body>\n"
                + documentBody(type, version)
                + "<p><label><input type=\"checkbox\" name=\"" + box + "\" data-required=\"1\" onchange=\"sendCheckBoxes()\"> "
                + "I have read and accept the " + TITLES.get(type) + " (required)</label></p>\n"
                + "<script>\n"
                + "function sendCheckBoxes() {\n"
                + "  var checked = [], requiredChecked = true;\n"
                + "  var boxes = document.querySelectorAll('input[type=checkbox]');\n"
                + "  for (var i = 0; i < boxes.length; i++) {\n"
                + "    if (boxes[i].checked) checked.push(boxes[i].name);\n"
                + "    else if (boxes[i].hasAttribute('data-required')) requiredChecked = false;\n"
                + "  }\n"
                + "  if (window.Android) Android.checked(requiredChecked ? JSON.stringify(checked) : 'false');\n"
                + "}\n"
                + "function checkScrolled() {\n"
                + "  var bottom = window.innerHeight + (window.pageYOffset || document.documentElement.scrollTop);\n"
                + "  if (bottom >= document.documentElement.scrollHeight - 2 && window.Android) Android.scrolled(true);\n"
                + "}\n"
                + "window.addEventListener('scroll', checkScrolled);\n"
                + "window.addEventListener('resize', checkScrolled);\n"
                + "window.addEventListener('load', checkScrolled);\n"
                + "</script>\n</body></html>\n";
    }

    // ---- small JSON reader and writer (objects are LinkedHashMaps, arrays Lists, numbers Long or Double) ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments come in key, value pairs with String keys; null values are kept and written as
        // JSON null.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // JSON has no NaN or Infinity, so they become null; a value like 1.0E10 is already
            // valid JSON.
            sb.append(Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            String separator = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                // Keys are written as strings, so room id 3 becomes "3".
                writeJson(sb.append(separator), String.valueOf(e.getKey()));
                writeJson(sb.append(':'), e.getValue());
                separator = ",";
            }
            // The separator is still "{" only when the map had no entries.
            sb.append(separator.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String separator = "[";
            for (Object x : (List<?>) o) {
                writeJson(sb.append(separator), x);
                separator = ",";
            }
            sb.append(separator.equals("[") ? "[]" : "]");
        } else {
            writeJson(sb, o.toString());
        }
    }

    static Object parseJson(String text) {
        JsonReader reader = new JsonReader(text);
        Object value = reader.value();
        reader.skipSpace();
        // Trailing text is rejected; an empty or blank input fails earlier in peek().
        if (reader.pos != text.length()) throw reader.fail("trailing text");
        return value;
    }

    static class JsonReader {
        final String s;
        int pos;

        JsonReader(String s) { this.s = s; }

        IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("Bad JSON at " + pos + ": " + what);
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char peek() {
            skipSpace();
            if (pos >= s.length()) throw fail("unexpected end");
            return s.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) throw fail("expected " + c);
            pos++;
        }

        /** Steps over a comma and says whether there was one. */
        boolean more() {
            if (peek() != ',') return false;
            pos++;
            return true;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                pos++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (peek() == '}') { pos++; return m; }
                do {
                    String k = string();
                    expect(':');
                    // A repeated key keeps the last value.
                    m.put(k, value());
                } while (more());
                expect('}');
                return m;
            }
            if (c == '[') {
                pos++;
                List<Object> l = new ArrayList<>();
                if (peek() == ']') { pos++; return l; }
                do {
                    l.add(value());
                } while (more());
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", pos)) { pos += 4; return true; }
            if (s.startsWith("false", pos)) { pos += 5; return false; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            // Scanning accepts any run of these characters; the parse below decides if it is a
            // number. Up to 18 digits give a Long, which stays below 2^63; longer, signed with
            // '+', or with a fraction or exponent give a Double, so "+1" is 1.0.
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            String num = s.substring(start, pos);
            if (num.isEmpty()) throw fail("unexpected " + c);
            try {
                // The (Object) casts are needed: without them the conditional unboxes the Long and
                // turns every number into a double.
                return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw fail("bad number " + num);
            }
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw fail("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw fail("unterminated string");
                char e = s.charAt(pos++);
                // \n, \r, \t, \b and \f map to their control characters; any other escaped char,
                // like \/ or \", stands for itself.
                if ("nrtbf".indexOf(e) >= 0) {
                    sb.append("\n\r\t\b\f".charAt("nrtbf".indexOf(e)));
                } else if (e == 'u' && pos + 4 <= s.length()) {
                    sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    pos += 4;
                } else {
                    sb.append(e);
                }
            }
        }
    }
}
