/*
 * Bridge the page calls under the JavaScript name xiao. Property reads and writes go straight to
 * PropertiesUtil, whose methods are synchronized. toast and goBack are posted to the handler
 * because page calls arrive on a WebView thread, not the UI thread. callPhone dials the number
 * kept under the phone property, or asks for CALL_PHONE first.
 */
package cn.renvivan.yiwang;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.renvivan.util.ToastUtil;

/**
 * 页面通过 xiao 调用的对象；页面在 WebView 线程调用，界面操作交给主线程
 */
public class JsObject {
    private final MainActivity activity;
    private final WebView webView;
    private final Handler handler;

    public JsObject(MainActivity activity, WebView webView, Handler handler) {
        this.activity = activity;
        this.webView = webView;
        this.handler = handler;
    }

    @JavascriptInterface
    public void setProp(String key, String value) {
        PropertiesUtil.setProperties(key, value);
    }

    @JavascriptInterface
    public String getProp(String key) {
        // Returns null for a key that was never set.
        return PropertiesUtil.getProperties().getProperty(key);
    }

    @JavascriptInterface
    public void toast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.toast(activity, text);
            }
        });
    }

    @JavascriptInterface
    public void goBack() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.goBack();
            }
        });
    }

    /**
     * 拨打页面用 setProp("phone", ...) 存的号码，没有权限时先申请（请求码 3）
     */
    @JavascriptInterface
    public void callPhone() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Returns without dialing; the answer to request code 3 goes to the activity's
            // onRequestPermissionsResult, and a later call dials once permission is granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 3);
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getProp("phone"))));
    }
}
