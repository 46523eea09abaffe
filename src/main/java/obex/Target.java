package obex;

import java.io.ByteArrayOutputStream;

/**
 * Value of the application-parameters header (0x4C): a list of tag, length, value triplets.
 */
public final class Target {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream(); // закодированные параметры

    // обернуть полученное значение заголовка; null - нет параметров
    public static final Target fromBytes(byte[] value) {
        // Null input gives null, not an empty Target.
        if (value == null) return null;
        final Target t = new Target();
        t.data.write(value, 0, value.length);
        return t;
    }

    // однобайтовый параметр (в PBAP: Order, Format)
    public final void putByte(int tag, int value) {
        this.put(tag, 1, value);
    }

    // двухбайтовый параметр (в PBAP: MaxListCount)
    public final void putShort(int tag, int value) {
        this.put(tag, 2, value);
    }

    private final void put(int tag, int length, int value) {
        // Tag and length take one byte each; the length is 1 or 2 here.
        this.data.write(tag);
        this.data.write(length);
        // Big-endian, and write keeps only the low 8 bits. Example: putShort(t, 0x0102) writes t,
        // 2, 0x01, 0x02.
        for (int i = length; i-- > 0; ) this.data.write(value >>> (i << 3));
    }

    public final byte[] toBytes() {
        return this.data.toByteArray();
    }
}
