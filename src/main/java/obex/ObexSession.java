package obex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client side of an OBEX session over a pair of streams; at most one GET or PUT runs at a time,
 * tracked by operationStarted.
 */
public final class ObexSession {
    private boolean connected;            // OBEX-сессия установлена ?
    private boolean operationStarted;     // операция GET или PUT началась ?
    private boolean aborted;              // отмена текущей операции GET или PUT ?
    private boolean backup;               // флаг для команды SETPATH
    private boolean dontCreate;           // флаг для команды SETPATH
    private int bytesTransferred;         // на клиентскую сторону сейчас получено байтов, либо отправлено на серверную сторону
    private int bodyLength;               // длина принимаемого файла, либо длина отправляемого файла
    private String name;                  // имя файла на удалённой стороне
    private byte[] typeBytes;             // тип файла
    private byte[] timeBytes;             // дата создания/модификации файла
    private String description;           // описание файла (короткое текстовое значение)
    private Target target;                // значение заголовка 0x4C, если получено
    private InputStream input;            // поток, из которого читаются пакеты
    private OutputStream output;          // поток, в который записываются пакеты
    private int connectionId;             // идентификатор соединения (-1 - недействительный)
    private int maxPacketSize;            // максимальный размер пакета ("response"/"request") в байтах (255..8192)
    private ResponsePacket responseReader; // обёртка над буфером пакета "response"
    private RequestPacket requestPacket;  // обёртка над буфером пакета "request"

    // конструктор obex-сессии
    public ObexSession(InputStream is, OutputStream os) {
        this.input = is;
        this.output = os;
        // -1 marks no connection id, so beginRequest skips the 203 header until CONNECT returns
        // one.
        this.connectionId = -1;
        // Until CONNECT agrees a size, requests are limited to 255 bytes; the response buffer is
        // sized for the largest value accepted later, 8192.
        this.maxPacketSize = 255;
        this.responseReader = new ResponsePacket(8192);
        this.requestPacket = new RequestPacket(255);
    }

    // ----------------------------------------------------------------------------
    // [Синхронизированные геттеры /сеттеры]
    // ----------------------------------------------------------------------------
    private final synchronized void setConnected(boolean b) {
        this.connected = b;
    }

    private final synchronized void setOperationStarted(boolean b) {
        this.operationStarted = b;
    }

    /**
     * Synchronized so another thread can follow the transfer progress while it runs.
     */
    private final synchronized void addBytesTransferred(int count) {
        this.bytesTransferred += count;
    }

    private final synchronized void setAborted(boolean b) {
        this.aborted = b;
    }

    private final synchronized boolean isAborted() {
        return aborted;
    }

    // ----------------------------------------------------------------------------
    // [OBEX-операции уровня пакетов]
    // ----------------------------------------------------------------------------
    // отправить пакет  "Request"
    protected final void sendRequest() throws Exception {
        try {
            this.requestPacket.send(this.output);
        }
        catch (Exception e) {
            // The cause is folded into the message text only, so the original stack trace is lost.
            throw new Exception("Can't send \"request\" packet to server.\n\nReason:\n" + e.getMessage());
        }
    }

    // прервать выполнение текущей операции
    protected final void sendAbort() throws Exception {
        // ABORT goes out on code 255 with the connection id and must get SUCCESS back; it reuses
        // the request buffer, so any PUT data prepared there is dropped.
        if(!this.isConnected()) throw new Exception("OBEX session closed.");

        // очистить буфер пакета и записать команду ABORT
        this.beginRequest(255, true);

        // отправить команду
        this.sendRequest();

        // получить ответ на команду
        this.receiveResponse();

        // разобрать пакет
        this.parseResponse();

        // проверить код ответа (должен быть SUCCESS)
        this.checkSuccess();
    }

    // проверить код ответа "Response" на SUCCESS
    protected final void checkSuccess() throws Exception {
        // успешно ?
        if (this.responseReader.getCode() != 160)
            throw new Exception("Negative \"response\" code from server: " + ResponseCodes.describe(this.responseReader.getCode()));
    }

    // проверить код ответа "Response" на SUCCESS или CONTINUE.
    protected final void checkSuccessOrContinue() throws Exception {
        // CONTINUE или успешно ?
        if (this.responseReader.getCode() != 160 && this.responseReader.getCode() != 144)
            throw new Exception("Negative \"response\" code from server: " + ResponseCodes.describe(this.responseReader.getCode()));
    }

