package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

public abstract class Service extends ServiceDefinition {
  /** Message bytes. */
  public static byte[] MessageBytes;
  /** the Field Header identifier. */
  public static final byte FID_PARAM                = 11; // 0x0b
  /**
   * These TRX_ values are field types within the FID_PARAM group, separate from the FID_POLY types
   * in ServiceDefinition.
   */
  protected static final byte TRX_INSTANCE          = 7;
  // CHECKSTYLE:OFF
  protected static final byte TRX_PROP              = 8;
  // CHECKSTYLE:ON
  protected static final byte TRX_ACTPARAMS         = 23;
  protected static final byte TRX_ACTSRVID          = 24;

  // CHECKSTYLE:OFF
  private String                 serverInstanceName;
  private int                    serverID;
  private boolean                includeProcError     = false;
  private int                    procerror;
  private boolean                includeServerID      = false;
  private String                 activateParameters;
  private int                    activateParametersLength;
  // CHECKSTYLE:ON

  /**
   * Gets server instance name.
   *
   * @return the server instance name
   */
  public String getServerInstanceName() {
    return serverInstanceName;
  }

  /**
   * Sets server instance name.
   *
   * @param serverInstanceName the server instance name
   */
  public void setServerInstanceName(String serverInstanceName) {
    this.serverInstanceName = serverInstanceName;
  }

  /**
   * Gets activate parameters.
   *
   * @return the activate parameters
   */
  public String getActivateParameters() {
    return activateParameters;
  }

  /**
   * Sets activate parameters.
   *
   * @param activateParameters the activate parameters
   */
  public void setActivateParameters(String activateParameters) {
    this.activateParameters = activateParameters;
  }

  /**
   * Sets activate parameters length.
   *
   * @param activateParametersLength the activate parameters length
   */
  public void setActivateParametersLength(int activateParametersLength) {
    this.activateParametersLength = activateParametersLength;
  }

  /**
   * Gets server server id.
   *
   * @return the server server id
   */
  public int getServerServerID() {
    return serverID;
  }

  /**
   * Sets server server id.
   *
   * @param serverID the server id
   */
  public void setServerServerID(int serverID) {
    // Setting the ID also turns on the TRX_ACTSRVID field in construct and needLength.
    this.serverID = serverID;
    this.includeServerID = true;
  }

  /**
   * Sets proc error.
   *
   * @param procError the proc error
   */
  public void setProcError(int procError) {
    this.procerror = procError;
    this.includeProcError = true;
  }

  /**
   * Creates an instance of <code>Service</code> from serialized state.
   *
   * @param message the message
   */
  // CHECKSTYLE:OFF
  protected Service(byte[] message) {
    super(message);

    // mark where we're at
    setSavePoint();
    FieldHeader fieldHeader = getFieldHeader();

    // The loop ends at the first header whose ID is not FID_PARAM. returnToSavePoint below rewinds
    // only that header.
    while (fieldHeader.ID == FID_PARAM) {
      switch (fieldHeader.type) {
        case TRX_INSTANCE:
          this.serverInstanceName = getString(fieldHeader.length);
          break;
        case TRX_ACTPARAMS:
          // For Answer and Info the activate-parameters string is not read, and activateParameters
          // stays null.
          if (this instanceof Answer || this instanceof Info) {
            break;
          } else {
            this.activateParameters = getString();
          }
          break;
        case TRX_ACTSRVID:
          // Reading the ID does not set includeServerID; only setServerServerID does.
          this.serverID = getInteger();
          break;
        default:
          // advance the determined size so we're NEXT to read the NEXT field header!
          // the getByte will advance the position pointer every time it's called
          for (int ix = 0; ix < fieldHeader.length; ix++) {
            getByte();
          }
          break;
      }
      // save the new spot
      setSavePoint();
      fieldHeader = getFieldHeader();
    }

    // Put back the last field header we pulled out
    // It's either not a FID_PARAM, or are bound beyond the last TRX_PROP...
    returnToSavePoint();
  }
  // CHECKSTYLE:ON

  /**
   * Creates an instance of <code>Service</code> with the given information (for outbound use).
   *
   * @param configuration the configuration
   */
  // CHECKSTYLE:OFF
  protected Service(Configuration configuration) {
    super(configuration);
  }

  /**
   * Creates an instance of <code>Service</code> with the given information (for outbound use).
   *
   * @param networkClient the network client
   */
  protected Service(NetworkClientDefinition networkClient) {
    super(networkClient);
  }

  /**
   * Fields are written in the order instance name, server ID, activate parameters. needLength must
   * count the same fields under the same conditions.
   */
  protected void construct(byte[] msgBytes) {
    super.construct(msgBytes);

    if (this.serverInstanceName != null) {
      addfield((char) Service.FID_PARAM, (char) Service.TRX_INSTANCE, this.serverInstanceName, -1);
    }

    if (this.includeServerID) {
      // The server ID field has a fixed 4-byte length, and add(int) writes it right after the
      // header. needLength adds the same 4.
      addfield((char) Service.FID_PARAM, (char) Service.TRX_ACTSRVID, null, 4);
      add(this.serverID);
    }
    
    if (this.activateParameters != null) {
      // The declared length is activateParametersLength, which can exceed the string, since
      // StatefullActivate, Answer and Info append operation parameters after this method returns.
      // An empty string writes only the header.
      addfield((char) Service.FID_PARAM, (char) Service.TRX_ACTPARAMS, null, this.activateParametersLength);
      if (this.activateParameters.length() > 0) {
        add(this.activateParameters);
        add((byte) 0);
      }
    }
  }

  protected int needLength() {
    int results = super.needLength();

    if (this.serverInstanceName != null) {
      results += getFieldLength((char) Service.FID_PARAM,
                                (char) Service.TRX_INSTANCE,
                                this.serverInstanceName, -1);
    }

    if (this.includeServerID) {
      results += getFieldLength((char) Service.FID_PARAM,
                                (char) Service.TRX_ACTSRVID,
                                null, 4);
      results += 4;
    }
    
    if (this.activateParameters != null) {
      results += getFieldLength((char) Service.FID_PARAM,
                                (char) Service.TRX_ACTPARAMS,
                                this.activateParameters,
                                this.activateParametersLength);
      if (this.activateParameters.length() > 0) {
        results++; // ending byte, written after a non-empty string only.
      }
    }

    return results;
  }
  // CHECKSTYLE:ON
}
