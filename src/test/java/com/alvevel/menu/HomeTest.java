/*
 * Exercises the lock list home screen and the screens reached from its drawer on Robolectric. It
 * covers server-side locks and shares with their status, battery and order, the search filter,
 * pull-to-refresh, the Bluetooth prompt, the back-twice exit, update prompts, the about pages,
 * nickname and password changes, sign-out and the gesture lock. Server state is built through the
 * app's own web calls (uid, lock, share), and screens are driven through the App in the app field,
 * which home() and relaunch() replace. relaunch() builds a new App, as a new process would, so
 * only stored preferences and the server carry across it.
 */
package com.alvevel.menu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetoothlock.LoginActivity;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.DeviceActivity;
import com.alvevel.device.DeviceinfoActivity;
import com.alvevel.menu.data.DeviceData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.standin.VendorServer;
import com.alvevel.start.App;
import com.alvevel.tools.FileUtils;
import com.alvevel.user.ChangePass;
import com.alvevel.user.GestureCheck;
import com.alvevel.user.GestureDraw;
import com.alvevel.user.GesureSetting;
import com.alvevel.user.UserInformation;
import com.alvevel.viewtools.WebviewActivity;
import com.github.ihsg.patternlocker.PatternLockerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.alvevel.start.App.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String PASS = "pass1";
    private App app;

    /**
     * The tall screen qualifier keeps every listed lock laid out, which row() needs since it only
     * searches the list's current children.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void lockListShowsTheServersLocks() {
        String me = "13988000001", other = "13988000002";
        home(me);
        assertEquals(View.VISIBLE, app.view(R.id.menu_readd).getVisibility());
        assertEquals(View.GONE, app.view(R.id.menu_listview).getVisibility());
        // Locks added on the server after launch show only once pull() reloads the list; a null
        // battery skips the battery update and shows as 0%.
        String uid = uid(me);
        lock(uid, "AA:00:00:00:01:01", "banana", (short) 80);
        lock(uid, "AA:00:00:00:01:02", "中门", (short) 10);
        lock(uid, "AA:00:00:00:01:03", "Apple", null);
        // A second account owns two locks shared to this one, one whose window has not yet begun
        // and one whose window has ended.
        app.account(other, PASS, "Other");
        String owner = uid(other);
        lock(owner, "AA:00:00:00:01:04", "Garage", (short) 50);
        lock(owner, "AA:00:00:00:01:05", "Office", (short) 30);
        share(owner, me, "AA:00:00:00:01:04", 1, 2);
        share(owner, me, "AA:00:00:00:01:05", -2, -1);
        pull();
        List<String> rows = app.texts();
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Apple", "0%", "banana", "80%", "Garage", "50%",
                str(R.string.not_effect), "Office", "30%", str(R.string.expired), "中门", "10%")));
        // Plain ordinal sorting would put Garage and Office ahead of banana; the list keeps Apple,
        // banana, Garage, Office, then the name in Chinese script.
        assertOrder(rows, "Apple", "banana", "Garage", "Office", "中门");
        assertEquals(R.mipmap.power3, battery("banana"));
        assertEquals(R.mipmap.power0, battery("中门"));

        // Of the five names only banana contains an, so the filter leaves one row; clearing it
        // brings back all five.
        app.type(R.id.scan_edit_list, "an").settle();
        assertEquals(1, list().getAdapter().getCount());
        app.type(R.id.scan_edit_list, "").settle();
        assertEquals(5, list().getAdapter().getCount());

        // A lock whose share is not yet in effect or has expired only shows a toast and stays on
        // the menu; an own lock opens DeviceActivity.
        tapLock("Garage");
        assertEquals(str(R.string.toast_not_effect_tips), ShadowToast.getTextOfLatestToast());
        tapLock("Office");
        assertEquals(str(R.string.toast_expired_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class, app.top().getClass());
        tapLock("Apple");
        assertEquals(DeviceActivity.class, app.top().getClass());
        app.back();
        lock(owner, "AA:00:00:00:01:06", "Shed", (short) 20); // shared with dates alone: no window to check
        App.call(cb -> Webinterface.getInstance().sharedevice(owner, me, "AA:00:00:00:01:06", 0, 0, "2026-01-01", "2099-01-01", cb));
        pull();
        tapLock("Shed");
        assertEquals(DeviceActivity.class, app.top().getClass());
        app.back();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.type(R.id.scan_edit_list, "an").settle(); // the lock asked for is the one of the filtered list
        Activity menu = app.top();
        row("banana").findViewById(R.id.device_item_card_view).performClick();
        // peek leaves the request queued, and settle skips it because the intent names an action
        // but no component. The test therefore delivers the result itself after turning the
        // adapter on.
        Intent ask = shadowOf(menu).peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        app.settle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(menu).receiveResult(ask, Activity.RESULT_OK, null);
        app.settle();
        assertEquals(DeviceActivity.class, app.top().getClass());
        // The opened screen carries banana's DeviceData, so the tap made before the Bluetooth
        // prompt referred to the filtered row.
        assertEquals("banana", ((DeviceData) app.top().getIntent().getSerializableExtra("devicedata")).getDevicename());
    }

    @Test
    public void drawerEntriesAndBackTwice() {
        home("13988000003");
        drawer(R.id.menu_nav_about);
        assertEquals(Aboutus.class, app.top().getClass());
        app.back();
        drawer(R.id.menu_nav_userinform);
        assertEquals(UserInformation.class, app.top().getClass());
        app.back();
        drawer(R.id.menu_nav_general_set);
        assertEquals(GeneralSetting.class, app.top().getClass());
        app.back();
        drawer(R.id.menu_nav_langauage);
        assertEquals("com.alvevel.bluetoothlock.LanguageSetting", app.top().getClass().getName());
        app.back();
        Activity menu = app.top();
        // The first back press only warns with a toast; the second finishes the menu and kills the
        // process.
        key(menu);
        assertEquals(str(R.string.toast_system_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        key(menu);
        assertTrue(menu.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void updatePromptsFromTheServer() {
        // Server app info set after new App() but before launch survives, since the constructor
        // writes the installed version only on the first App of each test.
        App fresh = new App();
        fresh.server.setAppInfo(3, 2, "3.0", "Fixes");
        home(fresh, "13988000004");
        assertTrue(app.texts().contains(str(R.string.dialog_update_ver_tip)));
        // With a second value of 2 the update dialog can't be cancelled, and confirming it leaves
        // no live activity. With 0, below, it shows the notes with a cancel button, and after
        // cancelling the next start no longer shows them.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        app.click(R.id.dialog_textsure_btsure);
        assertTrue(app.top() == null || app.top().isFinishing());

        VendorServer.get().setAppInfo(3, 0, "3.0", "Fixes");
        relaunch();
        assertTrue(app.texts().toString(), app.texts().contains("Fixes"));
        app.click(R.id.dialog_textone_btcancel);
        relaunch();
        assertFalse(app.texts().contains("Fixes"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void aboutChecksForUpdatesAndShowsPages() {
        App fresh = new App();
        FileUtils.getInstance().setBool("agreeProtocol", true); // agreed at an earlier start
        home(fresh, "13988000005");
        drawer(R.id.menu_nav_about);
        // The installed version is 1.0 and the server reports that same version, so checking gives
        // the toast_new_ver toast; a status override of 5 shows GetError's text for it.
        assertEquals("1.0", ((TextView) app.view(R.id.menu_about_vernum)).getText().toString());
        app.click(R.id.menu_about_rever);
        assertEquals(str(R.string.toast_new_ver), ShadowToast.getTextOfLatestToast());
        VendorServer.get().setStatusOverride(5);
        app.click(R.id.menu_about_rever);
        assertEquals(com.alvevel.bluetooth.common.GetError.showErr(5), ShadowToast.getTextOfLatestToast());
        VendorServer.get().setAppInfo(2, 0, "2.0", "News");
        app.click(R.id.menu_about_rever);
        assertTrue(app.texts().contains("News"));
        app.click(R.id.dialog_textone_btcancel);
        // Under the zh qualifier the about row loads aboutus_zh.html; each row opens
        // WebviewActivity, whose last loaded URL must end in the matching page.
        String[] pages = {"aboutus_zh.html", "protocol.html", "xieyi.html"};
        int[] rows = {R.id.menu_about_reus, R.id.menu_about_user_privacy, R.id.menu_about_user_protocol};
        for (int i = 0; i < rows.length; i++) {
            app.click(rows[i]);
            assertEquals(WebviewActivity.class, app.top().getClass());
            assertTrue(shadowOf((WebView) app.view(R.id.webview)).getLastLoadedUrl().endsWith(pages[i]));
            app.back();
        }
    }

    @Test
    public void userInformationNicknameAndPassword() {
        String me = "13988000006";
        home(me);
        drawer(R.id.menu_nav_userinform);
        // The user screen shows the phone with its +86 country code; the nickname is edited on
        // DeviceinfoActivity and confirmed from its toolbar.
        assertTrue(app.texts().toString(), app.texts().contains("+86 " + me));
        app.click(R.id.navigation_layout);
        assertEquals(DeviceinfoActivity.class, app.top().getClass());
        app.type(R.id.device_set_info_textinfo, "Neo");
        app.menu(R.id.item_confirm);
        assertEquals(UserInformation.class, app.top().getClass());
        assertEquals("Neo", ((TextView) app.view(R.id.navigation_nickname)).getText().toString());
        app.back();
        relaunch(); // the server keeps the name: the next start shows it in the drawer
        assertEquals("Neo", nickname());

        drawer(R.id.menu_nav_userinform);
        app.click(R.id.user_inform_rechangepass);
        assertEquals(ChangePass.class, app.top().getClass());
        // A wrong old password is refused with a toast and the screen stays. After only the old
        // field is corrected, confirming and accepting the dialog leads to LoginActivity, where
        // the new password logs in.
        app.type(R.id.user_change_oldpwd, "wrong").type(R.id.user_change_newpwd, "pass2").type(R.id.user_change_confirmpwd, "pass2");
        app.menu(R.id.item_confirm);
        assertEquals(str(R.string.toast_pass_verify_error), ShadowToast.getTextOfLatestToast());
        app.type(R.id.user_change_oldpwd, PASS);
        app.menu(R.id.item_confirm);
        app.click(R.id.dialog_textsure_btsure);
        assertEquals(LoginActivity.class, app.top().getClass());
        app.type(R.id.login_edit_phone, me).type(R.id.login_edit_passwrod, "pass2").click(R.id.login_btn);
        assertEquals(MenuActivity.class, app.top().getClass());

        drawer(R.id.menu_nav_userinform);
        app.click(R.id.user_inform_resignout).click(R.id.dialog_textone_btsure);
        assertEquals(LoginActivity.class, app.top().getClass());
        // Signing out clears the stored password that remembered() put there.
        assertEquals("", FileUtils.getInstance().getInfo("mobilepass"));
    }

    @Test
    public void generalSettingsAndGestures() {
        home("13988000007");
        drawer(R.id.menu_nav_general_set);
        app.click(R.id.menu_general_switch);
        assertTrue(FileUtils.getInstance().getBool("isDeviceVibrate"));
        app.click(R.id.menu_general_regusture);
        app.click(R.id.gesure_setting_switch).click(R.id.dialog_textsure_btsure);
        assertEquals(GestureDraw.class, app.top().getClass());
        // A three-cell pattern is refused with the at-least-four message; a four-cell one must be
        // drawn twice, and the setting screen then shows the modify row.
        draw(0, 1, 2);
        assertTrue(app.texts().contains(String.format(str(R.string.draw_atleast_four), 4)));
        draw(0, 1, 2, 5);
        draw(0, 1, 2, 5);
        app.click(R.id.dialog_textsure_btsure);
        assertEquals(GesureSetting.class, app.top().getClass());
        assertEquals(View.VISIBLE, app.view(R.id.gesure_setting_relayoutmodify).getVisibility());

        relaunch();
        assertEquals(GestureCheck.class, app.top().getClass());
        draw(0, 1, 2, 5);
        assertEquals(MenuActivity.class, app.top().getClass());

        drawer(R.id.menu_nav_general_set);
        assertTrue(((CompoundButton) app.view(R.id.menu_general_switch)).isChecked());
        // Changing the gesture first asks for the old pattern, then the new one twice; it is
        // stored in the order drawn, as [6, 4, 2, 1].
        app.click(R.id.menu_general_regusture).click(R.id.gesure_setting_remodify);
        draw(0, 1, 2, 5); // the old one first
        assertEquals(GestureDraw.class, app.top().getClass());
        draw(6, 4, 2, 1);
        draw(6, 4, 2, 1);
        app.click(R.id.dialog_textsure_btsure);
        assertEquals("[6, 4, 2, 1]", FileUtils.getInstance().getInfo("gesture_pwd_key"));

        app.click(R.id.gesure_setting_switch); // off, after a check
        assertEquals(GestureCheck.class, app.top().getClass());
        draw(6, 4, 2, 1);
        assertEquals(View.GONE, app.view(R.id.gesure_setting_relayoutmodify).getVisibility());
        assertFalse(FileUtils.getInstance().getBool("isGestrueOpen"));
    }

    @Test
    public void forgottenOrWrongGestures() {
        App fresh = new App().startedBefore(); // a gesture set at an earlier start
        FileUtils.getInstance().setBool("isGestrueOpen", true);
        FileUtils.getInstance().setInfo("gesture_pwd_key", "[0, 3, 6, 7]");
        home(fresh, "13988000008");
        assertEquals(GestureCheck.class, app.top().getClass());
        // Forgot leads to a password prompt: a wrong password gives the verify-error toast, and
        // the account password opens GestureDraw for a new pattern.
        app.click(R.id.gesture_check_forget).click(R.id.gesure_setting_reforget);
        app.type(R.id.dialog_editext_edittext, "nope").click(R.id.dialog_editext_btsure);
        assertEquals(str(R.string.toast_pass_verify_error), ShadowToast.getTextOfLatestToast());
        app.type(R.id.dialog_editext_edittext, PASS).click(R.id.dialog_editext_btsure);
        assertEquals(GestureDraw.class, app.top().getClass());
        draw(2, 4, 6, 8);
        draw(2, 4, 6, 8);
        app.click(R.id.dialog_textsure_btsure);
        assertEquals("[2, 4, 6, 8]", FileUtils.getInstance().getInfo("gesture_pwd_key"));

        relaunch();
        // Each wrong pattern shows the tries left, 4 after the first and 1 after the fourth; the
        // fifth wrong one logs out with a toast and clears the stored password.
        for (int i = 4; i > 0; i--) {
            draw(0, 3, 6, 7);
            assertTrue(app.texts().contains(String.format(str(R.string.pass_input_change), i)));
        }
        draw(0, 1, 2); // too short: no try used
        draw(0, 3, 6, 7);
        assertEquals(str(R.string.toast_verify_faile_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, app.top().getClass());
        assertEquals("", FileUtils.getInstance().getInfo("mobilepass"));
    }

    // --- helpers

    private void home(String phone) {
        home(new App(), phone);
    }

    /**
     * Takes an already built App, so a test can set server info or preferences after its
     * constructor has reset the singletons but before launch; this path does not mark the app as
     * started before.
     */
    private void home(App fresh, String phone) {
        app = fresh.account(phone, PASS, "Me").remembered(phone, PASS).launch();
        if (app.top() instanceof GestureDraw) app.back(); // the first start offers to set a gesture
    }

    private void relaunch() {
        // A new App clears the singletons and reruns onCreate, so login comes from the credentials
        // stored earlier, not from home().
        app = new App().launch();
    }

    private void key(Activity a) {
        // Sends the back key to the given activity instead of calling onBackPressed through
        // App.back(); only a key-down event is sent.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.settle();
    }

    private void drawer(int id) {
        ((NavigationView) app.view(R.id.menu_navigation_view)).getMenu().performIdentifierAction(id, 0);
        app.settle();
    }

    /** Pulls the list down; Robolectric draws no frames, so the spinner's end (which calls the listener) is played here. */
    private void pull() {
        SwipeRefreshLayout v = (SwipeRefreshLayout) app.view(R.id.menu_swipe_refresh);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        // One down, moves from y 5 to 365 in 40 px steps and an up at 400, all with the same time,
        // drag far enough that refreshing starts, which is asserted next.
        for (int y = 5; y < 400; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(v.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) app.top()).onRefresh();
        app.settle();
        assertFalse(v.isRefreshing());
    }

    private ListView list() {
        return (ListView) app.view(R.id.menu_listview);
    }

    private View row(String name) {
        ListView l = list();
        // Only laid-out children are searched, so rows off screen are not found; the
        // AssertionError names the missing lock.
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.dev_item_devname);
            if (name.equals(t.getText().toString())) return l.getChildAt(i);
        }
        throw new AssertionError(name);
    }

    private void tapLock(String name) {
        row(name).findViewById(R.id.device_item_card_view).performClick();
        app.settle();
    }

    /** Draws through the cells of the pattern view on the screen, as a finger would. */
    private void draw(int... cells) {
        View v = find(app.top().getWindow().getDecorView());
        // A cell is a third of the view's shorter side and the grid is centred. For example, a 300
        // by 600 view gives 100 px cells and a 150 px top margin, so cell 5 (column 2, row 1) is
        // touched at x 250, y 300.
        float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (v.getWidth() - 3 * cell) / 2 + (cells[i] % 3 + 0.5f) * cell, y = (v.getHeight() - 3 * cell) / 2 + (cells[i] / 3 + 0.5f) * cell;
            // The first cell is the down event and the rest are moves; an up at the last point
            // ends the pattern.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        app.settle();
    }

    private static View find(View v) {
        if (v instanceof PatternLockerView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    private int battery(String name) {
        // The row's battery icon, as the mipmap resource it was created from.
        return shadowOf(((ImageView) row(name).findViewById(R.id.dev_item_battery_img)).getDrawable()).getCreatedFromResId();
    }

    private String nickname() {
        return ((TextView) ((NavigationView) app.view(R.id.menu_navigation_view)).getHeaderView(0).findViewById(R.id.navigation_nickname)).getText().toString();
    }

    private static void assertOrder(List<String> texts, String... names) {
        // Each name must occur after the one before; a missing name has index -1, which never
        // exceeds last, so it fails too.
        int last = -1;
        for (String n : names) {
            int i = texts.indexOf(n);
            assertTrue(n + " in " + texts, i > last);
            last = i;
        }
    }

    private static String uid(String phone) {
        String r = App.call(cb -> Webinterface.getInstance().mobilelogin(phone, PASS, 0, 86, "en", cb));
        return JSONObject.parseObject(JSONObject.parseObject(r).getString("content")).getString("userid");
    }

    private static void lock(String uid, String mac, String name, Short battery) {
        App.call(cb -> Webinterface.getInstance().adddevice(uid, PASS, mac, "0", "00112233445566778899AABBCCDDEEFF", name, 0, 0, 0, 0, 1, "1.0", "", "", "", cb));
        // Every lock gets the same fixed key and version; the battery update is skipped for null.
        if (battery != null) App.call(cb -> Webinterface.getInstance().updatedeviceinfo(uid, mac, battery, (short) 1, 0, cb));
    }

    private static void share(String owner, String to, String mac, int fromDays, int toDays) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A day is 86,400,000 ms, and the window runs from now plus fromDays to now plus toDays,
        // so (1, 2) opens tomorrow and (-2, -1) ended yesterday.
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        App.call(cb -> Webinterface.getInstance().sharedevice(owner, to, mac, 0, 0,
                f.format(new Date(now + fromDays * day)), f.format(new Date(now + toDays * day)), cb));
    }
}
