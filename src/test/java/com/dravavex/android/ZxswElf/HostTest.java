package com.dravavex.android.ZxswElf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Robolectric test with an AppHost around the stub server, started before each test and stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.startWithServer();
    }

    @After
    public void stopHost() {
        host.stop();
    }
}
