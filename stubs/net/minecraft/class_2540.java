// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;

/** FriendlyByteBuf: real bytes over netty's ByteBuf. */
public class class_2540 {
    protected final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public class_2540() {
        this(Unpooled.buffer());
    }

    public ByteBuf unwrap() { return buf; }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public class_2540 method_10788(String s, int max) {
        // A string longer than max throws IllegalArgumentException here, where Minecraft throws
        // netty's EncoderException. Minecraft also checks the UTF-8 byte length, which this stub
        // does not.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public class_2540 method_10814(String s) { return method_10788(s, 32767); }

    public String method_10800(int max) {
        int len = method_10816();
        if (len > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + max * 3 + ")");
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public String method_19772() { return method_10800(32767); }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public byte[] method_10795() {
        // There is no length limit here. Minecraft rejects a length above the readable bytes with
        // a DecoderException, while this stub allocates first and then fails in readBytes.
        byte[] bytes = new byte[method_10816()];
        buf.readBytes(bytes);
        return bytes;
    }

    public class_2540 method_52964(boolean v) { buf.writeBoolean(v); return this; }
    public class_2540 method_52974(long v) { buf.writeLong(v); return this; }
    public class_2540 method_52941(float v) { buf.writeFloat(v); return this; }
    public class_2540 method_52940(double v) { buf.writeDouble(v); return this; }
    public class_2540 method_52997(int v) { buf.writeByte(v); return this; }
    public class_2540 method_53002(int v) { buf.writeInt(v); return this; }
    public class_2540 method_52998(int v) { buf.writeShort(v); return this; }

    public boolean readBoolean() { return buf.readBoolean(); }
    public long readLong() { return buf.readLong(); }
    public float readFloat() { return buf.readFloat(); }
    public double readDouble() { return buf.readDouble(); }
    public byte readByte() { return buf.readByte(); }
    public short readUnsignedByte() { return buf.readUnsignedByte(); }
    public int readInt() { return buf.readInt(); }
    public short readShort() { return buf.readShort(); }
    public int readableBytes() { return buf.readableBytes(); }
    public boolean isReadable() { return buf.isReadable(); }
}
