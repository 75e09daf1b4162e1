package com.melmeza.echat.icbc.services.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ShortConnection.doAct against a loopback HTTP server: how each kind of answer reaches the
 * handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortConnectionTest {

    private HttpServer server;
    private String lastBody;
    private String lastDevice;

    /** status, _MSG_ header (or null), body */
    private volatile Object[] answer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastBody = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
            lastDevice = exchange.getRequestHeaders().getFirst("X-DEVICE-NAME");
            // This runs on the server's thread. The answer field is volatile so that thread sees
            // the answer of the latest call.
            byte[] body = ((String) answer[2]).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            if (answer[1] != null) {
                exchange.getResponseHeaders().set("_MSG_", (String) answer[1]);
            }
            // With HttpServer a length of 0 means a chunked body of any length, not "no body". The
            // empty bodies below still end empty because nothing more is written.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This makes the requests of doAct reach the loopback server above.
        ServiceContext.setServer("127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private OutBean[] call(int status, String msgHeader, String body) throws Exception {
        answer = new Object[] {status, msgHeader, body};
        // Slot 0 is filled by onSuccess and slot 1 by onError. The slot not called stays null.
        final OutBean[] got = new OutBean[2];
        final CountDownLatch done = new CountDownLatch(1);
        ShortConnection.doAct("SY_ORG_LOGIN", "login", new Bean().set("LOGIN_NAME", "张三"), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                got[0] = outBean;
                done.countDown();
            }

            @Override
            public void onError(OutBean outBean) {
                got[1] = outBean;
                done.countDown();
            }
        });
        // The handler is called from another thread. The 20 s bound turns a handler that is never
        // called into a failure instead of a hang.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got;
    }

    @Test
    public void businessAnswers() throws Exception {
        OutBean[] got = call(200, null, "{\"_MSG_\":\"OK,\",\"_DATA_\":[{\"USER_CODE\":\"u1\"}]}");
        assertEquals("u1", ((Bean) got[0].getDataList().get(0)).getStr("USER_CODE"));
        assertEquals("张三", new org.json.JSONObject(lastBody).getString("LOGIN_NAME"));
        // Each request carries the device UUID in the X-DEVICE-NAME header.
        assertEquals(ServiceContext.getUUID(), lastDevice);

        // an ERROR reply reaches onError with the whole parsed bean
        got = call(200, null, "{\"_MSG_\":\"ERROR,需要绑定\",\"NEED_BINDING\":true,\"USER_MOBILE\":\"138\"}");
        assertEquals("需要绑定", got[1].getRealErrorMsg());
        assertEquals("138", got[1].getStr("USER_MOBILE"));
        assertTrue(got[1].getBoolean("NEED_BINDING"));

        // a body that is no JSON object is an error too
        got = call(200, null, "<html>");
        assertTrue(got[1].isError());
    }

    @Test
    public void httpErrors() throws Exception {
        OutBean[] got = call(500, null, "boom");
        // A 500 without a _MSG_ header gives the app's own text, not the body "boom".
        assertEquals(EChatApp.getInstance().getString(R.string.HTTP_INTERNAL_ERROR), got[1].getRealErrorMsg());

        // The _MSG_ header is percent-encoded UTF-8. As the assertion shows, its decoded text
        // becomes the error message.
        got = call(503, "%E7%BB%B4%E6%8A%A4%E4%B8%AD", "");
        assertEquals("维护中", got[1].getRealErrorMsg());

        // 401: local logout and the login screen with the message
        got = call(401, null, "");
        assertNotNull(got[1]);
        // The logout must be the latest broadcast, so only the last intent is checked.
        List<Intent> sent = Shadows.shadowOf(EChatApp.getInstance()).getBroadcastIntents();
        Intent logout = sent.get(sent.size() - 1);
        assertEquals(EChatApp.ECHAT_LOGOUT, logout.getAction());
        assertEquals(EChatApp.getInstance().getString(R.string.HTTP_UNAUTHORIZED), logout.getStringExtra("message"));
    }
}
