package com.melmeza.echat.icbc;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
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
 * type ID TEXT, click ID|TEXT, longclick ID|TEXT, item LISTID POSITION, back, launch, wait SECONDS,
 * shot NAME, exec [SERVICE.]ACTION JSON. After each step it prints the screen.
 * Not a test: mvn -q test -Dtest=AppRun -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int toasts;

    @Test
    public void run() throws Exception {
        launch();
        String file = System.getProperty("steps");
        if (file != null && !file.isEmpty()) {
            // read a line at a time, so that FILE may be a pipe that a person types into
            BufferedReader steps = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8);
            for (String line; (line = steps.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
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
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        requestCodes.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        start(intent, -1);
        settle();
    }

    private void start(Intent intent, int requestCode) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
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
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            System.out.println("  (no activity " + name + ")");
        }
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    private void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = current();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                int code = -1;
                if (top != null) {
                    org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
                    code = r != null ? r.requestCode : -1;
                }
                start(next, code);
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
        if (code >= 0) {
            try {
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
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "type": {
                View v = find(w[1]);
                ((EditText) v).setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "click":
                clickable(find(line.substring(6).trim())).performClick();
                break;
            case "longclick":
                clickable(find(line.substring(10).trim())).performLongClick();
                break;
            case "item": {
                AdapterView<?> list = (AdapterView<?>) find(w[1]);
                int pos = Integer.parseInt(w[2]);
                View item = list.getAdapter().getView(pos, null, list);
                list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
                break;
            }
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    current().onBackPressed();
                }
                break;
            }
            case "launch":
                launch();
                break;
            case "wait": {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    settle();
                    Thread.sleep(50);
                }
                break;
            }
            case "shot":
                shot(w[1]);
                break;
            case "exec":
                exec(w[1], w.length > 2 ? w[2] : "[]");
                break;
            default:
                System.out.println("! unknown step " + w[0]);
        }
    }

    /** The window the user sees: a showing dialog, else the top activity. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /** A view by id name, or else the first shown text equal to the key. */
    private View find(String key) {
        int id = app().getResources().getIdentifier(key, "id", app().getPackageName());
        if (id != 0) {
            View v = window().findViewById(id);
            if (v == null) {
                v = current().findViewById(id);
            }
            if (v != null) {
                return v;
            }
        }
        View v = byText(window(), key);
        if (v == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return v;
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

    private View clickable(View v) {
        View c = v;
        while (c != null && !c.isClickable() && !c.isLongClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        return c != null && (c.isClickable() || c.isLongClickable()) ? c : v;
    }

    private void shot(String name) throws Exception {
        View root = window();
        int w = root.getWidth() > 0 ? root.getWidth() : app().getResources().getDisplayMetrics().widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight() : app().getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  shot target/screens/" + name + ".png");
    }

    /** What the page's cordova.exec(service, action, args) hands the plugin. */
    private void exec(String action, String json) throws Exception {
        String service = "MelmezaWebviewPlugin";
        int dot = action.indexOf('.');
        if (dot > 0) {
            service = action.substring(0, dot);
            action = action.substring(dot + 1);
        }
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) f.get(current());
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        boolean handled = plugin.execute(action, json, new CallbackContext("AppRun", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("  plugin result " + result.getStatus() + ": " + result.getMessage());
            }
        });
        System.out.println("  exec " + service + "." + action + (handled ? "" : " (not handled)"));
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
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void texts(View v, String indent) {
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
        if (v instanceof ViewGroup && !(v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() == null)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), indent);
            }
        }
    }
}
