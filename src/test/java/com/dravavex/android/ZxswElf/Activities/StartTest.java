package com.dravavex.android.ZxswElf.Activities;

import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.MainApplication;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends HostTest {
    @Test
    public void splashOpensLoginAndBackClosesTheApp() {
        LoginActivity login = host.launch();
        MainActivity main = host.login(login, "demo", "123456");
        assertTrue(main != null);
        login.onBackPressed();
        assertTrue(MainApplication.getInstance().isExiting);
        assertTrue(login.isFinishing());
    }
}
