package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.OperationParameters;

/**
 * Wrapper class for Answer message.
 */
public class Answer extends Service {
  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'Z','S','Z'};
  private OperationParameters operationParameters = null;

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
   * Creates an instance of <code>Answer</code> from serialized state.
   *
   * @param message the message
   */
  public Answer(byte[] message) {
    // The service parser does not read the activate-parameters string for an Answer, so
    // operationParameters stays null after this constructor.
    super(message);

    // The operation parameters should be set elsewhere!
  }

  /**
   * Creates an instance of <code>Answer</code> with the given information (for outbound use).
   *
   * @param networkClient the network client
   */
  public Answer(NetworkClientDefinition networkClient) {
    super(networkClient);
  }

  /**
   * Creates an instance of <code>Answer</code> with the given information (for outbound use).
   *
   * @param networkClient the network client
   * @param operationParameters the operation parameters
   */
  public Answer(NetworkClientDefinition networkClient,
      OperationParameters operationParameters) {
    super(networkClient);
    this.operationParameters = operationParameters;
    this.setActivateParameters("");
    // The activate string is empty, but the declared field length covers the operation parameters
    // that construct writes after the header, plus the same extra 5 bytes that needLength adds.
    this.setActivateParametersLength(operationParameters.needLength() + 5);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#construct()
   */
  protected void construct() {
    super.construct(Answer.MessageBytes);
    // Parameters are written before status. When no operation parameters were given, only the
    // service fields are written and needLength adds nothing extra.
    if (operationParameters != null) {
      operationParameters.setMessage(this);
      operationParameters.addParameters();
      operationParameters.addStatus();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#needLength()
   */
  // CHECKSTYLE.OFF
  protected int needLength() {
    int result = super.needLength();
    if (operationParameters != null) {
      result += operationParameters.needLength();
      result += 5;
    }
    return result;
  }
}
// CHECKSTYLE.ON
