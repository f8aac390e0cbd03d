/*
 * Part of the backend stand-in (see BackendServer): the stamp data of the photo editor. It stands
 * in for the server behind Def.getStampJSONUrl() and the image URLs its JSON lists. It holds a
 * small set of images (made here as solid PNGs) and serves the JSON built from them: stamp
 * categories with their thumbnails and images, lights and frames (top, bottom, side). Thumbnail
 * URLs carry "/thum", image URLs don't (the app tells them apart by that). The JSON is sent with
 * Last-Modified, and 304 when the request's If-Modified-Since is not older than it.
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StampEndpoints {
    public static final String JSON_PATH = "/app/stamp/stamp.json";
    /** The images the stand-in holds: path to PNG. */
    public static final Map<String, byte[]> IMAGES = new LinkedHashMap<>();
    /** When the data last changed (the stand-in's start). */
    public static final ZonedDateTime MODIFIED = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);

    // stamp category -> its stamp file names; light and frame categories
    static final String[][] STAMPS = {{"1", "動物", "01.png", "02.png"}, {"2", "ハート", "01.png"}};
    static final String[] LIGHTS = {"1"}, FRAMES = {"1"};

    static void register(BackendServer s) {
        int n = 0;
        for (String[] cat : STAMPS) {
            for (int i = 2; i < cat.length; i++) {
                hold("/app/stamp/thum/stamp/" + cat[0] + "/" + cat[i], 24, n);
                hold("/app/stamp/img/stamp/" + cat[0] + "/" + cat[i], 96, n++);
            }
        }
        for (String c : LIGHTS) {
            hold("/app/stamp/thum/light/" + c + ".png", 24, n);
            hold("/app/stamp/img/light/" + c + ".png", 96, n++);
        }
        for (String c : FRAMES) {
            hold("/app/stamp/thum/frame/" + c + ".png", 24, n);
            for (String part : new String[] {"top", "bottom", "side"}) hold("/app/stamp/img/frame/" + c + "/" + part + ".png", 48, n++);
        }
        s.route(JSON_PATH, StampEndpoints::json);
        for (Map.Entry<String, byte[]> e : IMAGES.entrySet()) {
            byte[] png = e.getValue();
            s.route(e.getKey(), req -> req.reply(200, "image/png", png));
        }
    }

    static void json(BackendServer.Request req) throws IOException {
        String since = req.header("If-Modified-Since");
        if (since != null && !since.isEmpty()) {
            try {
                if (!ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(MODIFIED)) {
                    req.reply(304, "application/json", new byte[0]);
                    return;
                }
            } catch (RuntimeException unreadable) {
                // an unreadable date asks for the data
            }
        }
        String base = "https://" + req.header("Host");
        Map<String, Object> stampData = new LinkedHashMap<>();
        List<Object> stampIndex = new ArrayList<>();
        for (String[] cat : STAMPS) {
            stampIndex.add(Map.of("category", cat[0], "name", cat[1]));
            List<Object> items = new ArrayList<>();
            for (int i = 2; i < cat.length; i++) {
                items.add(Map.of("name", cat[1] + (i - 1),
                        "thum", base + "/app/stamp/thum/stamp/" + cat[0] + "/" + cat[i],
                        "url", base + "/app/stamp/img/stamp/" + cat[0] + "/" + cat[i]));
            }
            stampData.put(cat[0], items);
        }
        Map<String, Object> lightData = new LinkedHashMap<>(), frameData = new LinkedHashMap<>();
        List<Object> lightIndex = new ArrayList<>(), frameIndex = new ArrayList<>();
        for (String c : LIGHTS) {
            lightIndex.add(Map.of("category", c));
            lightData.put(c, Map.of("name", "ライト" + c, "thum", base + "/app/stamp/thum/light/" + c + ".png",
                    "url", base + "/app/stamp/img/light/" + c + ".png"));
        }
        for (String c : FRAMES) {
            frameIndex.add(Map.of("category", c));
            String img = base + "/app/stamp/img/frame/" + c + "/";
            frameData.put(c, Map.of("name", "フレーム" + c, "thum", base + "/app/stamp/thum/frame/" + c + ".png",
                    "top", img + "top.png", "bottom", img + "bottom.png", "side", img + "side.png"));
        }
        req.setHeader("Last-Modified", MODIFIED.format(DateTimeFormatter.RFC_1123_DATE_TIME));
        req.replyJson(Map.of(
                "stamp", Map.of("index", stampIndex, "data", stampData),
                "light", Map.of("index", lightIndex, "data", lightData),
                "frame", Map.of("index", frameIndex, "data", frameData)));
    }

    /** Makes one held image: a solid square of its own colour. */
    private static void hold(String path, int size, int n) {
        IMAGES.put(path, solidPng(size, n));
    }

    /** A solid square PNG of the n-th colour. */
    static byte[] solidPng(int size, int n) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        int rgb = Color.HSBtoRGB((n * 0.17f) % 1, .7f, .9f);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
