/*
 * Shares a screenshot: getBitmapByView draws a view into a bitmap, and saveToFile writes it as a
 * JPEG. shareToAllApp saves it to temp.jpg in external storage and opens a chooser with the file's
 * URI.
 */
package com.drariro.ds01.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {
    public static Bitmap getBitmapByView(View v) {
        // The view must already be laid out, because Bitmap.createBitmap throws when its width or
        // height is zero.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * 保存图像
     */
    public static File saveToFile(String parent, String name, Bitmap croppedImage) throws IOException {
        File cacheDir = new File(parent);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // An existing file with this name is overwritten, and the JPEG is written at quality 100.
        File f = new File(parent + File.separator + name);
        if (!f.exists()) {
            f.createNewFile();
        }
        FileOutputStream out = new FileOutputStream(f);
        croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return f;
    }

    /**
     * 分享到所有的app里面
     */
    public static boolean shareToAllApp(Context context, Bitmap bitmap) {

        // Every share reuses temp.jpg, so each new image replaces the previous one. The method
        // returns false when saving the image or starting the chooser throws.
        Intent intent_img = new Intent(Intent.ACTION_SEND);

        intent_img.setType("image/*");
        intent_img.putExtra(Intent.EXTRA_TITLE, "分享到"); // 自定义选择框的标题

        boolean success = false;
        // 附加图片，即分享的图片
        try {
            Uri imageUri = Uri.fromFile(saveToFile(Environment.getExternalStorageDirectory().getPath(), "temp.jpg", bitmap));
            intent_img.putExtra(Intent.EXTRA_STREAM, imageUri);

            context.startActivity(Intent.createChooser(intent_img, ""));
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;

    }
}
