package com.dravavex.android.ZxswElf.Activities;

import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.startWithServer();
    }

    @After
    public void tearDown() {
        host.stop();
    }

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
