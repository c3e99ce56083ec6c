package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.Message;

public class Connect extends Message {
  private static final byte IDENT_SRC = 1;
  private static final byte IDENT_LOGON = 4;
  private Configuration cnf;
  private String strSrc;
  private String login;
  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'?','C'};

  /**
   * @param message the message
   */
  public Connect(byte[] message) {
    super(message);
  }

  public Connect(Configuration configuration) {
    this.cnf = configuration;

    String cachePart = "00000000|00000000";
    String addrPart = cnf.getIPAddress();

    this.strSrc = addrPart + '|' + cnf.getHostname() + '|' + cachePart + '|' + cnf.getUsername();

    this.login = cnf.getHostname() + '|' +
                 cnf.getUsername() + '|' +
                 cnf.getPassword() + '|' +
                 cnf.getUST();
  }

  protected void construct() {
    super.construct();
    add((byte) '?'); // message ID
    // The second ID byte is 'X' for an exclusive connection, otherwise 'C' as in MessageBytes.
    // Either way needLength counts 2 ID bytes.
    if(cnf.getIsExclusiveConnection())
      add((byte) 'X');   // exclusive connection
    else
      add((byte) 'C');  // message ID

    // Each block length counts its identification byte plus the string, e.g. a 20-character source
    // string gives 21.
    addRawShort((short) (this.strSrc.length() + 1));
    add(IDENT_SRC);
    add(this.strSrc);

    addRawShort((short) (this.login.length() + 1));
    add(IDENT_LOGON);

    add(this.login);
    // These three zero bytes close the message, and needLength counts them.
    add((byte) 0);
    add((byte) 0);
    add((byte) 0);
  }

  protected int needLength() {
    int results = super.needLength();
    results += 2; // message ID
    results += 2; // length of rest of message
    results++; // identification byte (1) for source
    results += this.strSrc.length(); // string for source
    results += 2; // length of rest of message
    results++; // identification byte (4) for login
    results += this.login.length(); // string for login
    results += 3; // null bytes marking end of message

    return results;
  }
}
