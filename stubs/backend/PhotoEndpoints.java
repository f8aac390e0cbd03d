/*
 * Part of the backend stand-in (see BackendServer): the photo uploads. It stands in for
 * Def.getPostPhotoURL() (a raw JPEG with the data_type and data_id headers), Def.getAcosysURL()
 * (multipart with the docupaid header), access.php on the two hosts the acosys views ask, and
 * image_put.php on the two uploader hosts (multipart with the docupaid header). It keeps every
 * photo it takes and answers from what the request carries.
 */
package backend;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PhotoEndpoints {
    public static final String PHOTO_PATH = "/app/android/photo_post.php";
    public static final String ACOSYS_PATH = "/app/android/acosys_post.php";
    public static final String ACCESS_PATH = "/access.php";
    public static final String[] IMAGE_PUT_PATHS = {"/testuser/docs/android/image_put.php", "/docs/mobile/android/image_put.php"};
    static final Set<String> ACCESS_HOSTS = Set.of("mobile.host.example", "mobile.docs.example");
    /** A photo box holds this many photos at most. */
    static final int BOX_LIMIT = 100;

    /** data_id to the JPEG registered for it (photo_post.php). */
    public static final Map<String, byte[]> PHOTOS = new ConcurrentHashMap<>();
    /** data_id to the end of its registration period; an id not listed has none. */
    public static final Map<String, Instant> DEADLINES = new ConcurrentHashMap<>();
    /** docupaid to the JPEG last sent for it (acosys_post.php and image_put.php). */
    public static final Map<String, byte[]> DOCUMENTS = new ConcurrentHashMap<>();

    static void register(BackendServer s) {
        s.route(PHOTO_PATH, PhotoEndpoints::photo);
        s.route(ACOSYS_PATH, req -> document(req, req.files.get("pic")));
        s.route(ACCESS_PATH, PhotoEndpoints::access);
        for (String path : IMAGE_PUT_PATHS) {
            s.route(path, req -> document(req, req.field("app_ver") == null || req.field("pform") == null ? null : req.files.get("pic")));
        }
    }

    static boolean isJpeg(byte[] b) {
        return b != null && b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    /** The first line of the answer is the result code the app shows. */
    static void photo(BackendServer.Request req) throws IOException {
        String id = req.header("data_id");
        String code;
        if (!"photos".equals(req.header("data_type")) || id == null || id.isEmpty() || !isJpeg(req.body)) {
            code = "p99";
        } else if (DEADLINES.containsKey(id) && Instant.now().isAfter(DEADLINES.get(id))) {
            code = "p56";
        } else if (PHOTOS.containsKey(id)) {
            code = "p55";
        } else if (PHOTOS.size() >= BOX_LIMIT) {
            code = "p52";
        } else {
            PHOTOS.put(id, req.body);
            code = "1";
        }
        req.reply(200, "text/plain", code + "\n");
    }

    /** Takes the JPEG for the docupaid header; 400 without either. */
    static void document(BackendServer.Request req, byte[] jpeg) throws IOException {
        String doc = req.header("docupaid");
        if (doc == null || doc.isEmpty() || !isJpeg(jpeg) || CoreEndpoints.authError(req) != null) {
            req.reply(400, "text/plain", "0");
            return;
        }
        DOCUMENTS.put(doc, jpeg);
        req.reply(200, "text/plain", "1");
    }

    /** "1" lets the acosys screens go on: a host that serves it, and a good t_str/t_enc. */
    static void access(BackendServer.Request req) throws IOException {
        String host = String.valueOf(req.header("Host")).replaceAll(":\\d+$", "");
        if (!ACCESS_HOSTS.contains(host) || CoreEndpoints.authError(req) != null) {
            req.replyJson(CoreEndpoints.errors("403", "ご利用いただけません。"));
            return;
        }
        req.reply(200, "text/plain", "1");
    }
}
