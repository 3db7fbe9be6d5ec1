/*
 * Robolectric tests that walk through the account screens as a user would. They cover the
 * agreement dialog, automatic and manual phone and email login, update prompts, registration,
 * password reset, the country picker, the language choice and the end of a session. Each test
 * starts a fresh App through app(), seeds accounts and server replies through App and
 * VendorServer, then drives views by id. It then checks the top activity, toasts and stored
 * FileUtils values. The helpers country, cell, pick and toast wrap steps that several tests share.
 */
package com.alvevel.bluetoothlock;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevel.menu.MenuActivity;
import com.alvevel.standin.VendorServer;
import com.alvevel.start.App;
import com.alvevel.tools.FileUtils;
import com.alvevel.viewtools.WebviewActivity;
import com.alvevel.viewtools.navigationbar.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import static com.alvevel.start.App.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    @Config(qualifiers = "zh")
    public void zhStartAsksForTheAgreement() {
        // Under the zh qualifier, the first start shows the agreement dialog.
        App app = app().launch();
        assertTrue(app.texts().contains(str(R.string.protocol_detail)));
        TextView links = (TextView) app.view(R.id.dialog_textprotocol_detail);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        // The first clickable span must open WebviewActivity on xieyi.html and the second on
        // protocol.html, both served from the app's assets.
        String[] pages = {"xieyi.html", "protocol.html"};
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(links);
            app.settle();
            assertEquals(WebviewActivity.class, app.top().getClass());
            assertTrue(app.top().getIntent().getStringExtra("url").endsWith("/android_asset/" + pages[i]));
            // Closing the web page returns to the dialog before the next span is clicked.
            app.top().finish();
            app.settle();
        }
        app.click(R.id.dialog_textprotocol_btcancel);
        // Cancelling ends the app with no activity on top and leaves the agreement unrecorded.
        assertNull(app.top());
        assertFalse(FileUtils.getInstance().getBool("agreeProtocol"));

        app = app().launch().click(R.id.dialog_textprotocol_btsure).settle(2600);
        assertTrue(FileUtils.getInstance().getBool("agreeProtocol"));
        assertEquals(LoginActivity.class, app.top().getClass());
        assertEquals(LoginActivity.class, app().launch().top().getClass()); // asked once only
    }

    @Test
    public void startLogsInByItselfElseOpensTheLoginOfTheStoredMode() {
        // With no remembered account, the start opens LoginActivity. With a remembered phone
        // account and matching password, it logs in by itself and lands on MenuActivity.
        assertEquals(LoginActivity.class, app().launch().top().getClass());
        assertEquals(MenuActivity.class, app().account("13911000001", "pw1", "Ann").remembered("13911000001", "pw1").launch().top().getClass());

        // Email mode is stored with pw2 while the account's password is pw1, so the automatic
        // login fails and the email login screen of that mode opens instead.
        App app = app().account(1, "ann@example.com", "pw1", "Bea");
        FileUtils.getInstance().setIntData("mode", 1);
        FileUtils.getInstance().setInfo("email", "ann@example.com");
        FileUtils.getInstance().setInfo("emailpass", "pw2");
        assertEquals(EmailLoginActivity.class, app.launch().top().getClass());
    }

    @Test
    public void phoneLoginChecksForUpdatesAndTheFields() {
        App app = app().account("13911000002", "pw1", "Ann");
        // The server offers a version one above the local one, with 0 as the second value, so the
        // update dialog can be dismissed; it shows the version name and the notes.
        VendorServer.get().setAppInfo(MyApplication.getInstance().getLocalVersionCode() + 1, 0, "9.9", "Faster");
        app.launch();
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Version 9.9  is available", "Faster")));
        app.click(R.id.dialog_textone_btcancel);

        app.click(R.id.login_btn);
        assertEquals(str(R.string.toast_phone_emty), toast());
        // The spaced number passes the phone check and fails only on the password.
        app.type(R.id.login_edit_phone, "139 1100 0002").type(R.id.login_edit_passwrod, "bad").click(R.id.login_btn);
        assertEquals(str(R.string.err_pass_verify), toast());
        country(app, "Germany").type(R.id.login_edit_passwrod, "pw1").click(R.id.login_btn); // the +86 account under +49
        assertEquals(str(R.string.err_country_not_math), toast());
        // Switching back to China, with the password still typed, logs in and stores the number
        // without spaces, along with mode 0.
        country(app, "China").click(R.id.login_btn);
        assertEquals(MenuActivity.class, app.top().getClass());
        assertEquals("13911000002", FileUtils.getInstance().getInfo("mobile"));
        assertEquals(0, FileUtils.getInstance().getIntData("mode"));
    }

    @Test
    public void emailLoginChecksTheFields() {
        App app = app();
        app.account(1, "bea@example.com", "pw1", "Bea");
        app.launch().click(R.id.login_other_email);
        app.click(R.id.login_email_btn);
        assertEquals(str(R.string.toast_email_emty), toast());
        // The typed address differs from the account's only in letter case, yet it logs in and is
        // stored as typed. The checks run in order: email present, password present, password
        // correct.
        app.type(R.id.login_email_edit_email, "Bea@example.com").click(R.id.login_email_btn);
        assertEquals(str(R.string.toast_pass_emty), toast());
        app.type(R.id.login_email_edit_passwrod, "pw2").click(R.id.login_email_btn);
        assertEquals(str(R.string.err_pass_verify), toast());
        app.type(R.id.login_email_edit_passwrod, "pw1").click(R.id.login_email_btn);
        assertEquals(MenuActivity.class, app.top().getClass());
        assertEquals(1, FileUtils.getInstance().getIntData("mode"));
        assertEquals("Bea@example.com", FileUtils.getInstance().getInfo("email"));
    }

    @Test
    public void belowTheLeastVersionTheLoginScreenOnlyLeadsToTheStore() {
        App app = app().launch();
        // Once the second value exceeds the local version, opening email login shows the update
        // tip, and confirming it leaves no activity on top.
        VendorServer.get().setAppInfo(9, MyApplication.getInstance().getLocalVersionCode() + 1, "9.9", "");
        app.click(R.id.login_other_email);
        assertTrue(app.texts().contains(str(R.string.dialog_update_ver_tip)));
        app.click(R.id.dialog_textsure_btsure);
        assertNull(app.top());
    }

    @Test
    public void registerWithSmsCodeThenLogIn() {
        App app = app().launch().click(R.id.login_bt_register);
        app.click(R.id.regiseter_verify_btcode);
        assertEquals(str(R.string.toast_phone_emty), toast());
        app.type(R.id.regiseter_verify_edit_phone, "13911000003").click(R.id.regiseter_verify_btcode);
        assertEquals(str(R.string.toast_sms_ok), toast());
        TextView code = (TextView) app.view(R.id.regiseter_verify_btcode);
        assertFalse(code.isEnabled());
        // After the code is sent, the button is disabled and shows a countdown of 110 to 129
        // seconds, as the regex allows. Idling the main looper for 121 seconds must re-enable it
        // with the retrieve text.
        assertTrue(code.getText().toString(), code.getText().toString().matches("Resend in 1[12][0-9]s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(code.isEnabled());
        assertEquals(str(R.string.retrieve), code.getText().toString());

        app.type(R.id.regiseter_verify_edit_verify, "000000x").click(R.id.register_verify_btn);
        assertEquals(str(R.string.err_sms_verify), toast());
        // lastSms returns the code the server sent to this number, and entering it opens
        // RegisterActivity.
        app.type(R.id.regiseter_verify_edit_verify, app.server.lastSms("13911000003")).click(R.id.register_verify_btn);
        assertEquals(RegisterActivity.class, app.top().getClass());
        app.type(R.id.regiseter_edit_actualname, "Cy").type(R.id.regiseter_edit_pwd, "pw1").type(R.id.regiseter_edit_comfirmpwd, "pw1");
        app.click(R.id.regiseter_btn);
        assertEquals(str(R.string.toast_register_ok), toast());
        assertEquals(LoginActivity.class, app.top().getClass());

        app.type(R.id.login_edit_phone, "13911000003").type(R.id.login_edit_passwrod, "pw1").click(R.id.login_btn);
        assertEquals(MenuActivity.class, app.top().getClass());
        // The name given at registration becomes the nickname after login.
        assertEquals("Cy", MyApplication.getInstance().getNickname());
    }

    @Test
    public void forgottenPasswordIsReplaced() {
        App app = app().account("13911000004", "old", "Ann").launch().click(R.id.login_bt_forget_pass);
        app.type(R.id.forgetpass_edit_phone, "13911000004").click(R.id.forgetpass_btcode);
        assertEquals(str(R.string.toast_sms_ok), toast());
        app.type(R.id.forgetpass_edit_verify, app.server.lastSms("13911000004"))
                .type(R.id.forgetpass_pwd, "new").type(R.id.forgetpass_comfirmpwd, "new").click(R.id.forgetpass_btn);
        assertEquals(str(R.string.toast_forgetpass_ok), toast());
        assertEquals(LoginActivity.class, app.top().getClass());

        // After the reset, the old password is refused and the new one works.
        app.type(R.id.login_edit_phone, "13911000004").type(R.id.login_edit_passwrod, "old").click(R.id.login_btn);
        assertEquals(str(R.string.err_pass_verify), toast());
        app.type(R.id.login_edit_passwrod, "new").click(R.id.login_btn);
        assertEquals(MenuActivity.class, app.top().getClass());
    }

    @Test
    public void countryPickerJumpsByLetterAndReturnsTheCode() {
        App app = app().launch().click(R.id.login_recountry);
        ListView list = (ListView) app.view(R.id.choose_country_list);
        for (int i = 1; i < list.getCount(); i++) {
            // Rows must be ordered by the first character of their country names.
            assertTrue(cell(list, i, R.id.country_item_name), cell(list, i - 1, R.id.country_item_name).charAt(0) <= cell(list, i, R.id.country_item_name).charAt(0));
        }
        SideBar bar = (SideBar) app.view(R.id.choose_country_slidebar);
        // The middle of row 9 of 27 maps to "J" under SideBar's row split.
        float y = bar.getHeight() * 9.5f / SideBar.LETTERS.length; // "J"
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        app.settle();
        // Falls back to the first visible row when the jump scrolls the list without selecting a
        // row.
        int jumped = list.getSelectedItemPosition() >= 0 ? list.getSelectedItemPosition() : list.getFirstVisiblePosition();
        assertEquals("J", cell(list, jumped, R.id.country_item_catalog)); // the first row of J, headed by its letter

        String code = cell(list, jumped, R.id.country_item_code);
        list.performItemClick(null, jumped, jumped);
        app.settle();
        assertEquals(LoginActivity.class, app.top().getClass());
        assertEquals(code, ((TextView) app.view(R.id.login_text_country)).getText().toString());
    }

    /** Picks a country in the picker by its searched name. */
    private static App country(App app, String name) {
        // Opens the picker from the login screen, searches for the name and clicks the first
        // result, which must be the wanted country.
        app.click(R.id.login_recountry).type(R.id.scan_edit, name);
        ((ListView) app.view(R.id.choose_country_list)).performItemClick(null, 0, 0);
        return app.settle();
    }

    /** The text of a view in a row of the list ("" when hidden). */
    private static String cell(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter without a convertView, so a hidden section
        // header reads as empty.
        TextView t = list.getAdapter().getView(row, null, list).findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    @Test
    public void languageFollowsTheChoiceAndTheReLoginCarriesIt() {
        App app = app().account("13911000005", "pw1", "Ann").launch().click(R.id.login_btn_language);
        // Choosing Chinese on the login screen changes both the activity's and the application's
        // locale and stores the language code.
        pick(app, 1); // Chinese
        assertEquals(LoginActivity.class, app.top().getClass());
        assertEquals("zh", app.top().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("zh", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("zh", FileUtils.getInstance().getInfo("bluetoothlanguage"));

        app.type(R.id.login_edit_phone, "13911000005").type(R.id.login_edit_passwrod, "pw1").click(R.id.login_btn);
        ((NavigationView) app.view(R.id.menu_navigation_view)).getMenu().performIdentifierAction(R.id.menu_nav_langauage, 0);
        app.settle();
        ListView rows = (ListView) app.view(R.id.language_listview);
        ImageView ticked = rows.getAdapter().getView(1, null, rows).findViewById(R.id.language_item_cb);
        // Opened from the menu after login, the list shows row 1 ticked with the checkbox_p image.
        assertEquals(R.mipmap.checkbox_p, shadowOf(ticked.getDrawable()).getCreatedFromResId());

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The re-login request is checked through what is printed to System.out; the finally block
        // restores the stream even if pick throws.
        System.setOut(new PrintStream(log, true));
        try {
            pick(app, 2); // English, from the menu: logs in again with it
        } finally {
            System.setOut(out);
        }
        // (?s) lets .* span lines, while [^\n]* requires the "lauguage":"en" field to be on the
        // same line as the request path; "-> 0" matches its result.
        assertTrue(log.toString(), log.toString().matches("(?s).*/security/mobilelogin \\{[^\\n]*\"lauguage\":\"en\".*-> 0.*"));
        assertEquals(MenuActivity.class, app.top().getClass());
        assertEquals("en", FileUtils.getInstance().getInfo("bluetoothlanguage"));
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void sessionEndLeadsToTheLoginOfTheMode() {
        App app = app();
        app.account(1, "cy@example.com", "pw1", "Bea");
        FileUtils.getInstance().setIntData("mode", 1);
        FileUtils.getInstance().setInfo("email", "cy@example.com");
        FileUtils.getInstance().setInfo("emailpass", "pw1");
        app.launch();
        // A -7 status on the next refresh ends the session. Confirming the dialog leads to the
        // email login because mode 1 is stored.
        VendorServer.get().setStatusOverride(-7);
        ((MenuActivity) app.top()).onRefresh();
        app.settle();
        assertTrue(app.texts().contains(str(R.string.dialog_user_other_login)));
        app.click(R.id.dialog_textsure_btsure);
        assertEquals(EmailLoginActivity.class, app.top().getClass());
    }

    /** Ticks a row of the language list and saves. */
    private static void pick(App app, int row) {
        ListView rows = (ListView) app.view(R.id.language_listview);
        rows.performItemClick(null, row, row);
        app.menu(R.id.item_save);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A new start of the app on a phone whose gesture set-up is done. */
    private static App app() {
        return new App().startedBefore();
    }
}
