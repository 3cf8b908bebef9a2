/*
 * Adds no overrides, so every WebChromeClient callback keeps the platform default.
 */
package cn.renvivan.yiwang;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * 页面的 WebChromeClient：对话框、进度等用系统默认的处理
 */
public class MyWebChromeClient extends WebChromeClient {
    public MyWebChromeClient(Activity activity) {
    }
}
