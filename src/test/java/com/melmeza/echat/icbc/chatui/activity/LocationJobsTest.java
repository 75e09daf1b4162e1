package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.Whereabouts;
import com.melmeza.echat.icbc.chatui.moments.MomentsActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsShareActivity;
import com.melmeza.echat.icbc.chatui.webview.GetLocationPlugin;
import com.melmeza.echat.icbc.chatui.webview.MelmezaWebViewActivity;
import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * N1 the map (pick the phone's own place for a moment, show a moment's place) and sharing a web
 * page to WeChat, which this phone has not.
 */
@Config(shadows = Whereabouts.class)
public class LocationJobsTest extends AppTestBase {

    private static Marker marker(Activity map) throws Exception {
        // Reads the private marker field by reflection, so renaming that field makes this throw
        // NoSuchFieldException. The field stays null until the map has placed the marker.
        Field f = GaoDeMapActivity.class.getDeclaredField("marker");
        f.setAccessible(true);
        return (Marker) f.get(map);
    }

    /** The map as opened by intent, locating the phone; its 发送 hands back the place. */
    private Intent pick(Intent open) throws Exception {
        GaoDeMapActivity map = Robolectric.buildActivity(GaoDeMapActivity.class, open).setup().get();
        // Waits up to 40 × 50 ms = 2 s for the location to be marked before 发送 is clicked.
        for (int i = 0; i < 40 && marker(map) == null; i++) {
            idle(50);
        }
        map.findViewById(R.id.right_text).performClick();
        return shadowOf(map).getResultIntent();
    }

    @Test
    public void pickOwnPlaceForAMoment() throws Exception {
        Whereabouts.install();
        login("zhangwei", "Passw0rd");
        MomentsShareActivity share = Robolectric.buildActivity(MomentsShareActivity.class).setup().get();
        // A null location makes the share screen start the map for a result, and that started
        // intent is what pick opens.
        share.setLocation(null);
        Intent picked = pick(shadowOf(share).getNextStartedActivityForResult().intent);
        // The coordinates travel as double extras, so they must come back equal within 1e-9.
        assertEquals(Whereabouts.LATITUDE, picked.getDoubleExtra(GaoDeMapActivity.KEY_LATITUDE, 0), 1e-9);
        assertEquals(Whereabouts.LONGITUDE, picked.getDoubleExtra(GaoDeMapActivity.KEY_LONGITUDE, 0), 1e-9);
        assertEquals(Whereabouts.ADDRESS, picked.getStringExtra(GaoDeMapActivity.KEY_ADDRESS));
    }

    /** A page's getLocation gets the picked place back, each value under its own label. */
    @Test
    public void getLocationAnswersThePage() throws Exception {
        Whereabouts.install();
        login("zhangwei", "Passw0rd");
        MelmezaWebViewActivity web = web();
        final String[] answer = new String[1];
        GetLocationPlugin.instance().GetLocation(web, new Bean(), new CallbackContext("cb", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result.getStrMessage();
            }
        });
        ShadowActivity.IntentForResult open = shadowOf(web).getNextStartedActivityForResult();
        // onActivityResult is protected, so it is invoked by reflection. Passing the plugin's own
        // request code lets it recognise the answer as its pick.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(web, open.requestCode, Activity.RESULT_OK, pick(open.intent));
        // The page gets one string, with longitude first, then latitude, then address, each after
        // its label and separated by semicolons.
        assertEquals("经度：" + Whereabouts.LONGITUDE + ";纬度：" + Whereabouts.LATITUDE + ";地点：" + Whereabouts.ADDRESS, answer[0]);
    }

    @Test
    public void aMomentsPlaceOpensTheMapThere() throws Exception {
        login("zhangwei", "Passw0rd");
        MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class).setup().get();
        ListView list = (ListView) moments.findViewById(R.id.moments_feeds);
        // Waits up to 5 s while the adapter holds only header rows, then idles another 100 ms
        // before reading the row views.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == list.getHeaderViewsCount(); i++) {
            idle(50);
        }
        idle(100);
        TextView place = (TextView) moments.findViewById(R.id.location);
        assertEquals("北京市海淀区香山公园", place.getText().toString());
        place.performClick();
        GaoDeMapActivity map = Robolectric.buildActivity(GaoDeMapActivity.class, next()).setup().get();
        // The map opened from a moment marks that moment's stored place, not the phone's.
        assertEquals(39.99, marker(map).getPosition().latitude, 1e-9);
        assertEquals(116.19, marker(map).getPosition().longitude, 1e-9);
        // 发送 is hidden when the map only shows a place, so nothing can be handed back.
        assertEquals(View.GONE, map.findViewById(R.id.right_text).getVisibility());
    }

    @Test
    public void shareAWebPageToWeChat() throws Exception {
        login("zhangwei", "Passw0rd");
        MelmezaWebViewActivity web = web();
        web.findViewById(R.id.right_image).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View item = find(menu, "微信好友");
        // The label text is not itself clickable, so the loop climbs to the first clickable
        // ancestor. If none exists, reaching the root's non-View parent throws ClassCastException.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        idle(500);
        assertNull(shadowOf(web).getNextStartedActivity());
        assertFalse(web.isFinishing());
        // the SDK refuses the request: there is no WeChat to hand it to, and the app says nothing
        boolean refused = false;
        // With no activity started and no screen closed, the SDK's log line is the only sign that
        // the request was refused.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            refused |= log.msg.startsWith("sendReq failed");
        }
        assertTrue(refused);
    }

    /** A web page with the share menu. */
    private MelmezaWebViewActivity web() throws Exception {
        MelmezaWebViewActivity web = Robolectric.buildActivity(MelmezaWebViewActivity.class, new Intent()
                .putExtra(MelmezaWebViewActivity.PARAM_URL, "http://127.0.0.1:" + server.getPort() + "/file/none")
                .putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_SHARE_MENU, true)).setup().get();
        // Gives the page 500 ms on the main looper before the test touches its views.
        idle(500);
        return web;
    }
}
