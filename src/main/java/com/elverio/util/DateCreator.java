/*
 * Returns the current time as yyyy-MM-dd HH:mm:ss text for the database's logdate column.
 */
package com.elverio.util;

import com.elverio.asobo.acosys.util.CmUtility;

import java.util.Date;

public class DateCreator {

    // データベースの logdate 用
    public String createDateForDataBaseDate() {
        return CmUtility.TextFromDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }
}
