package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

import java.io.UnsupportedEncodingException;

/**
 * Wrapper class for LogOff message.
 */
public class LogOff extends Message {
  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'X','R'};

  /**
   * Creates an instance of <code>LogOff</code> from serialized state.
   *
   * @param message the message
   * @throws UnsupportedEncodingException if unsupported encoding
   */
  public LogOff(byte[] message) throws UnsupportedEncodingException {
    // Nothing is parsed beyond what the base Message constructor does.
    super(message);
  }

  /**
   * Creates an instance of <code>LogOff</code>.
   */
  public LogOff() {
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#construct()
   */
  protected void construct() {
    super.construct();
    // The outbound LogOff is just the two ID bytes after the base header, which is exactly what
    // needLength adds.
    this.add(LogOff.MessageBytes);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#needLength()
   */
  protected int needLength() {
    return super.needLength() + LogOff.MessageBytes.length;
  }
}
