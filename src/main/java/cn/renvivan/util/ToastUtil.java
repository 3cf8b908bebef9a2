/*
 * Shows a short toast; JsObject posts to a handler before calling it.
 */
package cn.renvivan.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
