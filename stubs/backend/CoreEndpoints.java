/*
 * Part of the backend stand-in (see BackendServer): the endpoints of the app's core, the splash
 * config, the picture shown while the phone permission is asked (a solid placeholder PNG) and the
 * stay status (user ID per sed, login/logoff status per user ID).
 */
package backend;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreEndpoints {

    /** The config the splash screen reads; permission_read_phone_state_started_request applies from API 23. */
    public static final Map<String, Object> CONFIG = new ConcurrentHashMap<>(Map.of(
            "device_id_mode", 0,
            "permission_read_phone_state_started_request", 0,
            "permission_read_phone_state_image_path", "https://service.example/app/img/permission_phone.png",
            "splash_wait_time", 1800,
            "denied_message", "端末の識別に電話の権限が必要です。許可をするにはOKを押してください。"));

    /** sed to issued user ID, and user ID to its last stay status (1 login, 2 logoff). */
    public static final Map<String, String> USER_IDS = new ConcurrentHashMap<>();
    public static final Map<String, String> STATUS = new ConcurrentHashMap<>();
    /** How many of the next user ID requests are answered 503, as a busy server answers. */
    public static final AtomicInteger ID_BUSY = new AtomicInteger();

    static void register(BackendServer s) {
        s.route("/app/android/config.php", CoreEndpoints::config);
        s.route("/stay/android/id_send.php", CoreEndpoints::idSend);
        s.route("/stay/android/status_send.php", CoreEndpoints::statusSend);
        byte[] phonePicture = StampEndpoints.solidPng(96, 9);
        s.route("/app/img/permission_phone.png", req -> req.reply(200, "image/png", phonePicture));
    }

    /**
     * The t_enc that the app sends beside t_str (HTTP header or form field) must be SHA-1 of
     * t_str; a request without t_str passes. Returns the error the app reads as errors[0], or null.
     */
    public static Map<String, Object> authError(BackendServer.Request req) {
        String str = req.header("t_str") != null ? req.header("t_str") : req.field("t_str");
        String enc = req.header("t_enc") != null ? req.header("t_enc") : req.field("t_enc");
        if (str == null || sha1(str).equals(enc)) return null;
        return errors("401", "認証に失敗しました。");
    }

    public static Map<String, Object> errors(String code, String message) {
        return Map.of("errors", List.of(Map.of("code", code, "message", message)));
    }

    static void config(BackendServer.Request req) throws IOException {
        Map<String, Object> error = authError(req);
        String apiVer = req.field("api_ver");
        if (error == null && (req.field("app_ver") == null || apiVer == null)) {
            error = errors("400", "app_ver と api_ver が必要です。");
        }
        if (error != null) {
            req.replyJson(error);
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>(CONFIG);
        if (Integer.parseInt(apiVer) < 23) out.put("permission_read_phone_state_started_request", 0);
        req.replyJson(out);
    }

    static void idSend(BackendServer.Request req) throws IOException {
        if (ID_BUSY.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
            req.reply(503, "text/plain", "busy");
            return;
        }
        String sed = req.field("sed");
        if (sed == null || sed.isEmpty() || authError(req) != null) {
            req.replyJson(Map.of("mode", "0"));
            return;
        }
        String id = USER_IDS.computeIfAbsent(sed, k -> "u" + (10000 + USER_IDS.size()));
        req.replyJson(Map.of("mode", "1", "id", id));
    }

    static void statusSend(BackendServer.Request req) throws IOException {
        String id = req.field("userid");
        String status = req.field("status");
        if (id == null || !USER_IDS.containsValue(id) || !("1".equals(status) || "2".equals(status))) {
            req.reply(400, "text/plain", "0");
            return;
        }
        STATUS.put(id, status);
        req.reply(200, "text/plain", "1");
    }

    public static String sha1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
