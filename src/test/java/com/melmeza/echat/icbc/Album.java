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
import com.melmeza.echat.icbc.services.ServiceContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * The phone's gallery and file picker (Robolectric has none): it answers a pick of an image
 * (ACTION_PICK image/*, or of the media store's images with no type) with one of its pictures, QR
 * codes made here with zxing: a colleague's card, a plain text, a PC client's login request and a
 * web page of the app's server; and a pick of any file (ACTION_GET_CONTENT) with one small text
 * file. The list shows what each is; a pick returns the file as a file: URI.
 */
public class Album extends ListActivity {

    private static final String[][] PICTURES = {{"名片二维码", "location://user_detail?userId=U0002"},
            {"文字二维码", "周五下午三点 302 会议室开会"},
            {"扫码登录二维码", "location://QRCodeAuth?r=R20261212&client_id=PC_WEB"},
            {"网址二维码", "www/base/dialog/guide/kinetic/taskInstruction.html"}};

    private static final String[] FILE = {"周报.txt", "本周完成需求评审，下周开始开发。"};

    /**
     * Registers this activity with the shadow package manager under three filters, so the app's
     * pick intents resolve to it instead of going unhandled.
     */
    public static void install() throws Exception {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), Album.class);
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        manager.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataType("image/*");
        manager.addIntentFilterForActivity(name, filter);
        filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataScheme("content");
        // This filter matches a pick with no MIME type whose data is a content URI under the media
        // authority, such as the media store's images URI.
        filter.addDataAuthority("media", null);
        manager.addIntentFilterForActivity(name, filter);
        filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        // An intent matches only if the filter has all of its categories, so a GET_CONTENT with
        // CATEGORY_OPENABLE needs this line.
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        manager.addIntentFilterForActivity(name, filter);
    }

    private boolean files() {
        return Intent.ACTION_GET_CONTENT.equals(getIntent().getAction());
    }

    /** A PNG file holding the QR code of text. */
    public static File picture(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // The image takes the matrix's own size, which can differ from the 300×300 asked for.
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
        // The list follows files(): one entry for a file pick, else one per picture. The same
        // arrays are indexed by position on click.
        String[] names = new String[files() ? 1 : PICTURES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = files() ? FILE[0] : PICTURES[i][0];
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            // The text file is written again on each pick, under its shown name in the cache
            // directory.
            File file = new File(getCacheDir(), FILE[0]);
            if (files()) {
                Files.write(file.toPath(), FILE[1].getBytes(StandardCharsets.UTF_8));
            } else {
                // the web page's code holds the address of the server the app talks to
                String text = PICTURES[position][1];
                // Only the web page entry starts with "www/". The server address is read at the
                // click, so the code holds whatever ServiceContext gives then.
                file = picture(text.startsWith("www/") ? ServiceContext.getHttpServer() + text : text);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // finish() lets the runner see this activity finishing and hand the result to the activity
        // that asked.
        finish();
    }
}
