/*
 * Part of the backend stand-in (see BackendServer): the video upload that MediaUploadService
 * posts to Def.getPostVideoURL() (multipart part "up", headers data_type, data_id, extention).
 * It keeps each video by data_id and answers the first line the app reads as its result code.
 */
package backend;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoEndpoints {

    /** The largest video accepted (bytes), and how many videos the video box holds. */
    static final int MAX_BYTES = 10000000;
    static final int BOX_LIMIT = 100;

    /** data_id to the video kept for it. */
    public static final Map<String, byte[]> VIDEOS = new ConcurrentHashMap<>();

    static void register(BackendServer s) {
        s.route("/app/android/video_post.php", VideoEndpoints::videoPost);
    }

    static void videoPost(BackendServer.Request req) throws IOException {
        String id = req.header("data_id");
        byte[] video = req.files.get("up");
        String code;
        if (!"videos".equals(req.header("data_type")) || id == null || id.isEmpty() || video == null) {
            code = "0"; // not a video upload: the app shows its general error
        } else if (video.length > MAX_BYTES) {
            code = "v51"; // larger than 10 MB
        } else if (VIDEOS.containsKey(id)) {
            code = "v61"; // a video is already registered for this id
        } else if (VIDEOS.size() >= BOX_LIMIT) {
            code = "v52"; // the video box is full
        } else {
            VIDEOS.put(id, video);
            code = "1";
        }
        req.reply(200, "text/plain", code + "\n");
    }
}
