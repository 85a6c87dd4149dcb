/*
 * Loads a drawable resource into an ImageView through Glide; a static helper with no state.
 */
package com.drariro.ds01.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideUtils {
    public static void showNormalImage(Context context, int res, ImageView imageView) {
        Glide.with(context).load(res).into(imageView);
    }
}
