/*
 * Pulls a fixed set of string values out of a JSON object, and separately turns a flat string map
 * into JSON text. The constructor stores the source text and a copy of the wanted keys.
 * parseFromJSON checks that both are usable, then reads each key and returns either all of them or
 * null.
 */
package com.elverio.util;

import java.util.HashMap;

import org.json.JSONObject;

public class ParserJSON {
    /* private 変数 */
    private String   json_string = null;
    private String[] parse_keys  = null;
    private int      target_num  = 0;

    /**
     * コンストラクタ
     *
     * @param json_string
     *            パース対象の文字列
     * @param keys
     *            抽出を希望するキー
     */
    public ParserJSON(String json_string, String[] keys) {
        this.json_string = json_string;

        // Cloning means later edits to the caller's array do not change which keys are read; a
        // null keys array fails here.
        this.parse_keys = keys.clone();
        this.target_num = this.parse_keys.length;

    }

    /**
     * -- checkParseTarget
     *
     * @return boolean : true / パース対象が設定されている <br>
     *         false / パース対象が未設定
     */
    private boolean checkParseTarget() {

        // An empty key list is rejected as well as null text, so parseFromJSON returns null rather
        // than an empty map.
        if (this.json_string == null) {
            return false;
        } else if (this.parse_keys.length <= 0) {
            return false;
        }

        return true;
    }

    /**
     * -- makeJSONFromSimpleHashMap
     *
     * @param HashMap
     *            <String, String> hashMap
     * @return String JSON文字列
     */
    public String makeJSONFromSimpleHashMap(HashMap<String, String> hashMap) {
        String jsonString = null;

        // Uses only its argument, not the parser's state. An empty map or any failure while
        // building the JSON gives null; a map {k=v} gives {"k":"v"}.
        if (hashMap.isEmpty()) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(hashMap);
            jsonString = json.toString();
            return jsonString;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * -- parseFromJSON
     *
     * @param なし
     * @return HashMap<String, String> マップ成功 <br>
     *         null 失敗
     */
    public HashMap<String, String> parseFromJSON() {
        if (this.checkParseTarget() == false) {
            return null;
        }

        HashMap<String, String> parse_result = new HashMap<String, String>();

        LogWrapper.logDebug("JSONパース:開始 --- 対象文字列: " + this.json_string);

        try {
            JSONObject jsonObj = new JSONObject(this.json_string);

            // getString throws when a key is absent, which jumps to the catch and discards the
            // keys already read, so one missing key makes the whole result null.
            for (int ii = 0; ii < target_num; ii++) {
                parse_result.put(this.parse_keys[ii], jsonObj.getString(this.parse_keys[ii]));
                LogWrapper.logDebug("" + this.parse_keys[ii] + "パース: " + jsonObj.getString(this.parse_keys[ii]));
            }

            return parse_result;
        } catch (Exception e) {
            LogWrapper.logError("JSONデータパース時に例外発生: " + e.getMessage());
            System.out.print(e.getMessage());
            return null;
        }
    }
}
