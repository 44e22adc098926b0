/*
 * Replacement for the camera vendor's REST server, which can't be had here. It keeps its state in
 * memory and answers every endpoint the app calls from that state: accounts (passwords as the
 * SHA-1 the app sends, e-mailed codes kept in memory), session tokens, cameras claimed per user,
 * their settings, live and clip stream URLs it serves itself, timeline events, faces, plans and
 * storage. A push it would send goes to an outbox (takePushes). Run it on its own with
 * `main [port]` (default 5000), or in-process with start(port).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend {
    public static final String LATEST_FIRMWARE = "1.2.0";
    /** The plans that make a user premium; anything else is the free plan. */
    static final Set<String> PREMIUM_PLANS = new HashSet<>(Arrays.asList(
            "btfu_hm_m_01", "btfu_hm_y_01", "btfu_bus_m_01", "btfu_bus_y_01", "btfu_01y_m_01", "btfu_01y_y_01",
            "btfu_01m_m_01", "btfu_01m_y_01", "btfu_01w_m_01", "btfu_01w_y_01", "btfy_02d_m_01", "btfy_02d_y_01"));
    /** The name the app gives a person nobody has named. */
    static final String UNKNOWN_TAG = "Unknown";
    public static final String FREE_PLAN = "btfu_07d_w_01";
    static final long FIRMWARE_UPGRADE_MS = 120_000;
    static final long TRANSCODE_MS = 1_000;
    static final long URL_LIFETIME_S = 3600;
    private static final int[] NOTIFICATION_EVENT_TYPES = {21, 25, 27, 33, 34, 35, 44};
    private static final Map<Integer, String> EVENT_NAMES = new HashMap<>();

    static {
        EVENT_NAMES.put(21, "Motion was detected");
        EVENT_NAMES.put(25, "Loud noise was detected");
        EVENT_NAMES.put(27, "The camera was moved");
        EVENT_NAMES.put(30, "Live stream was initiated");
        EVENT_NAMES.put(33, "Face was detected");
        EVENT_NAMES.put(34, "Pet was detected");
        EVENT_NAMES.put(35, "Known Person was detected");
        EVENT_NAMES.put(42, "Entered Vicinity");
        EVENT_NAMES.put(43, "Exited Vicinity");
        EVENT_NAMES.put(44, "Unknown Person was detected");
    }

    public static class User {
        public String email;
        public String passwordSha1;
        public String firstName = "";
        public String lastName = "";
        public String plan = FREE_PLAN;
        public String planExpiration = "";
        public String purchaseToken = "";
        public double storagePercent;
        String token;
    }

    public static class Camera {
        public String id;
        public String name;
        public String owner;
        public String fwVersion = "1.0.0";
        public boolean online = true;
        public double batteryLevel = 100;
        public int chargingState = 1;
        public boolean privacy;
        public boolean geofencing;
        public double latitude;
        public double longitude;
        public long firmwareUpgradeStart;
        public long lastKeepalive = System.currentTimeMillis();
        public boolean streaming;
        public boolean recording;
        public Set<Integer> notificationTypes = new HashSet<>();
        public boolean scheduleEnabled;
        public String scheduleFrom = "";
        public String scheduleTo = "";

        Camera() {
            for (int type : NOTIFICATION_EVENT_TYPES) notificationTypes.add(type);
        }
    }

    public static class Event {
        public String id = UUID.randomUUID().toString();
        public String cameraId;
        public int type;
        public long start;
        public long end;
        /** Null when the event has no clip. */
        public String videoId;
        public int transcodingState;
        public String downloadId;
        /** The face seen in a face event, else null. */
        public Face face;
    }

    /** One appearance of a person's face; the person is the identified faces id. */
    public static class Face {
        public String id = UUID.randomUUID().toString();
        public String identifiedFacesId;
        public String owner;
        public String cameraId;
        public String videoId = UUID.randomUUID().toString();
        public long createdAt;
        public float left = 0.3f, top = 0.2f, width = 0.2f, height = 0.3f;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> signupCodes = new HashMap<>();
    private final Set<String> verifiedEmails = new HashSet<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Face> faces = new ArrayList<>();
    /** Person (identified faces id) to name; "" is an unknown person. */
    private final Map<String, String> tags = new HashMap<>();
    private final List<Map<String, String>> outbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] urlKey = new byte[32];
    private final Timer timer = new Timer("backend-jobs", true);
    private HttpServer server;
    private String base;

    public Backend() {
        random.nextBytes(urlKey);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        new Backend().start(port);
        System.out.println("Backend listening on http://localhost:" + port + "/");
    }

    public synchronized Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        return this;
    }

    public void stop() {
        timer.cancel();
        server.stop(0);
    }

    public String baseUrl() {
        return base;
    }

    // ---- Seeding and inspection, for the start and for tests ----

    public synchronized User addUser(String email, String password, String firstName, String lastName) {
        User user = new User();
        user.email = email;
        user.passwordSha1 = sha1(password);
        user.firstName = firstName;
        user.lastName = lastName;
        users.put(email.toLowerCase(Locale.US), user);
        return user;
    }

    public synchronized User user(String email) {
        return users.get(email.toLowerCase(Locale.US));
    }

    /** A camera as it leaves the factory: known to the server, claimed by nobody. */
    public synchronized Camera addCamera(String id, String name) {
        Camera camera = new Camera();
        camera.id = id;
        camera.name = name;
        cameras.put(id, camera);
        return camera;
    }

    public synchronized Camera camera(String id) {
        return cameras.get(id);
    }

    public synchronized Event addEvent(String cameraId, int type, long endMillis, boolean withVideo) {
        Event event = new Event();
        event.cameraId = cameraId;
        event.type = type;
        event.end = endMillis;
        event.start = endMillis - 15_000;
        if (withVideo) event.videoId = UUID.randomUUID().toString();
        events.add(event);
        return event;
    }

    public synchronized List<Event> events(String cameraId) {
        List<Event> list = new ArrayList<>();
        for (Event e : events) if (e.cameraId.equals(cameraId)) list.add(e);
        return list;
    }

    /** A face seen by a camera: a new person unless identifiedFacesId names one; also a timeline event. */
    public synchronized Face addFace(String cameraId, String identifiedFacesId, String tag, long createdAtMillis) {
        Camera camera = cameras.get(cameraId);
        Face face = new Face();
        face.owner = camera.owner;
        face.cameraId = cameraId;
        face.createdAt = createdAtMillis;
        face.identifiedFacesId = identifiedFacesId != null ? identifiedFacesId : UUID.randomUUID().toString();
        if (tag != null || !tags.containsKey(face.identifiedFacesId)) tags.put(face.identifiedFacesId, tag == null ? "" : tag);
        faces.add(face);
        Event event = addEvent(cameraId, tags.get(face.identifiedFacesId).isEmpty() ? 44 : 35, createdAtMillis, true);
        event.videoId = face.videoId;
        event.face = face;
        return face;
    }

    public synchronized String tagOf(String identifiedFacesId) {
        return tags.get(identifiedFacesId);
    }

    public synchronized List<Face> faces(String identifiedFacesId) {
        List<Face> list = new ArrayList<>();
        for (Face f : faces) if (f.identifiedFacesId.equals(identifiedFacesId)) list.add(f);
        return list;
    }

    /** The code e-mailed for sign-up to this address, or null. */
    public synchronized String signupCode(String email) {
        return signupCodes.get(email.toLowerCase(Locale.US));
    }

    /** The code e-mailed for a password reset to this address, or null. */
    public synchronized String resetCode(String email) {
        return resetCodes.get(email.toLowerCase(Locale.US));
    }

    /** The pushes sent since the last call, each the data of one push. */
    public synchronized List<Map<String, String>> takePushes() {
        List<Map<String, String>> pushes = new ArrayList<>(outbox);
        outbox.clear();
        return pushes;
    }

    public static String sha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return hex(md.digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    /** A refusal with the status and the {msg, errorCode} body the app reads. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] reply;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("hls/") || path.startsWith("video/") || path.startsWith("thumb/") || path.startsWith("download/")) {
                Object[] media = media(path, query);
                type = (String) media[0];
                reply = (byte[]) media[1];
            } else {
                JSONObject body = readBody(exchange);
                Object result;
                synchronized (this) {
                    result = route(exchange.getRequestMethod(), path, query, body);
                }
                reply = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused r) {
            status = r.status;
            reply = errorBody(r.status, r.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = errorBody(400, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] errorBody(int status, String msg) {
        try {
            return new JSONObject().put("msg", msg).put("errorCode", status).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        }
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private Object route(String method, String path, Map<String, String> q, JSONObject b) throws Refused, JSONException {
        switch (method + " " + path) {
            // Accounts
            case "GET authenticate_user_email": return authenticateEmail(q.get("emailId"));
            case "PUT validate_email_access_token": return validateEmail(b.getString("email_id"), b.getString("access_token"));
            case "PUT signup": return signup(b.getString("email"), b.getString("password"));
            case "PUT login": return login(b.getString("email"), b.getString("password"));
            case "PUT logout": userOf(b.getString("token")).token = null; return new JSONObject();
            case "PUT send_reset_password_email": return sendReset(b.getString("email"));
            case "PUT reset_password": return resetPassword(b.getString("email"), b.getString("new_password"), b.getString("password_reset_token"));
            case "PUT change_password": userOf(b.getString("token")).passwordSha1 = b.getString("new_password"); return new JSONObject();
            case "PUT update_email": return updateEmail(userOf(b.getString("token")), b.getString("new_email"));
            case "PUT update_name": {
                User user = userOf(b.getString("token"));
                user.firstName = b.getString("new_first_name");
                user.lastName = b.getString("new_last_name");
                return new JSONObject();
            }
            case "GET user_info": return userInfo(userOf(q.get("token")));
            case "PUT checkAndroidSubscription": return plan(userOf(b.getString("token")));
            case "POST InAppAndroidSubscription": return recordPurchase(userOf(b.getString("token")), b.getString("purchase_token"), b.getString("product_id"));
            case "GET getUserStorage": return new JSONObject().put("storage", userOf(q.get("token")).storagePercent);
            // Cameras
            case "GET cameras": return cameraList(userOf(q.get("token")));
            case "PUT claim_camera": return claim(userOf(b.getString("token")), b.getString("camera_id"));
            case "PUT unclaim_camera": return unclaim(userOf(b.getString("token")), b.getString("camera_id"));
            case "PUT update_camera_name": owned(b).name = b.getString("new_name"); return new JSONObject();
            case "GET camera_status": return cameraStatus(owned(q.get("token"), q.get("camera_id")));
            case "GET latestFirmware": userOf(q.get("token")); return new JSONObject().put("version", LATEST_FIRMWARE);
            case "PUT approve_firmware_upgrade": return approveUpgrade(owned(b));
            case "PUT privacy": owned(b).privacy = b.getBoolean("privacy_enabled"); return new JSONObject();
            case "GET getPrivacyStatus": return new JSONObject().put("privacy_enabled", owned(q.get("token"), q.get("camera_id")).privacy);
            case "PUT geofencing": owned(b).geofencing = b.getBoolean("geofencing_enabled"); return new JSONObject();
            case "PUT geofencingCoordinates": {
                Camera camera = owned(b);
                camera.latitude = Double.parseDouble(b.getString("latitude"));
                camera.longitude = Double.parseDouble(b.getString("longitude"));
                return new JSONObject();
            }
            case "PUT geofencingEvent": return geofencingEvent(owned(b), b.getString("state"));
            case "PUT getEnabledNotificationFilters": return new JSONObject().put("result", sorted(owned(b).notificationTypes));
            case "PUT updateNotificationFilters": return updateFilters(owned(b), b.getJSONArray("enabled_event_ids"), b.getJSONArray("disabled_event_ids"));
            case "PUT notificationSchedule": return schedule(owned(b), b);
            // Streams
            case "PUT start_stream": return new JSONObject().put("url", startStream(owned(b)));
            case "PUT stop_stream": owned(b).streaming = false; return new JSONObject();
            case "PUT streaming_keepalive": owned(b).lastKeepalive = System.currentTimeMillis(); return new JSONObject();
            case "PUT start_stream_all": return startAll(userOf(b.getString("token")), b.getJSONArray("camera_id"));
            case "PUT stop_stream_all": return stopAll(userOf(b.getString("token")), b.getJSONArray("camera_ids"));
            case "PUT startLiveStreamRecording": owned(b).recording = true; return new JSONObject();
            case "PUT stopLiveStreamRecording": owned(b).recording = false; return new JSONObject();
            case "PUT setupAudioToCamera": return audioUrl(owned(b));
            // Timeline
            case "GET timeline": return timeline(owned(q.get("token"), q.get("camera_id")), q);
            case "PUT delete_timeline_event": return deleteEvents(owned(b), Collections.singletonList(b.getString("event_id")));
            case "PUT delete_timeline_events": return deleteEvents(owned(b), strings(b.getJSONArray("timeline_event_ids")));
            case "PUT start_filesync_timeline_transcode": return transcode(owned(b), b.getString("video_recording_id"));
            case "GET get_video_recording_download_url": return downloadUrl(owned(q.get("token"), q.get("camera_id")), q.get("video_recording_id"));
            case "GET get_timeline_video_url": return timelineVideoUrl(owned(q.get("token"), q.get("camera_id")), q.get("video_id"));
            // Faces
            case "GET getKnownFaces": return people(userOf(q.get("userToken")), true, seconds(q.get("end_timestamp")));
            case "GET getUnKnownFaces": return people(userOf(q.get("userToken")), false, seconds(q.get("end_timestamp")));
            case "GET getIdentifiedFaces": return appearances(userOf(q.get("token")), q.get("identified_faces_id"), seconds(q.get("timestamp")));
            case "PUT tagFaces": return tag(userOf(b.getString("userToken")), b.getString("tag"), b.getString("identified_faces_id"));
            case "PUT combineFaces": return combine(userOf(b.getString("token")), b.getString("tag"), strings(b.getJSONArray("faces")));
            case "PUT deleteManyFaces": return deletePeople(userOf(b.getString("token")), strings(b.getJSONArray("identified_faces_id")));
            case "PUT deleteSingleFace": return deleteAppearance(userOf(b.getString("token")), b.getString("id"));
            default: throw new Refused(404, "No such endpoint: " + method + " " + path);
        }
    }

    // ---- Accounts ----

    private User userOf(String token) throws Refused {
        if (token != null && !token.isEmpty()) {
            for (User user : users.values()) if (token.equals(user.token)) return user;
        }
        throw new Refused(401, "Your session has ended. Please sign in again.");
    }

    private String code() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return code.toString();
    }

    private JSONObject authenticateEmail(String email) throws Refused {
        if (email == null || email.isEmpty()) throw new Refused(400, "An e-mail is required.");
        String key = email.toLowerCase(Locale.US);
        if (users.containsKey(key)) throw new Refused(409, "This e-mail is in use.");
        signupCodes.put(key, code());
        return new JSONObject();
    }

    private JSONObject validateEmail(String email, String code) throws Refused {
        String key = email.toLowerCase(Locale.US);
        if (!code.equals(signupCodes.get(key))) throw new Refused(400, "Wrong code.");
        signupCodes.remove(key);
        verifiedEmails.add(key);
        return new JSONObject();
    }

    private JSONObject signup(String email, String passwordSha1) throws Refused {
        String key = email.toLowerCase(Locale.US);
        if (users.containsKey(key)) throw new Refused(409, "This e-mail is in use.");
        if (!verifiedEmails.remove(key)) throw new Refused(403, "This e-mail has not been verified.");
        User user = new User();
        user.email = email;
        user.passwordSha1 = passwordSha1;
        users.put(key, user);
        return new JSONObject();
    }

    private JSONObject login(String email, String passwordSha1) throws Refused, JSONException {
        User user = users.get(email.toLowerCase(Locale.US));
        if (user == null || !user.passwordSha1.equals(passwordSha1)) throw new Refused(401, "Wrong e-mail or password.");
        user.token = UUID.randomUUID().toString();
        return new JSONObject().put("token", user.token);
    }

    private JSONObject sendReset(String email) throws Refused {
        String key = email.toLowerCase(Locale.US);
        if (!users.containsKey(key)) throw new Refused(404, "No account has this e-mail.");
        resetCodes.put(key, code());
        return new JSONObject();
    }

    private JSONObject resetPassword(String email, String newPasswordSha1, String code) throws Refused {
        String key = email.toLowerCase(Locale.US);
        if (!code.equals(resetCodes.get(key))) throw new Refused(400, "Wrong code.");
        resetCodes.remove(key);
        users.get(key).passwordSha1 = newPasswordSha1;
        return new JSONObject();
    }

    private JSONObject updateEmail(User user, String newEmail) throws Refused {
        String key = newEmail.toLowerCase(Locale.US);
        if (users.containsKey(key)) throw new Refused(409, "This e-mail is in use.");
        String oldEmail = user.email;
        users.remove(oldEmail.toLowerCase(Locale.US));
        user.email = newEmail;
        users.put(key, user);
        for (Camera camera : cameras.values()) if (oldEmail.equals(camera.owner)) camera.owner = newEmail;
        for (Face face : faces) if (oldEmail.equals(face.owner)) face.owner = newEmail;
        return new JSONObject();
    }

    private JSONObject userInfo(User user) throws JSONException {
        return new JSONObject().put("email", user.email).put("first_name", user.firstName)
                .put("last_name", user.lastName).put("product_id", user.plan).put("expiration", user.planExpiration);
    }

    private JSONObject plan(User user) throws JSONException {
        return new JSONObject().put("product_id", user.plan).put("expiration", user.planExpiration)
                .put("is_premium", PREMIUM_PLANS.contains(user.plan));
    }

    private JSONObject recordPurchase(User user, String purchaseToken, String productId) throws Refused, JSONException {
        if (purchaseToken.isEmpty() || productId.isEmpty()) throw new Refused(400, "A purchase token and product are required.");
        user.plan = productId;
        user.purchaseToken = purchaseToken;
        user.planExpiration = time(System.currentTimeMillis() + (productId.contains("_y_") ? 365L : 30L) * 86_400_000L);
        return new JSONObject().put("product_id", productId);
    }

    // ---- Cameras ----

    private Camera owned(JSONObject body) throws Refused, JSONException {
        return owned(body.getString("token"), body.getString("camera_id"));
    }

    private Camera owned(String token, String cameraId) throws Refused {
        User user = userOf(token);
        Camera camera = cameras.get(cameraId);
        if (camera == null || !user.email.equals(camera.owner)) throw new Refused(404, "No such camera.");
        return camera;
    }

    private JSONArray cameraList(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Camera c : cameras.values()) {
            if (!user.email.equals(c.owner)) continue;
            finishUpgrade(c);
            list.put(new JSONObject().put("id", c.id).put("name", c.name).put("fw_version", c.fwVersion.replace(".", ""))
                    .put("status", new JSONObject().put("is_online", c.online).put("battery_level", c.batteryLevel)
                            .put("firmware_upgrade_start_time", c.firmwareUpgradeStart == 0 ? "" : time(c.firmwareUpgradeStart))
                            .put("privacy_enabled", c.privacy).put("geofencing_enabled", c.geofencing)
                            .put("latitude", c.latitude).put("longitude", c.longitude)));
        }
        return list;
    }

    private JSONObject claim(User user, String cameraId) throws Refused {
        Camera camera = cameras.get(cameraId);
        if (camera == null) throw new Refused(404, "No such camera.");
        if (camera.owner != null && !camera.owner.equals(user.email)) throw new Refused(409, "This camera belongs to another account.");
        camera.owner = user.email;
        return new JSONObject();
    }

    private JSONObject unclaim(User user, String cameraId) throws Refused {
        Camera camera = owned(user.token, cameraId);
        camera.owner = null;
        camera.privacy = false;
        camera.geofencing = false;
        events.removeIf(e -> e.cameraId.equals(cameraId));
        return new JSONObject();
    }

    private void finishUpgrade(Camera camera) {
        if (camera.firmwareUpgradeStart != 0 && System.currentTimeMillis() - camera.firmwareUpgradeStart >= FIRMWARE_UPGRADE_MS) {
            camera.fwVersion = LATEST_FIRMWARE;
            camera.firmwareUpgradeStart = 0;
        }
    }

    private JSONObject cameraStatus(Camera c) throws JSONException {
        finishUpgrade(c);
        return new JSONObject().put("battery_level", c.batteryLevel).put("is_online", c.online)
                .put("privacy_enabled", c.privacy).put("last_keepalive", time(c.lastKeepalive))
                .put("current_version", c.fwVersion)
                .put("firmware_upgrade_start_time", c.firmwareUpgradeStart == 0 ? "" : time(c.firmwareUpgradeStart))
                .put("notification_schedule_enabled", c.scheduleEnabled)
                .put("notification_from_time", c.scheduleFrom).put("notification_to_time", c.scheduleTo)
                .put("latitude", c.latitude).put("longitude", c.longitude)
                .put("geofencing_enabled", c.geofencing).put("charging_state", c.chargingState);
    }

    private JSONObject approveUpgrade(Camera camera) throws Refused {
        if (!camera.online) throw new Refused(409, "The camera is offline.");
        if (!camera.fwVersion.equals(LATEST_FIRMWARE) && camera.firmwareUpgradeStart == 0) {
            camera.firmwareUpgradeStart = System.currentTimeMillis();
        }
        return new JSONObject();
    }

    private JSONObject geofencingEvent(Camera camera, String state) throws Refused {
        if (!state.equals("entry") && !state.equals("exit")) throw new Refused(400, "State is entry or exit.");
        addEvent(camera.id, state.equals("entry") ? 42 : 43, System.currentTimeMillis(), false);
        return new JSONObject();
    }

    private JSONObject updateFilters(Camera camera, JSONArray enabled, JSONArray disabled) throws JSONException {
        for (int i = 0; i < disabled.length(); i++) camera.notificationTypes.remove(disabled.getInt(i));
        for (int i = 0; i < enabled.length(); i++) camera.notificationTypes.add(enabled.getInt(i));
        return new JSONObject().put("result", sorted(camera.notificationTypes));
    }

    private JSONObject schedule(Camera camera, JSONObject b) throws Refused, JSONException {
        boolean enabled = b.getBoolean("notification_schedule_enabled");
        String from = b.getString("notification_from_time");
        String to = b.getString("notification_to_time");
        if (enabled && !(from.matches("\\d\\d:\\d\\d") && to.matches("\\d\\d:\\d\\d"))) {
            throw new Refused(400, "Times are HH:mm.");
        }
        camera.scheduleEnabled = enabled;
        camera.scheduleFrom = enabled ? from : "";
        camera.scheduleTo = enabled ? to : "";
        return new JSONObject();
    }

    // ---- Streams ----

    private String startStream(Camera camera) throws Refused {
        if (!camera.online) throw new Refused(404, camera.name + " is offline.");
        if (camera.privacy) throw new Refused(404, camera.name + " is in privacy mode.");
        camera.streaming = true;
        return signed(base + "hls/" + camera.id + "/live.m3u8");
    }

    private JSONObject startAll(User user, JSONArray ids) throws Refused, JSONException {
        JSONObject urls = new JSONObject();
        for (String id : strings(ids)) {
            Camera camera = owned(user.token, id);
            if (camera.online && !camera.privacy) urls.put(id, startStream(camera));
        }
        return urls;
    }

    private JSONObject stopAll(User user, JSONArray ids) throws Refused, JSONException {
        for (String id : strings(ids)) owned(user.token, id).streaming = false;
        return new JSONObject();
    }

    private JSONObject audioUrl(Camera camera) throws Refused, JSONException {
        if (!camera.online) throw new Refused(404, camera.name + " is offline.");
        User owner = users.get(camera.owner.toLowerCase(Locale.US));
        if (!PREMIUM_PLANS.contains(owner.plan)) throw new Refused(403, "Two-way audio needs a premium plan.");
        String key = hex(hmac(camera.id + owner.token)).substring(0, 16);
        return new JSONObject().put("url", "rtmp://localhost:1935/talk/" + camera.id.replace(":", "") + "?key=" + key);
    }

    // ---- Timeline ----

    private JSONArray timeline(Camera camera, Map<String, String> q) throws JSONException {
        long from = seconds(q.get("start_timestamp")) * 1000;
        long to = seconds(q.get("end_timestamp")) * 1000 + 999;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 10;
        Set<Integer> types = new HashSet<>();
        for (String t : q.getOrDefault("event_types", "").split(",")) {
            if (!t.trim().isEmpty()) types.add(Integer.parseInt(t.trim()));
        }
        List<Event> matching = new ArrayList<>();
        for (Event e : events) {
            if (e.cameraId.equals(camera.id) && types.contains(e.type) && e.end >= from && e.end <= to) matching.add(e);
        }
        matching.sort((a, b) -> Long.compare(b.end, a.end));
        JSONArray list = new JSONArray();
        for (Event e : matching.subList(0, Math.min(limit, matching.size()))) list.put(eventJson(e));
        return list;
    }

    private JSONObject eventJson(Event e) throws JSONException {
        JSONObject type = new JSONObject().put("id", e.type).put("long_name", EVENT_NAMES.getOrDefault(e.type, "Event"));
        if (e.face != null) {
            Face f = e.face;
            type.put("Width", String.valueOf(f.width)).put("Height", String.valueOf(f.height))
                    .put("Left", String.valueOf(f.left)).put("Top", String.valueOf(f.top))
                    .put("identified_face_id", f.identifiedFacesId).put("tag", tagJson(f.identifiedFacesId))
                    .put("face_thumbnail", base + "thumb/" + f.id + ".png");
        }
        JSONObject json = new JSONObject().put("id", e.id).put("start_time", time(e.start)).put("end_time", time(e.end))
                .put("event_type", type);
        if (e.videoId == null) {
            json.put("video_recording", new JSONObject()).put("thumbnail", new JSONObject());
        } else {
            json.put("video_recording", signedJson(base + "video/" + e.videoId + "/index.m3u8")
                    .put("id", e.videoId).put("transcoding_state", e.transcodingState));
            json.put("thumbnail", signedJson(base + "thumb/" + e.videoId + ".png"));
        }
        return json;
    }

    private Event eventWithVideo(Camera camera, String videoId) throws Refused {
        for (Event e : events) {
            if (e.cameraId.equals(camera.id) && videoId != null && videoId.equals(e.videoId)) return e;
        }
        throw new Refused(404, "No such video.");
    }

    private JSONObject deleteEvents(Camera camera, List<String> ids) throws Refused {
        List<Event> doomed = new ArrayList<>();
        for (Event e : events) if (e.cameraId.equals(camera.id) && ids.contains(e.id)) doomed.add(e);
        if (doomed.size() != new HashSet<>(ids).size()) throw new Refused(404, "No such event.");
        events.removeAll(doomed);
        return new JSONObject();
    }

    private JSONObject transcode(final Camera camera, String videoId) throws Refused {
        final Event event = eventWithVideo(camera, videoId);
        if (event.transcodingState == 0) {
            event.transcodingState = 1;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (Backend.this) {
                        event.transcodingState = 2;
                        event.downloadId = UUID.randomUUID().toString();
                        Map<String, String> push = new HashMap<>();
                        push.put("video_recording_id", event.videoId);
                        push.put("camera_id", camera.id);
                        push.put("alert", "Your clip from " + camera.name + " is ready to download.");
                        outbox.add(push);
                    }
                }
            }, TRANSCODE_MS);
        }
        return new JSONObject();
    }

    private JSONObject downloadUrl(Camera camera, String videoId) throws Refused, JSONException {
        Event event = eventWithVideo(camera, videoId);
        if (event.transcodingState != 2) throw new Refused(409, "The clip is not ready yet.");
        return new JSONObject().put("url", base + "download/" + event.downloadId);
    }

    private JSONObject timelineVideoUrl(Camera camera, String videoId) throws Refused, JSONException {
        eventWithVideo(camera, videoId);
        return new JSONObject().put("video_recording", signedJson(base + "video/" + videoId + "/index.m3u8"))
                .put("thumbnail", signedJson(base + "thumb/" + videoId + ".png"));
    }

    // ---- Faces ----

    /** Each known (or unknown) person once, by their newest face, newest first; a page holds those seen last before the end time. */
    private JSONArray people(User user, boolean known, long endSeconds) throws JSONException {
        Map<String, Face> newest = new LinkedHashMap<>();
        for (Face f : faces) {
            if (!user.email.equals(f.owner)) continue;
            boolean isKnown = !tags.getOrDefault(f.identifiedFacesId, "").isEmpty();
            Face current = newest.get(f.identifiedFacesId);
            if (isKnown == known && (current == null || f.createdAt > current.createdAt)) newest.put(f.identifiedFacesId, f);
        }
        newest.values().removeIf(f -> f.createdAt / 1000 > endSeconds);
        return faceList(new ArrayList<>(newest.values()), 12);
    }

    private JSONArray appearances(User user, String identifiedFacesId, long beforeSeconds) throws JSONException {
        List<Face> list = new ArrayList<>();
        for (Face f : faces) {
            if (user.email.equals(f.owner) && f.identifiedFacesId.equals(identifiedFacesId) && f.createdAt / 1000 <= beforeSeconds) list.add(f);
        }
        return faceList(list, 10);
    }

    private JSONArray faceList(List<Face> list, int limit) throws JSONException {
        list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        JSONArray array = new JSONArray();
        for (Face f : list.subList(0, Math.min(limit, list.size()))) {
            array.put(signedJson(base + "video/" + f.videoId + "/index.m3u8", "video_recording_url")
                    .put("created_at", time(f.createdAt)).put("id", f.id).put("identified_faces_id", f.identifiedFacesId)
                    .put("Width", String.valueOf(f.width)).put("Height", String.valueOf(f.height))
                    .put("Left", String.valueOf(f.left)).put("Top", String.valueOf(f.top))
                    .put("video_recording_id", f.videoId).put("camera_id", f.cameraId)
                    .put("tag", tagJson(f.identifiedFacesId)).put("url", base + "thumb/" + f.id + ".png"));
        }
        return array;
    }

    private String tagJson(String identifiedFacesId) {
        String tag = tags.getOrDefault(identifiedFacesId, "");
        return tag.isEmpty() ? UNKNOWN_TAG : tag;
    }

    private void checkPerson(User user, String identifiedFacesId) throws Refused {
        for (Face f : faces) if (f.identifiedFacesId.equals(identifiedFacesId) && user.email.equals(f.owner)) return;
        throw new Refused(404, "No such face.");
    }

    private JSONObject tag(User user, String tag, String identifiedFacesId) throws Refused {
        checkPerson(user, identifiedFacesId);
        tags.put(identifiedFacesId, tag.trim().equalsIgnoreCase(UNKNOWN_TAG) ? "" : tag.trim());
        return new JSONObject();
    }

    private JSONObject combine(User user, String tag, List<String> people) throws Refused {
        if (people.size() < 2) throw new Refused(400, "Select at least two faces to combine.");
        for (String id : people) checkPerson(user, id);
        String into = people.get(0);
        for (Face f : faces) if (people.contains(f.identifiedFacesId)) f.identifiedFacesId = into;
        for (String id : people.subList(1, people.size())) tags.remove(id);
        tags.put(into, tag.trim());
        return new JSONObject();
    }

    private JSONObject deletePeople(User user, List<String> people) throws Refused {
        for (String id : people) checkPerson(user, id);
        faces.removeIf(f -> people.contains(f.identifiedFacesId));
        for (String id : people) tags.remove(id);
        return new JSONObject();
    }

    private JSONObject deleteAppearance(User user, String faceId) throws Refused {
        for (Iterator<Face> it = faces.iterator(); it.hasNext(); ) {
            Face f = it.next();
            if (f.id.equals(faceId) && user.email.equals(f.owner)) {
                it.remove();
                if (faces(f.identifiedFacesId).isEmpty()) tags.remove(f.identifiedFacesId);
                return new JSONObject();
            }
        }
        throw new Refused(404, "No such face.");
    }

    // ---- Media this server serves ----

    private Object[] media(String path, Map<String, String> q) throws Refused, IOException {
        if (path.startsWith("download/")) {
            synchronized (this) {
                for (Event e : events) {
                    if (path.substring(9).equals(e.downloadId)) return new Object[]{"video/mp2t", resource("segment.ts")};
                }
            }
            throw new Refused(404, "No such download.");
        }
        String url = base + path;
        if (!validSignature(url, q)) throw new Refused(403, "The link has expired or is not signed.");
        if (path.startsWith("thumb/")) return new Object[]{"image/png", resource("thumb.png")};
        if (path.endsWith(".ts")) return new Object[]{"video/mp2t", resource("segment.ts")};
        // A clip is one segment; a live stream is a window that moves on by a segment each second.
        boolean live = path.startsWith("hls/");
        long first = live ? System.currentTimeMillis() / 1000 : 0;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:")
                .append(first).append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(first).append("\n");
        for (long n = first; n < first + (live ? 3 : 1); n++) {
            playlist.append(live ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:4.0,\nsegment").append(n).append(".ts?").append(signature(url)).append("\n");
        }
        if (!live) playlist.append("#EXT-X-ENDLIST\n");
        return new Object[]{"application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8)};
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    // ---- Signed URLs: a link to media works for URL_LIFETIME_S seconds ----

    /** What a signature covers: a thumbnail itself, or the folder of a stream's playlist and segments. */
    private static String scope(String url) {
        return url.endsWith(".png") ? url : url.substring(0, url.lastIndexOf('/') + 1);
    }

    private String signature(String url) {
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date());
        return "X-Amz-Algorithm=HMAC-SHA256&X-Amz-Date=" + date + "&X-Amz-SignedHeaders=host&X-Amz-Expires=" + URL_LIFETIME_S
                + "&X-Amz-Credential=backend/" + date.substring(0, 8) + "&X-Amz-Signature=" + hex(hmac(scope(url) + date));
    }

    private String signed(String url) {
        return url + "?" + signature(url);
    }

    /** The URL and its signing parts, as the timeline and faces give them. */
    private JSONObject signedJson(String url) throws JSONException {
        return signedJson(url, "url");
    }

    private JSONObject signedJson(String url, String urlKey) throws JSONException {
        Map<String, String> parts = new HashMap<>();
        for (String pair : signature(url).split("&")) parts.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        return new JSONObject().put(urlKey, url).put("algorithm", parts.get("X-Amz-Algorithm")).put("date", parts.get("X-Amz-Date"))
                .put("header", parts.get("X-Amz-SignedHeaders")).put("expires", parts.get("X-Amz-Expires"))
                .put("cred", parts.get("X-Amz-Credential")).put("sign", parts.get("X-Amz-Signature"));
    }

    private boolean validSignature(String url, Map<String, String> q) {
        String date = q.get("X-Amz-Date");
        String sign = q.get("X-Amz-Signature");
        if (date == null || sign == null || !sign.equals(hex(hmac(scope(url) + date)))) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return System.currentTimeMillis() - format.parse(date).getTime() <= URL_LIFETIME_S * 1000;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(urlKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Helpers ----

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static long seconds(String value) {
        return value == null || value.isEmpty() ? System.currentTimeMillis() / 1000 : Long.parseLong(value);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static JSONArray sorted(Set<Integer> values) {
        List<Integer> list = new ArrayList<>(values);
        Collections.sort(list);
        return new JSONArray(list);
    }
}
