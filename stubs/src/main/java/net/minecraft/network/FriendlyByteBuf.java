// Stand-in for Minecraft's packet buffer: the calls the mod makes, over a real netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public FriendlyByteBuf m_130130_(int value) {
        return writeVarInt(value);
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new DecoderException("VarInt too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    public int m_130242_() {
        return readVarInt();
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        return writeUUID(id);
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public UUID m_130259_() {
        return readUUID();
    }

    /**
     * Writes text of any length here, unlike Minecraft, whose one-argument writeUtf enforces a
     * 32767-character limit.
     */
    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf m_130070_(String text) {
        return writeUtf(text);
    }

    /**
     * Reads any length the buffer holds, unlike Minecraft, whose readUtf() enforces a
     * 32767-character limit.
     */
    public String readUtf() {
        int length = readVarInt();
        if (length < 0 || length > source.readableBytes()) {
            throw new DecoderException("The received string length is out of range: " + length);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public String m_130277_() {
        return readUtf();
    }

    /** Writes the text; text longer than maxLength characters cannot be sent. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new io.netty.handler.codec.EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        return writeUtf(text);
    }

    /**
     * Reads the whole string before checking it, unlike Minecraft, which rejects an encoded length
     * above three bytes per allowed character before reading.
     */
    public String readUtf(int maxLength) {
        String text = readUtf();
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength || length > source.readableBytes()) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }
}
