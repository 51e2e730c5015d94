// Stand-in for Minecraft's NBT file reader: a gzip-compressed named compound, as structure files are stored.
// It reads the tag types this stand-in has.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        if (data.readByte() != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        data.readUTF();
        return (CompoundTag) read(data, Tag.TAG_COMPOUND);
    }

    /**
     * Short, byte array and end tags fail here with IOException, though Minecraft reads them, and
     * there is no nesting-depth or size accounting such as Minecraft applies.
     */
    private static Tag read(DataInputStream data, byte type) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(data.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(data.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(data.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(data.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(data.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(data.readUTF());
            case Tag.TAG_LIST: {
                byte element = data.readByte();
                ListTag list = new ListTag();
                for (int i = data.readInt(); i > 0; i--) {
                    list.add(read(data, element));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = data.readByte()) != Tag.TAG_END; ) {
                    String key = data.readUTF();
                    compound.put(key, read(data, t));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] array = new int[data.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = data.readInt();
                }
                return new ArrayTag(Tag.TAG_INT_ARRAY, array);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] array = new long[data.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = data.readLong();
                }
                return new ArrayTag(Tag.TAG_LONG_ARRAY, array);
            }
            default: throw new IOException("Unsupported tag type " + type);
        }
    }
}
