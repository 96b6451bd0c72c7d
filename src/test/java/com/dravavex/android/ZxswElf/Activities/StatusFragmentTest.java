/*
 * Drives the profile tab of the main screen, shown at tab index 3 under tag "3" after logging in
 * as demo. Each edit clicks a profile row and answers the input or date dialog it opens. The test
 * then waits for the label to show the new value and checks the user's record, read under the
 * server's lock. Tests also cover the login-by-ID checkbox, binding and unbinding QQ login,
 * refresh, logout back to the login screen, the change-password screen, and the refusal and
 * network-error dialogs and toasts.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;

import com.dravavex.android.ZxswElf.AccountManager;
import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusFragmentTest extends HostTest {
    LoginActivity login;
    MainActivity main;
    View root;

    @Before
    public void setUp() {
        login = host.launch();
        main = host.login(login, "demo", "123456");
        root = host.showTab(main, 3, "3").getView();
        // Waiting for the username label makes sure the profile has loaded before a test reads or
        // clicks it.
        host.idleUntil("profile", () -> "demo".equals(AppHost.text(root, R.id.lbl_username)));
    }

    StubServer.User demo() {
        // Locking the server keeps this read from racing with a request being handled.
        synchronized (host.server) {
            return host.server.users.get("demo");
        }
    }

    void waitText(int id, String text) {
        host.idleUntil(text + " shown", () -> text.equals(AppHost.text(root, id)));
    }

    /** Clicks a profile row, types into the input dialog it opens and confirms. */
    void edit(int row, String text) {
        root.findViewById(row).performClick();
        AppHost.input(text);
    }

    @Test
    public void profileShowsEditsAndRefreshes() {
        assertEquals("10001", AppHost.text(root, R.id.lbl_userid));
        assertEquals("演示用户", AppHost.text(root, R.id.lbl_nicknametop));
        assertEquals("12345678", AppHost.text(root, R.id.lbl_qq));
        assertEquals("demo@example.com", AppHost.text(root, R.id.lbl_mail));
        assertEquals("13800000000", AppHost.text(root, R.id.lbl_tel));
        assertEquals("1990-05-20", AppHost.text(root, R.id.lbl_birthday));
        assertEquals("未绑定", AppHost.text(root, R.id.lbl_qqlogin));
        assertEquals("修改密码", AppHost.text(root, R.id.lbl_changepassword));
        CheckBox chk = root.findViewById(R.id.chk_canuidlogin);
        assertTrue(chk.isChecked());

        edit(R.id.layout_nickname, "新昵称");
        waitText(R.id.lbl_nickname, "新昵称");
        edit(R.id.layout_qq, "99887766");
        waitText(R.id.lbl_qq, "99887766");
        edit(R.id.layout_mail, "new@example.com");
        waitText(R.id.lbl_mail, "new@example.com");
        // An empty telephone is stored as null and shown as the empty placeholder text.
        edit(R.id.layout_tel, "");
        waitText(R.id.lbl_tel, "-空-");
        StubServer.User u = demo();
        assertEquals("新昵称", u.nickName);
        assertEquals("99887766", u.qq);
        assertEquals("new@example.com", u.email);
        assertNull(u.tel);

        // the date dialog opens on the stored birthday; the date chosen is sent with its time, the server keeps yyyy-MM-dd
        root.findViewById(R.id.layout_birthday).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dp.getDatePicker();
        assertEquals(1990, picker.getYear());
        // DatePicker months are 0-based, so 4 is May, matching the stored 1990-05-20.
        assertEquals(4, picker.getMonth());
        assertEquals(20, picker.getDayOfMonth());
        // Month 1 is February, so this picks 2001-02-03.
        AppHost.pickDate(2001, 1, 3);
        waitText(R.id.lbl_birthday, "2001-02-03");
        assertEquals("2001-02-03", demo().birthday);

        // The checkbox started checked, so one click turns login by user ID off.
        chk.performClick();
        host.idleUntil("CanUIDLogin stored", () -> !demo().canUIDLogin);

        // bind QQ login (Tencent sign-in), then unbind after confirming
        root.findViewById(R.id.layout_qqlogin).performClick();
        waitText(R.id.lbl_qqlogin, "已绑定");
        assertTrue(demo().qqOpenID != null);
        root.findViewById(R.id.layout_qqlogin).performClick();
        // Unbinding asks for confirmation first; the openid is cleared on the server only after
        // it.
        host.confirm("将要取消QQ绑定登录");
        waitText(R.id.lbl_qqlogin, "未绑定");
        assertNull(demo().qqOpenID);

        // refresh shows what the server holds now
        synchronized (host.server) {
            demo().nickName = "服务器改名";
        }
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitText(R.id.lbl_nicknametop, "服务器改名");
        // Refresh also reloads the checkbox, still off from the change above.
        assertFalse(chk.isChecked());
    }

    @Test
    public void refusalsAndNetworkErrorsAreShown() {
        // this device's QQ openid already belongs to alice
        main.getSharedPreferences("tencent_stub", Context.MODE_PRIVATE).edit().putString("openid", "QQ-OPENID-ALICE").commit();
        root.findViewById(R.id.layout_qqlogin).performClick();
        host.dialogSaying("该QQ已绑定其他账号。");
        assertNull(demo().qqOpenID);

        host.server.stop();
        edit(R.id.layout_nickname, "新昵称");
        host.dialogSaying("网路错误");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        host.idleUntil("network toast", () -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed edit leaves the label showing the old nickname.
        assertEquals("演示用户", AppHost.text(root, R.id.lbl_nickname));

        // a refresh that fails after the user left the screen is still only a toast
        int shown = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        host.leave(main);
        host.idleUntil("network toast after leaving", () -> ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void logoutReturnsToLogin() {
        root.findViewById(R.id.lbl_nicknametop).performClick();
        host.confirm("要注销登录吗？");
        // Confirming logout finishes main and clears the login flag, while the login screen
        // underneath stays open.
        host.idleUntil("main to finish", main::isFinishing);
        assertFalse(AccountManager.getInstance().isLogin);
        assertFalse(login.isFinishing());
    }

    /** Reached from the profile's password row. */
    @Test
    public void changePassword() {
        root.findViewById(R.id.layout_password).performClick();
        ChangePasswordActivity cp = host.follow(main, ChangePasswordActivity.class);

        // Mismatched new passwords, a blank new password and a wrong old one are each refused, and
        // the stored password stays 123456.
        type(cp, "123456", "pw-a", "pw-b");
        host.confirm("两次输入密码不一致");
        type(cp, "123456", " ", "");
        // This dialog is closed with its negative button.
        host.dialogSaying("新的密码为空").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        type(cp, "wrong", "newpw1", "newpw1");
        host.confirm("原密码不正确。");
        assertEquals("123456", demo().password);

        type(cp, "123456", "newpw1", "newpw1");
        host.confirm("提交成功。");
        host.idleUntil("screen to close", cp::isFinishing);
        assertEquals("newpw1", demo().password);

        // Finishing main returns to the login screen, where only the new password should now log
        // in.
        main.finish();
        assertTrue(host.login(login, "demo", "newpw1") != null);

        host.server.stop();
        // The finished screen is used once more, to show the network error on submit.
        type(cp, "newpw1", "x", "x");
        host.dialogSaying("网络错误。");
    }

    void type(ChangePasswordActivity cp, String old, String new1, String new2) {
        // Fills the old and both new password fields, then submits.
        cp.txtPwOld.setText(old);
        cp.txtPwNew.setText(new1);
        cp.txtPwNew2.setText(new2);
        cp.btnOK.performClick();
    }
}
