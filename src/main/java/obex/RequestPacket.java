package obex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One outgoing packet: opcode, 2-byte length (stored by send), optional command parameters, then
 * headers. The buffer has 64 spare bytes beyond the packet limit, as in ResponsePacket.
 */
public final class RequestPacket extends ByteArrayOutputStream implements PacketWriter {
    private final int maxLength; // максимальная длина пакета
    private DataOutputStream out; // обёртка для записи в буфер пакета

    public RequestPacket(int maxPacketLength) {
        super(maxPacketLength + 64);
        this.maxLength = maxPacketLength;
        this.out = new DataOutputStream(this);
    }

    // очистить буфер и записать код команды и место под длину пакета
    public final void begin(int opcode) throws IOException {
        this.reset();
        // A fresh wrapper is created for each packet, after the buffer reset.
        this.out = new DataOutputStream(this);
        this.out.writeByte(opcode);
        // Placeholder for the length; send fills it in.
        this.out.writeShort(0);
    }

    // заменить код команды (первый байт пакета)
    public final void setOpcode(int opcode) {
        // Writes straight into the buffer, so the code can be set after the headers are written.
        this.buf[0] = (byte) opcode;
    }

    // параметры CONNECT: версия OBEX 1.0, флаги, максимальный размер пакета
    public final void writeConnectParams(int maxPacketLength) throws IOException {
        this.out.writeByte(0x10);
        this.out.writeByte(0);
        // Written as 16 bits, so values above 65535 are truncated.
        this.out.writeShort(maxPacketLength);
    }

    // параметры SETPATH: бит 0 - на уровень вверх, бит 1 - не создавать папку
    public final void writeSetPathFlags(boolean backup, boolean dontCreate) throws IOException {
        this.out.writeByte((backup ? 0x01 : 0) | (dontCreate ? 0x02 : 0));
        this.out.writeByte(0);
    }

    // свободное место под значение заголовка (3 байта уходят на ID и длину)
    @Override
    public final int getRemaining() {
        // Example: with a limit of 255 and only the 3-byte packet prefix written, 249 bytes
        // remain. The result is negative once the packet passes the limit.
        return this.maxLength - this.size() - 3;
    }

    // заголовок без значения: 0 для 1- и 4-байтовых типов, пустая длина для остальных
    public final void writeEmptyHeader(int headerId) throws IOException {
        this.out.writeByte(headerId);
        // For any type other than 0x80 and 0xC0, the header is just the ID plus a length of 3.
        switch (Header.getType(headerId)) {
            case 0x80:
                this.out.writeByte(0);
                break;
            case 0xC0:
                this.out.writeInt(0);
                break;
            default:
                this.out.writeShort(3);
        }
    }

    // строка: UTF-16BE с завершающим нулём; null - пустой заголовок
    @Override
    public final void writeString(int headerId, String value) throws IOException {
        // Example: "ab" takes (2+1)<<1 = 6 bytes, so the length is 9. A null value writes length 3
        // with no terminator.
        final int l = (value != null) ? ((value.length() + 1) << 1) : 0;
        this.out.writeByte(headerId);
        this.out.writeShort(3 + l);
        if (l > 0) {
            this.out.writeChars(value);
            this.out.writeShort(0);
        }
    }

    @Override
    public final void writeBytes(int headerId, byte[] value) throws IOException {
        final int l = (value != null) ? value.length : 0;
        this.out.writeByte(headerId);
        this.out.writeShort(3 + l);
        // An empty array gives the same header as null.
        if (l > 0) this.out.write(value);
    }

    @Override
    public final void writeInt(int headerId, int value) throws IOException {
        this.out.writeByte(headerId);
        // Four-byte headers have no length field.
        this.out.writeInt(value);
    }

    // заполнить свободное место данными из потока; вернуть число прочитанных байтов (0 или -1 - ничего)
    @Override
    public final int writeStream(int headerId, InputStream stream) throws IOException {
        int r = 0;
        final int room = this.getRemaining();
        if (stream != null && room > 0) {
            // Flushed so that count covers everything written so far.
            this.out.flush();
            // читать прямо во внутренний буфер, за место под ID и длину
            if ((r = stream.read(this.buf, this.count + 3, room)) > 0) {
                this.out.writeByte(headerId);
                // These three bytes advance count onto the data already read, and count is then
                // moved past that data.
                this.out.writeShort(3 + r);
                this.count += r;
            }
        }
        // -1 means the stream has ended; in both 0 and -1 the packet is unchanged.
        return r;
    }

    // записать длину пакета и отправить его целиком
    public final void send(OutputStream output) throws IOException {
        // Nothing is sent when no packet has been started.
        if (output != null && this.count > 0) {
            this.out.flush();
            // Big-endian length of the whole packet, including its 3-byte prefix. Example: 300
            // becomes 0x01, 0x2C.
            this.buf[1] = (byte) (this.count >>> 8);
            this.buf[2] = (byte) this.count;
            output.write(this.buf, 0, this.count);
            output.flush();
        }
    }
}
