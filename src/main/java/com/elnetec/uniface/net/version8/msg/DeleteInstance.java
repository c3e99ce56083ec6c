package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

/**
 * Wrapper class for DeleteInstance message.
 */
public class DeleteInstance extends Service {
  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'A','I','d'};

  /**
   * Creates an instance of <code>DeleteInstance</code> from serialized state.
   *
   * @param message the message
   */
  public DeleteInstance(byte[] message) {
    super(message);
  }

  /**
   * Creates an instance of <code>DeleteInstance</code> with the given information (for outbound
   * use).
   *
   * @param configuration the configuration
   * @param componentName Name of the component to delete an instance of
   * @param serverID Server identifier of the instance to delete
   * @param instanceName Name of the instance to delete
   */
  public DeleteInstance(Configuration configuration,
                        String componentName,
                        int serverID,
                        String instanceName) {
    // Path and route come from the configuration. Setting the client server ID also turns on its
    // poly field, and the instance name adds a TRX_INSTANCE field.
    super(configuration);

    this.setComponentName(componentName);
    this.setClientServerID(serverID);
    this.setServerInstanceName(instanceName);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#construct()
   */
  protected void construct() {
    super.construct(DeleteInstance.MessageBytes);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.Message#needLength()
   */
  protected int needLength() {
    // There are no fields of its own: the length is entirely the service and definition fields,
    // and construct only supplies the 3 ID bytes.
    return super.needLength();
  }
}
