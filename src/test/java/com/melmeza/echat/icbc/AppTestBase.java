package com.melmeza.echat.icbc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.echat.icbc.chatui.login.LoginActivity;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.connection.LongConnection;
import com.melmeza.echat.icbc.services.connection.socketio.IOAcknowledge;
import com.melmeza.echat.icbc.services.connection.socketio.IOCallback;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIO;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import server.StandInServer;

/**
 * Jobs through the app's screens, as the manifest joins them, against the stand-in server started
 * here on a free loopback port; the server's output (its SMS gateway) is kept in serverOut.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    protected final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void startServer() throws Exception {
        stdout = System.out;
        // System.out is swapped before the server starts, so every line it prints lands in
        // serverOut. Autoflush is on, so waitForServer sees a line as soon as it is printed.
        System.setOut(new PrintStream(serverOut, true, "UTF-8"));
        // Port 0 takes any free port; getPort gives the one actually bound.
        server = StandInServer.start(0);
        // The app finds the server through ServiceContext, so this is set before any test builds
        // an activity.
        ServiceContext.setServer("127.0.0.1:" + server.getPort());
    }

    /** The long connection outlives the test's server: it is closed for the next test. */
    @After
    public void stopServer() {
        LongConnection.getInstance().disconnect();
        server.stop();
        // stdout is restored last, so whatever the server prints while stopping still goes to
        // serverOut.
        System.setOut(stdout);
    }

    /** Runs the main looper until the app starts an activity (null after 30 s: room for a loaded machine). */
    protected Intent next() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // The looper runs before each check, so an activity started by already-queued work is
            // found on the first pass.
            loop();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper until a new toast shows (an answer from the server); no activity may start. */
    protected String toast() throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        // 200 rounds of 50 ms is about 10 s. If no new toast shows by then, the latest earlier
        // toast's text (or null) is returned rather than failing here.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == before; i++) {
            loop();
            Thread.sleep(50);
        }
        // This also drains the started-activity queue, so the next call to next() will not see a
        // stale intent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs what the main looper holds. Two ordered broadcasts sent at once from the socket's thread
     * (new messages) make the host finish the second one twice after its receiver ran: that is the
     * host's, not the app's, so it is passed over.
     */
    private static void loop() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException e) {
            // Only this one message is swallowed; any other IllegalStateException still fails the
            // test.
            if (!"Broadcast already finished".equals(e.getMessage())) {
                throw e;
            }
        }
    }

    /** Runs the main looper while background work goes on. */
    protected void idle(long millis) throws InterruptedException {
        // The deadline is wall-clock time, so a millis of zero or less runs nothing.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            loop();
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the server's output shows line (a minute's room for a loaded machine). */
    protected void waitForServer(String line) throws Exception {
        // This is 600 rounds of idle(100), so at least 60 s. The whole buffer is decoded afresh on
        // each check.
        for (int i = 0; i < 600 && !serverOut.toString("UTF-8").contains(line); i++) {
            idle(100);
        }
        // The awaited line is the assertion message, so a timeout names what never came.
        assertTrue(line, serverOut.toString("UTF-8").contains(line));
    }

    /** The login screen with the fields filled. */
    protected Activity fill(String name, String password) {
        // setup() takes the screen through create, start and resume, so its views exist before
        // they are filled.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    /** Logs in through the login screen; returns the activity the app starts next. */
    protected Intent login(String name, String password) throws InterruptedException {
        fill(name, password).findViewById(R.id.btn_login).performClick();
        return next();
    }

    /** The first view under v (v itself too) that is a TextView showing text; null if none. */
    protected static View find(View v, String text) {
        // The whole text must match exactly; a view merely containing text is not found.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The search is depth-first, children in order, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * An act (SERVICE.ACT) posted straight to the server, as another device of loginName would (it
     * logs in first; null: no login), with body (a JSONObject or its text): the server's reply.
     */
    protected JSONObject act(String loginName, String act, Object body) throws Exception {
        String token = null;
        if (loginName != null) {
            // This recursive call passes null, so the login itself goes out without a token. Every
            // seeded user shares the password Passw0rd.
            token = act(null, "SY_ORG_LOGIN.login", new JSONObject().put("loginName", loginName).put("password", "Passw0rd"))
                    .getString("USER_TOKEN");
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + act + ".do").openConnection();
        // Output enabled makes HttpURLConnection send a POST.
        http.setDoOutput(true);
        if (token != null) {
            http.setRequestProperty("X-XSRF-TOKEN", token);
        }
        // A JSONObject's toString is its JSON text; a String body goes out as it is.
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an HTTP error status, so an error reply fails the calling test.
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Another device of loginName (deviceId and deviceName, or none): it logs in over HTTP and on a
     * long connection of its own, then hands that socket to onLogin.
     */
    protected SocketIO otherDevice(String loginName, String deviceId, String deviceName, final Consumer<SocketIO> onLogin)
            throws Exception {
        JSONObject reply = act(null, "SY_ORG_LOGIN.login", new JSONObject().put("loginName", loginName).put("password", "Passw0rd")
                .putOpt("DEVICE_ID", deviceId));
        // putOpt leaves out a null deviceId or deviceName, so "none" sends no uuid and no
        // deviceName key.
        final JSONObject login = new JSONObject().put("userName", reply.getString("USER_CODE"))
                .put("token", reply.getString("USER_TOKEN")).putOpt("uuid", deviceId).putOpt("deviceName", deviceName);
        final SocketIO socket = new SocketIO();
        // The socket's address is taken from the login reply's config vars, not built from the
        // server's port.
        socket.connect(reply.getJSONObject("CONF_VARS").getString("@C_SY_COMM_SOCKET_SERV@"), new IOCallback() {
            public void onConnect() {
                // onLogin runs in the login ack, on the socket's thread, not on the main looper.
                socket.emit("login", args -> onLogin.accept(socket), login);
            }
            public void onDisconnect() {
            }
            public void onMessage(String data, IOAcknowledge ack) {
            }
            public void onMessage(JSONObject json, IOAcknowledge ack) {
            }
            public void on(String event, IOAcknowledge ack, Object... args) {
            }
            public void onError(SocketIOException e) {
            }
            public void onData(String data) {
            }
        });
        // This returns before the connection and login finish; callers wait on what onLogin sets.
        return socket;
    }

    protected static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }
}
