/*
 * Checks that a decoration parameter object has stamp, light and frame sections, each with a
 * non-empty index array whose category values lead to matching entries in data that carry the
 * required string fields. validate returns false at the first missing key, wrong type, empty index
 * or empty stamp category, and returns true only if every entry passes.
 */
package app.imagecache;

import com.elverio.util.LogWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スタンプ情報JSONバリデータ
 */
public class StampInfoValidator {
    private JSONObject json = null;
    /**
     * コンストラクタ
     * @param json 装飾情報JSONオブジェクト
     */
    public StampInfoValidator(JSONObject json) {
        this.json = json;
    }

    /**
     * 情報チェック
     * @return 構造が正しければtrue
     */
    public boolean validate() {
        JSONArray indexJson = null;
        JSONArray elementIndex = null;
        String category = null;
        try {
            // スタンプ
            JSONObject stamp = this.json.getJSONObject("stamp");
            JSONObject stampData = stamp.getJSONObject("data");
            indexJson = stamp.getJSONArray("index");
            int count = indexJson.length();
            if (count < 1) return false;
            for (int i = 0; i < count; i++) {
                // A non-object entry throws JSONException, which the catch below handles.
                JSONObject indexElements = indexJson.getJSONObject(i);
                category = indexElements.getString("category");
                indexElements.getString("name");
                // Each stamp category maps to an array of elements, whereas a light or frame
                // category maps to a single object.
                elementIndex = stampData.getJSONArray(category);
                int elCount = elementIndex.length();
                // An empty category array fails validation, just like an empty index.
                if (elCount < 1) return false;
                for (int j = 0; j < elCount; j++) {
                    JSONObject el = elementIndex.getJSONObject(j);
                    el.getString("name"); // 名前
                    el.getString("thum"); // サムネイル
                    el.getString("url"); // スタンプ画像
                }
            }

            // ライト情報
            JSONObject light = this.json.getJSONObject("light");
            JSONObject lightData = light.getJSONObject("data");
            indexJson = light.getJSONArray("index");
            int lightCount = indexJson.length();
            if (lightCount < 1) return false;
            for (int i = 0; i < lightCount; i++) {
                JSONObject indexElements = indexJson.getJSONObject(i);
                category = indexElements.getString("category");
                JSONObject el = lightData.getJSONObject(category);
                el.getString("name"); // 名前
                el.getString("thum"); // サムネイル
                el.getString("url"); // ライト画像
            }

            // 枠情報
            JSONObject frame = this.json.getJSONObject("frame");
            JSONObject frameData = frame.getJSONObject("data");
            indexJson = frame.getJSONArray("index");
            int frameCount = indexJson.length();
            if (frameCount < 1) return false;
            for (int i = 0; i < frameCount; i++) {
                JSONObject indexElements = indexJson.getJSONObject(i);
                category = indexElements.getString("category");
                JSONObject el = frameData.getJSONObject(category);
                el.getString("name"); // 名前
                el.getString("thum"); // サムネイル
                el.getString("top"); // top画像
                el.getString("bottom"); // bottom画像
                // side is required here, so every frame entry must name all three part images.
                el.getString("side"); // side画像
            }

        } catch (JSONException e) {
            // Only JSONException is caught; it is logged at debug level and reported as invalid.
            LogWrapper.logDebug("JSON業務構造エラー" + e);
            return false;
        }
        return true;
    }
}
