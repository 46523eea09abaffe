package obex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

// класс адаптирует прочитанный заголовок
// OBEX-пакета под InputStream
public final class Header extends ByteArrayInputStream {
    /**
     * Reads the value of one header from the shared packet buffer, from the value offset onward.
     */
    private int id; // идентификатор заголовка
    private int length; // длина значения заголовка в байтах

    // получить тип заголовка (старшие два бита идентификатора)
    public static final int getType(int id) {
        // The top two bits give the value type: 0x00 text, 0x40 bytes, 0x80 one byte, 0xC0 four
        // bytes.
        return id & 0xC0;
    }

    // конструктор
    public Header(int id, byte[] data, int off, int len) {
        super(data, off, len);
        this.id = id;
        this.length = len;
    }

    // прочитать значение как 4-байтовое целое
    public final int getInt() throws IOException {
        // reset() goes back to the value start set by the constructor, so each getter reads from
        // the beginning whatever was read before.
        this.reset();
        // Big-endian; a value shorter than 4 bytes throws EOFException.
        return new DataInputStream(this).readInt();
    }

    // читать хедер в строку (двухбайтовые символы, нулевые символы пропускаются)
    public final String getString() throws IOException {
        if (this.length <= 0)
            return null;

        this.reset();
        DataInputStream din = new DataInputStream(this);
        StringBuilder sb = new StringBuilder();

        // Reads length/2 UTF-16 big-endian chars; an odd last byte is skipped, and NUL chars
        // anywhere are dropped.
        for (int i = (this.length >> 1); i-- > 0; ) {
            char a = din.readChar();
            if (a != 0x00) sb.append(a);
        }
        return sb.toString();
    }

    // writeTo(): записать значение заголовка в поток
    public final void writeTo(OutputStream os) throws IOException {
        if (os != null && length > 0) {
            // mark is the value offset, so exactly the value bytes are written from the shared
            // buffer.
            os.write(buf, mark, length);
            os.flush();
        }
    }

    // ----- геттеры -------

    // вернуть идентификатор заголовка (int)
    public final int getId() {
        return this.id;
    }

    // вернуть длину значения заголовка (int)
    public final int getLength() {
        return this.length;
    }

    // вернуть данные значения в массиве (byte[])
    public final byte[] getBytes() throws IOException {
        // An empty value gives null, not an empty array, so callers cannot tell it apart from a
        // missing header.
        if (this.length <= 0)
            return null;

        byte[] result = new byte[length];
        this.reset();
        super.read(result);
        return result;
    }

}
