package com.melmeza.echat.icbc.chatui.zxing;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码名片：扫描后经 OpenUrlUtils 打开联系人详情。
 */
public class ZxingManager {

    private static final String TAG = "ZxingManager";

    /** 名片二维码内容的前缀，后接用户标识 */
    public static final String app_location = OpenUrlUtils.LOCATIOIN + "user_detail?userId=";

    private static final int QR_SIZE = 400;

    public static void createQRImage(String content, ImageView imageView) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // UTF-8 so non-Latin text such as Chinese names survives encoding.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 400 px includes the quiet zone; ZXing scales the modules to fill the size.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    // Set modules are opaque black and the rest opaque white, stored row by row at
                    // y * 400 + x.
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails (for example, content too long), the error is logged and the image
            // view is left unchanged.
            EMLog.e(TAG, e.getMessage(), e);
        }
    }
}
