/*
 * Offers a two-button dialog whose message is the given title. 拍照 starts the camera writing to a
 * new select_<millis>.jpg in the crop directory under request code 6, and 相册 opens the image
 * gallery under request code 5. The camera file is stored in fileTemp before the activity starts,
 * so the result handler can read it through getFileTemp.
 */
package cn.renvivan.yiwang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import cn.renvivan.util.AlertDialog;
import cn.renvivan.util.Constant;

import java.io.File;

/**
 * 选择图片：拍照（结果 6，照片在 getFileTemp()）或相册（结果 5）
 */
public class PicSelect {
    private final Activity activity;
    private File fileTemp;

    public PicSelect(Activity activity, Handler handler) {
        this.activity = activity;
    }

    public void showPickDialog(int type, String title) {
        final AlertDialog dialog = new AlertDialog(activity);
        dialog.builder().setMsg(title).setPositiveButton("拍照", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileTemp = new File(Constant.FILE_CUT_PATH, "select_" + System.currentTimeMillis() + ".jpg");
                fileTemp.getParentFile().mkdirs();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileTemp));
                activity.startActivityForResult(intent, 6);
            }
        }).setNegativeButton("相册", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                activity.startActivityForResult(intent, 5);
            }
        }).show();
    }

    public File getFileTemp() {
        // Null until the camera button is first pressed; each press replaces it with a new file.
        return fileTemp;
    }
}
