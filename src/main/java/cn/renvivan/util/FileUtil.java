/*
 * Path helpers for downloads, asset pages and picked images, plus Base64 encoding of a whole file
 * and mapping a file extension to an image subtype.
 */
package cn.renvivan.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {
    /**
     * 下载文件存放的目录
     */
    public static String getFiledir(String url) {
        return Environment.getExternalStorageDirectory().getPath() + "/yiwang/download/";
    }

    public static String getHtmlUrl(Context context, String name) {
        return "file:///android_asset/" + name;
    }

    /**
     * file:// 与 content:// 转为文件路径
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        // Any other scheme is resolved through the DATA column; a null cursor or no row yields
        // null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    public static String encodeBase64File(String path) throws IOException {
        File file = new File(path);
        // The buffer is sized from length() and filled with readFully, which throws EOFException
        // if the file is shorter by the time it is read.
        byte[] buffer = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(buffer);
        }
        // NO_WRAP keeps the output on one line; the bytes {9, 8} give CQg=.
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * 由文件名得到图片类型，如 png、jpeg
     */
    public static String urlToType(String url) {
        // Takes the text after the last dot in lower case and maps jpg to jpeg. photo.JPG gives
        // jpeg and a.png gives png; a name with no dot comes back whole, in lower case.
        String type = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
        return "jpg".equals(type) ? "jpeg" : type;
    }
}
