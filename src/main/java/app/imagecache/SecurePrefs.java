/*
 * A public wrapper that exposes SecurePrefsBase's encrypted reading and writing of string values
 * by name.
 */
package app.imagecache;

import android.content.Context;

public class SecurePrefs extends SecurePrefsBase {

    public SecurePrefs(Context context) {
        super(context);
    }

    public String getValue(String name) {
        return readValue(name);
    }

    public void putValue(String name, String value) {
        writeValue(name, value);
    }
 }
