/*
 * Downloads one URL on its own thread into a directory and reports progress to the handler through
 * each Message's arg1. It sends 2 before connecting, and 1 after every chunk written, with the
 * running byte count, the Content-Length and the absolute file path. It sends -1 with an info text
 * on any IOException, including a reply other than 200.
 */
package cn.renvivan.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到 dir：开始时 arg1=2，进度 arg1=1（size、fileSize、fileUrl），失败 arg1=-1（info）
 */
public class DownloadTask extends Thread {
    private final Handler handler;
    private final String url;
    private final String dir;

    public DownloadTask(Handler handler, String url, int threadNum, String dir) {
        this.handler = handler;
        this.url = url;
        this.dir = dir;
    }

    @Override
    public void run() {
        send(2, new Bundle());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " HTTP " + conn.getResponseCode());
            }
            // getContentLength gives -1 when the server sends no length, so fileSize can stay -1
            // while size grows.
            int fileSize = conn.getContentLength();
            // The file takes the URL's last path segment, so a URL ending in /yiwang-1.1.apk
            // writes yiwang-1.1.apk in dir.
            File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int size = 0;
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    size += n;
                    // A new Bundle is built per chunk because a queued Message keeps a reference
                    // to its Bundle, and reusing one would change messages already queued.
                    Bundle data = new Bundle();
                    data.putInt("size", size);
                    data.putInt("fileSize", fileSize);
                    data.putString("fileUrl", file.getAbsolutePath());
                    send(1, data);
                }
            }
        } catch (IOException e) {
            Log.error("下载失败 " + e);
            Bundle data = new Bundle();
            data.putString("info", "下载失败，请检查网络后重试");
            send(-1, data);
        }
    }

    private void send(int what, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.arg1 = what;
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
