/*
 * Downloads and decodes an image on the calling thread. It returns null on an I/O error, which is
 * logged, and also when decodeStream cannot decode the bytes.
 */
package cn.renvivan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtil {
    /**
     * 从网络获取图片，失败返回 null
     */
    public static Bitmap returnBitMap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.error(url + ":" + e);
            return null;
        }
    }
}
