/*
 * Starts the system crop activity on a picture Uri with a square aspect, writing a JPEG under a
 * fresh name in the crop directory and reporting with request code 3. It also exposes the fixed
 * camera_temp.jpg file when that file exists.
 */
package cn.renvivan.yiwang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import cn.renvivan.util.Constant;

import java.io.File;

/**
 * 裁剪图片：系统裁剪（结果 3）写到 Constant.FILE_CUT_PATH + getFileNameTemp()
 */
public class PicCut {
    private final Activity activity;
    private final File fileTemp = new File(Constant.FILE_CUT_PATH, "camera_temp.jpg");
    private String fileNameTemp;
    private String fileName;

    public PicCut(Activity activity, Handler handler) {
        this.activity = activity;
    }

    public void startPhotoZoom(Uri uri) {
        // Each call makes a new cut_<millis>.jpg name, read back through getFileNameTemp, which
        // returns null until the first call.
        fileNameTemp = "cut_" + System.currentTimeMillis() + ".jpg";
        // The directory must exist before the cropper writes its EXTRA_OUTPUT file there.
        new File(Constant.FILE_CUT_PATH).mkdirs();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constant.FILE_CUT_PATH + fileNameTemp)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, 3);
    }

    /**
     * 相机拍下的照片（结果 2），没有则为 null
     */
    public File getFileTemp() {
        return fileTemp.exists() ? fileTemp : null;
    }

    public String getFileNameTemp() {
        return fileNameTemp;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
