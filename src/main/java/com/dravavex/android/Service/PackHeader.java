/*
 * Frames packets with a header made of a 7-bit variable-length size followed by one reserved byte.
 * WriteTo and GetSize produce and measure that header. FromStream reads it back and returns null
 * when the stream ends or fails before both parts arrive. TryResult lets a size read that ran out
 * of bytes be told apart from a decoded value.
 */
package com.dravavex.android.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PackHeader {
    public int packetSize;
    public byte reserved;

    public PackHeader(int size) {
        packetSize = size;
        reserved = 0;
    }

    /**
     * Counts one byte per 7 bits of size, which matches what WriteInt32 emits, plus one for the
     * reserved byte. For example, 300 needs two size bytes, so the header is 3 bytes. Negative
     * sizes take the 5-byte form.
     */
    public int GetSize() {
        int size = 0;
        if (packetSize >= 0 && packetSize < (1 << 28)) {
            if (packetSize <= 127)
                ++size;
            else if (packetSize <= 16383)
                size += 2;
            else if (packetSize <= 2097151)
                size += 3;
            else if (packetSize <= (1 << 28) - 1)
                size += 4;
        } else
            size += 5;
        size += 1;
        return size;
    }

    public void WriteTo(OutputStream stream) throws IOException {
        WriteInt32(stream, packetSize);
        stream.write(0xFF & reserved);
    }

    public static PackHeader FromStream(InputStream stream) {
        PackHeader packHeader;
        TryResult<Integer> tr = TryReadInt32(stream);
        // A short or failed size read gives null, which Receive treats as not having enough bytes
        // yet.
        if (!tr.Success)
            packHeader = null;
        else {
            int read;
            try {
                read = stream.read();
                if (read < 0)
                    return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            packHeader = new PackHeader(tr.Value);
            packHeader.reserved = (byte) read;
        }
        return packHeader;
    }

    // Writes the value as a 7-bit variable-length integer, low bits first.
    private static void WriteInt32(OutputStream stream, int size) throws IOException {
        byte low_7bit;
        // Each byte carries 7 bits, with the high bit set while more bits remain, so 300 becomes
        // 0xAC then 0x02. A negative value never shifts down to zero, so the loop stops after five
        // bytes.
        for (int i = 0; i < 5; ++i) {
            low_7bit = (byte) (size & 0x7F);
            size >>= 7;
            if (size != 0)
                low_7bit |= 0x80;
            stream.write(0xFF & low_7bit);
            if (size == 0)
                break;
        }
    }

    private static TryResult<Integer> TryReadInt32(InputStream stream) {
        int read;
        int value = 0;
        // Reads at most five bytes, shifting by 0, 7, 14, 21 and 28. After the fifth byte the
        // value is returned whatever its continuation bit is.
        for (int i = 0; i < 35; i += 7) {
            try {
                read = stream.read();
            } catch (IOException e) {
                e.printStackTrace();
                return new TryResult<Integer>(false);
            }
            if (read <= -1)
                return new TryResult<Integer>(false);
            value |= (read & 0x7F) << i;
            if ((read & 0x80) == 0)
                return new TryResult<Integer>(true, value);
        }
        return new TryResult<Integer>(true, value);
    }

    private static class TryResult<T> {
        public boolean Success;
        public T Value;

        public TryResult(boolean success) {
            Success = success;
        }

        public TryResult(boolean success, T value) {
            Success = success;
            Value = value;
        }
    }
}
