// Stand-in for the host: the Android device and the Unity game, for starting the app on this
// machine (./run.sh). It is not part of the app and not a test.
// Robolectric plays the device: it creates the manifest's application, then this class opens the
// launcher activity and keeps the activity stack as Android would (started activities are built and
// driven, results go back to the caller, finished ones are taken off). Started services are created
// and given their start command. The SDK server stand-in (standin.SdkServer) is started here unless
// something already listens on its port.
// Then it reads one line per action from standard input and prints what comes back:
//   Unity's part:  a public static method of com.rentetor.bridge.SDKManager and its arguments, e.g.
//                  "init", "login vi", "pay {...}", "setUserInfo 1 {...}", "checkPermission 1";
//                  the text after the other arguments is the last String argument. A return value
//                  prints as "-> value"; UnitySendMessage prints itself (the Unity stand-in).
//   device's part: screen | type <idName> <text> | tap <idName> | back | grant | deny
//                  (tap and type also take a view's exact text when no view has that id name).
// Toasts, croutons, dialogs, popups, permission requests and activity changes print as they happen.
// Between lines the main looper and background work (HTTP replies) settle; while no line is waiting
// the device keeps running. When input ends the player removes the app from recents (running
// services hear onTaskRemoved) and the process exits 0.
// Run: java -cp target/test-classes:target/classes:<test class path> org.junit.runner.JUnitCore standin.Host
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class Host {
    private static final String UNITY_CLASS = "com.rentetor.bridge.SDKManager";
    private static final String LAUNCHER = "com.rentetor.bridge.UniuActivity";
    private static final long QUIET_MS = 300;
    private static final long MAX_SETTLE_MS = 5000;
    private static final String EOF = new String("end of input");
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private enum State { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    /** One activity on the stack, with how it was started. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Entry caller;
        final Intent intent;
        final int requestCode;
        State state = State.CREATED;

        Entry(ActivityController<? extends Activity> controller, Entry caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        String name() {
            return activity.getClass().getSimpleName();
        }
    }

    /** A runtime-permission request waiting for the player's answer. */
    private static final class PermissionAsk {
        final Entry requester;
        final Intent intent;
        final String[] permissions;

        PermissionAsk(Entry requester, Intent intent, String[] permissions) {
            this.requester = requester;
            this.intent = intent;
            this.permissions = permissions;
        }
    }

    /** Counts what is printed, so settling can tell when things have gone quiet. */
    private static final class CountingStream extends FilterOutputStream {
        final AtomicLong count = new AtomicLong();

        CountingStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            count.incrementAndGet();
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            count.addAndGet(len);
            out.write(b, off, len);
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Set<Activity> known = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Object> announced = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, Integer> startIds = new LinkedHashMap<>();
    private final List<PermissionAsk> asks = new ArrayList<>();
    private Application app;
    private Intent launchIntent;
    private PrintStream out;
    private CountingStream counter;
    private int toastsSeen;
    private long lastTick = System.nanoTime();

    @BeforeClass
    public static void startSdkServer() {
        int port = Integer.getInteger("sdkserver.port", SdkServer.DEFAULT_PORT);
        if (!listening(port)) {
            SdkServer.shared();
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void run() throws Exception {
        counter = new CountingStream(new FileOutputStream(FileDescriptor.out));
        out = new PrintStream(counter, true, StandardCharsets.UTF_8);
        System.setOut(out);
        startSdkServer();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // input gone: same as its end
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        try {
            app = RuntimeEnvironment.getApplication();
            // A device always has an ANDROID_ID; Robolectric's has none until one is set.
            android.provider.Settings.Secure.putString(app.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            // A device grants INTERNET at install; Robolectric grants no permission by itself.
            shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
            out.println("[app] " + app.getClass().getName() + " created");
            launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launchIntent == null) {
                launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(null, launchIntent, -1);
            settle();

            while (true) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line == null) {
                    tick();
                    continue;
                }
                if (line == EOF) {
                    break;
                }
                handle(line);
                settle();
                if (org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid())) {
                    out.println("[process] killed: the game has ended");
                    out.flush();
                    System.exit(0);
                }
            }
            finish();
        } catch (Throwable t) {
            fatal(t);
        }
    }

    // ---------------------------------------------------------------- input lines

    private void handle(String raw) throws Exception {
        String line = raw.strip();
        if (line.isEmpty()) {
            return;
        }
        out.println("> " + line);
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String rest = sp < 0 ? "" : line.substring(sp + 1).strip();
        switch (cmd) {
            case "screen":
                screen();
                break;
            case "type": {
                int s = rest.indexOf(' ');
                String name = s < 0 ? rest : rest.substring(0, s);
                type(name, s < 0 ? "" : rest.substring(s + 1));
                break;
            }
            case "tap":
                tap(rest);
                break;
            case "back":
                back();
                break;
            case "grant":
                answerPermission(true);
                break;
            case "deny":
                answerPermission(false);
                break;
            default:
                callUnity(cmd, rest);
        }
    }

    /** Unity's part: calls SDKManager's static method as AndroidJavaClass.CallStatic does. */
    private void callUnity(String name, String rest) throws Exception {
        Class<?> unity = Class.forName(UNITY_CLASS, true, Host.class.getClassLoader());
        List<Method> candidates = new ArrayList<>();
        for (Method m : unity.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(name)) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty()) {
            out.println("?? unknown: " + name + " (device: screen, type, tap, back, grant, deny;"
                    + " Unity: a static method of " + UNITY_CLASS + ")");
            return;
        }
        // Unity picks the overload from the types of the C# arguments it is given. Here the
        // overload with the most parameters whose tokens all convert wins, so "setUserInfo 4 oops
        // at Stage.load" reaches setUserInfo(int, String) as 4 plus the whole remaining text.
        candidates.sort((a, b) -> b.getParameterCount() - a.getParameterCount());
        Method chosen = null;
        Object[] args = null;
        String problem = null;
        for (Method m : candidates) {
            try {
                args = arguments(m, rest);
                chosen = m;
                break;
            } catch (IllegalArgumentException e) {
                if (problem == null) {
                    problem = e.getMessage();
                }
            }
        }
        if (chosen == null) {
            out.println("?? " + name + Arrays.toString(candidates.get(0).getParameterTypes())
                    .replace('[', '(').replace(']', ')').replace("class java.lang.", "") + ": " + problem);
            return;
        }
        Object result;
        try {
            // Runs on the thread Robolectric uses as Android's main thread. Unity's CallStatic
            // runs on Unity's own thread, so code reached from here that touches views directly
            // can pass here and still throw on a device.
            result = chosen.invoke(null, args);
        } catch (InvocationTargetException e) {
            // On the device Unity gets this as an AndroidJavaException; the game goes on.
            unityException(e.getCause());
            return;
        }
        if (chosen.getReturnType() != void.class) {
            out.println("-> " + result);
        }
    }

    private static Object[] arguments(Method m, String rest) {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        String remaining = rest;
        for (int i = 0; i < types.length; i++) {
            if (i == types.length - 1 && types[i] == String.class) {
                args[i] = remaining;
                remaining = "";
                break;
            }
            if (remaining.isEmpty()) {
                throw new IllegalArgumentException("takes " + types.length + " argument(s)");
            }
            int sp = remaining.indexOf(' ');
            String token = sp < 0 ? remaining : remaining.substring(0, sp);
            remaining = sp < 0 ? "" : remaining.substring(sp + 1).strip();
            args[i] = convert(token, types[i]);
        }
        if (!remaining.isEmpty()) {
            throw new IllegalArgumentException("takes " + types.length + " argument(s)");
        }
        return args;
    }

    private static Object convert(String token, Class<?> type) {
        try {
            if (type == String.class) return token;
            if (type == int.class || type == Integer.class) return Integer.parseInt(token);
            if (type == short.class || type == Short.class) return Short.parseShort(token);
            if (type == long.class || type == Long.class) return Long.parseLong(token);
            if (type == byte.class || type == Byte.class) return Byte.parseByte(token);
            if (type == float.class || type == Float.class) return Float.parseFloat(token);
            if (type == double.class || type == Double.class) return Double.parseDouble(token);
            if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(token);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + token + "' is not a " + type.getSimpleName());
        }
        throw new IllegalArgumentException("cannot pass a " + type.getSimpleName() + " from a line");
    }

    private void unityException(Throwable t) {
        out.println("!! " + t);
        int shown = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            String c = e.getClassName();
            if (c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("sun.")
                    || c.startsWith("org.robolectric.") || c.startsWith("org.junit.") || c.startsWith("standin.")) {
                continue;
            }
            out.println("!!   at " + e);
            if (++shown == 8) {
                break;
            }
        }
        if (t.getCause() != null) {
            out.println("!! caused by " + t.getCause());
        }
    }

    // ---------------------------------------------------------------- device: screen and input

    private void screen() {
        Entry top = top();
        if (top == null) {
            out.println("== no activity: the app's task is empty");
        } else {
            out.println("== Activity " + top.activity.getClass().getName());
            View decor = top.activity.getWindow().peekDecorView();
            if (decor != null) {
                dump(decor, 1);
            }
        }
        for (View root : windows()) {
            out.println("== " + windowLabel(root));
            dump(root, 1);
        }
        PermissionAsk ask = pendingAsk();
        if (ask != null && ask.requester == top) {
            out.println("== Permission request from " + ask.requester.name() + ": "
                    + String.join(", ", ask.permissions) + " (grant / deny)");
        }
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean printed = worthPrinting(v);
        if (printed) {
            out.println("  ".repeat(depth) + describe(v));
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + (printed ? 1 : 0));
            }
        }
    }

    private static boolean worthPrinting(View v) {
        boolean text = v instanceof TextView && (length(((TextView) v).getText()) > 0
                || length(((TextView) v).getHint()) > 0);
        String id = idName(v);
        if (id != null) {
            return !(isFrameworkId(v.getId()) && v instanceof ViewGroup && !(v instanceof AdapterView));
        }
        return text || v.hasOnClickListeners() || v instanceof WebView;
    }

    private static String describe(View v) {
        StringBuilder b = new StringBuilder();
        String id = idName(v);
        b.append(id == null ? "-" : id).append(' ');
        String cls = v.getClass().getSimpleName();
        b.append(cls.isEmpty() ? v.getClass().getName() : cls);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText();
            if (length(text) > 0) {
                if (t.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    b.append(" \"").append("•".repeat(text.length())).append("\" (hidden)");
                } else {
                    b.append(" \"").append(oneLine(text)).append('"');
                }
            } else if (v instanceof EditText) {
                b.append(" \"\"");
            }
            if (length(text) == 0 && length(t.getHint()) > 0) {
                b.append(" hint=\"").append(oneLine(t.getHint())).append('"');
            }
        }
        if (v instanceof CompoundButton) {
            b.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof Spinner) {
            Object item = ((Spinner) v).getSelectedItem();
            b.append(" selected=\"").append(item == null ? "" : oneLine(String.valueOf(item))).append('"');
        }
        if (v instanceof WebView) {
            b.append(" url=").append(((WebView) v).getUrl());
        }
        if (v instanceof ImageView && v.hasOnClickListeners()) {
            b.append(" (image)");
        }
        if (!v.isEnabled()) {
            b.append(" (disabled)");
        }
        return b.toString();
    }

    private void type(String name, String text) {
        View v = find(name);
        if (!(v instanceof TextView)) {
            out.println(v == null ? "?? no view " + name + " on screen" : "?? " + name + " is not a text field");
            return;
        }
        if (!v.isEnabled()) {
            out.println("?? " + name + " is disabled");
            return;
        }
        // setText replaces the text in one step. Text listeners see a single change instead of one
        // per typed character, and no key events or input method reach the view as they would on a
        // device.
        v.requestFocus();
        ((TextView) v).setText(text);
        if (v instanceof EditText) {
            ((EditText) v).setSelection(((EditText) v).getText().length());
        }
    }

    private void tap(String name) {
        View v = find(name);
        if (v == null) {
            out.println("?? no view " + name + " on screen");
            return;
        }
        if (!v.isEnabled()) {
            out.println("?? " + name + " is disabled");
            return;
        }
        // A touch goes to the view, or up to the first ancestor that takes clicks; a row of a list
        // is an item click on the list.
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t.isClickable() || t.hasOnClickListeners()) {
                t.performClick();
                return;
            }
            if (t.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) t.getParent();
                int position = list.getPositionForView(t);
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(t, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        out.println("?? " + name + " takes no taps");
    }

    private void back() {
        List<View> windows = windows();
        View root;
        if (!windows.isEmpty()) {
            root = windows.get(windows.size() - 1);
        } else if (top() != null) {
            root = top().activity.getWindow().getDecorView();
        } else {
            out.println("?? nothing on screen");
            return;
        }
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        root.dispatchKeyEvent(down);
        root.dispatchKeyEvent(up);
    }

    private void answerPermission(boolean grant) {
        PermissionAsk ask = pendingAsk();
        if (ask == null) {
            out.println("?? no permission request is waiting");
            return;
        }
        asks.remove(ask);
        answer(ask, grant);
    }

    /** The request the player sees: the foreground activity's, else the latest one. */
    private PermissionAsk pendingAsk() {
        asks.removeIf(a -> a.requester == null || a.requester.state == State.DESTROYED);
        for (int i = asks.size() - 1; i >= 0; i--) {
            if (asks.get(i).requester == top()) {
                return asks.get(i);
            }
        }
        return asks.isEmpty() ? null : asks.get(asks.size() - 1);
    }

    /**
     * Activity.requestPermissions starts the system's permission screen for a result; here the
     * player's grant or deny is that screen's answer, delivered back as Android does.
     */
    private void permissionAsked(Intent intent, int requestCode) {
        String[] permissions = intent.getStringArrayExtra(PERMISSION_NAMES);
        if (permissions == null) {
            permissions = new String[0];
        }
        Entry requester = null;
        for (int i = stack.size() - 1; i >= 0 && requester == null; i--) {
            ShadowActivity.PermissionsRequest r = shadowOf(stack.get(i).activity).getLastRequestedPermission();
            if (r != null && !announced.contains(r) && Arrays.equals(r.requestedPermissions, permissions)) {
                announced.add(r);
                requester = stack.get(i);
            }
        }
        if (requester == null) {
            requester = top();
        }
        PermissionAsk ask = new PermissionAsk(requester, intent, permissions);
        boolean held = true;
        for (String p : permissions) {
            held &= app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            // Android answers a request for permissions already held without asking.
            answer(ask, true);
            return;
        }
        asks.add(ask);
        out.println("[permission] " + requester.name() + " asks for " + String.join(", ", permissions)
                + " (request " + requestCode + "; grant / deny)");
    }

    private void answer(PermissionAsk ask, boolean grant) {
        if (grant) {
            shadowOf(app).grantPermissions(ask.permissions);
        } else {
            // Android asks only about permissions not yet held, and a deny leaves granted ones
            // alone. Here the answer covers every permission in the request, so deny also revokes
            // any granted before, and all results are the same.
            shadowOf(app).denyPermissions(ask.permissions);
        }
        int[] results = new int[ask.permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PERMISSION_NAMES, ask.permissions).putExtra(PERMISSION_RESULTS, results);
        if (ask.requester != null && ask.requester.state != State.DESTROYED) {
            shadowOf(ask.requester.activity).receiveResult(ask.intent, Activity.RESULT_OK, data);
        }
    }

    // ---------------------------------------------------------------- windows and views

    /** Dialog and popup windows in front of the foreground activity, bottom to top. */
    private List<View> windows() {
        List<View> result = new ArrayList<>();
        Entry top = top();
        for (View root : rootViews()) {
            if (root.getVisibility() != View.VISIBLE || isActivityDecor(root)) {
                continue;
            }
            Dialog d = dialogOf(root);
            Activity owner = activityOf(d != null ? d.getContext() : root.getContext());
            if (owner != null && (top == null || owner != top.activity)) {
                continue;
            }
            result.add(root);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            synchronized (instance) {
                return new ArrayList<>((List<View>) views.get(instance));
            }
        } catch (ReflectiveOperationException e) {
            return Collections.emptyList();
        }
    }

    private boolean isActivityDecor(View root) {
        for (Activity a : known) {
            if (a.getWindow() != null && a.getWindow().peekDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    private static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        return null;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private String windowLabel(View root) {
        Dialog d = dialogOf(root);
        if (d != null) {
            String fragment = dialogFragment(d);
            String cls = d.getClass().getSimpleName().isEmpty() ? d.getClass().getName() : d.getClass().getSimpleName();
            return fragment != null ? "DialogFragment " + fragment + " (" + cls + ")" : "Dialog " + d.getClass().getName();
        }
        if (root.getClass().getName().endsWith("PopupDecorView")) {
            return "Popup";
        }
        return "Window " + root.getClass().getName();
    }

    private String dialogFragment(Dialog d) {
        Entry top = top();
        if (top == null) {
            return null;
        }
        if (top.activity instanceof FragmentActivity) {
            String found = dialogFragment(((FragmentActivity) top.activity).getSupportFragmentManager(), d);
            if (found != null) {
                return found;
            }
        }
        try {
            @SuppressWarnings("deprecation")
            List<android.app.Fragment> fragments = top.activity.getFragmentManager().getFragments();
            for (android.app.Fragment f : fragments) {
                if (f instanceof android.app.DialogFragment && ((android.app.DialogFragment) f).getDialog() == d) {
                    return f.getClass().getName();
                }
            }
        } catch (RuntimeException ignored) {
            // no framework fragments
        }
        return null;
    }

    private static String dialogFragment(FragmentManager fm, Dialog d) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment
                    && ((androidx.fragment.app.DialogFragment) f).getDialog() == d) {
                return f.getClass().getName();
            }
            if (f.isAdded()) {
                String inner = dialogFragment(f.getChildFragmentManager(), d);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** A visible view by id name (or, failing that, by its exact text): dialogs and popups first. */
    private View find(String name) {
        List<View> roots = new ArrayList<>(windows());
        Collections.reverse(roots);
        if (top() != null && top().activity.getWindow().peekDecorView() != null) {
            roots.add(top().activity.getWindow().peekDecorView());
        }
        for (View root : roots) {
            View v = findById(root, name);
            if (v != null) {
                return v;
            }
        }
        for (View root : roots) {
            View v = findByText(root, name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View findById(View v, String name) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        String id = idName(v);
        if (id != null && (id.equals(name) || ("android:" + id).equals(name))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findById(g.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).strip())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static boolean isFrameworkId(int id) {
        return (id >>> 24) == 0x01;
    }

    private static int length(CharSequence s) {
        return s == null ? 0 : s.length();
    }

    private static String oneLine(CharSequence s) {
        return s.toString().replace("\n", "\\n");
    }

    private static String firstText(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && length(((TextView) v).getText()) > 0) {
            return oneLine(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = firstText(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- activities

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Android's part of startActivity / startActivityForResult. */
    @SuppressWarnings("unchecked")
    private void startActivity(Entry caller, Intent intent, int requestCode) throws Exception {
        if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionAsked(intent, requestCode);
            return;
        }
        PackageManager pm = app.getPackageManager();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null) {
                cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        ActivityInfo info = null;
        if (cn != null) {
            try {
                info = pm.getActivityInfo(cn, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
                // not declared
            }
        }
        // Android's startActivity throws ActivityNotFoundException to the caller when nothing
        // resolves. Here the caller's start has already returned, so nothing is thrown, and a
        // caller waiting for a result gets RESULT_CANCELED instead.
        if (info == null) {
            out.println("[activity] nothing on this device handles " + intent.toUri(0));
            if (requestCode >= 0 && caller != null && caller.state != State.DESTROYED) {
                out.println("[activity] RESULT_CANCELED to " + caller.name() + " (request " + requestCode + ")");
                shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName(cn.getClassName(), false, Host.class.getClassLoader());
        // All activities share one stack. NEW_TASK and taskAffinity, which on Android can put an
        // activity in another task, count here only together with CLEAR_TASK, which empties the
        // stack.
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                retire(stack.remove(stack.size() - 1), false);
            }
        }
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // singleInstance is treated like singleTask. On Android a singleInstance activity sits
        // alone in its own task, and what it starts goes to another task, not on top of it.
        boolean reuse = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        Entry existing = null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity.getClass() == cls && !stack.get(i).activity.isFinishing()) {
                existing = stack.get(i);
                break;
            }
        }
        if (existing != null && (reuse || clearTop || (singleTop && existing == top()))) {
            while (top() != existing) {
                retire(stack.remove(stack.size() - 1), false);
            }
            if (reuse || singleTop) {
                if (existing.state == State.RESUMED) {
                    existing.controller.pause();
                    existing.state = State.PAUSED;
                }
                existing.controller.newIntent(intent);
                out.println("[activity] " + existing.name() + " gets the new intent");
                toFront(existing);
                return;
            }
            stack.remove(existing);
            retire(existing, false);
        }

        Entry prev = top();
        if (prev != null && prev.state == State.RESUMED) {
            prev.controller.windowFocusChanged(false);
            prev.controller.pause();
            prev.state = State.PAUSED;
        }
        Entry e = new Entry(Robolectric.buildActivity(cls, intent), caller, intent, requestCode);
        stack.add(e);
        known.add(e.activity);
        out.println("[activity] " + e.name() + " started" + (requestCode >= 0 ? " (request " + requestCode + ")" : ""));
        e.controller.create();
        if (!e.activity.isFinishing()) {
            e.controller.start();
            e.state = State.STARTED;
            e.controller.postCreate(null);
        }
        if (!e.activity.isFinishing()) {
            e.controller.resume();
            e.controller.visible();
            e.controller.windowFocusChanged(true);
            e.state = State.RESUMED;
        }
        if (prev != null && prev.state == State.PAUSED && !seeThrough(e.activity)) {
            prev.controller.stop();
            prev.state = State.STOPPED;
        }
    }

    private static boolean seeThrough(Activity a) {
        return themeFlag(a, android.R.attr.windowIsTranslucent) || themeFlag(a, android.R.attr.windowIsFloating);
    }

    private static boolean themeFlag(Activity a, int attr) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return t.getBoolean(0, false);
        } finally {
            t.recycle();
        }
    }

    private void toFront(Entry e) {
        if (e.state == State.STOPPED) {
            e.controller.restart();
            e.state = State.STARTED;
        }
        if (e.state == State.STARTED || e.state == State.PAUSED) {
            e.controller.resume();
            e.controller.windowFocusChanged(true);
            e.state = State.RESUMED;
        }
    }

    /** Takes an activity that is off the stack through the rest of its life; its result goes back. */
    private void retire(Entry e, boolean front) {
        if (e.state == State.RESUMED) {
            e.controller.windowFocusChanged(false);
            e.controller.pause();
            e.state = State.PAUSED;
        }
        int code = shadowOf(e.activity).getResultCode();
        if (e.requestCode >= 0 && e.caller != null && e.caller.state != State.DESTROYED) {
            out.println("[activity] " + e.name() + " finished, result " + resultName(code) + " to "
                    + e.caller.name() + " (request " + e.requestCode + ")");
            // On Android onActivityResult comes right before the caller's onResume, after its
            // onRestart and onStart. Here it can arrive while the caller is still stopped. When
            // the finished activity was not on top, the caller gets the result without being
            // brought to the front.
            shadowOf(e.caller.activity).receiveResult(e.intent, code, shadowOf(e.activity).getResultIntent());
        } else {
            out.println("[activity] " + e.name() + " finished");
        }
        Entry below = top();
        if (front && below != null && !below.activity.isFinishing()) {
            toFront(below);
            out.println("[activity] " + below.name() + " in front");
        }
        if (e.state == State.STARTED || e.state == State.PAUSED) {
            e.controller.stop();
            e.state = State.STOPPED;
        }
        e.controller.destroy();
        e.state = State.DESTROYED;
        if (front && stack.isEmpty()) {
            out.println("[activity] none left: the app's task is empty");
        }
    }

    private static String resultName(int code) {
        switch (code) {
            case Activity.RESULT_OK: return "RESULT_OK";
            case Activity.RESULT_CANCELED: return "RESULT_CANCELED";
            default: return String.valueOf(code);
        }
    }

    private boolean pumpActivities() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity(); // the same start, in the other list
            // The top entry is taken as the caller, so a result goes to whatever is on top when
            // the start is picked up. Android returns it to the activity that called
            // startActivityForResult, even when another activity is in front.
            startActivity(top(), started.intent, started.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.activity.isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                retire(e, wasTop);
                changed = true;
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- services

    @SuppressWarnings("unchecked")
    private boolean pumpServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound services here too; libraries bind theirs, so only the app's own
            // services (sources under src/main/java) are started here.
            ComponentName cn = intent.getComponent();
            if (cn == null || !ownClass(cn.getClassName())) {
                continue;
            }
            changed = true;
            try {
                app.getPackageManager().getServiceInfo(cn, 0);
                ServiceController<? extends Service> c = services.get(cn.getClassName());
                if (c == null) {
                    Class<? extends Service> cls = (Class<? extends Service>)
                            Class.forName(cn.getClassName(), false, Host.class.getClassLoader());
                    c = Robolectric.buildService(cls, intent).create();
                    services.put(cn.getClassName(), c);
                    out.println("[service] " + cls.getSimpleName() + " started");
                }
                int id = startIds.merge(cn.getClassName(), 1, Integer::sum);
                c.withIntent(intent).startCommand(0, id);
            } catch (PackageManager.NameNotFoundException e) {
                out.println("[service] " + cn.getClassName() + " is not in the manifest: not started");
            } catch (ClassNotFoundException e) {
                out.println("[service] " + cn.getClassName() + " not found");
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() != null) {
                changed |= stopService(intent.getComponent().getClassName());
            }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService s = Shadow.extract(services.get(name).get());
            if (s.isStoppedBySelf()) {
                changed |= stopService(name);
            }
        }
        return changed;
    }

    private static boolean ownClass(String name) {
        int inner = name.indexOf('$');
        String top = inner < 0 ? name : name.substring(0, inner);
        return new File("src/main/java/" + top.replace('.', '/') + ".java").isFile();
    }

    private boolean stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c == null) {
            return false;
        }
        c.destroy();
        out.println("[service] " + c.get().getClass().getSimpleName() + " stopped");
        return true;
    }

    // ---------------------------------------------------------------- running the device

    /** Runs what is due, keeps the clock in step with real time, and reports what appeared. */
    private boolean tick() throws Exception {
        long before = counter.count.get();
        boolean changed = false;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long now = System.nanoTime();
        // The clock catches up by at most one second per tick. If handling a line blocks longer
        // than that, timers fall behind real time, which on a running device they do not.
        long elapsed = Math.min(1000, Math.max(0, (now - lastTick) / 1_000_000));
        lastTick = now;
        if (!main.isIdle()) {
            changed = true;
            main.idle();
        }
        if (elapsed > 0) {
            main.idleFor(Duration.ofMillis(elapsed));
        }
        changed |= reportToasts();
        changed |= pumpActivities();
        changed |= pumpServices();
        changed |= report();
        return changed || counter.count.get() != before;
    }

    private void settle() throws Exception {
        long start = System.currentTimeMillis();
        long lastChange = start;
        while (true) {
            if (tick()) {
                lastChange = System.currentTimeMillis();
            }
            long t = System.currentTimeMillis();
            if ((t - lastChange >= QUIET_MS && !backgroundBusy()) || t - start >= MAX_SETTLE_MS) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private static boolean backgroundBusy() {
        List<Executor> executors = new ArrayList<>();
        executors.add(AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            Class<?> c = Class.forName("app.tasks.TaskExecutor", true, Host.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && Executor.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    executors.add((Executor) f.get(null));
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // no app executors
        }
        for (Executor e : executors) {
            if (e instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor p = (ThreadPoolExecutor) e;
                if (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean reportToasts() {
        boolean changed = false;
        List<Toast> toasts = shadowOf(app).getShownToasts();
        while (toastsSeen < toasts.size()) {
            out.println("[toast] " + toastText(toasts.get(toastsSeen++)));
            changed = true;
        }
        return changed;
    }

    /** Prints toasts, croutons and new dialogs and popups. */
    private boolean report() {
        boolean changed = reportToasts();
        for (Object crouton : croutons()) {
            if (announced.add(crouton)) {
                out.println("[crouton] " + croutonText(crouton));
                changed = true;
            }
        }
        for (View root : windows()) {
            if (announced.add(root)) {
                String text = firstText(root);
                out.println("[window] " + windowLabel(root) + (text == null ? "" : ": \"" + text + "\""));
                changed = true;
            }
        }
        return changed;
    }

    private static String toastText(Toast t) {
        try {
            Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            Object text = f.get(Shadow.extract(t));
            if (text != null) {
                return oneLine(text.toString());
            }
        } catch (ReflectiveOperationException ignored) {
            // fall back to the view
        }
        View v = t.getView();
        String text = v == null ? null : firstText(v);
        return text == null ? "" : text;
    }

    /** Croutons attached to a window now (Crouton's Manager keeps them in a queue). */
    private static Collection<Object> croutons() {
        try {
            Class<?> manager = Class.forName("de.keyboardsurfer.android.widget.crouton.Manager", false,
                    Host.class.getClassLoader());
            Field instance = manager.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            Object m = instance.get(null);
            if (m == null) {
                return Collections.emptyList();
            }
            Field queue = manager.getDeclaredField("croutonQueue");
            queue.setAccessible(true);
            List<Object> showing = new ArrayList<>();
            for (Object c : new ArrayList<>((Collection<?>) queue.get(m))) {
                Method isShowing = c.getClass().getDeclaredMethod("isShowing");
                isShowing.setAccessible(true);
                if ((Boolean) isShowing.invoke(c)) {
                    showing.add(c);
                }
            }
            return showing;
        } catch (ReflectiveOperationException | LinkageError e) {
            return Collections.emptyList();
        }
    }

    private static String croutonText(Object crouton) {
        try {
            Method getText = crouton.getClass().getDeclaredMethod("getText");
            getText.setAccessible(true);
            Object text = getText.invoke(crouton);
            return text == null ? "" : oneLine(text.toString());
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /** End of input: let delayed work run out, then the player removes the app from recents. */
    private void finish() throws Exception {
        long start = System.currentTimeMillis();
        long lastChange = start;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() - start < 3000) {
            if (tick()) {
                lastChange = System.currentTimeMillis();
            }
            Duration next = main.getNextScheduledTaskTime();
            // Work scheduled 2.5 seconds or more ahead does not hold up the end, so it never runs
            // before the process exits.
            boolean soon = !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < 2500;
            if (System.currentTimeMillis() - lastChange >= QUIET_MS && !backgroundBusy() && !soon) {
                break;
            }
            Thread.sleep(20);
        }
        if (!services.isEmpty()) {
            out.println("[device] the player removes the app from recents");
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                // Every running service gets onTaskRemoved and keeps running until exit. On
                // Android a service declared with stopWithTask is stopped instead of getting this
                // call.
                c.get().onTaskRemoved(launchIntent);
            }
            settle();
        }
        out.flush();
        System.exit(0);
    }

    private void fatal(Throwable t) {
        // On the device an exception on the main thread ends the process.
        out.println("FATAL EXCEPTION: main");
        t.printStackTrace(out);
        out.flush();
        System.exit(1);
    }
}
