/*
 * Drives the login screen and its register and forgot-password screens against the host's stub
 * server: remembered name and password, refusals, login by user ID, QQ and phone login,
 * registration and password reset. Each test starts from host.launch, types into fields through
 * AppHost.type and clicks buttons, then checks the dialogs shown and the server's users, devices
 * and resets under the server's lock.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;

import com.dravavex.android.ZxswElf.AccountManager;
import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.MyServiceManager;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Settings;
import com.dravavex.android.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.dravavex.android.ZxswElf.AppHost.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends HostTest {
    /**
     * The account singleton, read after each login for the user it holds.
     */
    AccountManager acc = AccountManager.getInstance();

    private static String text(LoginActivity a, int id) {
        // Reads a field's text from the activity's content view through AppHost.
        return AppHost.text(a.findViewById(android.R.id.content), id);
    }

    private void click(LoginActivity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void nameIsRememberedAndPasswordOnlyWithAutoLogin() {
        LoginActivity login = host.launch();
        host.login(login, "demo", "123456");
        // A plain login keeps the name and leaves the stored password null.
        assertEquals("demo", Settings.getLastUserName());
        assertNull(Settings.getLastPassword());

        login = host.launch();
        assertEquals("demo", text(login, R.id.txt_username));
        // A new launch fills the remembered name but leaves the password field empty.
        assertEquals("", text(login, R.id.txt_password));
        ((CheckBox) login.findViewById(R.id.chk_autologin)).setChecked(true);
        host.login(login, "demo", "123456");
        assertEquals("123456", Settings.getLastPassword());

        // The next start logs in by itself.
        acc.clear();
        // With the account cleared, this launch must log in on its own from the stored name and
        // password.
        login = host.launch();
        assertTrue(((CheckBox) login.findViewById(R.id.chk_autologin)).isChecked());
        assertEquals("123456", text(login, R.id.txt_password));
        host.follow(login, MainActivity.class);
        // 10001 is demo's user ID, as the ID login further down also shows.
        assertEquals(10001, acc.userID);
    }

    @Test
    public void loginRefusalsAndIDLogin() {
        LoginActivity login = host.launch();
        // A name of only spaces is refused like an empty one.
        type(login, R.id.txt_username, "  ");
        click(login, R.id.btn_login);
        // Refused at once, without the progress dialog of a request.
        assertEquals("用户名不能为空。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog);

        // A wrong password, an unknown name, and a user ID with a password that does not match it
        // all get the same message.
        String[][] bad = {{"demo", "wrong"}, {"nobody", "123456"}, {"10002", "alice1"}};
        for (String[] b : bad) {
            type(login, R.id.txt_username, b[0]);
            type(login, R.id.txt_password, b[1]);
            click(login, R.id.btn_login);
            host.confirm("用户名或密码错误。");
        }
        // None of the refusals opened another screen or remembered the name.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Settings.getLastUserName());

        // A numeric name logs in as the user with that ID.
        host.login(login, "10001", "123456");
        assertEquals("demo", acc.userName);

        // With the server stopped, the same click ends in a network error dialog.
        host.server.stop();
        click(login, R.id.btn_login);
        host.dialogSaying("网络错误");
    }

    @Test
    public void qqLoginTwiceIsTheSameUser() {
        LoginActivity login = host.launch();
        // The first QQ login registers a new user holding a QQ open ID; the second finds that user
        // again, so the server's user count does not grow.
        click(login, R.id.btn_qqlogin);
        host.follow(login, MainActivity.class);
        assertTrue(acc.isNewReg);
        int id = acc.userID;
        int users;
        // The user map is read under the server's lock, since the server thread may change it.
        synchronized (host.server) {
            users = host.server.users.size();
            assertNotNull(host.server.users.get(acc.userName).qqOpenID);
        }
        // Clearing the account forces a real second login rather than reuse of the first.
        acc.clear();
        click(login, R.id.btn_qqlogin);
        host.follow(login, MainActivity.class);
        assertEquals(id, acc.userID);
        assertFalse(acc.isNewReg);
        synchronized (host.server) {
            assertEquals(users, host.server.users.size());
        }
    }

    @Test
    public void phoneLoginMakesTheDevicesUser() {
        LoginActivity login = host.launch();
        click(login, R.id.btn_mobilelogin);
        host.follow(login, MainActivity.class);
        // The server maps this device's ID to the new user, and that user is allowed to log in by
        // phone.
        String imei = MyServiceManager.getInstance().GetDeviceID();
        synchronized (host.server) {
            assertEquals(acc.userID, (int) host.server.devices.get(imei));
            assertTrue(host.server.users.get(acc.userName).canMobileLogin);
        }
        assertTrue(acc.isNewReg);
    }

    @Test
    public void registerChecksThenLogsIn() {
        // Registration is refused for mismatched passwords and for a taken name, and only the
        // third attempt creates the user.
        LoginActivity login = host.launch();
        click(login, R.id.btn_register);
        RegisterActivity reg = host.follow(login, RegisterActivity.class);
        type(reg, R.id.txt_username, "bob");
        type(reg, R.id.txt_password, "pw1");
        type(reg, R.id.txt_password2, "pw2");
        reg.findViewById(R.id.btn_ok).performClick();
        host.confirm("两次输入密码不一致。");

        type(reg, R.id.txt_username, "demo");
        type(reg, R.id.txt_password2, "pw1");
        reg.findViewById(R.id.btn_ok).performClick();
        host.confirm("用户名 demo 已被注册。");
        synchronized (host.server) {
            // Neither refusal created bob on the server.
            assertFalse(host.server.users.containsKey("bob"));
        }

        type(reg, R.id.txt_username, "bob");
        type(reg, R.id.txt_nickname, "小鲍");
        type(reg, R.id.txt_mail, "bob@example.com");
        reg.findViewById(R.id.btn_ok).performClick();
        host.idleUntil("register to finish", reg::isFinishing);
        // Result code 1 is handed to the login activity by hand through receiveResult, after which
        // it must go on to the main screen as bob.
        assertEquals(1, shadowOf(reg).getResultCode());
        shadowOf(login).receiveResult(reg.getIntent(), 1, null);
        host.follow(login, MainActivity.class);
        assertEquals("bob", acc.userName);
        synchronized (host.server) {
            StubServer.User u = host.server.users.get("bob");
            // The server keeps what the form sent: password, nickname and email.
            assertEquals("pw1", u.password);
            assertEquals("小鲍", u.nickName);
            assertEquals("bob@example.com", u.email);
        }
    }

    @Test
    public void forgotPasswordSendsTheName() {
        LoginActivity login = host.launch();
        // An empty ID is refused, alice has no email to reset by, and demo is submitted.
        click(login, R.id.btn_forgotpw);
        ForgotPasswordActivity fp = host.follow(login, ForgotPasswordActivity.class);
        fp.findViewById(R.id.btn_ok).performClick();
        host.confirm("用户名或星辰id不能为空");
        type(fp, R.id.txt_uid, "alice");
        fp.findViewById(R.id.btn_ok).performClick();
        host.confirm("该账号没有设置邮箱，无法找回密码。");
        type(fp, R.id.txt_uid, "demo");
        fp.findViewById(R.id.btn_ok).performClick();
        host.dialogSaying("提交成功。");
        synchronized (host.server) {
            // Only the accepted request is in the server's resets list.
            assertEquals("[demo]", host.server.passwordResets.toString());
        }
    }
}
