/*
 * A callback that hands its implementer a string key and an integer value.
 */
package com.elverio.util;

public interface PermissionListener {
    void onEvent(String key, int val);
}
