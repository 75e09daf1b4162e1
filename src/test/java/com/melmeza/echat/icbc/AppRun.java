package com.melmeza.echat.icbc;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.cordova.CordovaBridge;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on Robolectric as a phone would. It starts the launcher activity, follows
 * every activity the app starts, and plays the steps of the file named by -Dsteps, one a line:
 * type ID TEXT, click ID|ID#N|TEXT, longclick ID|TEXT, item LISTID POSITION, swipe ID X,Y X,Y..., back,
 * screenoff, screenon, launch, wait SECONDS, shot NAME, exec [SERVICE.]ACTION JSON. After each step it prints the screen.
 * Not a test: mvn -q test -Dtest=AppRun -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Whereabouts.class)
public class AppRun {

    /**
     * stack and requestCodes are paired by index and always change together. The code is the one
     * the activity was started with, or -1 when no result was asked for.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * The number of toasts already seen, so each print reports a new toast only once.
     */
    private int toasts;
    /**
     * Notifications already printed, so each one is printed only once.
     */
    private final List<Notification> notifications = new ArrayList<>();

    @Test
    public void run() throws Exception {
        PhoneBook.install();
        Whereabouts.install();
        Album.install();
        // the host has no codecs: every sound (a voice message, a page's voice) plays for 4 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        launch();
        String file = System.getProperty("steps");
        // With no steps file, only the launch screen is printed.
        if (file != null && !file.isEmpty()) {
            // read a line at a time, so that FILE may be a pipe that a person types into
            BufferedReader steps = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8);
            for (String line; (line = steps.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                // A failing step is printed and the run goes on with the next line. The screen
                // still settles and is printed.
                try {
                    step(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle();
                print();
            }
        } else {
            print();
        }
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The app icon: everything open is closed and the launcher activity starts anew. */
    private void launch() {
        while (!stack.isEmpty()) {
            // The topmost activity is taken down first, each one through pause, stop and destroy.
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        requestCodes.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // -1 because the launcher is not started for a result.
        start(intent, -1);
        settle();
    }

    private void start(Intent intent, int requestCode) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        // An explicit component wins. Otherwise the package manager resolves the intent, which
        // includes the activities installed by the test.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        if (name == null) {
            System.out.println("  (intent not handled here: " + intent + ")");
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            if (!stack.isEmpty()) {
                // The previous top is paused and stopped before the new one comes up.
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent);
            stack.add(screen);
            requestCodes.add(requestCode);
            try {
                screen.setup();
            } catch (IllegalStateException e) {
                // a burst of broadcasts while the screen comes up (see idle): it is up
                if (!"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        } catch (ClassNotFoundException e) {
            System.out.println("  (no activity " + name + ")");
        }
    }

    /**
     * Runs the main looper (for millis of the app's time). Robolectric gives a receiver the pending
     * result of the last broadcast sent to it and finishes it after each delivery, so two broadcasts
     * to one receiver before the looper runs (a burst of events) throw here once both are delivered:
     * the looper runs on.
     */
    private static void idle(long millis) {
        // The looper runs at most 22 times. The 22nd such failure, or any other exception, is
        // thrown.
        for (int i = 0; ; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
                return;
            } catch (IllegalStateException e) {
                if (i > 20 || !"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    private void settle() {
        // The 50-round cap ends a loop of activities that keep starting or finishing. Whatever is
        // left waits for the next settle.
        for (int round = 0; round < 50; round++) {
            idle(0);
            Activity top = current();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                int code = -1;
                if (top != null) {
                    // The request code comes from the activity on top, which started the intent.
                    // It is -1 when no result was asked for.
                    org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
                    code = r != null ? r.requestCode : -1;
                }
                start(next, code);
                // Only one change is handled per round, and the looper runs again before the next.
                continue;
            }
            if (top != null && top.isFinishing()) {
                finishTop();
                continue;
            }
            return;
        }
    }

    private void finishTop() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        int code = requestCodes.remove(requestCodes.size() - 1);
        Activity child = done.get();
        done.pause().stop().destroy();
        if (stack.isEmpty()) {
            return;
        }
        Activity parent = current();
        // A code of -1 means the parent asked for no result, so it only resumes.
        if (code >= 0) {
            try {
                // onActivityResult is protected, so it is called through reflection. It runs
                // before the parent restarts and resumes.
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(parent, code, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            } catch (Exception e) {
                System.out.println("! result: " + e);
            }
        }
        stack.get(stack.size() - 1).restart().start().resume();
    }

    private void step(String line) throws Exception {
        // The line is split into at most three words, so the TEXT of type and the JSON of exec
        // keep their spaces.
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "type": {
                View v = find(w[1]);
                ((EditText) v).setText(w.length > 2 ? w[2] : "");
                // the cursor after the typed text, as on a phone
                ((EditText) v).setSelection(((EditText) v).length());
                break;
            }
            case "click": {
                // Everything after "click " is the key, so a shown text that holds spaces can be
                // clicked.
                View f = find(line.substring(6).trim());
                View v = clickable(f);
                if (!v.isEnabled()) {
                    System.out.println("  (disabled: nothing happens)");
                } else if (v.isClickable() && !(v instanceof AdapterView) || !itemClick(f, false)) {
                    v.performClick();
                }
                break;
            }
            case "longclick": {
                // Everything after "longclick " is the key.
                View f = find(line.substring(10).trim());
                View v = clickable(f);
                if (v.isLongClickable() && !(v instanceof AdapterView) || !itemClick(f, true)) {
                    v.performLongClick();
                }
                break;
            }
            case "item": {
                View found = find(w[1]);
                // A pull-to-refresh view wraps the list, so the list is its refreshable view.
                AdapterView<?> list = (AdapterView<?>) (found instanceof PullToRefreshAdapterViewBase
                        ? ((PullToRefreshAdapterViewBase<?>) found).getRefreshableView() : found);
                int pos = Integer.parseInt(w[2]);
                // A fresh row view is built from the adapter, so the position does not have to be
                // on screen.
                View item = list.getAdapter().getView(pos, null, list);
                list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
                break;
            }
            case "back": {
                // A showing dialog takes Back before the activity does.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    // the Back key, down and up, as the device sends it (the activity's onKeyDown sees it)
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "swipe":
                // The points are the rest of the line after the first occurrence of the ID.
                swipe(find(w[1]), line.substring(line.indexOf(w[1]) + w[1].length()).trim().split("\\s+"));
                break;
            case "screenoff":
                // the app hears it; the top screen stops until screenon (or launch)
                app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                // The receivers run before the top screen stops. A screenoff with nothing open
                // throws, and run prints it as a failed step.
                idle(0);
                stack.get(stack.size() - 1).pause().stop();
                break;
            case "screenon":
                stack.get(stack.size() - 1).restart().start().resume();
                break;
            case "launch":
                launch();
                break;
            case "wait": {
                // For example, "wait 1.5" gives 1500 ms of wall time. Each round takes at least 50
                // ms, so there are at most 30 rounds and the app's clock moves at most 1.5 s.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    // the app's delayed work (postDelayed) comes due as time goes by
                    idle(50);
                    settle();
                    Thread.sleep(50);
                }
                break;
            }
            case "shot":
                shot(w[1]);
                break;
            case "exec":
                // An exec with no JSON passes an empty argument array.
                exec(w[1], w.length > 2 ? w[2] : "[]");
                break;
            default:
                System.out.println("! unknown step " + w[0]);
        }
    }

    /** A finger down on v, through the points (X,Y: fractions of v's area inside its padding) and up. */
    private static void swipe(View v, String[] points) {
        // One down time for the whole gesture, with each point 20 ms after the one before.
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            // For example, a width of 400 with 20 px padding on each side and x 0.5 gives 20 + 0.5
            // × 360 = 200.
            float x = v.getPaddingLeft() + Float.parseFloat(xy[0]) * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
            float y = v.getPaddingTop() + Float.parseFloat(xy[1]) * (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom());
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // The up event comes at the last point's time and place, so a single point makes a
            // tap.
            if (i == points.length - 1) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** The window the user sees: a showing dialog, else the top activity. */
    private View window() {
        // a popup window shown over the screen (e.g. a title's drop-down menu)
        try {
            // mViews holds every window's root. It is searched from the last one added, so the
            // newest popup wins. A failure here is only printed, and the dialog or activity is
            // used instead.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> roots = (List<?>) views.get(global);
            for (int i = roots.size() - 1; i >= 0; i--) {
                View root = (View) roots.get(i);
                if (root.getClass().getName().contains("PopupDecorView") && root.isShown()) {
                    return root;
                }
            }
        } catch (Exception e) {
            System.out.println("! popups: " + e);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /** A popup window (a menu) showing over the screen, or null: printed after the screen. */
    @SuppressWarnings("unchecked")
    private static View popup() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            List<View> views = (List<View>) global.getClass().getMethod("getWindowViews").invoke(global);
            for (int i = views.size() - 1; i >= 0; i--) {
                if (views.get(i).getClass().getName().endsWith("PopupDecorView") && views.get(i).isShown()) {
                    return views.get(i);
                }
            }
        } catch (Exception e) {
            System.out.println("! popup: " + e);
        }
        return null;
    }

    /** A view by id name (ID#N: the Nth view with that id, e.g. a grid's cell), or else the first shown text equal to the key. */
    private View find(String key) {
        // In ID#N, N counts from 0 in tree order over the whole window, hidden views included. An
        // N past the end throws.
        if (key.matches(".+#\\d+")) {
            List<View> all = new ArrayList<>();
            withId(window(), app().getResources().getIdentifier(key.replaceAll("#\\d+$", ""), "id", app().getPackageName()), all);
            return all.get(Integer.parseInt(key.replaceAll(".*#", "")));
        }
        int id = app().getResources().getIdentifier(key, "id", app().getPackageName());
        // getIdentifier gives 0 for an unknown name, and then the key is tried as a text.
        if (id != 0) {
            View v = shown(window(), id);
            if (v == null) {
                // This falls back to the activity when the id is not in the top window, such as
                // when a popup covers the screen.
                v = current().findViewById(id);
            }
            if (v != null) {
                return v;
            }
        }
        // Only visible views are searched, and the whole text must be equal to the key.
        View v = byText(window(), key);
        if (v == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return v;
    }

    private void withId(View v, int id, List<View> into) {
        if (v.getId() == id) {
            into.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            withId(((ViewGroup) v).getChildAt(i), id, into);
        }
    }

    /** The first view with the id that is not in a hidden part (a hidden tab), else the first one. */
    private View shown(View root, int id) {
        View first = root.findViewById(id);
        // findViewById gives the first view in tree order even if it is hidden. Only then is a
        // visible one searched for, and with none the hidden first view is returned.
        return first == null || first.isShown() ? first : shownById(root, id, first);
    }

    private View shownById(View v, int id, View otherwise) {
        // A hidden ancestor hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return otherwise;
        }
        if (v.getId() == id) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            // null is passed to the children, so only the top call falls back to otherwise.
            View found = shownById(((ViewGroup) v).getChildAt(i), id, null);
            if (found != null) {
                return found;
            }
        }
        return otherwise;
    }

    private View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A text in a list row that is not clickable itself: the list's item click on that row, or its
     * long press (the item long click, else the row's context menu).
     */
    private boolean itemClick(View v, boolean longPress) {
        // This walks up to the row, the ancestor whose parent is the AdapterView.
        for (View c = v; c != null && c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                return (longPress ? list.showContextMenuForChild(c)
                        : list.performItemClick(c, pos, list.getItemIdAtPosition(pos))) || true;
            }
        }
        return false;
    }

    private View clickable(View v) {
        View c = v;
        // This climbs to the nearest clickable or long-clickable ancestor. With none, the view
        // itself is used.
        while (c != null && !c.isClickable() && !c.isLongClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        return c != null && (c.isClickable() || c.isLongClickable()) ? c : v;
    }

    private void shot(String name) throws Exception {
        View root = window();
        // A window not laid out yet (width or height 0) takes the display's size.
        int w = root.getWidth() > 0 ? root.getWidth() : app().getResources().getDisplayMetrics().widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight() : app().getResources().getDisplayMetrics().heightPixels;
        // The window is measured and laid out at exactly that size before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. A shot with the same name overwrites the
        // earlier file.
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  shot target/screens/" + name + ".png");
    }

    /**
     * The secret comes back from gap_init once and is reused for every later exec. callbackIds
     * numbers the calls AppRun1, AppRun2 and so on.
     */
    private int bridgeSecret;
    private int callbackIds;

    /**
     * What the page's cordova.exec(service, action, args) does: through Cordova's bridge (the
     * CordovaBridge behind the page's _cordovaNative.exec) to the PluginManager, which runs the
     * plugin; prints what the plugin calls back, now or later (a bridge mode of its own, chosen as
     * cordova.js chooses one at gap_init).
     */
    private void exec(String action, String json) throws Exception {
        String service = "MelmezaWebviewPlugin";
        int dot = action.indexOf('.');
        if (dot > 0) {
            service = action.substring(0, dot);
            action = action.substring(dot + 1);
        }
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        // The top activity must be a CordovaActivity. Otherwise this throws, and run prints it as
        // a failed step.
        CordovaWebView webView = (CordovaWebView) f.get(current());
        CordovaBridge bridge = (CordovaBridge) engineField(webView, "bridge");
        if (!bridge.isSecretEstablished()) {
            NativeToJsMessageQueue queue = (NativeToJsMessageQueue) engineField(webView, "nativeToJsMessageQueue");
            Field modes = NativeToJsMessageQueue.class.getDeclaredField("bridgeModes");
            modes.setAccessible(true);
            // The new mode's index is the list's size before it is added, so gap_init with that
            // number selects it.
            int mode = ((List<?>) modes.get(queue)).size();
            queue.addBridgeMode(new NativeToJsMessageQueue.BridgeMode() {
                @Override
                public void onNativeToJsMessageAvailable(NativeToJsMessageQueue q) {
                    // Results a plugin sends later, after jsExec has returned, arrive here and are
                    // printed.
                    printCallbacks(q.popAndEncode(false));
                }
            });
            String secret = bridge.promptOnJsPrompt(webView.getUrl(), "", "gap_init:" + mode);
            // An empty or null secret is taken as the page's URL having no access to the bridge.
            if (secret == null || secret.isEmpty()) {
                System.out.println("  exec: the page " + webView.getUrl() + " has no bridge access");
                return;
            }
            bridgeSecret = Integer.parseInt(secret);
        }
        System.out.println("  exec " + service + "." + action + " on " + webView.getUrl());
        // jsExec returns the messages queued while the plugin ran.
        printCallbacks(bridge.jsExec(bridgeSecret, service, action, "AppRun" + (++callbackIds), json));
    }

    private static Object engineField(CordovaWebView webView, String name) throws Exception {
        Field f = SystemWebViewEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(webView.getEngine());
    }

    /** Cordova's encoded native-to-JS messages: "LENGTH MESSAGE" each, a plugin result being
     * S|F (success or not), keepCallback 0|1, the status, callback id and the payload. */
    private static void printCallbacks(String encoded) {
        while (encoded != null && encoded.indexOf(' ') > 0) {
            int space = encoded.indexOf(' ');
            // For example, in "15 S01 AppRun1 sok" the message is the 15 characters after the
            // first space, so it ends at 2 + 1 + 15 = 18.
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            String msg = encoded.substring(space + 1, end);
            encoded = encoded.substring(end);
            String[] p = msg.split(" ", 3);
            if (p.length == 3 && (msg.charAt(0) == 'S' || msg.charAt(0) == 'F')) {
                // The digits after S|F and keepCallback are the index of the PluginResult.Status
                // value.
                PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(p[0].substring(2))];
                System.out.println("  callback " + p[1] + " " + status + ": " + p[2]);
            } else {
                System.out.println("  callback: " + msg);
            }
        }
    }

    private void print() {
        Activity top = current();
        System.out.println("= " + (top == null ? "(no activity)" : top.getClass().getSimpleName()));
        if (top != null) {
            texts(top.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        if (popup() != null) {
            System.out.println("  popup:");
            texts(popup(), "    ");
        }
        // Only the counts are compared, so of several toasts shown between two prints only the
        // latest is printed.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (!notifications.contains(n)) {
                notifications.add(n);
                CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + (text == null ? "" : ": " + text));
            }
        }
    }

    private void texts(View v, String indent) {
        // A hidden view and its whole subtree are not printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println(indent + "[" + e.getText() + "] (" + (e.getHint() == null ? "" : e.getHint()) + ")");
        } else if (v instanceof Button) {
            System.out.println(indent + "<" + ((Button) v).getText() + ">");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        // An AdapterView with no adapter yet is not entered.
        if (v instanceof ViewGroup && !(v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() == null)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), indent);
            }
        }
    }
}
