package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

import java.io.UnsupportedEncodingException;

/**
 * Wrapper class for NotAccept message.
 */
public class NotAccept extends Message {
  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[]{'!','?'};

  /**
   * Creates an instance of <code>NotAccept</code> from serialized state.
   *
   * @param message the message
   * @throws UnsupportedEncodingException if unsupported encoding
   */
  public NotAccept(byte[] message) throws UnsupportedEncodingException {
    // The raw bytes are only stored, and nothing is parsed from them.
    this.message = message;
  }

  /**
   * Creates an instance of <code>NotAccept</code>.
   *
   */
  public NotAccept() {
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#construct()
   */
  protected void construct() {
    super.construct();
    // Like Accept, the outbound form is the two ID bytes, and needLength adds MessageBytes.length.
    add(NotAccept.MessageBytes);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#needLength()
   */
  protected int needLength() {
    return super.needLength() + NotAccept.MessageBytes.length;
  }
}
