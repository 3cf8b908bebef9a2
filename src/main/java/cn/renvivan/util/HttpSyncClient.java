/*
 * Posts form data to a URL on a new thread and hands the parsed JSON result, or any exception, to
 * an HttpCallBack on the main thread. It can also fetch and scale an image synchronously. post()
 * calls onStartRequest on the caller's thread, then the worker runs request(). request() builds
 * the body, sends it, checks for HTTP 200 and reads the reply as UTF-8, and fastjson then turns
 * that text into type. The singleton has no fields, so sharing one instance shares no state.
 */
package cn.renvivan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpSyncClient {
    private static HttpSyncClient instance;

    public static synchronized HttpSyncClient getInstance() {
        if (instance == null) {
            instance = new HttpSyncClient();
        }
        return instance;
    }

    /**
     * 表单 POST，在子线程请求，返回的 JSON 解析为 type 后在主线程回调
     */
    public <T> void post(Context context, final String url, final Map<String, String> params,
                         final HttpCallBack<T> callBack, final Class<T> type) {
        // This runs before the worker thread exists, so it always comes before onSuccess or
        // onFailure.
        callBack.onStartRequest();
        // The handler is bound to the main looper, so results land on the UI thread whichever
        // thread called post.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = JSON.parseObject(request(url, params), type);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String request(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Joins the pairs in the map's iteration order, URL-encoding each part as UTF-8. {a: "1
        // 2", b: null} becomes a=1+2&b=null, because String.valueOf turns a null value into the
        // text null.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 10 seconds, which surfaces as an IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " HTTP " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * 在调用线程获取图片并缩放为 width x height
     */
    public Bitmap requestImage(Context context, String url, int width, int height) throws IOException {
        // Downloads on the caller's thread and turns a null bitmap into an IOException.
        // createScaledBitmap with filtering stretches the image to width by height without keeping
        // its aspect ratio.
        Bitmap bitmap = BitmapUtil.returnBitMap(url);
        if (bitmap == null) {
            throw new IOException(url + " gave no image");
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
