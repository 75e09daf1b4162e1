/*
 * Renders a text that holds a file path as an image: the path is loaded into a bitmap, and an
 * ImageSpan over the whole text shows it in place of the characters. One eagerly created shared
 * instance serves all callers.
 */
package com.melmeza.echat.icbc.notes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.io.File;

public class BitmapUtils {

    private static BitmapUtils _instance = new BitmapUtils();

    public static BitmapUtils instance(){

        return _instance;
    }

    public Spannable getSmiledText(Context context, CharSequence text) {
        // The span runs from 0 to this length, so a 30-character path is covered from 0 to 30 and
        // none of its text stays visible.
        int end_length = text.length();

        Spannable spannable = new SpannableString(text);

        // The load is synchronous, so the calling thread waits until the bitmap is ready.
        Bitmap bitmap = ImageLoaderService.getInstance().loadImageSync(Uri
                .fromFile(new File(text.toString())).toString(), ImageUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
        // 根据文件路径加载图片
        ImageSpan imageSpan = new ImageSpan(context, bitmap);
        // 设置 ImageSpan 的起始点
        spannable.setSpan(imageSpan, 0, end_length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

}
