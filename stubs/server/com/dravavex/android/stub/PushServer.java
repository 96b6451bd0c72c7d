// Push half of the stub server (see StubServer): a TCP server speaking the app's frames (PackHeader, then a Packets.PackBase body), one thread per connection.
package com.dravavex.android.stub;

import com.dravavex.android.Service.PackHeader;
import com.dravavex.android.Service.Packets;
import com.dravavex.android.Service.Packets.PackBase;
import com.dravavex.android.Service.Packets.PackType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

class PushServer {
    private final StubServer server;
    private final ServerSocket listener;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private Thread acceptor;

    PushServer(StubServer server, InetSocketAddress address) throws IOException {
        this.server = server;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(address);
    }

    void start() {
        Thread t = acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Connection c = new Connection(listener.accept());
                    connections.add(c);
                    c.reader.start();
                } catch (IOException e) {
                    // listener closed by close()
                }
            }
        }, "stub-push-accept");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        // The port is free only once the accept thread has left accept().
        try {
            if (acceptor != null)
                acceptor.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Connection c : connections) {
            c.close();
            try {
                c.reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Sends every logged-in device the messages of its user it has not received yet. Call holding the server's lock. */
    void deliverAll() {
        for (Connection c : connections)
            c.deliver();
    }

    private class Connection {
        final Socket socket;
        final OutputStream out;
        final Set<Integer> sent = new HashSet<>();   // msg IDs sent on this connection
        final Thread reader = new Thread(this::run, "stub-push-connection");
        volatile String deviceID;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
            reader.setDaemon(true);
        }

        void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                PackHeader header;
                while ((header = PackHeader.FromStream(in)) != null && header.packetSize >= 0) {
                    byte[] body = in.readNBytes(header.packetSize);
                    if (body.length < header.packetSize)
                        break;
                    OnPacket(PackBase.parseFrom(body));
                }
            } catch (IOException e) {
                // connection ended or bad frame
            } finally {
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void OnPacket(PackBase pack) {
            if (pack.getType() == null)
                return;
            switch (pack.getType()) {
                case Pack_HeartBeatReq:
                    send(PackBase.newBuilder().setType(PackType.Pack_HeartBeatAck).build());
                    break;
                case Pack_LoginMobileReq:
                    deviceID = pack.getLoginMobileReq().getDeviceID();
                    send(PackBase.newBuilder().setType(PackType.Pack_LoginMobileAck).build());
                    synchronized (server) {
                        deliver();
                    }
                    break;
                case Pack_RegisterDeviceReq: {
                    String device = pack.getRegisterDeviceReq().getDeviceID();
                    String token;
                    synchronized (server) {
                        token = server.deviceTokens.computeIfAbsent(device,
                                d -> UUID.nameUUIDFromBytes(("ZxswElf push " + d).getBytes(UTF_8)).toString());
                    }
                    send(PackBase.newBuilder().setType(PackType.Pack_RegisterDeviceAck)
                            .setRegisterDeviceAck(Packets.RegisterDeviceAck.newBuilder().setDeviceToken(token).build()).build());
                    break;
                }
                case Pack_NotifyItemReceived:
                    if (deviceID != null) {
                        synchronized (server) {
                            try {
                                server.received.computeIfAbsent(deviceID, d -> new TreeSet<>())
                                        .add(Integer.parseInt(pack.getNotifyItemReceived().getMsgID().trim()));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /** Sends the messages (not deleted or hidden) of the user bound to this device that it has neither received nor been sent here. */
        void deliver() {
            Integer userID = deviceID == null ? null : server.devices.get(deviceID);
            if (userID == null)
                return;
            Set<Integer> got = server.received.getOrDefault(deviceID, Set.of());
            int badge = 0;
            for (StubServer.Message m : server.messages)
                if (m.userID == userID && !m.deleted && !m.hidden && !m.read)
                    badge++;
            for (StubServer.Message m : server.messages) {
                if (m.userID != userID || m.deleted || m.hidden || got.contains(m.msgID) || !sent.add(m.msgID))
                    continue;
                Packets.NotifyItemSend item = Packets.NotifyItemSend.newBuilder()
                        .setMsgID(Integer.toString(m.msgID)).setTitle(m.title).setContent(m.content).setBadge(badge)
                        .setCreateTime(Packets.DateTime.newBuilder().setValue(m.time).build()).build();
                send(PackBase.newBuilder().setType(PackType.Pack_NotifyItemSend).setNotifyItemSend(item).build());
            }
        }

        void send(PackBase pack) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try {
                new PackHeader(pack.getSerializedSize()).WriteTo(frame);
                pack.writeTo(frame);
                synchronized (out) {
                    out.write(frame.toByteArray());
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        /** Ends the connection: the reader wakes at end of stream and closes the socket. */
        void close() {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
            } catch (IOException ignored) {
            }
        }
    }
}
