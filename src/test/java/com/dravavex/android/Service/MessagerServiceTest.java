/*
 * Exercises the push messaging service against the host's stub server. A logged-in user's pushed
 * messages are acknowledged, notified and counted on the message tab's badge, and a device token
 * is fetched off the main thread and then answered from preferences. The boot broadcast starts the
 * service, and after the server drops, the service's timer reconnects and answers heartbeats.
 * Reads of the stub server's state are made under its monitor, and waits go through host.idleUntil
 * so the main looper keeps running while background threads work.
 */
package com.dravavex.android.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dravavex.android.Config;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravavex.android.Service.Packets.PackBase;
import com.dravavex.android.Service.Packets.PackType;
import com.dravavex.android.ZxswElf.Activities.MainActivity;
import com.dravavex.android.ZxswElf.Activities.SplashActivity;
import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.MyServiceManager;
import com.dravavex.android.ZxswElf.R;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagerServiceTest extends HostTest {
    private Set<Integer> receipts(String device) {
        // Copies the message IDs the server recorded as acknowledged by this device, under the
        // server's lock so the copy is not taken while the server thread adds to it; an unknown
        // device gives an empty set.
        synchronized (host.server) {
            return Set.copyOf(host.server.received.getOrDefault(device, Set.of()));
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow finds the notification posted with the service's class name as tag and 0 as
        // id; it is null while none is shown.
        return shadowOf(nm).getNotification(MessagerService.class.getName(), 0);
    }

    private String notified() {
        Notification n = notification();
        // Reduces the shown notification to its title text, or null when there is none, so waits
        // can compare it with a plain string.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void billPushedByTheServerIsAcknowledgedNotifiedAndRaisesTheBadge() {
        // The receipts below are keyed by the device ID the service manager reports for this
        // install.
        MainActivity main = host.login(host.launch(), "demo", "123456");
        String device = MyServiceManager.getInstance().GetDeviceID();
        // the push login by device ID: the server sends the user's messages, the app acknowledges and shows each
        host.idleUntil("receipts of 1..3", () -> receipts(device).equals(Set.of(1, 2, 3)) && "系统通知".equals(notified()));
        // The first tab's custom view holds the unread-count badge, which must come to read 1.
        ActionBar bar = main.getSupportActionBar();
        TextView badge = AppHost.badge(bar.getTabAt(0).getCustomView());
        host.idleUntil("badge 1", () -> "1".equals(badge.getText().toString()));

        // Tab 2 hosts the tools grid; once its cells exist, the first tool is clicked and given
        // the bill number through AppHost.input, after which the server is expected to push
        // message 6.
        bar.selectTab(bar.getTabAt(2));
        host.idleUntil("tools", () -> main.findViewById(R.id.gridView) != null
                && ((GridView) main.findViewById(R.id.gridView)).getChildCount() > 0);
        ((GridView) main.findViewById(R.id.gridView)).getChildAt(0).performClick();
        AppHost.input("RS20240120001");

        // Message 6 is the pushed bill: it must be acknowledged, raise the badge to 2 and replace
        // the notification, whose title carries the bill number.
        host.idleUntil("receipt of 6", () -> receipts(device).contains(6));
        host.idleUntil("badge 2", () -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
        assertEquals("单据 RS20240120001", notified());
        Notification n = notification();
        // The notification's pending intent, read through its shadow, must open the splash screen
        // with quickBoot set.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("quickBoot", false));

        // back on the message tab the list fetches the new message
        bar.selectTab(bar.getTabAt(0));
        // Checks that the first message row, at position 1 of the refreshable view, is message 6.
        host.idleUntil("message 6 listed", () -> {
            PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.listView1);
            return list != null && list.getRefreshableView().getItemIdAtPosition(1) == 6;
        });
    }

    @Test
    public void deviceTokenMadeByTheServerIsReturnedOffTheMainThreadAndStored() throws Exception {
        // GetDeviceToken runs on its own thread with a 5000 ms limit while the main looper is
        // idled until that thread ends, so the call can wait on the server without blocking the
        // looper.
        host.launch();
        // Two slots: the token from the server and the token asked for again after the server
        // stops.
        String[] token = new String[2];
        Thread ask = new Thread(() -> token[0] = MyServiceManager.getInstance().GetDeviceToken(5000));
        ask.start();
        host.idleUntil("token", () -> !ask.isAlive());
        String device = MyServiceManager.getInstance().GetDeviceID();
        // The returned token must equal the one the stub server made for this device ID, read
        // under the server's lock.
        synchronized (host.server) {
            assertEquals(host.server.deviceTokens.get(device), token[0]);
        }
        assertNotNull(token[0]);
        // The token is also kept in the ZxswMessager preferences under deviceToken.
        assertEquals(token[0], host.app.getSharedPreferences("ZxswMessager", Context.MODE_PRIVATE).getString("deviceToken", null));
        // once stored it is answered without the server
        host.server.stop();
        Thread again = new Thread(() -> token[1] = MyServiceManager.getInstance().GetDeviceToken(5000));
        again.start();
        host.idleUntil("stored token", () -> !again.isAlive());
        assertEquals(token[0], token[1]);
    }

    @Test
    public void bootCompletedStartsTheService() {
        // Sends the boot broadcast and drains the main looper so the receiver runs and its service
        // start is recorded by the application shadow.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(MessagerService.class.getName(), started.getComponent().getClassName());
        // Calling the receiver directly with the screen-on action starts no service.
        new BootBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /** The service's timer checks the connection every 80 s, so this test waits that long. */
    @Test
    public void afterTheServerDropsTheConnectionTheNextTickReconnectsLogsInAndAnswersHeartbeats() throws Exception {
        // the service connects and logs in by its device ID as soon as it is created
        SharedPreferences prefs = host.app.getSharedPreferences("ZxswMessager", Context.MODE_PRIVATE);
        // Waits for the service to store its device ID, which the later login must carry.
        host.idleUntil("push login", () -> prefs.contains("deviceID"));
        String device = prefs.getString("deviceID", null);
        // Stops the stub server so the test can bind its own listener to the same push port;
        // reuse-address lets that bind succeed while the old socket lingers.
        host.server.stop();
        try (ServerSocket push = new ServerSocket()) {
            push.setReuseAddress(true);
            push.bind(new InetSocketAddress("127.0.0.1", Config.pushServerPort));
            // A 200 ms accept timeout lets the loop idle the main looper between tries so the
            // service's timer can fire; the loop fails after 100 s, above the 80 s tick.
            push.setSoTimeout(200);
            long end = System.currentTimeMillis() + 100000;
            Socket s = null;
            while (s == null) {
                try {
                    s = push.accept();
                } catch (SocketTimeoutException e) {
                    assertTrue("no reconnect", System.currentTimeMillis() < end);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            try (Socket c = s) {
                c.setSoTimeout(10000);
                InputStream in = c.getInputStream();
                // The first frame on the new connection must be a mobile login carrying the stored
                // device ID.
                PackBase login = read(in);
                assertEquals(PackType.Pack_LoginMobileReq, login.getType());
                assertEquals(device, login.getLoginMobileReq().getDeviceID());
                // The heartbeat is framed like any packet, header then body, and the service must
                // answer with an ack.
                PackBase beat = PackBase.newBuilder().setType(PackType.Pack_HeartBeatReq).build();
                new PackHeader(beat.getSerializedSize()).WriteTo(c.getOutputStream());
                beat.writeTo(c.getOutputStream());
                assertEquals(PackType.Pack_HeartBeatAck, read(in).getType());
            }
        }
    }

    /**
     * Reads one frame: the header gives the body size, then readNBytes collects a body of that
     * size for parsing; SocketManagerTest reuses this helper.
     */
    static PackBase read(InputStream in) throws IOException {
        PackHeader h = PackHeader.FromStream(in);
        return PackBase.parseFrom(in.readNBytes(h.packetSize));
    }
}
