// Stand-in for Minecraft's ByteBufCodecs: UTF-8 strings prefixed by their byte length as a VarInt.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/**
 * Only the UTF-8 string codec is offered here, while Minecraft's ByteBufCodecs has many more, such
 * as VAR_INT and BOOL.
 */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buf) {
                int bytes = readVarInt(buf);
                int maxBytes = maxLength * 3;
                if (bytes > maxBytes) {
                    // Failures throw IllegalArgumentException here, where Minecraft throws netty's
                    // DecoderException when reading and EncoderException when writing.
                    throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxBytes + ")");
                }
                if (bytes < 0) {
                    throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
                }
                if (bytes > buf.readableBytes()) {
                    throw new IllegalArgumentException("Not enough bytes in buffer, expected " + bytes + ", but got " + buf.readableBytes());
                }
                String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
                buf.skipBytes(bytes);
                if (s.length() > maxLength) {
                    throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
                }
                return s;
            }

            @Override
            public void encode(ByteBuf buf, String value) {
                if (value.length() > maxLength) {
                    throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buf, bytes.length);
                buf.writeBytes(bytes);
            }
        };
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }
}
