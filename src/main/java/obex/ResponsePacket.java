package obex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import util.HexUtils;

/**
 * One packet buffer reused for every response; headers read from it point into that buffer and are
 * overwritten by the next readPacket.
 */
public final class ResponsePacket extends ByteArrayInputStream implements PacketReader {
    private final byte[] readBuffer; // буфер для чтения сегментов пакета из потока
    private int packetLength; // длина считанных данных пакета
    private int code; // код ответа
    private int declaredLength; // заявленная длина пакета
    private int headersStart; // позиция начала хедеров в буфере пакета
    private DataInputStream dataStream; // обёртка для чтения буфера пакета

    public ResponsePacket(int dstPacketCapacity) {
        // 64 spare bytes let a read that goes slightly past the packet size still fit.
        super(new byte[dstPacketCapacity + 64]);
        this.readBuffer = new byte[dstPacketCapacity + 64];
    }

    private final int remaining() {
        // Measured against the bytes actually received, not the declared length.
        return packetLength - pos;
    }

    // ----------------------------------------------------------------------------
    // читать из текущего пакета "Response" доп. параметры команды CONNECT (версия, MTU)
    // ----------------------------------------------------------------------------
    public final int readConnectParams() throws Exception {
        // нужно минимум 4 байта
        if (this.remaining() < 4)
            throw new Exception(HexUtils.replaceArgNumber(
                    "Packet length for CONNECT command (%1 bytes) is too small.",
                    this.packetLength));

        // прочитать версию OBEX
        int ver = this.dataStream.readUnsignedByte();

        // пропустить байт флагов
        this.dataStream.skipBytes(1);

        // прочитать максимальный размер пакета
        int mtu = this.dataStream.readUnsignedShort();

        // проверить версию протокола
        if (ver < 0x10)
            throw new Exception("Invalid OBEX version parsed - 0x" + Integer.toHexString(ver));

        // все в порядке, хедеры начинаются после параметров
        this.headersStart = this.pos;

        // The version must be 0x10 or higher; the MTU is returned as sent, and clamping is done by
        // the caller.
        return mtu;
    }

    // вернуть код ответа
    public final int getCode() {
        return this.code;
    }

    // ----------------------------------------------------------------------------
    // читать из текущего пакета "Response" доп. параметры команды SETPATH
    // ----------------------------------------------------------------------------
    public final int readSetPathParams() throws Exception {
        // нужно минимум 2 байта
        if (this.remaining() < 2)
            throw new Exception(HexUtils.replaceArgNumber(
                    "Packet length for SETPATH command (%1 bytes) is too small.",
                    this.packetLength));

        // прочитать значение FLAGS
        int flags = this.dataStream.readUnsignedByte();

        // пропустить следующий байт
        this.dataStream.skipBytes(1);

        // все в порядке, хедеры начинаются после параметров
        this.headersStart = this.pos;

        return flags;
    }

    // ----------------------------------------------------------------------------
    // проверить длину полученного пакета с полем "Length" в данных пакета "Respose",
    // прочитать код ответа и запомнить начало хедеров.
    // ----------------------------------------------------------------------------
    public final void readPacketHeader() throws Exception {
        // проверить на минимальный размер пакета (код + длина)
        if (this.packetLength < 3)
            throw new Exception(HexUtils.replaceArgNumber("Readen packet length (%1 bytes) is too small.", this.packetLength));

        // сбросить указатель на начало потока
        this.reset();

        // создать обёртку для чтения буфера пакета
        this.dataStream = new DataInputStream(this);

        // прочитать 1-й байт пакета (код ответа)
        this.code = this.dataStream.readUnsignedByte();

        // прочитать 2,3 байты пакета (размер пакета)
        int len = this.dataStream.readUnsignedShort();

        // запомнить значение длины
        this.declaredLength = len;

        // проверить длину заявленную и реальную
        if (len != this.packetLength)
            throw new Exception(HexUtils.replaceArgNumbers("Readen packet length (%1 bytes)" +
                                                                   " different from declared packet length (%2 bytes).",
                    this.packetLength, len));

        // хедеры начинаются после длины
        this.headersStart = this.pos;
    }

    // ----------------------------------------------------------------------------
    // прочитать пакет "Response" из входящего потока, пока не набрана
    // заявленная в пакете длина (или поток не закончился)
    // ----------------------------------------------------------------------------
    public final void readPacket(InputStream is) throws IOException {
        // A null stream leaves the previous packet length in place.
        if(is == null) return;

        this.reset();

        this.packetLength = 0; // количество считанных данных
        // Stays at MAX_VALUE until 3 bytes arrive, so reading goes on until the length is known.
        int desiredLen = Integer.MAX_VALUE; // заявленная длина пакета, пока неизвестна
        int n; // количество считанных за одну итерацию данных

        do {
            n = is.read(readBuffer);
            // At end of stream the partial packet is kept; readPacketHeader then rejects it by
            // length.
            if (n <= 0) return;

            // A read that would go past the packet buffer throws IndexOutOfBoundsException.
            System.arraycopy(readBuffer, 0, this.buf, this.packetLength, n);
            this.packetLength += n;

            // получить длину пакета из 2,3 байтов
            if (desiredLen == Integer.MAX_VALUE && this.packetLength >= 3)
                desiredLen = ((this.buf[1] << 8) & 0xFF00) | (this.buf[2] & 0xFF);
        } while (this.packetLength < desiredLen);
    }

    @Override
    public final Header readHeader() throws IOException {
        try {
            // читать первый байт (идентификатор хедера)
            int id = this.dataStream.readUnsignedByte();

            int valueLength = 0;

            // длина значения зависит от типа хедера
            switch (Header.getType(id)) {
                case 0x80: // 1-байтовое значение
                    valueLength = 1;
                    break;

                case 0xC0: // 4-байтовое значение
                    valueLength = 4;
                    break;

                default: // текст или последовательность байтов: длина хедера в 2 байтах
                    // The 2-byte field counts the id and itself, hence minus 3; for example a
                    // field of 8 gives a 5-byte value.
                    valueLength = this.dataStream.readUnsignedShort() - 3;
                    break;
            }

            // длина значения больше доступных данных ?
            if (valueLength > this.remaining())
                throw new Exception(HexUtils.replaceArgNumbers("Header value length (%1 bytes)" +
                                                                       " is greater than available data (%2 bytes).",
                        valueLength, this.remaining()));

            // отрицательная длина значения
            if (valueLength < 0)
                throw new Exception(HexUtils.replaceArgNumber("Header value length (%1 bytes) is wrong.", valueLength));

            // запомнить стартовую позицию значения хедера
            int off = this.pos;

            // пропустить значение хедера
            this.dataStream.skipBytes(valueLength);

            // вернуть хедер, созданный из массива байтов
            return new Header(id, this.buf, off, valueLength);
        }
        catch (Exception e) {
            // пробросить исключение как есть, хотя оно не объявлено
            throw ResponsePacket.<RuntimeException>rethrowUnchecked(e);
        }
    }

    @Override
    public final boolean hasHeader() {
        // Two bytes is the shortest possible header, so a single stray byte at the end is ignored.
        return this.remaining() >= 2;
    }

    @Override
    public final void rewind() {
        // Goes back to after the packet header or the CONNECT/SETPATH parameters, whichever was
        // parsed last.
        this.pos = this.headersStart;
    }

    // выбросить любое исключение без объявления в throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so checked exceptions pass through readHeader even though it does
        // not declare them.
        throw (T) thrown;
    }
}
