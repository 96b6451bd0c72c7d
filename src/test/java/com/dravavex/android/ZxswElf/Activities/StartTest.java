/*
 * Covers app start and the splash's progress dots: logging in from the login screen, back on the
 * login screen marking the application as exiting and finishing it, and stopping the dots'
 * TranslateAnimation leaving no animation on the first dot.
 */
package com.dravavex.android.ZxswElf.Activities;

import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.MainApplication;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.WPProgressBar;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends HostTest {
    @Test
    public void splashOpensLoginAndBackClosesTheApp() {
        LoginActivity login = host.launch();
        MainActivity main = host.login(login, "demo", "123456");
        assertTrue(main != null);
        // Back is pressed on the login screen, which stays alive under main.
        login.onBackPressed();
        assertTrue(MainApplication.getInstance().isExiting);
        assertTrue(login.isFinishing());
    }

    /** The splash's progress dots, in their TranslateAnimation version, stop again. */
    @Test
    public void progressDotsAnimationStops() {
        WPProgressBar bar = new WPProgressBar(host.app);
        bar.StartAnimation2();
        bar.StopAnimation2();
        assertNull(bar.findViewById(R.id.img_dot1).getAnimation());
    }
}
