/*
 * Robolectric tests that drive the keys and offline-password tabs of a bound lock through the App
 * harness, with a FakeLock answering over Bluetooth and the harness server behind Webinterface.
 * Each test builds a fresh App holding one account and one lock of protocol 0 or 1, logs in
 * through enter, then clicks, types and confirms menu items. It checks the latest toast, the rows
 * the lists render and the fake lock's key map. Every helper reads the app field, so each test
 * must assign it before calling any of them.
 */
package com.alvevel.device;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetoothlock.R;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.offlinedevice.AddOfflineDevice;
import com.alvevel.offlinedevice.OfflineDevice;
import com.alvevel.standin.FakeLock;
import com.alvevel.standin.LockFrames;
import com.alvevel.start.App;
import com.alvevel.tools.DataUtils;
import com.alvevel.user.GestureDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import static com.alvevel.start.App.str;
import static com.alvevel.start.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private static final String PASS = "pass1";
    /**
     * Tab positions handed to app.tab; KEYS and OFFLINE follow the order of the device screen's
     * tabs.
     */
    private static final int KEYS = 1, OFFLINE = 2;
    private App app;

    /** Add a time-limited password key, read the lock's user list, delete a key on the lock. */
    @Test
    public void keysOfAProtocol1Lock() {
        String phone = "13977001501";
        app = new App().account(phone, PASS, "Me");
        FakeLock lock = app.boundLock(phone, PASS, "AA:00:00:00:15:01", 1, "Front");
        enter(phone, KEYS);
        // The re-add area shows while the key list is empty; it shows again after a server-only
        // clear and after the last delete.
        assertEquals(View.VISIBLE, app.view(R.id.fragment_keys_readd).getVisibility());
        app.click(R.id.fragment_keys_btn_add);
        // Confirming with no name only toasts; nothing reaches the lock.
        app.menu(R.id.item_confirm);
        assertEquals(str(R.string.toast_nickname_emty), ShadowToast.getTextOfLatestToast());
        app.type(R.id.device_add_key_name, "Ann");
        // User spinner position 2 renders as a temporary user and type position 1 as a password
        // key, as the row asserted below shows.
        select(R.id.device_add_key_user_spinner, 2);
        select(R.id.device_add_key_type_spinner, 1);
        app.type(R.id.device_add_key_password, "12");
        // A two-digit password is refused: the add screen stays on top, and the lock map is
        // checked only after a four-digit retry.
        app.menu(R.id.item_confirm);
        assertEquals(AddKeyActivity.class, app.top().getClass());
        app.type(R.id.device_add_key_password, "1234");
        app.menu(R.id.item_confirm);
        // One second of settling lets the Bluetooth exchange and the server upload finish before
        // the lock and the list are read.
        app.settle(1000);
        // The fake lock's map is keyed by slot, so one entry at 1 means the key went to the first
        // slot, which the row shows padded as "001".
        assertEquals(Collections.singletonMap(1, 6), lock.keys);
        assertEquals(Arrays.asList("Ann", "001", str(R.string.temporary_user), str(R.string.pass_user)), row(0));
        // A time-limited key lists its window as start " ~ " end.
        assertTrue(text(keyRow(0), R.id.keyslist_item_info).contains(" ~ "));

        lock.keys.put(2, 1); // an administrator fingerprint enrolled at the lock itself
        // Updating the user list reads every slot from the lock, so the entry at slot 2 appears
        // too; it has no name because the app never named it.
        app.click(R.id.fragment_keys_btupdateuser);
        app.click(R.id.dialog_textone_btsure).settle(1000);
        assertEquals(Arrays.asList("Ann", "001", str(R.string.temporary_user), str(R.string.pass_user)), row(0));
        assertEquals(Arrays.asList("", "002", str(R.string.admin_user), str(R.string.finger_user)), row(1));

        app.click(keyRow(0).findViewById(R.id.keyslist_item_card_view));
        app.click(R.id.device_key_detail_btdelete);
        app.click(R.id.dialog_textone_btsure).settle(1000);
        // The delete removed slot 1 on the lock itself; slot 2 is left and becomes the only row.
        assertEquals(Collections.singletonMap(2, 1), lock.keys);
        assertEquals(1, keys().getAdapter().getCount());
        assertEquals("002", row(0).get(1));
    }

    /** Protocol 0: a temporary key goes by "23"; rename, clear (server only), re-register, delete time-out. */
    @Test
    public void keyDetailOnAProtocol0Lock() {
        String phone = "13977001502";
        app = new App().account(phone, PASS, "Me");
        FakeLock lock = app.boundLock(phone, PASS, "AA:00:00:00:15:02", 0, "Front");
        enter(phone, KEYS);
        app.click(R.id.fragment_keys_btn_add);
        app.type(R.id.device_add_key_name, "Bob");
        select(R.id.device_add_key_user_spinner, 2);
        // The type spinner is left at position 0, which renders as a fingerprint key.
        app.menu(R.id.item_confirm);
        app.settle(1000);
        assertEquals(Collections.singletonMap(1, 3), lock.keys);
        assertEquals(Arrays.asList("Bob", "001", str(R.string.temporary_user), str(R.string.finger_user)), row(0));

        app.click(keyRow(0).findViewById(R.id.keyslist_item_card_view));
        app.click(R.id.device_key_detail_btchangename);
        app.type(R.id.device_set_info_textinfo, "Robert");
        app.menu(R.id.item_confirm);
        // Going back from the detail screen and settling reloads the list with the new name.
        app.top().onBackPressed();
        app.settle();
        assertEquals("Robert", row(0).get(0));

        app.click(keyRow(0).findViewById(R.id.keyslist_item_card_view));
        app.click(R.id.device_key_detail_btclear);
        app.click(R.id.dialog_textone_btsure);
        assertEquals(View.VISIBLE, app.view(R.id.fragment_keys_readd).getVisibility());
        // Clear removes the key on the server only: the list is empty but the lock still holds
        // slot 1.
        assertEquals(Collections.singletonMap(1, 3), lock.keys);

        app.click(R.id.fragment_keys_btregister);
        app.type(R.id.device_key_re_register_name, "Rob").type(R.id.device_key_re_register_id, "256");
        app.menu(R.id.item_confirm);
        // A slot id of 256 is refused with its own toast; 1 is accepted below and the row comes
        // back under that slot as an administrator.
        assertEquals(str(R.string.toast_keyid_value_error), ShadowToast.getTextOfLatestToast());
        app.type(R.id.device_key_re_register_id, "1");
        app.menu(R.id.item_confirm);
        assertEquals(Arrays.asList("Rob", "001", str(R.string.admin_user), str(R.string.finger_user)), row(0));

        // A silent lock never replies, so the delete dialog can only end by its timer.
        lock.silent = true;
        app.click(keyRow(0).findViewById(R.id.keyslist_item_card_view));
        app.click(R.id.device_key_detail_btdelete);
        app.click(R.id.dialog_textone_btsure);
        App.sleep(12500); // the dialog's own 12 s timer
        app.settle();
        assertEquals(str(R.string.toast_del_key_overtime), ShadowToast.getTextOfLatestToast());
        // After the time-out the key is still listed, because nothing was deleted.
        assertEquals(1, keys().getAdapter().getCount());
        lock.silent = false;
        app.click(keyRow(0).findViewById(R.id.keyslist_item_card_view));
        app.click(R.id.device_key_detail_btdelete);
        // With the lock answering again, the same delete empties both the lock and the list.
        app.click(R.id.dialog_textone_btsure).settle(1000);
        assertTrue(lock.keys.isEmpty());
        assertEquals(View.VISIBLE, app.view(R.id.fragment_keys_readd).getVisibility());
    }

    /** On protocol 1: set the offline id from the keys tab, add, share, delete on the tab and on OfflineDevice. */
    @Test
    public void offlinePasswordsOfAProtocol1Lock() {
        String phone = "13977001601", mac = "AA:00:00:00:16:01";
        app = new App().account(phone, PASS, "Me");
        FakeLock lock = FakeLock.inRange(mac, 1); // bound as boundLock does, but with no offline id yet
        // The app is given the value LockFrames.storedKey derives from the colon-free MAC and the
        // raw key, while the fake lock is bound with the raw key.
        String key = "0123456789ABCDEF0123456789ABCDEF", devicekey = LockFrames.storedKey(mac.replace(":", ""), key);
        app.server.registerNewProtocolLock(mac, "01", "01");
        lock.bind(key);
        // App.call returns the response string; its "content" field is itself JSON text, which is
        // why it is parsed twice to reach userid.
        String login = App.call(cb -> Webinterface.getInstance().mobilelogin(phone, PASS, 0, 86, "en", cb));
        String uid = JSONObject.parseObject(JSONObject.parseObject(login).getString("content")).getString("userid");
        // Adding the device directly on the server leaves the lock bound with no offline id, the
        // state the keys tab must handle first.
        App.call(cb -> Webinterface.getInstance().adddevice(uid, PASS, mac, "01", devicekey, "Front", 1, 0, 0, 0, 1, "v1.0", null, null, null, cb));
        enter(phone, KEYS);
        // With no offline id, the offline entry first asks for confirmation and then opens the id
        // editor.
        app.click(R.id.fragment_keys_reoffline);
        app.click(R.id.dialog_textone_btsure);
        app.type(R.id.device_set_info_offlineid, "7654321"); // protocol 1: 7 characters
        app.menu(R.id.item_confirm);
        assertEquals(DeviceActivity.class, app.top().getClass());
        // Confirming returns to DeviceActivity, and its device data already carries the new id.
        assertEquals("7654321", ((DeviceActivity) app.top()).getDeviceData().getOffdeviceid());

        app.tab(OFFLINE);
        // The tips view stands in for an empty offline list.
        assertEquals(View.VISIBLE, app.view(R.id.fragment_offline_tips).getVisibility());
        addOffline(0).click(R.id.add_offline_pass_generate);
        app.click(R.id.dialog_textsure_btsure);
        // Mode 0 lists as a count password.
        assertEquals(str(R.string.count_pass), text(offlineRow(R.id.fragment_offline_listview, 0), R.id.ofline_pass_item_mode));
        addOffline(1); // an end date picked in mode 2 is not kept on going back to mode 1
        select(R.id.add_offline_pass_spinner, 2);
        // The end date is moved from 2018 to next year before switching back to mode 1.
        app.pickYear(R.id.add_offline_pass_reenddatetime, 2018, Calendar.getInstance().get(Calendar.YEAR) + 1);
        select(R.id.add_offline_pass_spinner, 1);
        app.click(R.id.add_offline_pass_generate);
        app.click(R.id.dialog_textsure_btsure);
        addOffline(2).click(R.id.add_offline_pass_generate); // the same group again within two minutes
        // A second password of the same group within two minutes is refused with a toast, so only
        // two passwords exist afterwards.
        assertEquals(str(R.string.toast_try_after_two), ShadowToast.getTextOfLatestToast());
        app.top().finish();
        app.settle();
        ((TabLayout) app.view(R.id.fragment_offline_list_rg)).getTabAt(1).select();
        // The interval password appears under the list's second tab, not the first.
        app.settle();
        View row = offlineRow(R.id.fragment_offline_listview, 0);
        assertEquals(str(R.string.interval_pass), text(row, R.id.ofline_pass_item_mode));
        // Its time field ends with ":" plus today's date and a closing parenthesis.
        assertTrue(text(row, R.id.ofline_pass_item_time).endsWith(":" + DataUtils.getDateStrCommon(new Date()) + ")"));
        // The shown value is grouped with spaces; once they are removed, it must be eight digits.
        String password = text(row, R.id.ofline_pass_item_value).replace(" ", "");
        assertTrue(password, password.matches("\\d{8}"));

        app.click(row.findViewById(R.id.ofline_pass_item_share));
        app.click(R.id.offline_share_btn);
        ClipboardManager clip = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
        String shared = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // Sharing copies a text holding both the password and the lock name to the clipboard.
        assertTrue(shared, shared.contains(password) && shared.contains("Front"));
        app.top().finish();
        app.settle();
        app.click(offlineRow(R.id.fragment_offline_listview, 0).findViewById(R.id.ofline_pass_item_delete));
        app.click(R.id.dialog_textone_btsure);
        // Deleting the only row under this tab brings the tips view back.
        assertEquals(View.VISIBLE, app.view(R.id.fragment_offline_tips).getVisibility());

        app.tab(KEYS);
        app.click(R.id.fragment_keys_reoffline);
        // Now that an offline id exists, the keys tab's offline entry opens OfflineDevice directly
        // instead of asking for an id.
        assertEquals(OfflineDevice.class, app.top().getClass());
        app.click(offlineRow(R.id.offline_listview, 0).findViewById(R.id.ofline_pass_item_delete));
        app.click(R.id.dialog_textone_btsure);
        // Deleting its first row there leaves that list empty too.
        assertEquals(View.VISIBLE, app.view(R.id.offline_list_tips).getVisibility());
    }

    /** Protocol 0: 8-character offline id; the limited-uses mode checks its count. */
    @Test
    public void offlineRulesOfAProtocol0Lock() {
        String phone = "13977001602";
        app = new App().account(phone, PASS, "Me");
        app.boundLock(phone, PASS, "AA:00:00:00:16:02", 0, "Front");
        enter(phone, KEYS);
        app.click(R.id.fragment_keys_reoffline);
        app.click(R.id.dialog_textone_btsure);
        app.type(R.id.device_set_info_offlineid, "1234567");
        app.menu(R.id.item_confirm);
        // On protocol 0, seven characters are refused with the offline-id toast; eight are
        // accepted.
        assertEquals(str(R.string.toast_offlineid_emty), ShadowToast.getTextOfLatestToast());
        app.type(R.id.device_set_info_offlineid, "12345678");
        app.menu(R.id.item_confirm);
        app.tab(OFFLINE);
        addOffline(1);
        app.type(R.id.add_offline_pass_validtimes, "17").click(R.id.add_offline_pass_generate);
        // A count of 17 is refused with the "less than" toast; 3 is accepted.
        assertEquals(str(R.string.toast_number_less_than), ShadowToast.getTextOfLatestToast());
        app.type(R.id.add_offline_pass_validtimes, "3").click(R.id.add_offline_pass_generate);
        app.click(R.id.dialog_textsure_btsure);
        View row = offlineRow(R.id.fragment_offline_listview, 0);
        // A limited-uses password shows its remaining count in the time field.
        assertEquals(str(R.string.available_times) + ":3", text(row, R.id.ofline_pass_item_time));
    }

    private void enter(String phone, int tab) {
        // Launch logs in with the remembered credentials.
        app.remembered(phone, PASS).launch();
        // The loop backs out of gesture screens until none is on top, settling after each back so
        // the next activity has resumed.
        while (app.top() instanceof GestureDraw) {
            app.top().onBackPressed();
            app.settle();
        }
        // Three seconds of settling let the lock screen connect before a tab is chosen.
        app.click(app.row(R.id.menu_listview, 0).findViewById(R.id.device_item_card_view)).settle(3000);
        app.tab(tab);
    }

    /** Opens AddOfflineDevice from the tab and picks the mode. */
    private App addOffline(int mode) {
        app.click(R.id.fragment_offline_btadd);
        assertEquals(AddOfflineDevice.class, app.top().getClass());
        select(R.id.add_offline_pass_spinner, mode);
        return app;
    }

    private void select(int spinner, int position) {
        ((Spinner) app.view(spinner)).setSelection(position);
        app.settle();
    }

    private ListView keys() {
        // The resource id is spelled "fragmnet" in the layout and must stay that way.
        return (ListView) app.view(R.id.fragmnet_keys_listview);
    }

    private View keyRow(int position) {
        return app.row(R.id.fragmnet_keys_listview, position);
    }

    private View offlineRow(int list, int position) {
        return app.row(list, position);
    }

    /** Name, slot, role and type of a key row. */
    private java.util.List<String> row(int position) {
        View r = keyRow(position);
        // A fixed-size list that compares by equals with Arrays.asList in the assertions.
        return Arrays.asList(text(r, R.id.keyslist_item_keyname), text(r, R.id.keyslist_item_userid),
                text(r, R.id.keyslist_item_user), text(r, R.id.keyslist_item_usertype));
    }
}
