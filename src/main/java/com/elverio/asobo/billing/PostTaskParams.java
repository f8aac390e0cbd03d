/*
 * Holds a URL and a map of POST fields, set together by params.
 */
package com.elverio.asobo.billing;

import java.util.Map;

public class PostTaskParams {
    String url;
    Map<String, String> postData;
    public void params(String url, Map<String, String> postData){
        this.url = url;
        this.postData = postData;

    }


}
