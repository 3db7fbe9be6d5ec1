/*
 * Robolectric tests for the authorize (sharing) and records tabs of a lock. The sharing test runs
 * with two accounts and switches between owner and receiver through open, which starts a new App
 * each time, while the server data carries over between them. The records tests seed openings on
 * the fake lock or on the server, ask for an update through the tab's popup menu, and read each
 * row as "user|method|time". The helpers work on the current app, and fragment and rows need
 * DeviceActivity on top.
 */
package com.alvevel.device;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.MenuActivity;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.standin.FakeLock;
import com.alvevel.start.App;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.FileUtils;
import com.alvevel.user.GestureDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.alvevel.start.App.str;
import static com.alvevel.start.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareRecordsTest {
    private static final String PASS = "pass1";
    /**
     * Tab positions; the records test also passes 0, the door-lock tab.
     */
    private static final int AUTHORIZE = 3, RECORDS = 4;
    private App app;

    /** The owner shares, edits and cancels on the authorize tab; the receiver gets the lock and sees who shared it. */
    @Test
    public void ownerSharesAndReceiverSeesTheShare() {
        String owner = "13977000001", guest = "13977000002";
        // The guest account is created first and the owner last; both use the same password.
        app = new App().account(guest, PASS, "Guest").account(owner, PASS, "Owner");
        app.boundLock(owner, PASS, "AA:00:00:00:17:01", 1, "Front");
        open(owner, AUTHORIZE);
        // The re-add area shows while nothing is shared.
        assertEquals(View.VISIBLE, app.view(R.id.fragment_authorize_readd).getVisibility());
        app.click(app.view(R.id.fragment_authorize_btn_add));
        save("");
        // An empty account gets the share-account toast.
        assertEquals(str(R.string.tost_share_account_error), ShadowToast.getTextOfLatestToast());
        save(owner);
        // Sharing with oneself and sharing with an account that was never created map to server
        // errors 100 and 82.
        assertEquals(GetError.showErr(100), ShadowToast.getTextOfLatestToast());
        save("13977000009");
        assertEquals(GetError.showErr(82), ShadowToast.getTextOfLatestToast());
        app.click(R.id.device_authorize_retempory);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Moving the end to last year gives the begin/end toast.
        app.pickYear(R.id.device_authorize_reuntil, 2015, year - 1);
        save(guest);
        assertEquals(str(R.string.toast_begin_endtime_error), ShadowToast.getTextOfLatestToast());
        app.click(R.id.device_authorize_retempory); // until: a day from now again
        save(guest);
        assertEquals(DeviceActivity.class, app.top().getClass());
        View row = app.row(R.id.fragment_authorize_listview, 0);
        assertEquals("Guest", text(row, R.id.authorize_item_authname));
        assertEquals(guest, text(row, R.id.authorize_item_authuser));
        // A time-limited share shows a clock icon on its row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.authorize_item_clock).getVisibility());

        app.click(row.findViewById(R.id.authorize_item_card_view)); // edit: rights on, until next year
        // When editing, the receiver's account cannot be changed.
        assertFalse(app.view(R.id.device_authorize_shareuser).isEnabled());
        app.click(R.id.device_authorize_switch);
        app.pickYear(R.id.device_authorize_reuntil, 2015, year + 1);
        // The window is captured as from " ~ " until, so it can be compared with what the receiver
        // sees.
        String window = text(app.top().getWindow().getDecorView(), R.id.device_authorize_from) + " ~ "
                + text(app.top().getWindow().getDecorView(), R.id.device_authorize_until);
        app.click(R.id.device_authorize_resave);
        app.click(app.row(R.id.fragment_authorize_listview, 0).findViewById(R.id.authorize_item_card_view));
        // Reopening shows the rights switch still on, so the edit was saved.
        assertTrue(((Switch) app.view(R.id.device_authorize_switch)).isChecked());
        app.top().finish();
        app.settle();

        app = new App().remembered(guest, PASS).launch(); // the receiver: the lock, inside its window, opens
        // At most one gesture screen is backed out of here.
        if (app.top() instanceof GestureDraw) app.back();
        View lock = app.row(R.id.menu_listview, 0);
        assertEquals("Front", text(lock, R.id.dev_item_devname));
        // The status label is empty for a lock shared inside its window.
        assertEquals("", text(lock, R.id.dev_item_status));
        app.click(lock.findViewById(R.id.device_item_card_view));
        app.tab(AUTHORIZE);
        // On the receiver's side, the tab is labelled as an invitation, and the row holds the
        // owner's name with the window in place of an account.
        assertEquals(str(R.string.invite), text(app.top().getWindow().getDecorView(), R.id.fragment_authorize_tv_user));
        row = app.row(R.id.fragment_authorize_listview, 0);
        assertEquals("Owner", text(row, R.id.authorize_item_authname));
        assertEquals(window, text(row, R.id.authorize_item_authuser));

        open(owner, AUTHORIZE); // the owner cancels it
        app.click(app.row(R.id.fragment_authorize_listview, 0).findViewById(R.id.authorize_item_card_view));
        app.click(R.id.device_authorize_reremove);
        app.click(R.id.dialog_textone_btsure);
        assertEquals(DeviceActivity.class, app.top().getClass());
        assertEquals(View.VISIBLE, app.view(R.id.fragment_authorize_readd).getVisibility());

        String uid = String.valueOf(MyApplication.getInstance().getUserid()); // a share with a start and no end opens and saves
        // The share has a start time and a null end.
        App.call(cb -> Webinterface.getInstance().sharedevice(uid, guest, "AA:00:00:00:17:01", 0, 0, DataUtils.getDatetimeStr(new Date()), null, cb));
        open(owner, AUTHORIZE);
        app.click(app.row(R.id.fragment_authorize_listview, 0).findViewById(R.id.authorize_item_card_view));
        assertEquals(AddAuthorizeActivity.class, app.top().getClass());
        app.click(R.id.device_authorize_resave);
        // Such a share opens in the edit screen and saves without error.
        assertEquals(DeviceActivity.class, app.top().getClass());
    }

    /** Protocol 1 "14" with a count uploads the lock's openings; the chosen range bounds the query. */
    @Test
    public void recordsFromTheLockForTheChosenRange() {
        String me = "13977000011";
        app = new App().account(me, PASS, "Me");
        FakeLock lock = app.boundLock(me, PASS, "AA:00:00:00:18:01", 1, "Back");
        // Three days in milliseconds; the L makes the product a long.
        Date old = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        lock.records.add("0205" + DataUtils.getShortDatetimeStr(old)); // a password opening by slot 5, three days ago
        open(me, 0);
        // Unlocking from the app adds an opening by user 0 with the phone method.
        app.click(R.id.fragment_dev_bt_open);
        app.tab(RECORDS);
        // The tips view stands in for an empty record list.
        assertEquals(View.VISIBLE, app.view(R.id.fragment_record_tips).getVisibility());
        menu(R.id.record_popup_reupdate);
        app.type(R.id.dialog_editext_edittext, "501").click(R.id.dialog_editext_btsure);
        // A count of 501 is refused.
        assertEquals(str(R.string.record_num_error), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes sure the next assertion sees a new toast, not the same text
        // left from the first refusal.
        ShadowToast.reset();
        // A count too large for an int is refused as well.
        app.type(R.id.dialog_editext_edittext, "5000000000").click(R.id.dialog_editext_btsure);
        assertEquals(str(R.string.record_num_error), ShadowToast.getTextOfLatestToast());
        app.type(R.id.dialog_editext_edittext, "5").click(R.id.dialog_editext_btsure);
        app.settle(1000);
        List<String> rows = rows();
        // The rows are the phone unlock and the seeded password opening, newest first.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("0|" + str(R.string.phone_user) + "|"));
        // The seeded opening is listed under slot 5 as a password opening, with its time in the
        // short-year format.
        assertEquals("5|" + str(R.string.pass_user) + "|" + DataUtils.getDateTimeShortYearCommon(old), rows.get(1));

        menu(R.id.record_popup_reshijian);
        ListView ranges = (ListView) app.view(R.id.record_viewday_listview);
        ranges.performItemClick(null, 0, 0); // last 24 hours
        ((Toolbar) app.view(R.id.title_toolbar)).getMenu().performIdentifierAction(R.id.item_confirm, 0);
        app.settle();
        // The chosen range is stored as index 0.
        assertEquals(0, FileUtils.getInstance().getIntData("recorddata"));
        // Only the phone unlock falls inside the last 24 hours.
        assertEquals(1, rows().size());

        String opened = "0109" + DataUtils.getShortDatetimeStr(new Date()); // an opening by key, uploaded meanwhile
        App.call(cb -> Webinterface.getInstance().addopenrecords(String.valueOf(MyApplication.getInstance().getUserid()), "AA:00:00:00:18:01", opened, cb));
        SwipeRefreshLayout pull = (SwipeRefreshLayout) app.view(R.id.fragment_record_swipe_refresh);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) fragment(RecordFragment.class)).onRefresh();
        app.settle();
        assertFalse(pull.isRefreshing());
        // The opening uploaded to the server is now listed beside the phone unlock.
        assertEquals(2, rows().size());
    }

    /** Protocol 0 "15": an empty lock pads its reply; only whole entries are uploaded, so the server takes it. */
    @Test
    public void protocol0UpdateFromAnEmptyLockThenWithAnOpening() {
        String me = "13977000021";
        app = new App().account(me, PASS, "Me");
        app.boundLock(me, PASS, "AA:00:00:00:18:02", 0, "Side");
        open(me, RECORDS);
        menu(R.id.record_popup_reupdate);
        app.click(R.id.dialog_textone_btsure).settle(1000);
        // No toast at all: the update from an empty lock succeeds silently.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Nothing was listed, so the tips view is still showing.
        assertEquals(View.VISIBLE, app.view(R.id.fragment_record_tips).getVisibility());
        app.tab(0);
        // The app unlock gives the lock one opening to report.
        app.click(R.id.fragment_dev_bt_open);
        app.tab(RECORDS);
        menu(R.id.record_popup_reupdate);
        app.click(R.id.dialog_textone_btsure).settle(1000);
        assertEquals(1, rows().size());
        // The single row is that phone unlock.
        assertTrue(rows().get(0), rows().get(0).contains("|" + str(R.string.phone_user) + "|"));
    }

    /** Logs in, opens the only lock and shows a tab. */
    private void open(String phone, int tab) {
        // A new App each time lets the test switch between accounts.
        app = new App().remembered(phone, PASS).launch();
        if (app.top() instanceof GestureDraw) app.back();
        assertEquals(MenuActivity.class, app.top().getClass());
        app.click(app.row(R.id.menu_listview, 0).findViewById(R.id.device_item_card_view));
        // Three seconds let the lock screen connect before a tab is chosen.
        app.settle(3000);
        app.tab(tab);
    }

    private void save(String account) {
        // Types the account into the share form and presses save, leaving validation to the
        // screen.
        app.type(R.id.device_authorize_shareuser, account).click(R.id.device_authorize_resave);
    }

    private void menu(int item) {
        app.click(R.id.fragment_record_btmore);
        // The popup opened by the more button is the latest popup window; the item is found in its
        // content view.
        app.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
    }

    private Object fragment(Class<?> cls) {
        for (Object f : ((DeviceActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        // Fails the test, naming the class, when no fragment of that class is attached.
        throw new AssertionError(cls);
    }

    /** Record rows as "user|method|time". */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView list = (ListView) app.view(R.id.fragment_record_listview);
        // When the list is hidden, the tips view shows instead, so an empty list is returned.
        if (list.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = app.row(R.id.fragment_record_listview, i);
            out.add(text(r, R.id.record_item_username) + "|" + text(r, R.id.record_item_usertype) + "|" + text(r, R.id.record_item_time));
        }
        return out;
    }
}
