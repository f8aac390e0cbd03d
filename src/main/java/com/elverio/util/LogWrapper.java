/*
 * Writes debug and error lines to the Android log under the tag "LogWrapper", prefixing each line
 * with the calling class, method and source line. Every public overload passes its input to
 * outputLog. outputLog first asks Def for its mode and stays silent when that reports 200;
 * otherwise it builds the prefix from the stack and picks Log.d or Log.e.
 */
package com.elverio.util;

import android.util.Log;

import com.elverio.asobo.browser4.Def;

public class LogWrapper {
    /* private 宣言 */
    private static String TAG = LogWrapper.class.getSimpleName();

    /**
     * -- コンストラクター
     *
     */
    public LogWrapper() {}

    /**
     * -- getStackTraceInfo
     * -- ログを呼び出した際のクラスと行数をString形式に変えてくれる
     *
     * @param なし
     * @return String:スタックトレースの情報
     */
    private static String getStackTraceInfo() {
        // ログメソッドの呼び出し元のフレームを取得する
        StackTraceElement stackTraceElement = Thread.currentThread()
                .getStackTrace()[5];

        // Index 5 skips the frames of the stack lookup, this method, outputLog and the public log
        // method, so it lands on their caller; adding another wrapper layer would shift it. The
        // class name is cut after its last dot, giving for example "<<ParserJSON#parseFromJSON:N>>
        // ", where N is the caller's source line.
        return "<<"
                + stackTraceElement.getClassName().substring(
                        stackTraceElement.getClassName().lastIndexOf(".") + 1)
                + "#" + stackTraceElement.getMethodName() + ":"
                + stackTraceElement.getLineNumber() + ">> ";
    }

    /** --- ログメッセージ群 ------------------------------------ */

    /**
     * -- logDebug()
     *
     * @param なし
     * @return: なし
     */
    public static void logDebug() {
        // Logs only a fixed marker after the caller prefix, which records where the call came
        // from.
        outputLog(Log.DEBUG, "--- CALLED ---", null);
    }

    /**
     * -- logDebug()
     *
     * @String: message
     * @return: なし
     */
    public static void logDebug(String message) {
        outputLog(Log.DEBUG, message, null);
    }

    /**
     * -- logDebug() オーバーロード
     *
     * @String: message
     * @Throwable: e
     * @return: なし
     */
    public static void logDebug(String message, Throwable e) {
        outputLog(Log.DEBUG, message, e);
    }

    /**
     * -- logError()
     *
     * @String: message
     * @return: なし
     */
    public static void logError(String message) {
        outputLog(Log.ERROR, message, null);
    }

    /**
     * -- logError() オーバーロード
     *
     * @String: message
     * @Throwable: e
     * @return: なし
     */
    public static void logError(String message, Throwable e) {
        outputLog(Log.ERROR, message, e);
    }

    /**
     * -- outputLog()
     * -- ログ出力実行メソッド。
     *
     * @int:priority
     *             Log.Info/Warnなどの優先度
     * @String:message
     *             表示する文字列
     * @Throwable:e
     *             例外オブジェクト
     * @return なし
     */
    private static void outputLog(int priority, String message, Throwable e) {
        //Defクラスから動作モードの取得を行う
        Def def = new Def();
        // A new Def is built on every call, so the mode is read again each time; mode 200
        // suppresses all output at any priority.
        if (def.getModeStatus() == 200) {
            return;
        }

        StringBuilder logMessage;

        // A null message leaves only the caller prefix in the line.
        if (message == null) {
            logMessage = new StringBuilder().append(getStackTraceInfo());
        } else {
            logMessage = new StringBuilder().append(getStackTraceInfo()).append(message);
        }

        // Only DEBUG and ERROR reach the log; any other priority falls to default and is dropped,
        // though no public method here passes one.
        switch (priority) {
        case Log.DEBUG:
            if (e == null) {
                Log.d(TAG, logMessage.toString());
            } else {
                Log.d(TAG, logMessage.toString(), e);
            }
            break;

        case Log.ERROR:
            if (e == null) {
                Log.e(TAG, logMessage.toString());
            } else {
                Log.e(TAG, logMessage.toString(), e);
            }
            break;
        default:
            break;
        }
    }
}
