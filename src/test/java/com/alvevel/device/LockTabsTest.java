/*
 * Robolectric tests for the door-lock and settings tabs of DeviceActivity, run against a FakeLock.
 * Each scenario calls open, which makes a fresh App, binds a lock whose address is derived from
 * the phone number, logs in and selects a tab. Most tests then loop over protocol 1 and then 0, so
 * each scenario runs once per protocol with its own account. Assertions read the fake lock's
 * fields, the latest toast, label texts and whether the latest dialog is still showing. The app
 * and lock fields are replaced by every open call, and the helpers act on whatever open set last.
 */
package com.alvevel.device;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.MenuActivity;
import com.alvevel.standin.FakeLock;
import com.alvevel.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import static com.alvevel.start.App.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTabsTest {
    private static final String PASS = "pass1";
    /**
     * The settings tab's position; 0 is the door-lock tab.
     */
    private static final int SETTINGS = 5;
    private App app;
    private FakeLock lock;

    /** Connect on entry, unlock with the flip, battery to the screen and the list, drop and reconnect. */
    @Test
    public void doorLockTabUnlocksAndReconnects() {
        // p is the protocol, and it also picks the last phone digit, so each pass uses a separate
        // account and lock.
        for (int p = 1; p >= 0; p--) {
            open("1396600000" + p, p, 0);
            // Before any unlock, the battery reads 0%; the other texts are the lock name, its
            // state and the six tab titles.
            assertTrue(app.texts().containsAll(Arrays.asList("Front", "Locked", "0%", "Door lock", "Keys", "Offline", "Share", "Records", "Settings")));
            app.click(R.id.fragment_dev_bt_open);
            // The click reached the fake lock, which moved its state to 1.
            assertEquals(1, lock.state);
            assertEquals(str(R.string.unlock), text(R.id.fragment_dev_lock_state_text));
            assertEquals(R.mipmap.lock_on, shadowOf(((ImageView) app.view(R.id.fragment_dev_lock_state_img)).getDrawable()).getCreatedFromResId());
            // The unlock exchange also brought back the battery level, shown as 90%.
            assertEquals("90%", text(R.id.fragment_dev_power_text));
            // The progress dialog has closed on the reply.
            assertFalse(showing());

            lock.disconnect();
            app.settle();
            // Dropping the link changes the state label at once.
            assertEquals(str(R.string.disconnected), text(R.id.fragment_dev_lock_state_text));
            // The state is reset so that it is clear the next click reaches nothing while
            // disconnected.
            lock.state = 0;
            app.click(R.id.fragment_dev_bt_open);
            assertEquals(str(R.string.toast_device_disconnect), ShadowToast.getTextOfLatestToast());
            assertEquals(0, lock.state);
            // Reconnecting needs a second of settling before an unlock can go through.
            app.click(R.id.fragment_dev_btreconnect).settle(1000);
            lock.noise = true; // the reply is still found after a stray byte
            app.click(R.id.fragment_dev_bt_open);
            assertEquals(1, lock.state);
            assertEquals(str(R.string.unlock), text(R.id.fragment_dev_lock_state_text));

            back();
            assertEquals(MenuActivity.class, app.top().getClass());
            // Going back shows the list holding the level the lock reported.
            assertTrue(app.texts().contains("90%")); // the battery went to the server, the list reloaded
        }
    }

    /** The screen turned with Bluetooth off: one set of tabs; the scan that could not start leaves Reconnect working. */
    @Test
    public void turnedScreenKeepsOneSetOfTabsAndReconnects() {
        open("13966000060", 1, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Recreating stands in for turning the screen while Bluetooth is off.
        app.recreate();
        // Six fragments mean one per tab; recreation did not add a second set.
        assertEquals(6, ((DeviceActivity) app.top()).getSupportFragmentManager().getFragments().size());
        // The scan cannot start with Bluetooth off, so the connect-failed toast shows.
        assertEquals(str(R.string.toast_connect_faile), ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once Bluetooth is back on, Reconnect alone is enough to unlock.
        app.click(R.id.fragment_dev_btreconnect).settle(1000);
        app.click(R.id.fragment_dev_bt_open);
        assertEquals(1, lock.state);
        assertEquals(str(R.string.unlock), text(R.id.fragment_dev_lock_state_text));
    }

    /** The lock does not answer: the dialog ends with the time-out toast; a refusal ends it at once. */
    @Test
    public void unlockTimesOutOrIsRefused() {
        open("13966000011", 1, 0);
        lock.refuse = true;
        app.click(R.id.fragment_dev_bt_open);
        assertFalse(showing());
        // A refusal closes the dialog at once with the unknown-error toast.
        assertEquals(str(R.string.err_unknown), ShadowToast.getTextOfLatestToast());
        lock.refuse = false;
        lock.corruptCrc = true; // a frame that fails the CRC is no answer
        app.click(R.id.fragment_dev_bt_open);
        assertEquals(1, lock.state);
        assertTrue(showing()); // the lock acted, the app still waits
        // Settling 12.5 s lets the dialog's own timer run out.
        app.settle(12500);
        assertFalse(showing());
        assertEquals(str(R.string.toast_unlock_overtime), ShadowToast.getTextOfLatestToast());
    }

    /** Name, address, room and offline id on the server; the title and the lock list follow. */
    @Test
    public void settingsEditTheLocksInfo() {
        for (int p = 1; p >= 0; p--) {
            open("1396600002" + p, p, SETTINGS);
            app.click(R.id.fragment_set_relockname);
            app.type(R.id.device_set_info_textinfo, "Back door");
            app.menu(R.id.item_confirm);
            // The new name reaches both the toolbar title and the settings row.
            assertEquals("Back door", text(R.id.title_toolbar_text));
            assertEquals("Back door", text(R.id.fragment_set_lockname));
            app.click(R.id.fragment_set_readddress);
            app.type(R.id.device_add_adddress_ed, "1 Main St");
            app.menu(R.id.item_confirm);
            assertEquals("1 Main St", text(R.id.fragment_set_address));
            app.click(R.id.fragment_set_reroom);
            app.type(R.id.device_set_info_textinfo, "101");
            app.menu(R.id.item_confirm);
            assertEquals("101", text(R.id.fragment_set_room));

            app.click(R.id.fragment_set_reofflineid);
            if (p == 1) { // set at binding: the account password comes first
                dialogType(R.id.dialog_editext_edittext, "wrong").click(R.id.dialog_editext_btsure);
                assertEquals(str(R.string.toast_pass_verify_error), ShadowToast.getTextOfLatestToast());
                dialogType(R.id.dialog_editext_edittext, PASS).click(R.id.dialog_editext_btsure);
            }
            app.type(R.id.device_set_info_offlineid, "7654321");
            // Seven characters are enough on protocol 1; protocol 0 refuses them with a toast and
            // needs eight.
            app.menu(R.id.item_confirm);
            if (p == 0) {
                assertEquals(str(R.string.toast_offlineid_emty), ShadowToast.getTextOfLatestToast());
                app.type(R.id.device_set_info_offlineid, "87654321");
                app.menu(R.id.item_confirm);
            }
            assertEquals(DeviceActivity.class, app.top().getClass());
            assertEquals(p == 1 ? "7654321" : "87654321", ((DeviceActivity) app.top()).getDeviceData().getOffdeviceid());

            back();
            // After going back, the lock list shows the new name, room and address.
            assertTrue(app.texts().containsAll(Arrays.asList("Back door", "101", "1 Main St")));
        }
    }

    /** The lock's clock, version and time, its four settings (protocol 1) and the manual. */
    @Test
    public void settingsCommandTheLock() throws Exception {
        for (int p = 1; p >= 0; p--) {
            open("1396600003" + p, p, SETTINGS);
            // The lock's clock is set 50 hours behind (3,600,000 ms × 50).
            lock.clock = -3600_000L * 50;
            lock.version = "V2.7";
            app.click(R.id.fragment_set_recalibation_time);
            // Calibration brings the clock within a minute of real time and shows the success
            // toast.
            assertTrue(Math.abs(lock.clock) < 60_000);
            assertEquals(str(R.string.toast_operation_success), ShadowToast.getTextOfLatestToast());
            assertFalse(showing());
            app.click(R.id.fragment_set_relock_version);
            // The version query shows the lock's version string as a toast.
            assertEquals("V2.7", ShadowToast.getTextOfLatestToast());
            assertFalse(showing());
            // The extra settings group shows only for protocol 1.
            assertEquals(p == 1 ? View.VISIBLE : View.GONE, app.view(R.id.fragment_set_newfunc).getVisibility());
            if (p == 1) {
                lock.clock = 86_400_000L * 3;
                app.click(R.id.fragment_set_relock_time);
                // The time toast is parsed with the app's datetime pattern; with the clock three
                // days ahead, the shown time minus now must equal that offset within two minutes.
                long shown = new SimpleDateFormat(str(R.string.datetime)).parse(ShadowToast.getTextOfLatestToast()).getTime();
                assertTrue(Math.abs(shown - System.currentTimeMillis() - lock.clock) < 120_000);

                app.click(R.id.fragment_set_elec_relay_delay);
                dialogType(R.id.dialog_editext_edittext, "11").click(R.id.dialog_editext_btsure);
                // A relay delay of 11 is refused with the input-error toast; 7 is written to the
                // lock.
                assertEquals(str(R.string.err_data_input), ShadowToast.getTextOfLatestToast());
                dialogType(R.id.dialog_editext_edittext, "7").click(R.id.dialog_editext_btsure);
                assertEquals(7, lock.relay);
                // Each radio dialog writes its choice to the lock's field: the second button for
                // mode gives 1, and the first button for power and for wire gives 1.
                app.click(R.id.fragment_set_word_mode).click(R.id.dialog_radio_rb2).click(R.id.dialog_radio_btsure);
                assertEquals(1, lock.mode);
                app.click(R.id.fragment_set_power_mode).click(R.id.dialog_radio_rb1).click(R.id.dialog_radio_btsure);
                assertEquals(1, lock.power);
                app.click(R.id.fragment_set_drive_by_wire).click(R.id.dialog_radio_rb1).click(R.id.dialog_radio_btsure);
                assertEquals(1, lock.wire);
                assertFalse(showing());
            }
        }
        // This runs after the loop, on the last screen opened, which is the protocol 0 lock.
        app.click(R.id.fragment_set_remanual);
        assertEquals(PdfViewActivity.class, app.top().getClass());
        assertTrue(app.texts().contains(str(R.string.manual)));
    }

    /** Unbinding clears the lock and the list; forced deletion needs the password and leaves the lock bound. */
    @Test
    public void settingsUnbindOrDelete() {
        for (int p = 1; p >= 0; p--) {
            open("1396600004" + p, p, SETTINGS);
            // Unbinding clears the fake lock's binding and goes back to an empty list.
            app.click(R.id.fragment_set_reunbind).click(R.id.dialog_textone_btsure);
            assertFalse(lock.bound);
            assertEquals(MenuActivity.class, app.top().getClass());
            assertEquals(View.VISIBLE, app.view(R.id.menu_readd).getVisibility());
        }
        open("13966000050", 0, SETTINGS);
        app.click(R.id.fragment_set_reforced_deletion);
        dialogType(R.id.dialog_editext_edittext, "wrong").click(R.id.dialog_editext_btsure);
        assertEquals(str(R.string.toast_pass_verify_error), ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the device screen open.
        assertEquals(DeviceActivity.class, app.top().getClass());
        dialogType(R.id.dialog_editext_edittext, PASS).click(R.id.dialog_editext_btsure);
        // Forced deletion removes the lock from the account, yet the lock itself stays bound.
        assertTrue(lock.bound);
        assertEquals(MenuActivity.class, app.top().getClass());
        assertEquals(View.VISIBLE, app.view(R.id.menu_readd).getVisibility());
    }

    /** Logs in from Welcome with one bound lock, opens it from the list and goes to a tab. */
    private void open(String phone, int protocol, int tab) {
        app = new App().account(phone, PASS, "Me");
        // The address comes from digits 7–8, 9–10 and 3–4 of the phone, so every phone used here
        // gives a different lock; for 13966000011 the middle segments are 00 and 11.
        lock = app.boundLock(phone, PASS, "AA:66:" + phone.substring(7, 9) + ":" + phone.substring(9) + ":00:" + phone.substring(3, 5), protocol, "Front");
        app.remembered(phone, PASS);
        app.startedBefore().launch();
        // The delay in the existing note is why one second of settling is needed before acting.
        app.click(app.row(R.id.menu_listview, 0).findViewById(R.id.device_item_card_view)).settle(1000); // notify opens 500 ms after connecting
        app.tab(tab);
    }

    /** The toolbar's back arrow. */
    private void back() {
        Toolbar bar = (Toolbar) app.view(R.id.title_toolbar);
        // The toolbar's navigation arrow is an ImageButton child, so the loop clicks each child of
        // that class.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) app.click(bar.getChildAt(i));
        }
    }

    private App dialogType(int id, String s) {
        ((EditText) app.view(id)).setText(s);
        return app;
    }

    private boolean showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // False when no dialog was ever shown, as well as when the latest one has closed.
        return d != null && d.isShowing();
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }
}
