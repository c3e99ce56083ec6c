package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.Message;

/**
 * Model for the Client Identification section on several messages.
 */
public abstract class ClientIdentification extends Message {
  /** Client identifier. */
  public static byte[]    MessageBytes;
  protected NetworkClientDefinition clientIdentification;

  public NetworkClientDefinition getClientIdentification() {
    return clientIdentification;
  }

  /**
   * Deserializes from message.
   *
   * @param message the message
   */
  // CHECKSTYLE:OFF
  protected ClientIdentification(byte message[]) {
    super(message);

    // The wire layout after the base header is a 3-byte message ID, one hop byte, then five values
    // in the same order construct writes them.
    clientIdentification = new NetworkClientDefinition();

    // skip the 3 byte message ID
    getByte();
    getByte();
    getByte();

    clientIdentification.hops = getByte();
    clientIdentification.node = getLong();
    clientIdentification.processId = getLong();
    clientIdentification.threadId = getLong();
    clientIdentification.transactionId = getLong();
    clientIdentification.messageId = getLong();

  }
  // CHECKSTYLE:ON

  /**
   * Deserializes from configuration (for outbound messages).
   *
   * @param configuration the configuration
   */
  protected ClientIdentification(Configuration configuration) {
    // The outbound identity takes node, process and thread from the configuration. Hops,
    // transaction and message IDs start at 0.
    clientIdentification = new NetworkClientDefinition(configuration);

  }

  protected ClientIdentification(NetworkClientDefinition clientIdentification) {
    this.clientIdentification = clientIdentification;
  }

  protected void construct(byte[] messageIDBytes) {
    super.construct();
    // needLength assumes messageIDBytes is 3 bytes long, as every MessageBytes passed in here is.
    add(messageIDBytes); // message ID

    add(clientIdentification.hops);
    addRawLong(clientIdentification.node);
    addRawLong(clientIdentification.processId);
    addRawLong(clientIdentification.threadId);
    addRawLong(clientIdentification.transactionId);
    addRawLong(clientIdentification.messageId);
  }

  protected int needLength() {

    // This must match construct: 3 ID bytes + 1 hop + 5 values at 4 bytes each = 24 bytes beyond
    // the base length.
    int results = super.needLength();
    results += 3; // message ID
    results++; // hops
    results += 4; // node
    results += 4; // process ID
    results += 4; // thread ID
    results += 4; // transaction ID
    results += 4; // message ID

    return results;
  }

}
