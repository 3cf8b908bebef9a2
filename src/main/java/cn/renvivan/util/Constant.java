/*
 * Crop directory path; its trailing slash lets callers append file names directly.
 */
package cn.renvivan.util;

import android.os.Environment;

public class Constant {
    /** 图片裁剪后存放的目录 */
    public static final String FILE_CUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/yiwang/cut/";
}
