package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.OperationParameters;

import java.nio.charset.StandardCharsets;

public class StatefullActivate extends Service {
  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'A','I','a'};

  /**
   * This is separate from Service's instance name. Setting this one does not produce a
   * TRX_INSTANCE field; the name travels only inside the activate parameters.
   */
  private String serverInstanceName;
  private String operationName;
  private OperationParameters operationParameters;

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
   * Gets operation name.
   *
   * @return the operation name
   */
  public String getOperationName() {
    return operationName;
  }

  /**
   * Sets operation name.
   *
   * @param operationName the operation name
   */
  public void setOperationName(String operationName) {
    this.operationName = operationName;
  }

  /**
   * Gets operation parameters.
   *
   * @return the operation parameters
   */
  public OperationParameters getOperationParameters() {
    return operationParameters;
  }

  /**
   * Sets operation parameters.
   *
   * @param operationParameters the operation parameters
   */
  public void setOperationParameters(OperationParameters operationParameters) {
    this.operationParameters = operationParameters;
  }

  /**
   * Creates an instance of <code>StatefullActivate</code> from serialized state.
   *
   * @param message the message
   */
  public StatefullActivate(byte[] message) {
    super(message);
    String activateParams = getActivateParameters();
    // The activate parameters are "instance.operation", split at the first '.'. For example,
    // "a.b.c" gives "a" and "b.c". A string without '.' makes substring(0, -1) throw
    // StringIndexOutOfBoundsException.
    int periodPos = activateParams.indexOf('.');
    serverInstanceName = activateParams.substring(0, periodPos);
    operationName = activateParams.substring(periodPos + 1);
  }

  /**
   * Creates an instance of <code>StatefullActivate</code> with the given information (for outbound
   * use).
   *
   * @param configuration the configuration
   * @param componentName the component name
   * @param clientServerID the client server id
   * @param serverInstanceName the server instance name
   * @param operationName the operation name
   * @param operationParameters the operation parameters
   */
  // CHECKSTYLE:OFF
  public StatefullActivate(Configuration configuration, String componentName, int clientServerID,
      String serverInstanceName, String operationName, OperationParameters operationParameters) {
    super(configuration);
    this.setComponentName(componentName);
    this.setClientServerID(clientServerID);
    this.serverInstanceName = serverInstanceName;
    this.operationName = operationName;
    this.operationParameters = operationParameters;
    String activateParams = serverInstanceName + "." + operationName;
    this.setActivateParameters(activateParams);
    // The declared field length covers the string's UTF-8 bytes, its zero byte and the operation
    // parameters construct writes after it. For example, "inst.op" (7) plus parameters of 30
    // gives 38.
    this.setActivateParametersLength(activateParams.getBytes(StandardCharsets.UTF_8).length + 1 +
        operationParameters.needLength());
  }
  // CHECKSTYLE:ON

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.msg.Service#construct(byte[])
   */
  // CHECKSTYLE:OFF
  protected void construct() {
    // construct needs operationParameters, which only the outbound constructor sets.
    super.construct(StatefullActivate.MessageBytes);
    // Parameters must follow directly after the service fields, because the activate-parameters
    // header length includes them. No status is added, unlike Answer and Info.
    operationParameters.setMessage(this);
    operationParameters.addParameters();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.msg.Service#needLength()
   */
  protected int needLength() {
    int result = super.needLength();
    // The parameter bytes are counted here once. The activate field length set in the constructor
    // only declares them.
    result += operationParameters.needLength();
    return result;
  }
}
// CHECKSTYLE:ON
