/*
 * Keeps one Properties object shared by the app, loaded lazily from yiwang/yiwang.properties on
 * external storage and saved in full on every setProperties call. Both methods lock the class, so
 * loading and storing never interleave across threads. A missing file gives an empty set; a read
 * error is logged and keeps whatever was loaded.
 */
package cn.renvivan.yiwang;

import android.os.Environment;

import cn.renvivan.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 应用的属性，首次使用时从文件读出，每次修改都写回文件
 */
public class PropertiesUtil {
    private static Properties properties;

    private static File getFile() {
        return new File(Environment.getExternalStorageDirectory(), "yiwang/yiwang.properties");
    }

    public static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            File file = getFile();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    Log.error("读取属性失败 " + e);
                }
            }
        }
        // The live object is returned, so changes made through it, such as clear(), reach the file
        // only on the next setProperties call.
        return properties;
    }

    public static synchronized void setProperties(String key, String value) {
        getProperties().setProperty(key, value);
        File file = getFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            Log.error("保存属性失败 " + e);
        }
    }
}
