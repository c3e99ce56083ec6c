package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

/**
 * Client information used during conversation between the client and server.
 */
public class NetworkClientDefinition {

  protected byte hops;
  protected long node;
  protected long processId;
  protected long threadId;
  protected long transactionId;
  protected long messageId;

  /**
   * Creates an instance of <code>NetworkClientDefinition</code> with the given information.
   *
   * @param configuration the configuration of the client
   */
  protected NetworkClientDefinition(Configuration configuration) {
    // The outbound identity uses node, process and thread from the configuration. Hops and the
    // transaction and message counters start at 0.
    this.hops = 0;
    this.node = configuration.getNode();
    this.processId = configuration.getPID();
    this.threadId = configuration.getInstanceNumber();
    this.transactionId = 0;
    this.messageId = 0;
  }

  /**
   * This is a blank identity for parsing; ClientIdentification overwrites every field from the
   * message.
   */
  protected NetworkClientDefinition() {
    this.hops = 0;
    this.node = 0;
    this.processId = 0;
    this.threadId = 0;
    this.transactionId = 0;
    this.messageId = 0;
  }
}
