package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

/**
 * Wrapper class for NewInstance message.
 */
 public class NewInstance extends Service {

  /** Message bytes. */
  public static final byte[] MessageBytes = new byte[] {'A','I','i'};

  /**
   * Creates an instance of <code>NewInstance</code> from serialized state.
   *
   * @param message the message
   */
  public NewInstance(byte[] message) {
    super(message);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.msg.Service#construct()
   */
  protected void construct() {
    super.construct(NewInstance.MessageBytes);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elnetec.uniface.net.version8.msg.Service#needLength()
   */
  protected int needLength() {
    // There are no fields of its own, and construct only supplies the 3 ID bytes.
    return super.needLength();
  }

  /**
   * Creates an instance of <code>NewInstance</code> with the given information (for outbound use).
   *
   * @param configuration the configuration
   * @param componentName Name of the component to load an 'instance' of
   */
  public NewInstance(Configuration configuration,
                      String componentName) {
    // Only the component name is set here. With no server ID set, the TRX_SVID poly field is left
    // out.
    super(configuration);
    this.setComponentName(componentName);
  }
}
