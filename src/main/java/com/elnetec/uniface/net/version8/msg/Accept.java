package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;
import com.elnetec.uniface.utils.Category;

import java.io.UnsupportedEncodingException;

/**
 * Wrapper class for Accept message.
 */
public class Accept extends Message {

  private static Category cat = Category.getInstance(Accept.class.getName());

  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'!','!'};

  private int assignedServerID;

  /**
   * Gets assigned server id.
   *
   * @return the assigned server id
   */
  public int getAssignedServerID() {
    return this.assignedServerID;
  }

  /**
   * Creates an instance of <code>Accept</code> from serialized state.
   *
   * @param message the message
   * @throws UnsupportedEncodingException if unsupported encoding
   */
  public Accept(byte[] message) throws UnsupportedEncodingException {
    super(message);

    // Skip the two message ID bytes; the assigned server ID follows as a string.
    this.getByte();
    this.getByte();

    String serverIDStr = this.getString();
    try {
      // A server ID that is not a decimal integer is stored as -1 rather than failing
      // construction, so callers should treat -1 as "no usable ID".
      this.assignedServerID = Integer.parseInt(serverIDStr);
    } catch (NumberFormatException e) {
      this.assignedServerID = -1;
    }

    cat.debug("Assigned server ID: " + this.assignedServerID);
  }

  /**
   * Creates an instance of Accept.
   */
  public Accept() {
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#construct()
   */
  protected void construct() {
    super.construct();
    // The outbound form is only the two ID bytes, which is why needLength adds exactly
    // MessageBytes.length (2) to the base length.
    this.add(Accept.MessageBytes);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#needLength()
   */
  protected int needLength() {
    return super.needLength() + Accept.MessageBytes.length;
  }

}
