package com.alvevel.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.BluetoothUtils;
import com.alvevel.bluetoothlock.R;
import com.alvevel.bluetoothlock.Welcome;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.standin.FakeLock;
import com.alvevel.standin.LockFrames;
import com.alvevel.standin.VendorServer;
import com.alvevel.tools.ActivityUtil;
import com.alvevel.tools.FileUtils;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.clj.fastble.BleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone does it: the stand-in server runs, Bluetooth LE and location are on and
 * granted, the app starts at its launcher activity and every activity it starts is created in turn;
 * finished ones hand their result back to the one that asked for it.
 */
public class App {
    public final VendorServer server = VendorServer.get();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> starts = new ArrayList<>();
    /** Robolectric lists each start twice (the activity's and the application's list): open it once. */
    private static Application lastRun;
    private final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    public App() {
        server.install();
        BleManager.getInstance().destroy();
        // a new process: the singletons of an earlier run, with their preferences, scans and activities, are gone
        forget(FileUtils.class, "instance");
        forget(BleManager.class, "instance");
        forget(BluetoothUtils.class, "instance");
        forget(ActivityUtil.class, "instance");
        forget(ProgressBarTextDialog.class, "pd");
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate(); // the new process reads what is stored now
        if (app != lastRun) { // a new test: the server tells the installed version
            lastRun = app;
            try {
                PackageInfo p = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                server.setAppInfo(p.versionCode, 0, p.versionName, "");
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static void forget(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a phone account on the server through the app's own web calls. */
    public App account(String phone, String pass, String name) {
        return account(0, phone, pass, name);
    }

    /** Registers an account (login type 0 phone, 1 e-mail) through the app's own web calls. */
    public App account(int type, String account, String pass, String name) {
        Integer country = type == 0 ? 86 : null;
        call(cb -> Webinterface.getInstance().requestsms(account, "en", type, country, cb));
        String verify = call(cb -> Webinterface.getInstance().registerverifysms(account, server.lastSms(account), type, country, cb));
        String verifyId = JSONObject.parseObject(JSONObject.parseObject(verify).getString("content")).getString("verifyId");
        call(cb -> Webinterface.getInstance().registeruser(account, pass, type, country, name, verifyId, cb));
        return this;
    }

    /** The app was started before: the first start's gesture offer was seen. */
    public App startedBefore() {
        FileUtils.getInstance().setBool("isAppInit", true);
        return this;
    }

    /** Stores the credentials a phone login leaves, so the next start logs in by itself. */
    public App remembered(String phone, String pass) {
        FileUtils.getInstance().setIntData("mode", 0);
        FileUtils.getInstance().setIntData("countrycode", 86);
        FileUtils.getInstance().setInfo("mobile", phone);
        FileUtils.getInstance().setInfo("mobilepass", pass);
        return this;
    }

    /** A lock in range, bound to the account on the lock and on the server, as binding it leaves both. */
    public FakeLock boundLock(String phone, String pass, String mac, int protocol, String name) {
        FakeLock lock = FakeLock.inRange(mac, protocol);
        String login = call(cb -> Webinterface.getInstance().mobilelogin(phone, pass, 0, 86, "en", cb));
        String userid = JSONObject.parseObject(JSONObject.parseObject(login).getString("content")).getString("userid");
        String devicekey = null, encrypt = null;
        if (protocol == 1) {
            encrypt = "01";
            server.registerNewProtocolLock(mac, "01", encrypt);
            String key = "0123456789ABCDEF0123456789ABCDEF";
            lock.bind(key);
            devicekey = LockFrames.storedKey(mac.replace(":", ""), key);
        } else {
            lock.bind(null);
        }
        String e = encrypt, k = devicekey;
        call(cb -> Webinterface.getInstance().adddevice(userid, pass, mac, e, k, name, 1, 0, 0, 0, protocol, "v1.0",
                protocol == 1 ? "1234567" : null, null, null, cb));
        return lock;
    }

    /** One web call of the app, waited for; returns the reply text. */
    public static String call(Consumer<Webinterface.Webcallback> request) {
        CompletableFuture<String> reply = new CompletableFuture<>();
        request.accept((result, flag, status) -> reply.complete(result));
        try {
            return reply.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity and follows the app until it rests. */
    public App launch() {
        open(new Intent(RuntimeEnvironment.getApplication(), Welcome.class));
        return settle(2600); // Welcome leaves by a 2 s timer
    }

    /** Opens an activity as the app would start it. */
    public App open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            for (int k = 0; clearTask && k < stack.size(); k++) stack.get(k).get().finish();
            for (int k = 0; !clearTask && mode == ActivityInfo.LAUNCH_SINGLE_TASK && k < stack.size(); k++) {
                if (stack.get(k).get().getClass() == cls) { // singleTask: the one there gets the intent, those above it go
                    for (int j = k + 1; j < stack.size(); j++) stack.get(j).get().finish();
                    stack.get(k).newIntent(intent);
                    return this;
                }
            }
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            starts.add(intent);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Runs the main looper, starts what was started and drops what finished, until nothing moves for a while. */
    public App settle() {
        return settle(400);
    }

    public App settle(long quietMs) {
        long quiet = 0;
        for (int i = 0; i < 3000 && quiet < quietMs; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            for (int k = stack.size() - 1; k >= 0 && !moved; k--) {
                ShadowActivity.IntentForResult next = shadowOf(stack.get(k).get()).getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null && seen.add(next.intent)) {
                    open(next.intent);
                    moved = true;
                }
            }
            Application application = RuntimeEnvironment.getApplication();
            Intent global = shadowOf(application).getNextStartedActivity();
            if (global != null && global.getComponent() != null
                    && global.getComponent().getPackageName().equals(application.getPackageName()) && seen.add(global)) {
                open(global);
                moved = true;
            }
            for (int k = stack.size() - 1; k >= 0; k--) {
                Activity a = stack.get(k).get();
                if (a.isFinishing() || a.isDestroyed()) {
                    ActivityController<? extends Activity> c = stack.remove(k);
                    Intent asked = starts.remove(k);
                    if (k > 0 && k - 1 < stack.size()) {
                        shadowOf(stack.get(k - 1).get()).receiveResult(asked, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    }
                    if (!a.isDestroyed()) c.pause().stop().destroy();
                    if (k == stack.size() && k > 0 && !top().isFinishing()) stack.get(k - 1).restart().resume();
                    moved = true;
                    break;
                }
            }
            if (moved) {
                quiet = 0;
            } else {
                sleep(10);
                quiet = webBusy() ? 0 : quiet + 10;
            }
        }
        return this;
    }

    /** A web call of the app is under way: its reply is still to come. */
    private static boolean webBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith(Webinterface.class.getName() + "$")) return true;
        }
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The window a person looks at: the newest showing dialog, else the top activity. */
    public View screen() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    public View view(int id) {
        View v = screen().findViewById(id);
        return v != null ? v : top().findViewById(id);
    }

    public App click(int id) {
        return click(view(id));
    }

    public App click(View v) {
        v.performClick();
        return settle();
    }

    /** Row of a list as its adapter shows it. */
    public View row(int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    public App back() {
        top().onBackPressed();
        return settle();
    }

    /** The top screen is made anew from its saved state, as turning the phone does. */
    public App recreate() {
        stack.get(stack.size() - 1).recreate();
        return settle(1000);
    }

    /** An item of the screen's toolbar menu. */
    public App menu(int itemId) {
        ((Toolbar) view(R.id.title_toolbar)).getMenu().performIdentifierAction(itemId, 0);
        return settle();
    }

    /** Opens a date picker from a row, turns its year wheel (the one starting at minYear) and confirms. */
    public App pickYear(int rowId, int minYear, int year) {
        click(rowId);
        ViewGroup root = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup wheels = (ViewGroup) root.getChildAt(1);
        for (int i = 0; i < wheels.getChildCount(); i++) {
            NumberPicker wheel = (NumberPicker) wheels.getChildAt(i);
            if (wheel.getDisplayedValues()[0].equals(String.valueOf(minYear))) wheel.setValue(year - minYear);
        }
        return click(((ViewGroup) root.getChildAt(0)).getChildAt(1));
    }

    /** A tab of the lock screen. */
    public App tab(int tab) {
        ((BottomNavigationBar) view(R.id.device_main_bottom_navigation)).selectTab(tab);
        return settle();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public App type(int id, String text) {
        ((EditText) view(id)).setText(text);
        return this;
    }

    /** The texts shown on the screen, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(screen(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the screen into a PNG file. */
    public void png(File file) throws Exception {
        View root = screen();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
