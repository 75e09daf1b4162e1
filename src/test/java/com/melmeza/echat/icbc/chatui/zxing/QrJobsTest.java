package com.melmeza.echat.icbc.chatui.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melmeza.echat.icbc.Album;
import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EBDPQrCode.ScanQRCodeActivity;
import com.melmeza.echat.icbc.chatui.EBDPQrCode.ShowMessageActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.login.QRCodeAuthActivity;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The QR code jobs (M1-M3): pictures from the album (QR codes made by the test) through the scan
 * screens, and my own card.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrJobsTest extends AppTestBase {

    /** The scan screen of intent picks the picture of text from the album; the screen is done then. */
    private Activity scan(Intent intent, String text) throws Exception {
        // The class comes from the intent, so this helper drives both ScanQRCodeActivity and
        // CaptureActivity.
        Activity scan = Robolectric.buildActivity(Class.forName(className(intent)).asSubclass(Activity.class), intent)
                .setup().get();
        scan.findViewById(R.id.ebdpqrc_import_btn).performClick();
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked result is a file URI of a picture generated from text. The scan screen must
        // decode it and finish right away.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Album.picture(text))));
        assertTrue(scan.isFinishing());
        return scan;
    }

    @Test
    public void scannedLinkOpensItsScreenOtherTextShows() throws Exception {
        // A bare Activity is enough as the starting context for the route.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OpenUrlUtils.open(from, WebviewParam.toParam("", "", "location:///app/scan", CommTypeUtils.NULL));
        Intent route = next();
        assertEquals(ScanQRCodeActivity.class.getName(), className(route));

        // The same route intent serves both scans; each scan builds a fresh activity.
        scan(route, "location://user_detail?userId=U0002");
        Intent card = next();
        assertEquals(ContactDetailActivity.class.getName(), className(card));
        assertEquals("U0002", card.getStringExtra("userId"));

        // Text that is not a link goes to ShowMessageActivity in the CONTENT extra.
        scan(route, "周五下午三点开会");
        Intent text = next();
        assertEquals(ShowMessageActivity.class.getName(), className(text));
        assertEquals("周五下午三点开会", text.getStringExtra("CONTENT"));
    }

    @Test
    public void myCardEncodesMyContactId() throws Exception {
        // Login alone sets MYUSERID, which the card encodes; no main screen is needed.
        login("zhangwei", "Passw0rd");
        Activity card = Robolectric.buildActivity(ShowMeBarcodeActivity.class).setup().get();
        // The code bitmap is drawn in the background; 1500 is a fixed wait, not a poll.
        idle(1500);
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.da_erweima)).getDrawable()).getBitmap();
        // The shown bitmap is decoded with ZXing rather than trusting a stored string; native
        // graphics mode gives it real pixels.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        assertEquals("location://user_detail?userId=U0001",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        assertEquals("U0001", KeyValueMgr.getValue("MYUSERID"));
    }

    @Test
    public void scannedLoginCodeOpensItsApproval() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup().get();
        main.findViewById(R.id.right_image).performClick();
        View item = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "扫一扫");
        // The label is a view inside the clickable row, so climb the parents until a clickable one
        // is found.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Intent capture = next();
        assertEquals(CaptureActivity.class.getName(), className(capture));

        Activity scan = scan(capture, "location://QRCodeAuth?r=R1&client_id=PC_WEB");
        // CaptureActivity was started for a result by the main screen. Its result is handed back
        // by hand, since the two activities are not linked here.
        shadowOf(main).receiveResult(capture, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Intent auth = next();
        assertEquals(QRCodeAuthActivity.class.getName(), className(auth));
        assertEquals("R1", auth.getStringExtra("r"));
        assertEquals("PC_WEB", auth.getStringExtra("client_id"));
    }
}
