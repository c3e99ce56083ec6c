package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

import java.io.UnsupportedEncodingException;

/**
 * Redirect message with this server definition.
 */
public class Reconnect extends Message {


  protected String hostName;
  protected String newPort;

  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'!','X'};

  public int getPort() {
    if (this.newPort == null) {
      return 0;
    } else {
      // A port that is not a decimal number makes this throw NumberFormatException.
      return Integer.valueOf(newPort);
    }
  }

  public String getHostName() {
    return this.hostName;
  }

  /**
   * Construct message class from serialized procedure call.
   *
   * @param message the message
   * @throws UnsupportedEncodingException unsupported encoding
   */
  public Reconnect(byte[] message) throws UnsupportedEncodingException {
    super(message);
  }

  /**
   * The body after "!X" is a host, then an optional '+' and port. For example, "!Xhost+1234" gives
   * host "host" and port "1234". Without '+', newPort stays null and getPort returns 0.
   */
  protected long parse() {
    StringBuffer hName = new StringBuffer();
    int cPos = 2; // Start at index 2... after the "!X"

    while (cPos < message.length && message[cPos] != '+') {
      hName.append((char) message[cPos++]);
    }

    this.hostName = hName.toString();

    if (cPos < message.length) {
      hName = new StringBuffer();
      cPos++; // skip the '+'
      while (cPos < message.length) {
        hName.append((char) message[cPos++]);
      }

      this.newPort = hName.toString();
    }

    return 0;
  }

  protected void construct() {
    throw new RuntimeException("Not implemented");
  }

  protected int needLength() {
    return length;
  }
}
