/*
 * Checks the app's crash handler end to end. After launch, an exception nobody catches on a new
 * thread must post its stack to the stub server's crash reports and then exit with status 10. A
 * temporary SecurityManager turns that exit into an exception and records its status.
 */
package com.dravavex.android.ZxswElf;

import org.junit.Test;

import java.security.Permission;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashHandlerTest extends HostTest {
    @SuppressWarnings("removal")
    @Test
    public void crashPostsTheStackToEchoThenExits() throws Exception {
        host.launch();
        final int[] exit = {-1};
        SecurityManager old = System.getSecurityManager();
        // Stops the handler's System.exit(10) from ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // An empty check allows every other permission, so only the exit is stopped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                // The status is stored before throwing, so it survives the refused exit.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            t.start();
            // The wait is capped at 20 s. The finally puts the earlier manager back even if the
            // join fails.
            t.join(20000);
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(10, exit[0]);
        synchronized (host.server) {
            assertEquals(1, host.server.crashReports.size());
            Map<String, String> report = host.server.crashReports.get(0);
            assertEquals("java.lang.IllegalStateException: boom", report.get("error"));
            // The thrown lambda is defined in this class, so its name shows up in the stack text
            // under error0.
            assertTrue(report.get("error0"), report.get("error0").contains("CrashHandlerTest"));
        }
    }
}
