package it.medieval.library.bt_api.obex_servers;

import it.medieval.library.bt_api.obex.IPacketInput;
import it.medieval.library.bt_api.obex.IPacketOutput;
import it.medieval.library.bt_api.obex.OBEX_HeaderIn;
import it.medieval.library.bt_api.obex.OBEX_ServerSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Class used to manage GOEP Server operations.
 * <p>This is a base class so it can't be instantiated directly.
 */
public abstract class GOEP_Server extends OBEX_ServerSession {

  // ************
  // * Enum(s)  *
  // ************

  /**
   * Kind of running operations.
   */
  public enum Type { PUT, GET, NONE }

  // **************
  // * Variables  *
  // **************

  private Type running_operation;

  // *************
  // * Methods   *
  // *************

  /**
   * GOEP Server constructor.
   */
  public GOEP_Server(InputStream is,OutputStream os) {
    // The session starts with no operation in progress, so the first PUT or GET sees NONE.
    super(is,os);
    running_operation = Type.NONE;
  }

  // **************************
  // * Protected GOEP methods *
  // **************************

  /**
   * The Connect method is used to connect OBEX sessions and to select a target service.
   * <p>The target service is identified by the recipient, and the type of information
   * exchange to be performed will be determined by that service.
   *
   * @param is       Requesting packet input stream.
   * @param os       Responding packet output stream.
   * @param mtu      Peer client MTU payload (kind of).
   * @return         Response OBEX code.
   */
  protected int onConnect(final IPacketInput is,final IPacketOutput os,final int mtu) {
    int    code;
    Object dummy;
    byte[] that_uuid;

    // Already connected: 'Bad Request'.
    if (isConnected()) {
      return 192;
    }

    // Default failure code: 'Internal Server Error'.
    code = 208;

    // Read-get the peer device UUID (if any) from the header
    // Target (0x46) parameter, skip if any errors occur.
    try {
      // The Target header id 0x46 is 70 in decimal; a read failure ends the connect with the
      // default failure code.
      dummy = findHeader(is,70);
    }
    catch(Exception e) {
      return code;
    }

    // Read-get the found header parameter data value.
    that_uuid = null;

    if (dummy != null) {
      try {
        // A header of another value type can throw here, which also ends the connect with the
        // default failure code.
        that_uuid = ((OBEX_HeaderIn)dummy).getValueAsData();
      }
      catch(Throwable t) {
        return code;
      }
    }

    // Either both or neither side must have a target, otherwise 'Service Unavailable'.
    if ((that_uuid != null) ^ (getTarget() != null)) {
      // Exclusive-or: a targeted request to an untargeted server, or the reverse, is refused.
      return 211;
    }

    // Both targets present: they must match.
    if (that_uuid != null && !Arrays.equals(that_uuid,getTarget())) {
      return 211;
    }

    // A targeted connection gets a connection ID and the Who header.
    if (that_uuid != null) {
      // A connection ID is taken only for targeted connections; untargeted sessions keep whatever
      // ID they had.
      setConnectionID(takeConnectionID());

      try {
        // Header 203 (0xCB) carries the connection ID and 74 (0x4A) echoes the target back as the
        // Who header.
        os.addHeader(203,getConnectionID());
        os.addHeader(74,that_uuid);
      }
      catch(Exception e) {
        // If either header fails, the session stays unconnected even though a connection ID was
        // already set.
        return code;
      }
    }

    // Now update status and report success.
    setConnected(true);
    // 160 is the OBEX success response code.
    return 160;
  }

  /**
   * Handle client disconnect request. At this level the current state of this
   * GOEP session will be downgraded to 'disconnected' status only.
   *
   * @param is       Requesting packet input stream.
   * @param os       Responding packet output stream.
   * @return         Response OBEX code.
   */
  protected int onDisconnect(final IPacketInput is,final IPacketOutput os) {

    // Not connected: 'Bad Request'.
    if (!isConnected()) {
      return 192;
    }

    // Update OBEX connection status.
    setConnected(false);

    return 160;
  }

  /**
   * Tells if this GOEP session is running an operation.
   *
   * @param type     Type of requested operation.
   *
   * @return         true if has running matching operation,
   *                 false otherwise.
   */
  protected final boolean isRunningOperation(final Type type) {
    // The read goes through the synchronized getter, so another thread's last set value is seen.
    return getRunningOperation() == type;
  }

  /**
   * Tells the currently running operation (if any).
   * If none, 'Type.NONE' value will be returned.
   *
   * @return         One of the Type enumerative values.
   */
  protected final synchronized Type getRunningOperation() {
    return running_operation;
  }

  /**
   * Thread-safe running operation setting on GOEP session.
   *
   * @param state    Operation type to set as the current running operation.
   */
  protected final synchronized void setRunningOperation(Type state) {
    running_operation = state;
  }

  // ***************************
  // * Implemented GOEP method *
  // ***************************

  protected abstract byte[] getTarget();

}
