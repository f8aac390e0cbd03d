/*
 * Part of the backend stand-in (see BackendServer): the purchase server's billing scripts under
 * purchase/android/ (IABCommon's hosts) and the push token registration (Def.getGCMTokenSendURL).
 * f_id comes as an HTTP header; the other values as form fields (multipart from ApiCall,
 * urlencoded from BillingReceiptPoster and PushRegistManager).
 * Result codes: 100 complete, 101 new purchase credited, 102 history purchase credited, 200 the
 * user cancelled, 300 the request can't be matched (unknown user, sequence or receipt).
 */
package backend;

import com.android.billingclient.api.BillingClient;
import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingEndpoints {
    static final String DIR = "/purchase/android/";

    private static String pkey;
    /** seq_id -> {f_id, product_id}, as issued. */
    private static final Map<String, String[]> sequences = new HashMap<>();
    /** purchase token -> {f_id, product_id, seq_id}, once credited. */
    private static final Map<String, String[]> credited = new LinkedHashMap<>();
    /** purchase token -> lock status last reported to iab_unlocked.php. */
    private static final Map<String, String> lockStatus = new HashMap<>();
    /** a_id -> the FCM token registered for that device. */
    private static final Map<String, String> tokens = new HashMap<>();

    static void register(BackendServer s) {
        s.route(DIR + "iab_pkey.php", BillingEndpoints::pkey);
        s.route(DIR + "iab_sequence.php", BillingEndpoints::sequence);
        s.route(DIR + "iab_receipt.php", BillingEndpoints::receipt);
        s.route(DIR + "iab_lockdata.php", BillingEndpoints::lockdata);
        s.route(DIR + "iab_unlocked.php", BillingEndpoints::unlocked);
        s.route(DIR + "iab_errorlog.php", BillingEndpoints::errorlog);
        s.route("/push/android/regist_token.php", BillingEndpoints::registToken);
    }

    private static Map<String, Object> answer(String code, String msg) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result_code", code);
        out.put("dialog_msg", msg);
        return out;
    }

    /** The app's Play public key (X.509, Base64), made once per server, with its SHA-1 phash. */
    private static synchronized void pkey(BackendServer.Request req) throws java.io.IOException {
        if (!"5".equals(req.field("event"))) {
            req.replyJson(answer("300", "不正なリクエストです。"));
            return;
        }
        if (pkey == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                pkey = Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, Object> out = answer("100", "");
        out.put("event", "5");
        out.put("pkey", pkey);
        out.put("phash", CoreEndpoints.sha1(pkey));
        req.replyJson(out);
    }

    /** Issues a sequence ID for this user's purchase of product_id. */
    private static synchronized void sequence(BackendServer.Request req) throws java.io.IOException {
        String fid = req.header("f_id");
        String product = req.field("product_id");
        Map<String, Object> out = new LinkedHashMap<>();
        if (!"2".equals(req.field("event")) || empty(fid) || empty(product)) {
            out.put("seq_id", "");
            out.put("result_code", "300");
            out.put("error", "user or product missing");
        } else {
            String seq = "seq-" + (sequences.size() + 1);
            sequences.put(seq, new String[]{fid, product});
            out.put("seq_id", seq);
            out.put("result_code", "100");
            out.put("error", "");
        }
        req.replyJson(out);
    }

    /**
     * Records a purchase result. A cancelled or failed purchase answers 200; each receipt in the
     * history is credited when Play's stand-ins hold its purchase token and its sequence (the
     * form's seq_id, else the entry's) was issued to this user for that product and has credited
     * no other purchase (101 for a new purchase, 102 for history), answers 100 when it was
     * credited before, else 300.
     */
    private static synchronized void receipt(BackendServer.Request req) throws java.io.IOException {
        String fid = req.header("f_id");
        String event = req.field("event");
        if ("2".equals(event) && !"0".equals(req.field("play_result"))) {
            req.replyJson(answer("200", "購入をキャンセルしました。"));
            return;
        }
        JsonArray history;
        try {
            history = JsonParser.parseString(req.field("receipt")).getAsJsonObject().getAsJsonArray("history");
        } catch (RuntimeException e) {
            history = null;
        }
        if (empty(fid) || history == null || history.size() == 0) {
            req.replyJson(answer("300", "購入情報を確認できませんでした。"));
            return;
        }
        String code = "300";
        JsonObject first = null;
        List<JsonObject> toConsume = new ArrayList<>();
        for (JsonElement e : history) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject purchase = JsonParser.parseString(entry.get("receipt").getAsString()).getAsJsonObject();
            String token = purchase.get("purchaseToken").getAsString();
            String product = purchase.get("productId").getAsString();
            String seq = !empty(req.field("seq_id")) ? req.field("seq_id")
                    : entry.has("seq_id") ? entry.get("seq_id").getAsString() : null;
            String[] issued = sequences.get(seq);
            boolean spent = credited.values().stream().anyMatch(c -> c[2].equals(seq));
            String entryCode;
            if (credited.containsKey(token)) {
                entryCode = "100";
            } else if (issued != null && issued[0].equals(fid) && issued[1].equals(product) && !spent
                    && (BillingClient.holds(token) || InAppBillingService.holds(token))) {
                credited.put(token, new String[]{fid, product, seq});
                entryCode = "2".equals(event) ? "101" : "102";
            } else {
                continue;
            }
            JsonObject p = new JsonObject();
            p.addProperty("product_id", product);
            p.addProperty("p_token", token);
            p.addProperty("seq_id", credited.get(token)[2]);
            toConsume.add(p);
            if (first == null || !"100".equals(entryCode)) code = entryCode;
            if (first == null) first = p;
        }
        Map<String, Object> out = answer(code, "101".equals(code) ? "ポイントを追加しました。"
                : "102".equals(code) ? "未反映の購入をポイントに追加しました。"
                : "300".equals(code) ? "購入情報を確認できませんでした。" : "");
        if (first != null) {
            for (Map.Entry<String, JsonElement> e : first.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
        }
        out.put("history_num", toConsume.size());
        out.put("history", toConsume);
        req.replyJson(out);
    }

    /** The purchase of this user and product whose lock is to be released (the latest credited). */
    private static synchronized void lockdata(BackendServer.Request req) throws java.io.IOException {
        String fid = req.header("f_id");
        String product = req.field("product_id");
        Map<String, Object> out = answer("300", "購入情報を確認できませんでした。");
        for (Map.Entry<String, String[]> e : credited.entrySet()) {
            if (e.getValue()[0].equals(fid) && e.getValue()[1].equals(product)) {
                out = answer("100", "");
                out.put("product_id", product);
                out.put("p_token", e.getKey());
                out.put("seq_id", e.getValue()[2]);
            }
        }
        req.replyJson(out);
    }

    /** Keeps the lock status the app reports for a purchase token. */
    private static synchronized void unlocked(BackendServer.Request req) throws java.io.IOException {
        String token = req.field("receipt_token");
        if (!"4".equals(req.field("event")) || empty(token)) {
            req.replyJson(answer("300", ""));
            return;
        }
        lockStatus.put(token, req.field("lock_status"));
        req.replyJson(answer("100", ""));
    }

    /** Logs Play's setup or inventory error (kept in received()); tells the user when Play failed. */
    private static void errorlog(BackendServer.Request req) throws java.io.IOException {
        String play = req.field("play_result");
        req.replyJson("0".equals(play) ? answer("100", "")
                : answer("300", "Google Playの課金を利用できません。(" + play + ")"));
    }

    /** Registers the device's FCM token; a form without a token is refused (the app retries). */
    private static synchronized void registToken(BackendServer.Request req) throws java.io.IOException {
        String token = req.field("token");
        if (!"100".equals(req.field("status_gcm")) || empty(token) || empty(req.field("a_id"))) {
            req.reply(400, "text/plain", "token missing");
            return;
        }
        tokens.put(req.field("a_id"), token);
        req.reply(200, "text/plain", "1");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
