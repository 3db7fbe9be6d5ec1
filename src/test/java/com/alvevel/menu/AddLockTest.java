/*
 * Drives the app's add-lock flow end to end on Robolectric through the App helper. home()
 * registers an account and launches into the logged-in lock list, and the add screens are tapped
 * through to the scan list. pick() then taps a lock and names it, and until() follows the app
 * until an expected state appears. Results are checked on screen and on the server, where
 * devices() logs in again and reads the account's stored locks. Every test must call home() first,
 * since all helpers read the app field it sets.
 */
package com.alvevel.menu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetoothlock.R;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.standin.FakeLock;
import com.alvevel.standin.LockFrames;
import com.alvevel.start.App;
import com.clj.fastble.BleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static com.alvevel.start.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddLockTest {
    private static final String PASS = "pass1";
    private App app;

    @Test
    public void bindsANewProtocolLockFromTheAddButton() {
        String phone = "13955000001";
        home(phone);
        FakeLock lock = FakeLock.inRange("A4:C1:38:00:00:01", 1);
        // A second lock, bound before the scan, checks that the list leaves its bound label empty
        // while the new lock reads Ready to bind.
        FakeLock.inRange("A4:C1:38:00:00:02", 0).bind(null);
        app.server.registerNewProtocolLock(lock.mac, "02", "01");
        app.click(R.id.menu_btn_add);
        app.click(R.id.add_device_tips_next);
        app.click(R.id.device_add_btn);
        assertEquals("Ready to bind", text(row(lock.mac), R.id.blue_scan_item_binded));
        assertEquals("", text(row("A4:C1:38:00:00:02"), R.id.blue_scan_item_binded));
        // The search button's label alternates with each tap, from Search again back to Stop
        // search, so the scan is stopped and restarted before a lock is picked.
        app.click(R.id.device_add_scan_btsearch);
        assertEquals("Search again", ((TextView) app.view(R.id.device_add_scan_btsearch)).getText().toString());
        app.click(R.id.device_add_scan_btsearch);
        assertEquals("Stop search", ((TextView) app.view(R.id.device_add_scan_btsearch)).getText().toString());
        pick(lock.mac, "Front door");
        until(() -> app.top() instanceof MenuActivity && ((ListView) app.view(R.id.menu_listview)).getCount() > 0);
        assertEquals("Front door", text(app.row(R.id.menu_listview, 0), R.id.dev_item_devname));
        // The stored key is not the lock's own: LockFrames.plainKey unwraps it with the MAC minus
        // colons and must give back the key the lock holds. offdeviceid must be seven digits with
        // no leading zero.
        JSONObject d = devices(phone).getJSONObject(0);
        assertEquals(1, d.getIntValue("protocoltype"));
        assertEquals("01", d.getString("encrypt"));
        assertEquals(lock.key, LockFrames.plainKey("A4C138000001", d.getString("devicekey")));
        assertTrue(d.getString("offdeviceid"), d.getString("offdeviceid").matches("[1-9][0-9]{6}"));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(d.getIntValue("asyncode"), d.getIntValue("devicepass")));
    }

    @Test
    public void bindsAnOldProtocolLockFromTheToolbarAfterTurningBluetoothOn() {
        String phone = "13955000002";
        home(phone);
        // With the adapter off, the add screen asks for Bluetooth through a result request instead
        // of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((Toolbar) app.top().findViewById(R.id.title_toolbar)).getMenu().performIdentifierAction(R.id.item_add, 0);
        app.settle();
        app.click(R.id.add_device_tips_next);
        // The informing screen is kept before the tap because the enable request is read from its
        // shadow. The tap is made without settling, since App.settle would take that request from
        // the queue and skip it for having no component.
        Activity inform = app.top();
        app.view(R.id.device_add_btn).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(inform).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FakeLock lock = FakeLock.inRange("A4:C1:38:00:00:03", 0);
        shadowOf(inform).receiveResult(ask.intent, Activity.RESULT_OK, null);
        app.settle();
        pick(lock.mac, "Back door");
        until(() -> app.top() instanceof MenuActivity && ((ListView) app.view(R.id.menu_listview)).getCount() > 0);

        assertEquals("Back door", text(app.row(R.id.menu_listview, 0), R.id.dev_item_devname));
        JSONObject d = devices(phone).getJSONObject(0);
        assertTrue(lock.bound);
        assertEquals(Arrays.asList(0, null, null, null), Arrays.asList(d.getIntValue("protocoltype"), d.getString("encrypt"), d.getString("devicekey"), d.getString("offdeviceid")));
    }

    @Test
    public void refusedSilentAndForgedRepliesAddNothing() {
        String phone = "13955000003";
        home(phone);
        // With the Bluetooth LE feature off, both ways in (the add button and the toolbar item)
        // show the same toast and leave the menu on top, hence two toasts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ShadowToast.reset();
        app.click(R.id.menu_btn_add);
        ((Toolbar) app.top().findViewById(R.id.title_toolbar)).getMenu().performIdentifierAction(R.id.item_add, 0);
        app.settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("This phone does not support Bluetooth LE", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class, app.top().getClass());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // One lock per failure: the flags refuse, corruptCrc, wrongMac and silent, plus a server
        // refusal; only the first two are registered with the server as protocol-1 locks.
        FakeLock refusing = FakeLock.inRange("A4:C1:38:00:00:04", 1), badCrc = FakeLock.inRange("A4:C1:38:00:00:05", 1);
        FakeLock otherMac = FakeLock.inRange("A4:C1:38:00:00:06", 0), silent = FakeLock.inRange("A4:C1:38:00:00:07", 0);
        FakeLock serverRefused = FakeLock.inRange("A4:C1:38:00:00:08", 0);
        refusing.refuse = true;
        badCrc.corruptCrc = true;
        otherMac.wrongMac = true;
        silent.silent = true;
        app.server.registerNewProtocolLock(refusing.mac, "01", "01");
        app.server.registerNewProtocolLock(badCrc.mac, "01", "01");
        app.click(R.id.menu_btn_add);
        app.click(R.id.add_device_tips_next);
        app.click(R.id.device_add_btn);
        ShadowToast.reset();
        pick(refusing.mac, "A");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Binding failed", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        pick(badCrc.mac, "B");
        // For the corruptCrc and wrongMac locks the lock side ends bound, yet no toast shows, and
        // the empty device list at the end shows the server holds no record for them.
        until(() -> badCrc.bound);
        pick(otherMac.mac, "C");
        until(() -> otherMac.bound);
        assertNull(ShadowToast.getTextOfLatestToast());
        app.server.setStatusOverride(5); // the server refuses the command: the lock is let go at once
        pick(serverRefused.mac, "E");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(GetError.showErr(5), ShadowToast.getTextOfLatestToast());
        assertFalse(BleManager.getInstance().isConnected(serverRefused.mac));
        ShadowToast.reset();
        pick(silent.mac, "D");
        until(() -> ShadowToast.getTextOfLatestToast() != null); // a 12 s thread timer
        assertEquals("Binding failed", ShadowToast.getTextOfLatestToast());
        // A failed bind leaves the scan screen on top, and across all five attempts the account
        // gains no lock.
        assertEquals(AddDeviceScan.class, app.top().getClass());
        assertEquals(0, devices(phone).size());
    }

    private void home(String phone) {
        app = new App().account(phone, PASS, "Me").remembered(phone, PASS);
        app.startedBefore();
        app.launch();
    }

    /** The scan list's row of a lock. */
    private View row(String mac) {
        // Rows come from the adapter's getView, not the list's children, so a lock is found even
        // when its row is not laid out; the MAC label carries a MAC: prefix.
        ListView list = (ListView) app.view(R.id.device_add_scan_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = app.row(R.id.device_add_scan_listview, i);
            if (text(v, R.id.blue_scan_item_mac).equals("MAC:" + mac)) return v;
        }
        throw new AssertionError(mac + " not listed");
    }

    /** Taps a lock in the scan list and names it, which starts the binding. */
    private void pick(String mac, String name) {
        app.click(row(mac).findViewById(R.id.blue_scan_item_relayout));
        app.type(R.id.dialog_editext_edittext, name);
        app.click(R.id.dialog_editext_btsure);
    }

    /** Follows the app until the condition holds (30 s at most), then lets what it set off finish. */
    private void until(BooleanSupplier done) {
        // Each round settles until the app is quiet for 50 ms; after 600 rounds the assertion
        // below fails the test.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) app.settle(50);
        assertTrue(done.getAsBoolean());
        app.settle();
    }

    private static JSONArray devices(String phone) {
        // Logs in with the phone and the shared password (type 0, country 86). The reply's content
        // field is itself a JSON string holding userid, and getalldevice's content is likewise a
        // JSON array string.
        String login = App.call(cb -> Webinterface.getInstance().mobilelogin(phone, PASS, 0, 86, "en", cb));
        String uid = JSONObject.parseObject(JSONObject.parseObject(login).getString("content")).getString("userid");
        String all = App.call(cb -> Webinterface.getInstance().getalldevice(uid, cb));
        return JSONArray.parseArray(JSONObject.parseObject(all).getString("content"));
    }
}
