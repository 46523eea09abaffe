/*
 * Holds the OBEX request opcodes, response codes, header type and header ID values, and the fixed
 * field lengths that the packet and session classes compare against and write. It also turns a
 * response code into readable text. OBEX_ServerSession.processRequest dispatches on the request
 * opcodes, its handlers return response codes that OBEX_PacketOut.setOpcode writes, and the header
 * parsers compare the top two bits of each header ID with the HT_ values.
 */
package it.medieval.library.bt_api.obex;

/**
 * Definition of public constants for OBEX Server, both for requests and responses types.
 */
public final class OBEX_Constants {
  // OBEX packet types for REQUEST
  public static final int REQ_CONNECT = 0x80;
  /**
   * Each final variant is the plain opcode with the 0x80 bit set (0x02 | 0x80 = 0x82).
   * processRequest sends both to the same handler and passes opcode == REQ_PUT_FINAL as the final
   * flag.
   */
  public static final int REQ_PUT = 0x02;
  public static final int REQ_PUT_FINAL = 0x82;
  public static final int REQ_GET = 0x03;
  public static final int REQ_GET_FINAL = 0x83;
  public static final int REQ_SETPATH = 0x85;
  public static final int REQ_DISCONNECT = 0x81;
  /**
   * Opcodes are read with readUnsignedByte, so a wire byte 0xFF arrives as 255 and matches this
   * int value. Any opcode not listed here is routed to onCustom.
   */
  public static final int REQ_ABORT = 0xFF;
  // OBEX packet types for RESPONSE
  public static final int RES_CONTINUE = 0x90;
  /**
   * setOpcode casts the returned code to a byte, so only its low 8 bits reach the client. 0xA0 is
   * stored as the signed byte -96 and read back as 0xA0 by an unsigned reader.
   */
  public static final int RES_SUCCESS = 0xA0;
  public static final int RES_CREATED = 0xA1;
  public static final int RES_ACCEPTED = 0xA2;
  public static final int RES_NON_AUTHORITATIVE_INFORMATION = 0xA3;
  public static final int RES_NO_CONTENT = 0xA4;
  public static final int RES_RESET_CONTENT = 0xA5;
  public static final int RES_PARTIAL_CONTENT = 0xA6;
  public static final int RES_MULTIPLE_CHOICES = 0xB0;
  public static final int RES_MOVED_PERMANENTLY = 0xB1;
  public static final int RES_MOVED_TEMPORARILY = 0xB2;
  public static final int RES_SEE_OTHER = 0xB3;
  public static final int RES_NOT_MODIFIED = 0xB4;
  public static final int RES_USE_PROXY = 0xB5;
  public static final int RES_BAD_REQUEST = 0xC0;
  public static final int RES_UNAUTHORIZED = 0xC1;
  public static final int RES_PAYMENT_REQUIRED = 0xC2;
  public static final int RES_FORBIDDEN = 0xC3;
  public static final int RES_NOT_FOUND = 0xC4;
  public static final int RES_METHOD_NOT_ALLOWED = 0xC5;
  public static final int RES_NOT_ACCEPTABLE = 0xC6;
  public static final int RES_PROXY_AUTHENTICATION_REQUIRED = 0xC7;
  public static final int RES_REQUEST_TIMEOUT = 0xC8;
  public static final int RES_CONFLICT = 0xC9;
  public static final int RES_GONE = 0xCA;
  public static final int RES_LENGTH_REQUIRED = 0xCB;
  public static final int RES_PRECONDITION_FAILED = 0xCC;
  public static final int RES_REQUESTED_ENTITY_TOO_LARGE = 0xCD;
  public static final int RES_REQUESTED_URL_TOO_LARGE = 0xCE;
  public static final int RES_UNSUPPORTED_MEDIA_FILE = 0xCF;
  public static final int RES_INTERNAL_SERVER_ERROR = 0xD0;
  public static final int RES_NOT_IMPLEMENTED = 0xD1;
  public static final int RES_BAD_GATEWAY = 0xD2;
  public static final int RES_SERVICE_UNAVAILABLE = 0xD3;
  public static final int RES_GATEWAY_TIMEOUT = 0xD4;
  public static final int RES_HTTP_VERSION_NOT_SUPPORTED = 0xD5;
  public static final int RES_DATABASE_FULL = 0xE0;
  public static final int RES_DATABASE_LOCKED = 0xE1;
  // header types
  public static final int HT_MASK = 0xC0;
  /**
   * getType masks a header ID with HT_MASK and compares the result with these values. 0x01 & 0xC0
   * = 0x00 (string), 0x48 & 0xC0 = 0x40 (data), and 0xC3 & 0xC0 = 0xC0 (4-byte int).
   */
  public static final int HT_STRING = 0x00;
  public static final int HT_DATA = 0x40;
  public static final int HT_BYTE = 0x80;
  public static final int HT_INT = 0xC0;
  // header codes
  public static final int HID_NAME = 0x01;
  /**
   * The top two bits of each ID decide how nextHeader and addHeader(int) size the value. Changing
   * an ID can change its encoding, as with 0x42 (data) and 0xCB (int).
   */
  public static final int HID_TYPE = 0x42;
  public static final int HID_LENGTH = 0xC3;
  public static final int HID_TARGET = 0x46;
  public static final int HID_APPLICATION_PARAMETERS = 0x4C;
  public static final int HID_CONNECTION_ID = 0xCB;
  public static final int HID_TIME = 0x44;
  /**
   * These two differ only in type bits. 0x44 carries a length-prefixed value, while 0xC4 carries a
   * fixed 4-byte int.
   */
  public static final int HID_TIME_OLD = 0xC4;
  public static final int HID_BODY = 0x48;
  public static final int HID_END_OF_BODY = 0x49;
  public static final int HID_HTTP = 0x47;
  public static final int HID_COUNT = 0xC0;
  public static final int HID_DESCRIPTION = 0x05;
  public static final int HID_AUTHENTICATE_CHALLENGE = 0x4D;
  public static final int HID_AUTHENTICATE_RESPONSE = 0x4E;
  public static final int HID_WHO = 0x4A;
  public static final int HID_OBJECTCLASS = 0x4F;
  // OBEX generic
  public static final int OBEX_VERSION = 0x10;
  // min and prefixed length
  public static final int OBEX_BASE_PACKET_LEN = 3;
  /**
   * Version byte, flags byte and 2-byte maximum packet length. getConnectParms reads them and
   * setConnectParms writes them, so a CONNECT packet has 3 + 4 = 7 bytes before its headers.
   */
  public static final int OBEX_CONNECT_PARM_LEN = 4;
  public static final int OBEX_SETPATH_PARM_LEN = 2;
  /**
   * The smallest header is a 1-byte-value header: ID plus one byte. hasMoreHeaders stops once
   * fewer bytes remain.
   */
  public static final int OBEX_HEADER_MIN_LEN = 2;
  /**
   * ID byte plus 2-byte length. The wire length counts these 3 bytes, so a 10-byte value is sent
   * as 13 and nextHeader subtracts 3. A declared length below 3 gives a negative value length,
   * which is rejected.
   */
  public static final int OBEX_HEADER_PREFIXED = 3;
  /**
   * Returns textual representation of OBEX error code.
   * @param error_code Error code.
   * @return Textual representation of error code, appended with numerical representation in hexadecimal format.
   */
  public static final String errorCode( int error_code ) {
    // Matches exact values, so a code must be passed as unsigned 0..255. A sign-extended byte such
    // as -96 falls through to UNKNOWN.
    switch( error_code ) {
      case RES_CONTINUE :                       return "CONTINUE (0x90)";
      case RES_SUCCESS :                        return "SUCCESS (0xA0)";
      case RES_CREATED :                        return "CREATED (0xA1)";
      case RES_ACCEPTED :                       return "ACCEPTED (0xA2)";
      case RES_NON_AUTHORITATIVE_INFORMATION :  return "NON AUTHORITATIVE INFORMATION (0xA3)";
      case RES_NO_CONTENT :                     return "NO CONTENT (0xA4)";
      case RES_RESET_CONTENT :                  return "RESET CONTENT (0xA5)";
      case RES_PARTIAL_CONTENT :                return "PARTIAL CONTENT (0xA6)";
      case RES_MULTIPLE_CHOICES :               return "MULTIPLE CHOICES (0xB0)";
      case RES_MOVED_PERMANENTLY :              return "MOVED PERMANENTLY (0xB1)";
      case RES_MOVED_TEMPORARILY :              return "MOVED TEMPORARILY (0xB2)";
      case RES_SEE_OTHER :                      return "SEE OTHER (0xB3)";
      case RES_NOT_MODIFIED :                   return "NOT MODIFIED (0xB4)";
      case RES_USE_PROXY :                      return "USE PROXY (0xB5)";
      case RES_BAD_REQUEST :                    return "BAD REQUEST (0xC0)";
      case RES_UNAUTHORIZED :                   return "UNAUTHORIZED (0xC1)";
      case RES_PAYMENT_REQUIRED :               return "PAYMENT REQUIRED (0xC2)";
      case RES_FORBIDDEN :                      return "FORBIDDEN (0xC3)";
      case RES_NOT_FOUND :                      return "NOT FOUND (0xC4)";
      case RES_METHOD_NOT_ALLOWED :             return "METHOD NOT ALLOWED (0xC5)";
      case RES_NOT_ACCEPTABLE :                 return "NOT ACCEPTABLE (0xC6)";
      case RES_PROXY_AUTHENTICATION_REQUIRED :  return "PROXY AUTHENTICATION REQUIRED (0xC7)";
      case RES_REQUEST_TIMEOUT :                return "REQUEST TIMEOUT (0xC8)";
      case RES_CONFLICT :                       return "CONFLICT (0xC9)";
      case RES_GONE :                           return "GONE (0xCA)";
      case RES_LENGTH_REQUIRED :                return "LENGTH REQUIRED (0xCB)";
      case RES_PRECONDITION_FAILED :            return "PRECONDITION FAILED (0xCC)";
      case RES_REQUESTED_ENTITY_TOO_LARGE :     return "REQUESTED ENTITY TOO LARGE (0xCD)";
      case RES_REQUESTED_URL_TOO_LARGE :        return "REQUESTED URL TOO LARGE (0xCE)";
      case RES_UNSUPPORTED_MEDIA_FILE :         return "UNSUPPORTED MEDIA FILE (0xCF)";
      case RES_INTERNAL_SERVER_ERROR :          return "INTERNAL SERVER ERROR (0xD0)";
      case RES_NOT_IMPLEMENTED :                return "NOT IMPLEMENTED (0xD1)";
      case RES_BAD_GATEWAY :                    return "BAD GATEWAY (0xD2)";
      case RES_SERVICE_UNAVAILABLE :            return "SERVICE UNAVAILABLE (0xD3)";
      case RES_GATEWAY_TIMEOUT :                return "GATEWAY TIMEOUT (0xD4)";
      case RES_HTTP_VERSION_NOT_SUPPORTED :     return "HTTP VERSION NOT SUPPORTED (0xD5)";
      case RES_DATABASE_FULL :                  return "DATABASE FULL (0xE0)";
      case RES_DATABASE_LOCKED :                return "DATABASE LOCKED (0xE1)";
    }
    // toHexString is lowercase and unpadded: 15 gives "UNKNOWN (0xf)" and -1 gives "UNKNOWN
    // (0xffffffff)".
    return "UNKNOWN (0x"+Integer.toHexString(error_code)+")";
  }
}
