/*
 * Sends error-level messages to logcat under the single tag yiwang.
 */
package cn.renvivan.util;

public class Log {
    public static final String TAG = "yiwang";

    public static void error(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
