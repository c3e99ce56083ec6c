package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

public class Handshake extends ClientIdentification {

  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'H','I','H'};
  private static final byte clientHHmessage = 'C';
  private static final byte serverHHmessage = 'S';
  private static final byte HHseperator = '~';
  private Configuration cnf;
  private short polyVersion;
  private short maxdatalen;

  public short getPolyVersion() {
    return polyVersion;
  }

  public short getMaxdatalen() {
    return maxdatalen;
  }

  // CHECKSTYLE:OFF
  /**
   * @param configuration the configuration
   */
  public Handshake(Configuration configuration) {
    super(configuration);
    // cnf is set only by this constructor, and construct and needLength both read it.
    cnf = configuration;
    this.polyVersion = configuration.getUnifaceVersion();
    this.maxdatalen = configuration.getMaxPacketSize();
  }

  /**
   * @param message the message
   */
  public Handshake(byte[] message) {
    // The inbound form reads the version and max data length after the client identification. The
    // client text block is not parsed.
    super(message);
    this.polyVersion = getShort();
    this.maxdatalen = getShort();
  }

  // CHECKSTYLE:ON
  protected void construct() {
    super.construct(MessageBytes);

    addRawShort(this.polyVersion);
    addRawShort(this.maxdatalen);
    // The client block is 'C', then name, local host, user and version string separated by '~',
    // ended by a zero byte.
    add(Handshake.clientHHmessage); // 1 byte : message
    add(this.cnf.getName()); // name of application
    add(HHseperator); // ~
    add(this.cnf.getLocalHostname()); // host name
    add(HHseperator); // ~
    add(this.cnf.getUsername()); // user name
    add(HHseperator); // ~
    add(this.cnf.getUnifaceVersion4HH());// Uniface Version
    add((byte) 0); // ends the HH
  }

  protected int needLength() {

    int results = super.needLength();
    results += 2; // polyversion
    results += 2; // max data length
    results++; // HH message
    results += this.cnf.getName().length();
    results++; // HH seperator
    results += this.cnf.getLocalHostname().length();
    results++; // HH seperator
    results += this.cnf.getUsername().length();
    results++; // HH seperator
    results += this.cnf.getUnifaceVersion4HH().length();
    // This is the ending zero byte. For example, name 3, host 4, user 3 and version 2 add
    // 2+2+1+3+1+4+1+3+1+2+1 = 21.
    results++;

    return results;
  }
}
