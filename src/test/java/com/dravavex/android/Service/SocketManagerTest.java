/*
 * Tests the push connection's framing: PackHeader's size grows with the varint-encoded body length
 * and round-trips through a stream, and SocketManager reassembles frames however the bytes are
 * split across reads, delivering each PackBase to its listener, and writes one frame per Send. The
 * test binds a local server socket on a free port and points Config at it.
 */
package com.dravavex.android.Service;

import com.dravavex.android.Config;
import com.dravavex.android.Service.Packets.PackBase;
import com.dravavex.android.Service.Packets.PackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Frames on the push connection: PackHeader (varint size + reserved byte), then the PackBase. */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    @Test
    public void packHeaderSizeAtTheVarintBoundariesAndRoundTrip() throws IOException {
        // Each pair is a body size and its header length: the varint takes one byte per 7 bits
        // plus the reserved byte, so 127 needs 1+1 = 2 bytes, 128 needs 2+1 = 3, 16384 (2^14)
        // needs 3+1 = 4 and 2097152 (2^21) needs 4+1 = 5.
        int[][] sizeAndHeader = {{0, 2}, {127, 2}, {128, 3}, {16383, 3}, {16384, 4}, {2097152, 5}};
        for (int[] c : sizeAndHeader) {
            PackHeader h = new PackHeader(c[0]);
            // A non-zero reserved value shows that the byte survives the round trip.
            h.reserved = 7;
            assertEquals(c[1], h.GetSize());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            h.WriteTo(out);
            byte[] b = out.toByteArray();
            assertEquals(c[1], b.length);
            PackHeader back = PackHeader.FromStream(new ByteArrayInputStream(b));
            assertEquals(c[0], back.packetSize);
            assertEquals(7, back.reserved);
            // a header cut short is no header yet: the receiver waits for more bytes
            assertNull(PackHeader.FromStream(new ByteArrayInputStream(b, 0, b.length - 1)));
        }
    }

    /**
     * Builds a notification packet whose content length and badge both equal length, so each check
     * can tell packets apart by id and size.
     */
    private static PackBase item(String id, int length) {
        return PackBase.newBuilder().setType(PackType.Pack_NotifyItemSend).setNotifyItemSend(Packets.NotifyItemSend.newBuilder()
                .setMsgID(id).setTitle("标题" + id).setContent("x".repeat(length)).setBadge(length)
                .setCreateTime(Packets.DateTime.newBuilder().setValue(1700000000000L).build()).build()).build();
    }

    /**
     * Writes each packet as header then body, the layout the manager reads.
     */
    private static byte[] frames(PackBase... packs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (PackBase p : packs) {
            new PackHeader(p.getSerializedSize()).WriteTo(out);
            p.writeTo(out);
        }
        return out.toByteArray();
    }

    private static void assertItem(PackBase p, String id, int length) {
        assertEquals(PackType.Pack_NotifyItemSend, p.getType());
        Packets.NotifyItemSend n = p.getNotifyItemSend();
        assertEquals(id, n.getMsgID());
        assertEquals("标题" + id, n.getTitle());
        assertEquals("x".repeat(length), n.getContent());
        assertEquals(length, n.getBadge());
        // CreateTime carries milliseconds and ToDate must give them back unchanged.
        assertEquals(1700000000000L, n.getCreateTime().ToDate().getTime());
    }

    @Test
    public void packetsSplitAcrossReadsOrSharingOneReadArriveWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Config is pointed at this server socket before the manager is made, so Connect
            // reaches it.
            Config.pushServerIP = "127.0.0.1";
            Config.pushServerPort = server.getLocalPort();
            SocketManager manager = new SocketManager();
            BlockingQueue<PackBase> got = new LinkedBlockingQueue<>();
            // Deliveries from the manager's reader go into a blocking queue so the test thread can
            // wait for each one with a timeout.
            manager.SetPacketReceivedListener((m, p) -> got.add(p));
            assertTrue(manager.Connect());
            try (Socket s = server.accept()) {
                // No-delay sends each write without holding it back to merge with the next, so the
                // pieces go out separately.
                s.setTcpNoDelay(true);
                s.setSoTimeout(5000);
                OutputStream out = s.getOutputStream();

                // one packet in three pieces: half the 2-byte header, then up to mid-body, then the rest
                byte[] split = frames(item("1", 300));
                // Cuts at 0, 1, half and the end give three writes: one byte, then up to the
                // middle of the body, then the rest.
                int[] cuts = {0, 1, split.length / 2, split.length};
                for (int i = 1; i < cuts.length; i++) {
                    // Before each write nothing may have arrived, so no packet is delivered from a
                    // partial frame.
                    assertNull(got.poll(200, TimeUnit.MILLISECONDS));
                    out.write(split, cuts[i - 1], cuts[i] - cuts[i - 1]);
                    out.flush();
                }
                assertItem(got.poll(5, TimeUnit.SECONDS), "1", 300);

                // two packets in one read
                out.write(frames(PackBase.newBuilder().setType(PackType.Pack_HeartBeatReq).build(), item("2", 5)));
                // Both packets of the single write come out whole and in order.
                assertEquals(PackType.Pack_HeartBeatReq, got.poll(5, TimeUnit.SECONDS).getType());
                assertItem(got.poll(5, TimeUnit.SECONDS), "2", 5);

                // a packet larger than the 4096-byte read buffer
                out.write(frames(item("3", 10000)));
                assertItem(got.poll(5, TimeUnit.SECONDS), "3", 10000);
                // After the large packet nothing else arrives, so none of its bytes were taken for
                // further frames.
                assertNull(got.poll(200, TimeUnit.MILLISECONDS));

                // and Send writes one frame
                assertTrue(manager.Send(item("4", 200)));
                // The frame Send writes is read back with the same header-then-body helper.
                assertItem(MessagerServiceTest.read(s.getInputStream()), "4", 200);
            } finally {
                // Close runs even when an assertion fails, so the manager's connection does not
                // outlive the test.
                manager.Close();
            }
        }
    }
}
