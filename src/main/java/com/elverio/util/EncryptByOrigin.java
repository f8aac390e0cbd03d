package com.elverio.util;

import com.elverio.asobo.acosys.util.CmUtility;

/**
 * Makes the tokens the backend checks: t_enc from t_str, dateadd from the serial, timeadd from the
 * MAC address. Each is the SHA-1 hex digest of its source, which the server can compute again.
 */
public class EncryptByOrigin {

    public static String encriptionStr(String str) {
        return CmUtility.HashString(str);
    }

    public static String encryptForMacStr(String str) {
        return CmUtility.HashString(str);
    }
}
