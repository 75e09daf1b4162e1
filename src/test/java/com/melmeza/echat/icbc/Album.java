package com.melmeza.echat.icbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * The phone's gallery (Robolectric has none): it answers a pick of an image (ACTION_PICK image/*)
 * with one of its pictures, QR codes made here with zxing: a colleague's card, a plain text and a
 * PC client's login request. The list shows what each picture is; a pick returns its PNG as a file:
 * URI.
 */
public class Album extends ListActivity {

    private static final String[][] PICTURES = {{"名片二维码", "location://user_detail?userId=U0002"},
            {"文字二维码", "周五下午三点 302 会议室开会"},
            {"扫码登录二维码", "location://QRCodeAuth?r=R20261212&client_id=PC_WEB"}};

    public static void install() throws Exception {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), Album.class);
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        manager.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataType("image/*");
        manager.addIntentFilterForActivity(name, filter);
    }

    /** A PNG file holding the QR code of text. */
    public static File picture(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = new String[PICTURES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = PICTURES[i][0];
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picture(PICTURES[position][1]))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finish();
    }
}
