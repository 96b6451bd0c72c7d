/*
 * Keeps one TCP connection to the push server and exchanges protobuf PackBase messages framed by
 * PackHeader. Connect closes any previous socket, connects to the configured IPv4 address and
 * starts a background thread running Receive. Receive reassembles frames and hands each decoded
 * packet to the registered listener on that thread. Send writes each frame in one locked write,
 * and Close stops reception before closing the socket.
 */
package com.dravavex.android.Service;

import android.util.Log;

import com.dravavex.android.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketManager {
    private static String Tag = SocketManager.class.getName();
    private Socket socket;
    private Object sendLockObj = new Object();
    private Thread receiveThread;
    private PacketReceivedListener packetReceivedListener;
    /**
     * Must be a dotted IPv4 literal, because ParseIPAddress turns it into raw bytes without any
     * name lookup.
     */
    private String ServerAddress = Config.pushServerIP;
    private int ServerPort = Config.pushServerPort;

    public boolean IsConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean IsReceiving() {
        return receiveThread != null && receiveThread.isAlive();
    }

    public boolean Connect() {
        Close();
        socket = null;
        try {
            // A literal that does not yield exactly four bytes makes getByAddress throw
            // UnknownHostException, which is caught below as an IOException.
            InetSocketAddress addr = new InetSocketAddress(Inet4Address.getByAddress(ParseIPAddress(ServerAddress)), ServerPort);
            socket = new Socket();
            // Waits up to 30 seconds; the receive thread starts only once the connection succeeds.
            socket.connect(addr, 30000);
            BeginReceive();
            Log.d(Tag, "connected");
            return true;
        } catch (IOException e) {
            Log.d(Tag, "connect failed: " + e.getMessage());
            return false;
        }
    }

    private byte[] ParseIPAddress(String ipAddress) {
        String arr[] = ipAddress.split("\\.");
        byte result[] = new byte[arr.length];
        for (int i = 0; i < result.length; ++i)
            result[i] = (byte) Integer.parseInt(arr[i]);
        return result;
    }

    public void SetPacketReceivedListener(PacketReceivedListener value) {
        packetReceivedListener = value;
    }

    public boolean Send(Packets.PackBase pack) {
        int packSize = pack.getSerializedSize();
        PackHeader header = new PackHeader(packSize);
        // Header and body go into one buffer so they reach the socket in a single write.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(packSize + header.GetSize());
        try {
            header.WriteTo(stream);
            pack.writeTo(stream);
            OutputStream socketStream = socket.getOutputStream();
            byte buffer[] = stream.toByteArray();
            // The lock keeps frames sent from different threads from interleaving on the stream.
            synchronized (sendLockObj) {
                socketStream.write(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void Close() {
        if (socket != null && socket.isConnected()) {
            try {
                // Stopping reception first makes the blocked read on the receive thread return, so
                // that thread leaves its loop.
                EndReceive();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void BeginReceive() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Receive();
            }
        };
        this.receiveThread = new Thread(r);
        this.receiveThread.start();
    }

    private void EndReceive() {
        try {
            // Shutting down input makes a blocked socket read return end of stream, which
            // interrupt alone does not do.
            if (socket != null && !socket.isInputShutdown())
                socket.shutdownInput();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (receiveThread != null) {
            receiveThread.interrupt();
            try {
                // Waits at most 1 ms, so the thread may still be finishing when the field is
                // cleared.
                receiveThread.join(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            receiveThread = null;
        }
    }

    // Reads header-prefixed packets from the socket until it is closed.
    private void Receive() {
        Log.d(Tag, "start receive");
        InputStream stream;
        try {
            stream = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        byte buffer[] = new byte[4096];
        int readed = 0;
        PackHeader header = null;
        receiving:
        while (socket != null && socket.isConnected()) {
            // Doubles the buffer when it is full, so a packet larger than 4096 bytes can still be
            // collected whole.
            if (readed >= buffer.length) {
                byte newBuffer[] = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
            }
            int read;
            try {
                read = stream.read(buffer, readed, buffer.length - readed);
                Log.d(Tag, "receive " + read + " bytes");
                // A return of -1 means the peer closed the connection or EndReceive shut down
                // input.
                if (read <= 0)
                    break;
                readed += read;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            // Alternates between parsing a header and waiting for its body. The header != null
            // test lets a zero-length body be handled even when no bytes remain.
            while (readed > 0 || header != null) {
                if (header == null) {
                    ByteArrayInputStream ms = new ByteArrayInputStream(buffer, 0, readed);
                    header = PackHeader.FromStream(ms);
                    // The header is incomplete, so the bytes are kept and the outer loop reads
                    // more.
                    if (header == null)
                        break;
                    if (header.packetSize < 0) {
                        Log.d(Tag, "invalid packet size: " + header.packetSize);
                        break receiving;
                    }
                    // ms.available() is what remains after the header, so index is the header
                    // length. For example, 10 buffered bytes with a 3-byte header give index 3,
                    // and 7 bytes move to the front.
                    int index = readed - ms.available();
                    readed = ms.available();
                    if (readed > 0)
                        System.arraycopy(buffer, index, buffer, 0, readed);
                } else if (readed >= header.packetSize) {
                    // Only this packet's bytes are given to the parser, so bytes of the following
                    // packets are not consumed.
                    ByteArrayInputStream ms = new ByteArrayInputStream(buffer, 0, header.packetSize);
                    try {
                        Packets.PackBase pack = Packets.PackBase.parseFrom(ms);
                        Log.d(Tag, "pack received: " + pack.getType().toString());
                        if (packetReceivedListener != null)
                            packetReceivedListener.OnPacketReceived(this, pack);
                    } catch (IOException e) {
                        // A body that fails to parse is still skipped below, which keeps later
                        // frames aligned.
                        e.printStackTrace();
                    }
                    int index = header.packetSize;
                    readed -= header.packetSize;
                    if (readed > 0)
                        System.arraycopy(buffer, index, buffer, 0, readed);
                    header = null;
                } else {
                    // wait for the rest of the packet body
                    break;
                }
            }
        }
        Log.d(Tag, "stop receive");
    }

    /**
     * Called on the receive thread, not the caller's thread, once for each decoded packet.
     */
    public interface PacketReceivedListener {
        public abstract void OnPacketReceived(SocketManager socketManager, Packets.PackBase pack);
    }
}
