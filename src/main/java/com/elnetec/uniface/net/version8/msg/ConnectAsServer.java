package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.Message;

import java.nio.charset.StandardCharsets;

/**
 * Wrapper class for ConnectAsServer message.
 */
public class ConnectAsServer extends Message {

  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'?','S'};
  /** Identification byte of the server identification block. */
  private static final byte IDENT_SRC = 1;
  /** Identification byte of the logon identification block. */
  private static final byte IDENT_LOGON = 4;
  private static final byte IDENT_SEPERATOR = '|';
  private static final byte IDENT_END = 0;

  private Configuration cnf;
  private String hostConnect;
  private String ustAndDrv;
  /** Length of server identification block. */
  private int lengthServerIdent; 
  /** Length of logon identification block. */
  private int lengthLogonIdent;

  /**
   * Initialize class with configuration object.
   *
   * @param configuration Configuration object for connection
   */
  public ConnectAsServer(Configuration configuration) {
    this.cnf = configuration;
    // The result has the form protocol:host+port, e.g. protocol "P", host "h" and port 80 give
    // "P:h+80".
    this.hostConnect = this.cnf.getProtocol() + ":" + this.cnf.getHostname() + "+" +
      Integer.toString(this.cnf.getPort());
    this.ustAndDrv = this.cnf.getUST() + " -drv=ANY";
  }

  /**
   * @param message the message bytes
   */
  public ConnectAsServer(byte[] message) {
    // This form leaves cnf null. construct and needLength both read cnf, so only the configuration
    // form can be sent.
    super(message);
  }

  protected void construct() {
    super.construct();

    add((byte) '?'); // message ID part 1
    add((byte) 'S'); // message ID part 2
    
    // lengthServerIdent and lengthLogonIdent are computed only in needLength, and construct writes
    // whatever they currently hold.
    addRawShort((short) this.lengthServerIdent);
    add(IDENT_SRC);
    add(this.cnf.getIPAddress());
    add(IDENT_SEPERATOR);
    add(this.cnf.getHostname());
    add(IDENT_SEPERATOR);
    addHexInt(this.cnf.getPID());
    add(IDENT_SEPERATOR);
    addHexInt(this.cnf.getInstanceNumber());
    add(IDENT_SEPERATOR);
    add(this.cnf.getUsername());
    add(IDENT_SEPERATOR);
    add(this.cnf.getUST());
    
    addRawShort((short) lengthLogonIdent);
    add(IDENT_LOGON);

    add(this.hostConnect);
    add(IDENT_SEPERATOR);
    add(this.cnf.getUsername());
    add(IDENT_SEPERATOR);
    add(this.cnf.getPassword());
    add(IDENT_SEPERATOR);
    add(this.ustAndDrv);
  }

  protected int needLength() {
    // Calculate length for server identification block, counting the UTF-8 bytes that add writes
    lengthServerIdent = 1 + this.cnf.getIPAddress().getBytes(StandardCharsets.UTF_8).length + 1 + 
                        this.cnf.getHostname().getBytes(StandardCharsets.UTF_8).length + 1 + 8 + 1 + 
                        8 + 1 + this.cnf.getUsername().getBytes(StandardCharsets.UTF_8).length + 1 + 
                        this.cnf.getUST().getBytes(StandardCharsets.UTF_8).length;
    
    // Calculate length for logon identification block
    lengthLogonIdent = 1 + this.hostConnect.getBytes(StandardCharsets.UTF_8).length + 1 + 
                       this.cnf.getUsername().getBytes(StandardCharsets.UTF_8).length + 1 +
                       this.cnf.getPassword().getBytes(StandardCharsets.UTF_8).length + 1 + 
                       this.ustAndDrv.getBytes(StandardCharsets.UTF_8).length;
    
    return super.needLength() +
    MessageBytes.length + // Message header bytes length
    2 + // Size of server identification portion of header
    lengthServerIdent + // Server identification portion of message 
    2 + // Size of logon identification portion of message
    lengthLogonIdent;   // Logon identification portion of message
  }
}