    // прочитать хедер BODY|END из пакета "Response", записать его в поток и вернуть его длину. Нет BODY/END -> вернуть 0
    protected final int readBodyTo(OutputStream os) throws Exception {
        // Stops at the first BODY (72) or ENDOFBODY (73) header; headers after it stay unread
        // until the next rewind.
        try {
            // перебирать хедеры пакета до первого BODY|ENDOFBODY
            while (this.responseReader.hasHeader()) {
                // прочитать хедер из буфера пакета
                Header h = this.responseReader.readHeader();

                // найден хедер с телом ?
                if (h.getId() == 72 || h.getId() == 73) {
                    // записать хедер с телом в поток, вернуть его длину
                    h.writeTo(os);
                    // The length is that of the header value only, e.g. a 1000-byte value gives
                    // 1000.
                    return h.getLength();
                }
            }
            // A response without a body header is normal for GET replies carrying only file
            // information.
            return 0; // нет BODY|ENDOFBODY
        }
        catch (Exception e) {
            throw new Exception("Can't read body header from \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------
    // Прочитать хедер BODY (если есть) из буфера пакета "response" и вернуть
    // его содержимое, либо вернуть null (нет BODY или ENDOFBODY)
    // ----------------------------------------------------------------------------
    protected final byte[] readBody() throws Exception {
        // Same scan as readBodyTo but returns a copy; an empty body header gives null, the same as
        // no body header.
        try {
            // перебирать хедеры пакета до первого BODY|ENDOFBODY
            while (this.responseReader.hasHeader()) {
                // прочитать хедер из буфера пакета
                Header h = this.responseReader.readHeader();

                // найден хедер с телом ?
                if (h.getId() == 72 || h.getId() == 73) {
                    // вернуть данные хедера с телом
                    return h.getBytes();
                }
            }

            // "BODY" не найден, "ENDOFBODY" не найден
            return null;
        }
        catch (Exception e) {
            throw new Exception("Can't read body header from \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------
    // Прочитать из буфера пакета "response" значения следующих хедеров:
    // LENGTH, NAME, TYPE, TIME, DESCRIPTION, 0x4C и обновить одноимённые поля объекта.
    // Если длина или имя файла не были получены - подставить соответственно
    // значения "LENGTH"|"NAME" переданные в аргументах.
    //
    // Идентификатор               Назначение
    // 0x01                        имя файла
    // 0x42                        тип файла
    // 0x44                        время создания или модификации файла
    // 0xC3                        длина файла
    // 0x05                        описание файла
    // 0x4C                        дополнительные параметры
    // ----------------------------------------------------------------------------
    protected final synchronized void readTransferInfo(String name, int length) throws Exception {
        // Reads from the current header position, so callers must rewind afterwards before looking
        // for the body.
        try {
            // цикл по хедерам пакета Response
            while (this.responseReader.hasHeader()) {
                // прочитать хедер из буфера пакета
                Header h = this.responseReader.readHeader();

                // выполнить действие в соответствии с идентификатором хедера
                switch (h.getId()) {
                    case 1:         // имя файла
                        this.name = h.getString();
                        break;

                    case 66:        // тип файла
                        this.typeBytes = h.getBytes();
                        break;

                    case 68:        // время создания или модификации файла
                        this.timeBytes = h.getBytes();
                        break;

                    case 195:       // длина файла
                        // Only values above 0 count; 0 or a negative length falls back to the
                        // argument below.
                        this.bodyLength = h.getInt();
                        break;

                    case 5:         // описание файла
                        this.description = h.getString();
                        break;

                    case 76:        // дополнительные параметры
                        // A value with zero length reaches fromBytes as null, because getBytes
                        // returns null for it.
                        this.target = Target.fromBytes(h.getBytes());
                        break;

                    default:        // остальные не касаемся
                        break;
                }
            }

            // длина принимаемого файла определена?
            if (this.bodyLength <= 0)
                // нет, значит взять длину из аргумента
                this.bodyLength = length;

            // имя файла определено?
            if (this.name == null)
                // нет, значит взять имя из аргумента
                this.name = name;
        }
        catch (Exception e) {
            // A malformed header aborts the whole read, leaving fields already set in place.
            throw new Exception("Can't read transfer informations from \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    // получить пакет "Response" из входящего потока
    protected final void receiveResponse() throws Exception {
        // Reads until the declared packet length arrives or the stream ends; a short read is
        // caught later by parseResponse.
        try {
            // получить пакет "response" из входящего потока
            this.responseReader.readPacket(this.input);
        }
        catch (Exception e) {
            throw new Exception("Can't receive \"response\" packet from server.\n\nReason:\n" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------
    // Разобрать заголовок пакета "Response" (код ответа и длину).
    // Хедеры пакета потом читаются при помощи responseReader.readHeader(),
    // к их началу можно вернуться через responseReader.rewind().
    // ВНИМАНИЕ! Для команды "CONNECT" нужно потом вызвать readConnectParams().
    // ----------------------------------------------------------------------------
    protected final void parseResponse() throws Exception {
        // Must run after each receiveResponse: it sets the response code and the header reader
        // that later reads rely on.
        try {
            // прочитать заголовок пакета "Response" из буфера пакета
            this.responseReader.readPacketHeader();
        }
        catch (Exception e) {
            throw new Exception("Can't parse \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------
    // [OBEX-операции уровня заголовков]
    // ----------------------------------------------------------------------------
    // Записать в буфер следующего пакета "Request" код OBEX-команды и её
    // дополнительные параметры. При необходимости записать в буфер
    // пакета заголовок "ConnectionID" (если он действителен).
    // ВНИМАНИЕ! После вызова этого метода буфер пакета очищается полностью !!!
    protected final void beginRequest(int command, boolean needConnectId) throws Exception {
        // The begin call discards everything written before, so headers must be added after this
        // method.
        try {
            // начать новый пакет с кодом OBEX-команды
            this.requestPacket.begin(command);

            // если это команда CONNECT - инициализировать доп. параметры
            if (command == 128)
                // записать в доп. параметры максимальный размер пакета клиента (8192)
                this.requestPacket.writeConnectParams(8192);

            // если это команда SETPATH - инициализировать доп. параметры
            if (command == 133)
                // записать флаги SETPATH
                this.requestPacket.writeSetPathFlags(this.backup, this.dontCreate);

            // если нужно - записать в буфер пакета идентификатор соединения
            if (needConnectId && this.connectionId != -1)
                // записать идентификатор соединения в пакет
                this.requestPacket.writeInt(203, this.connectionId);
        }
        catch (Exception e) {
            // Any failure leaves the request buffer partly written; the next beginRequest starts
            // it again.
            throw new Exception("Can't initialize \"request\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    // записать порцию данных из потока в хедер BODY (с переходом на ENDOFBODY в конце)
    protected final int writeBody(InputStream fin) throws Exception {
        // записать хедер с телом по инпут-потоку
        return this.writeBodyHeader(true, fin);
    }

    // записать порцию данных из потока в хедер BODY и вернуть число записанных байтов
    protected final int writeBodyHeader(boolean isFinal, InputStream fin) throws Exception {
        // Returns how many stream bytes went into the packet; 0 means no stream, no room left, or
        // a stream that is used up.
        try {
            // есть поток и место в пакете ?
            if (fin != null && this.requestPacket.getRemaining() > 0) {
                // записать часть файла в пакет
                int n = this.requestPacket.writeStream(72, fin);

                // все данные прошли, переключить команду на финальный PUT и записать ENDOFBODY
                if (isFinal && n <= 0) {
                    // The code switches from 2 to 130 without clearing headers already written.
                    this.requestPacket.setOpcode(130);
                    this.requestPacket.writeEmptyHeader(73);
                }

                // n can be 0 or less on the final packet; put() uses this to leave its loop.
                return n;
            }

            // нет потока, либо нет места в пакете
            return 0;
        }
        catch (Exception e) {
            throw new Exception("Can't write body header to \"request\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------
    // [OBEX-операции уровня сессий]
    // ----------------------------------------------------------------------------
    // послать серверу OBEX-команду CONNECT и получить ответ
    public final void connect(byte[] uuid) throws Exception {
        // Only one CONNECT per session; disconnect() must run before connecting again.
        if (this.isConnected()) throw new Exception("OBEX session already established.");

        // записать в буфер пакета "Request" команду CONNECT и её параметры
        this.beginRequest(128, true);

        // записать в буфер пакета "Request" заголовок 0x46 с переданным UUID
        if(uuid != null) this.requestPacket.writeBytes(70, uuid);

        // отправить команду
        this.sendRequest();

        // получить ответ из входящего потока
        this.receiveResponse();

        // разобрать полученный пакет
        this.parseResponse();

        // проверить код ответа (должен быть SUCCESS)
        this.checkSuccess();

        // разобрать параметры CONNECT и ограничить максимальный размер
        // пакета диапазоном 255..8192 байт
        try {
            // The server size is clamped to 255..8192, e.g. 65535 becomes 8192 and 100 becomes
            // 255.
            this.maxPacketSize = this.responseReader.readConnectParams();

            // слишком маленькое значение ?
            if (this.maxPacketSize < 255) this.maxPacketSize = 255;

            // слишком большое значение ?
            if (this.maxPacketSize > 8192) this.maxPacketSize = 8192;
        }
        catch (Exception e) {
            throw new Exception("Can't parse CONNECT specific parameters.\n\nReason:\n" + e.getMessage());
        }

        // создать буфер под следующий пакет "request"
        this.requestPacket = new RequestPacket(this.maxPacketSize);

        // найти в пакете "Response" первый заголовок ConnectionID
        try {
            // readConnectParams moved the header start past the 4 CONNECT bytes, so this scan
            // begins at the first real header.
            while (this.responseReader.hasHeader()) {
                Header h = this.responseReader.readHeader();
                if (h.getId() == 203) {
                    // Only the first connection id counts; if none comes back the id stays -1 and
                    // later requests carry none.
                    this.connectionId = h.getInt();
                    break;
                }
            }
        }
        catch (Exception e) {
            throw new Exception("Can't search for connectionID header in \"response\" packet.\n\nReason:\n" + e.getMessage());
        }

        // Set only after every step succeeded, so a failed CONNECT leaves the session closed.
        this.setConnected(true);
    }

    // послать серверу OBEX-команду DISCONNECT и получить ответ
    public final void disconnect() throws Exception {
        // The response code is not checked; the session is closed locally whatever the server
        // answers.
        if (!this.isConnected()) throw new Exception("OBEX session already closed.");

        // очистить буфер пакета и записать команду DISCONNECT
        this.beginRequest(129, true);

        // отправить команду
        this.sendRequest();

        // получить ответ на команду (код ответа не проверяется)
        this.receiveResponse();

        // Resets the connection id and packet size to their starting values so a new CONNECT works
        // as on a fresh session.
        this.setConnected(false);
        this.connectionId = -1;
        this.maxPacketSize = 255;
        this.requestPacket = new RequestPacket(this.maxPacketSize);
    }

    // ----------------------------------------------------------------------------
    // отменить выполнение текущей операции (не относится к OBEX-операциям)
    // ----------------------------------------------------------------------------
    public final void requestAbort() {
        // Only sets a flag; the running GET or PUT loop sends ABORT when it next checks the flag.
        this.setAborted(true);
    }

    // ----------------------------------------------------------------------------
    // [OBEX-операция GET]
    // ----------------------------------------------------------------------------
    // принять удалённый файл целиком в поток; false - операция была отменена
    public final boolean get(OutputStream dst, String sourceFile, int length, byte[] type, Target who)
            throws Exception {
        // OBEX-сессия разорвана ?
        if (!this.isConnected()) throw new Exception("OBEX session closed.");

        // сброс информации о текущем состоянии передачи
        this.resetTransfer();

        // The finally block clears the abort flag on every exit, so a request made while idle does
        // not cancel the next operation.
        try {
            // записать в буфер следующего пакета заголовок и параметры OBEX-команды GET
            this.beginRequest(131, true);

            // записать в буфер пакета "Request" заголовок NAME (имя файла)
            if(sourceFile != null) this.requestPacket.writeString(1, sourceFile);

            // записать в буфер пакета "Request" заголовок Type
            if(type != null) this.requestPacket.writeBytes(66, type);

            // записать в буфер пакета "Request" заголовок 0x4C
            if(who != null) this.requestPacket.writeBytes(76, who.toBytes());

            // первый ответ сервера ещё не обработан
            boolean first = true;
            // True while the server answers CONTINUE (144); SUCCESS (160) ends the loop.
            boolean more;

            // Each turn is one request/response pair; a code other than 144 or 160 throws and ends
            // the transfer.
            do {
                // отправить пакет
                this.sendRequest();

                // получить ответ из входящего потока
                this.receiveResponse();

                // разобрать полученный пакет
                this.parseResponse();

                // проверить код ответа (должен быть SUCCESS или CONTINUE)
                this.checkSuccessOrContinue();

                // сервер ждёт продолжения операции ?
                more = this.responseReader.getCode() == 144;

                // из первого ответа прочитать информацию о файле
                if (first) {
                    // File information is taken only from the first response; later responses are
                    // scanned for the body alone.
                    this.readTransferInfo(sourceFile, length);
                    // Rewinds so the body scan below also sees headers that readTransferInfo has
                    // passed.
                    this.responseReader.rewind();
                }

                // записать тело в поток и учесть принятые байты
                int n = this.readBodyTo(dst);
                // Counts only the value bytes written to dst, not header overhead.
                if (n > 0) this.addBytesTransferred(n);

                // следующие запросы GET идут без заголовков
                if (first && more) {
                    // Only the first request carries name, type and 0x4C headers; follow-up GETs
                    // repeat just the opcode and connection id.
                    this.beginRequest(131, false);
                    first = false;
                }

                // операция отменена пользователем - отправить ABORT
                if (more && this.isAborted()) {
                    // Abort is checked only while the server still expects more; a finished
                    // transfer returns true even if abort was asked.
                    this.sendAbort();
                    return false;
                }
            } while (more);
        }
        finally {
            // всегда сбрасывать флаг отмены операции
            this.setAborted(false);
        }
        // false is returned only after an ABORT was sent and the server answered SUCCESS.
        return true;
    }

    // начать приём удалённого файла и вернуть первую полученную порцию данных
    public final byte[] getData(String sourceFile, int length, byte[] type, Target who)
            throws Exception {
        // OBEX-сессия разорвана ?
        if (!this.isConnected()) throw new Exception("OBEX session closed.");

        // GET| PUT уже запущен ?
        if (this.isOperationStarted()) throw new Exception("GET/PUT operation already started.");

        // операция началась
        this.setOperationStarted(true);

        // The return can be null when the whole transfer ended without any body data.
        byte[] body = null;

        // Any failure sends ABORT through endOperation and rethrows the first error; errors from
        // the abort are dropped.
        try {
            // сброс информации о текущем состоянии передачи
            this.resetTransfer();

            // записать в буфер следующего пакета заголовок и параметры OBEX-команды GET
            this.beginRequest(131, true);

            // записать в буфер пакета "Request" заголовок NAME (имя файла)
            if(sourceFile != null) this.requestPacket.writeString(1, sourceFile);

            // записать в буфер пакета "Request" заголовок Type
            if(type != null) this.requestPacket.writeBytes(66, type);

            // записать в буфер пакета "Request" заголовок 0x4C
            if(who != null) this.requestPacket.writeBytes(76, who.toBytes());

            // отправить пакет
            this.sendRequest();

            // получить ответ из входящего потока
            this.receiveResponse();

            // разобрать полученный пакет
            this.parseResponse();

            // проверить код ответа (должен быть SUCCESS или CONTINUE)
            this.checkSuccessOrContinue();

            // прочитать хедеры LENGTH, NAME, TYPE, TIME, DESCRIPTION, 0x4C
            this.readTransferInfo(sourceFile, length);

            // вернуться к началу хедеров пакета
            this.responseReader.rewind();

            // прочитать из пакета "BODY" или "ENDOFBODY"
            body = this.readBody();

            // учесть принятые байты
            if(body != null) this.addBytesTransferred(body.length);

            // если остались ещё данные - продолжить GET, иначе операция завершена
            if (this.responseReader.getCode() == 144) {
                // следующие запросы GET идут без заголовков
                this.beginRequest(131, false);

                // продолжать приём, пока не получена порция данных
                while (body == null && this.isOperationStarted()) {
                    // Loops through CONTINUE replies with no body until data arrives or the
                    // operation ends; getChunk returns null when aborted.
                    body = this.getChunk();
                }
            }
            else {
                // операция завершена
                this.setOperationStarted(false);
            }

            // вернуть принятые данные
            return body;
        }
        catch (Exception ex) {
            // прервать текущую OBEX-операцию
            try {
                // The session stays connected; only the operation state is reset.
                this.endOperation();
            }
            catch (Exception e2) {
            }
            // This is the exception from the transfer, not from the abort attempt.
            throw ex;
        }
    }

    // получить следующую порцию данных операции GET
    public final byte[] getChunk() throws Exception {
        // операция получения началась ?
        if(!this.isOperationStarted()) return null;

        // OBEX-сессия разорвана ?
        if(!this.isConnected()) throw new Exception("OBEX session closed.");

        // Null is returned both when the transfer ends without data and after an abort.
        byte[] body = null;

        // The request is the one prepared by beginRequest(131, false) in getData and is sent again
        // unchanged on each turn.
        try {
            // цикл: слать -> получать ответ -> читать тело
            while (true) {
                // операция отменена пользователем - отправить ABORT и выйти
                if (this.isAborted()) {
                    // endOperation sends ABORT only while the operation is marked started, then
                    // clears both flags.
                    this.endOperation();
                    return null;
                }

                // отправить пакет
                this.sendRequest();

                // получить ответ из входящего потока
                this.receiveResponse();

                // разобрать полученный пакет
                this.parseResponse();

                // проверить код ответа (должен быть SUCCESS или CONTINUE)
                this.checkSuccessOrContinue();

                // прочитать тело из пакета
                body = this.readBody();

                // учесть принятые байты
                if(body != null) this.addBytesTransferred(body.length);

                // сервер больше не ждёт продолжения ?
                if (this.responseReader.getCode() != 144) {
                    // операция завершена
                    this.setOperationStarted(false);

                    // The last chunk may be null if the final response carried no body.
                    return body;
                }
                else if (body != null) {
                    // возвращаем принятую порцию данных
                    return body;
                }
            }
        }
        catch (Exception ex) {
            // прервать текущую OBEX-операцию
            try {
                // Failure clears the operation, so later getChunk calls return null instead of
                // resending.
                this.endOperation();
            }
            catch (Exception e2) {
            }
            // Like getData, the transfer error is the one rethrown.
            throw ex;
        }
    }

    // ----------------------------------------------------------------------------
    // [OBEX-операция PUT]
    // ----------------------------------------------------------------------------
    // отправить файл из потока на удалённую сторону; false - операция была отменена.
    // length < 0 - заголовок LENGTH не отправляется.
    public final boolean put(InputStream src, String dstFile, int length,
            byte[] timeBytes, byte[] type, String desc) throws Exception {
        // OBEX-сессия разорвана ?
        if (!this.isConnected()) throw new Exception("OBEX session closed.");

        // сброс информации о текущем состоянии передачи файла
        this.beginTransfer(dstFile, length, timeBytes, type, desc, null);

        // без потока - сразу финальный PUT (0x82), иначе обычный PUT (0x02)
        int status = (src != null ? 2 : 130);

        // With no stream the first packet is already the final PUT 130; writeBody returns 0 and
        // the loop ends after one response.
        try {
            // записать в буфер следующего пакета заголовок и параметры OBEX-команды PUT
            this.beginRequest(status, true);

            // отправлять Length, если его значение >= 0
            if (length >= 0)
                this.requestPacket.writeInt(195, length);

            // записать в буфер пакета "Request" заголовок NAME (имя файла)
            if(dstFile != null) this.requestPacket.writeString(1, dstFile);

            // записать в буфер пакета "Request" заголовок Time
            if(timeBytes != null) this.requestPacket.writeBytes(68, timeBytes);

            // записать в буфер пакета "Request" заголовок Type
            if(type != null) this.requestPacket.writeBytes(66, type);

            // отправлять описание файла
            if(desc != null) this.requestPacket.writeString(5, desc);

            // записать первую порцию файла
            int bodyLen = this.writeBody(src);

            // первый пакет мог быть заполнен одними заголовками
            boolean first = true;

            // цикл PUT-BODY
            while (true) {
                // отправить пакет
                this.sendRequest();

                // подсчитать сколько уже всего записано
                if (bodyLen > 0) this.addBytesTransferred(bodyLen);

                // получить ответ из входящего потока
                this.receiveResponse();

                // разобрать полученный пакет
                this.parseResponse();

                // проверить код ответа (должен быть SUCCESS или CONTINUE)
                this.checkSuccessOrContinue();

                // сервер ждёт продолжения и данные ещё отправлялись ?
                if (this.responseReader.getCode() == 144 && (bodyLen > 0 || (first && src != null))) {
                    first = false;

                    // операция отменена пользователем - отправить ABORT
                    if (this.isAborted()) {
                        // The ABORT goes out while the server is waiting, and is checked only
                        // between packets.
                        this.sendAbort();
                        return false;
                    }

                    // записать следующую команду PUT
                    this.beginRequest(2, false);

                    // записать еще порцию файла
                    bodyLen = this.writeBody(src);
                }
                else {
                    // A SUCCESS reply, or a packet with no data, ends the transfer.
                    break;
                }
            }
        }
        finally {
            // всегда сбрасывать флаг отмены операции
            this.setAborted(false);
        }

        // после цикла PUT-BODY
        return true;
    }

    // начать отправку файла; вернуть место под данные в пакете, либо -1 если сервер завершил операцию
    public final int putData(String dstFile, int length, byte[] timeBytes, byte[] type, String desc) throws Exception {
        // OBEX-сессия разорвана ?
        if (!this.isConnected()) throw new Exception("OBEX session closed.");

        // GET| PUT уже запущен ?
        if (this.isOperationStarted()) throw new Exception("GET/PUT operation already started.");

        // операция началась
        this.setOperationStarted(true);

        // сброс информации о текущем состоянии передачи файла
        this.beginTransfer(dstFile, length, timeBytes, type, desc, null);

        // Returns the free space in the next request so the caller can size chunks, or -1 if the
        // server already finished.
        try {
            // записать в буфер следующего пакета заголовок и параметры OBEX-команды PUT
            this.beginRequest(2, true);

            // отправлять Length, если его значение >= 0
            if (length >= 0)
                this.requestPacket.writeInt(195, length);

            // записать в буфер пакета "Request" заголовок NAME (имя файла)
            if(dstFile != null) this.requestPacket.writeString(1, dstFile);

            // записать в буфер пакета "Request" заголовок Time
            if(timeBytes != null) this.requestPacket.writeBytes(68, timeBytes);

            // записать в буфер пакета "Request" заголовок Type
            if(type != null) this.requestPacket.writeBytes(66, type);

            // отправлять описание файла
            if(desc != null) this.requestPacket.writeString(5, desc);

            // принудительно записать пустой хедер BODY
            this.requestPacket.writeEmptyHeader(72);

            // отправить пакет
            this.sendRequest();

            // получить ответ из входящего потока
            this.receiveResponse();

            // разобрать полученный пакет
            this.parseResponse();

            // проверить код ответа (должен быть SUCCESS или CONTINUE)
            this.checkSuccessOrContinue();

            // сервер больше не ждёт продолжения ?
            if (this.responseReader.getCode() != 144) {
                // операция завершена
                this.setOperationStarted(false);

                // The operation is already closed here; putChunk and endPut then return false.
                return -1;
            }
            else {
                // записать следующую команду PUT
                this.beginRequest(2, false);

                // вернуть свободное место в пакете
                return this.requestPacket.getRemaining();
            }
        }
        catch (Exception ex) {
            // прервать текущую OBEX-операцию
            try {
                // Any failure resets the operation so a new putData can start.
                this.endOperation();
            }
            catch (Exception e2) {
            }
            throw ex;
        }
    }

    // отправить порцию данных операции PUT; false - операция отменена или завершена сервером
    public final boolean putChunk(byte[] chunk, int off, int len) throws Exception {
        // операция отправки началась ?
        if (!this.isOperationStarted()) return false;

        // OBEX-сессия разорвана ?
        if (!this.isConnected()) throw new Exception("OBEX session closed.");

        // A chunk that fills more than one packet is split across several PUT requests below.
        InputStream fin;

        if (chunk != null && len > 0) {
            // off and len must lie within chunk, or the stream reads outside the data the caller
            // meant.
            fin = new ByteArrayInputStream(chunk, off, len);
        }
        else {
            // отправить пустую "порцию"
            fin = new ByteArrayInputStream(new byte[]{}, 0, 0);
        }

        // With an empty chunk the loop never runs, and only a fresh PUT request is prepared.
        try {
            // цикл: писать -> слать -> получать ответ, пока есть данные
            while (fin.available() > 0) {
                // операция отменена пользователем - отправить ABORT и выйти
                if (this.isAborted()) {
                    // пошлём команду ABORT на удаленный сервер
                    this.endOperation();

                    // операция прервана
                    return false;
                }

                // записать порцию данных в хедер BODY
                int n = this.writeBodyHeader(false, fin);

                // в пакет ничего не записано
                if (n <= 0) return true;

                // отправить пакет
                this.sendRequest();

                // подсчитать сколько уже всего записано
                this.addBytesTransferred(n);

                // получить ответ из входящего потока
                this.receiveResponse();

                // разобрать полученный пакет
                this.parseResponse();

                // проверить код ответа (должен быть SUCCESS или CONTINUE)
                this.checkSuccessOrContinue();

                // сервер ждёт продолжения ?
                if (this.responseReader.getCode() == 144) {
                    // After each CONTINUE the next part goes into a fresh PUT request.
                    this.beginRequest(2, false);
                    continue;
                }
                else {
                    // операция завершена сервером
                    this.setOperationStarted(false);

                    // The server ended the PUT before the chunk was all sent.
                    return false;
                }
            }

            // подготовить следующую команду PUT
            this.beginRequest(2, false);
            // The new PUT request is prepared now so the next putChunk or endPut writes into a
            // clean packet.
            return true;
        }
        catch (Exception ex) {
            // прервать текущую OBEX-операцию
            try {
                this.endOperation();
            }
            catch (Exception e2) {
            }
            throw ex;
        }
    }

    // завершить операцию PUT хедером ENDOFBODY; false - сервер ещё ждёт продолжения
    public final boolean endPut() throws Exception {
        // операция отправки началась ?
        if(!this.isOperationStarted()) return false;

        // OBEX-сессия разорвана ?
        if(!this.isConnected()) throw new Exception("OBEX session closed.");

        // Sending an empty stream makes writeBodyHeader switch to the final PUT 130 with an empty
        // ENDOFBODY.
        InputStream fin;

        // отправить пустую "порцию"
        fin = new ByteArrayInputStream(new byte[]{}, 0, 0);

        try {
            // записать ENDOFBODY и финальный PUT
            this.writeBodyHeader(true, fin);

            // отправить пакет
            this.sendRequest();

            // получить ответ из входящего потока
            this.receiveResponse();

            // разобрать полученный пакет
            this.parseResponse();

            // проверить код ответа (должен быть SUCCESS или CONTINUE)
            this.checkSuccessOrContinue();

            // сервер ждёт продолжения ?
            if (this.responseReader.getCode() == 144) {
                // The server still answers CONTINUE after the final packet; the finally block
                // below still ends the operation.
                return false;
            }
            else {
                // операция завершена
                this.setOperationStarted(false);

                // операция закончена
                return true;
            }
        }
        finally {
            // прервать текущую OBEX-операцию
            try {
                // On success operationStarted is already false, so no ABORT goes out; on CONTINUE
                // or an error ABORT is sent.
                this.endOperation();
            }
            catch (Exception e) {
            }
        }
    }

    // ----------------------------------------------------------------------------
    // [OBEX-операции уровня смены пути]
    // ----------------------------------------------------------------------------
    // сменить путь командой SETPATH. null - без заголовка NAME, пустая строка - пустой NAME.
    public final void setPath(String targetDir, boolean backup, boolean dontCreate) throws Exception {
        // OBEX-сессия разорвана ?
        if (!this.isConnected()) throw new Exception("OBEX session closed.");

        // флаги записать в переменные
        this.backup = backup;
        // The flags must be stored before beginRequest reads them to build the SETPATH packet.
        this.dontCreate = dontCreate;

        // очистить предыдущий пакет от заголовков и записать туда командный код
        this.beginRequest(133, true);

        // записать заголовок NAME с именем папки
        if(targetDir != null) this.requestPacket.writeString(1, targetDir.isEmpty() ? null : targetDir);

        // отправить пакет в качестве запроса
        this.sendRequest();

        // получить ответ из входящего потока
        this.receiveResponse();

        // разобрать заголовок пакета "Response"
        this.parseResponse();

        // проверить код ответа (должен быть SUCCESS)
        this.checkSuccess();
    }

    // завершить текущую операцию GET|PUT (с отправкой ABORT, если она запущена)
    public final void endOperation() throws Exception {
        // ABORT is sent only while an operation is marked started; its failure still clears the
        // flags through finally.
        try {
            // операция GET|PUT запущена ?
            if(this.isOperationStarted()) {
                // отправить ABORT
                this.sendAbort();
            }
        }
        finally {
            // сброс флагов отмены и запущенной операции
            this.setAborted(false);
            // Cleared last, so a failed ABORT still leaves the session free for a new GET or PUT.
            this.setOperationStarted(false);
        }
    }

    // ----------------------------------------------------------------------------
    // [Вспомогательные геттеры /сеттеры]
    // ----------------------------------------------------------------------------
    // вернуть длину файла
    public final synchronized int getBodyLength() {
        return this.bodyLength;
    }

    // сброс информации о текущем состоянии передачи
    public final synchronized void resetTransfer() {
        this.bytesTransferred = 0;
        // -1 marks an unknown length; readTransferInfo then takes the length given by the caller.
        this.bodyLength = -1;
        this.name = null;
        this.timeBytes = null;
        this.typeBytes = null;
        this.description = null;
        this.target = null;
    }

    // вернуть состояние сессии
    public final synchronized boolean isConnected() {
        return this.connected;
    }

    // вернуть состояние операции GET|PUT
    public final synchronized boolean isOperationStarted() {
        return this.operationStarted;
    }

    // запомнить информацию о передаваемом файле
    protected final synchronized void beginTransfer(String fn, int len, byte[] time, byte[] type, String desc, Target who) {
        // PUT stores the given values directly, because the server sends back no file information.
        this.bytesTransferred = 0;
        this.bodyLength = len;
        this.name = fn;
        this.timeBytes = time;
        this.typeBytes = type;
        this.description = desc;
        this.target = who;
    }
}
