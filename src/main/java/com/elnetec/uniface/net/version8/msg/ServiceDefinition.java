package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.Message;

import java.nio.charset.StandardCharsets;

/**
 * Model for Service Definition 
 */
public abstract class ServiceDefinition extends Status {

  /** Message bytes. */
  public static byte[]    MessageBytes;

  /**
   * FID_POLY groups the routing fields, and the TRX_ values below are the field types within that
   * group.
   */
  protected static final byte FID_POLY                 = 9;

  protected static final byte TRX_UCTRLMOD        = 1;
  protected static final byte TRX_LOGON           = 2;
  protected static final byte TRX_ROUTE           = 3;
  protected static final byte TRX_DESTINATION     = 4;
  protected static final byte TRX_DESCRIPTOR          = 5;
  protected static final byte TRX_PATH                = 6;
  protected static final byte TRX_SVTABID         = 7;
  protected static final byte TRX_ASSIGN          = 8;
  protected static final byte TRX_SVID                = 9;
  protected static final byte TRX_UNIQUEID        = 10;

  // CHECKSTYLE:OFF
  private String       path;
  private String       route;
  private String       componentName;
  private int          serverID;
  private boolean      includeServerID    = false;
  // CHECKSTYLE:ON

  /**
   * Gets path.
   *
   * @return the path
   */
  public String getPath() {
    return this.path;
  }

  /**
   * Sets path.
   *
   * @param path the path
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Gets route.
   *
   * @return the route
   */
  public String getRoute() {
    return this.route;
  }

  /**
   * Sets route.
   *
   * @param route the route
   */
  public void setRoute(String route) {
    this.route = route;
  }

  /**
   * Gets component name.
   *
   * @return the component name
   */
  public String getComponentName() {
    return this.componentName;
  }

  /**
   * Sets component name.
   *
   * @param componentName the component name
   */
  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  /**
   * Gets client server id.
   *
   * @return the client server id
   */
  public int getClientServerID() {
    return this.serverID;
  }

  /**
   * Sets client server id.
   *
   * @param id the server id.
   */
  public void setClientServerID(int id) {
    // Setting the ID also turns on the TRX_SVID poly field.
    this.serverID = id;
    this.includeServerID = true;
  }

  /**
   * Creates an instance of <code>ServiceDefinition</code> from serialized state.
   *
   * @param message the message
   */
  protected ServiceDefinition(byte[] message) {
    super(message);

    setSavePoint();

    FieldHeader fieldHeader = getFieldHeader();
    // This parses consecutive FID_POLY fields. String fields use the header's length, unknown
    // types are skipped by their length, and the first other header is put back for Service's
    // parser.
    while (fieldHeader.ID == ServiceDefinition.FID_POLY) {
      switch (fieldHeader.type) {

        case TRX_PATH:
          path = getString(fieldHeader.length);
          break;
        case TRX_ROUTE:
          route = getString(fieldHeader.length);
          break;
        case TRX_SVTABID:
          componentName = getString(fieldHeader.length);
          break;
        case TRX_SVID:
          includeServerID = true;
          // Parsing sets includeServerID, so construct writes the ID back.
          serverID = getInteger();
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
    returnToSavePoint();
  }

  /**
   * Creates an instance of <code>ServiceDefinition</code> with the given information (for outbound
   * use).
   *
   * @param configuration the configuration
   */
  // CHECKSTYLE:OFF
  protected ServiceDefinition(Configuration configuration) {
    super(configuration);
    // Messages built from a configuration always carry path "TCP". A null configured route is left
    // out of the message.
    this.path = "TCP";
    this.route = configuration.getRoute();
  }

  /**
   * Creates an instance of <code>ServiceDefinition</code> with the given information (for outbound
   * use).
   *
   * @param networkClient the network client
   */
  protected ServiceDefinition(NetworkClientDefinition networkClient) {
    // Path, route and component stay null, so no poly fields are written unless they are set
    // later.
    super(networkClient);
  }

  protected void construct(byte[] msgBytes) {
    // Poly fields follow the status part in the order path, route, component, server ID.
    // needLength checks the same conditions.
    super.construct(msgBytes);

    if (this.path != null) {
      addPoly(TRX_PATH, this.path);
    }

    if (this.route != null) {
      addPoly(TRX_ROUTE, this.route);
    }

    if (this.componentName != null) {
      addPoly(TRX_SVTABID, this.componentName);
    }

    if (this.includeServerID) {
      addPoly(TRX_SVID, this.serverID);
    }
  }

  protected int needLength() {
    int results = super.needLength();

    if (this.path != null) {
      results += getFieldLength((char) ServiceDefinition.FID_POLY,
                                (char) ServiceDefinition.TRX_PATH,
                                this.path, -1);
    }

    if (this.route != null) {
      results += getFieldLength((char) ServiceDefinition.FID_POLY,
                                (char) ServiceDefinition.TRX_ROUTE,
                                this.route, -1);
    }

    if (this.componentName != null) {
      results += getFieldLength((char) ServiceDefinition.FID_POLY,
                                (char) ServiceDefinition.TRX_SVTABID,
                                this.componentName, -1);
    }

    if (this.includeServerID) {
      results += getFieldLength((char) ServiceDefinition.FID_POLY,
                                (char) ServiceDefinition.TRX_SVID,
                                null, 4);
      // The TRX_SVID value is a 4-byte integer, matching the length addPoly(int, int) puts in its
      // header.
      results += 4; // id - integer
    }

    return results;
  }

  /**
   * Adds a Poly field.
   *
   * @param type the type
   * @param id the identifier.
   */
  public void addPoly(int type, int id) {
    add(Message.constructFieldHeader(ServiceDefinition.FID_POLY, type, 4));
    add(id);
  }

  /**
   * Adds a Poly field.
   *
   * @param type the type
   * @param name the name
   */
  public void addPoly(int type, String name) {
    // The header length is the name's UTF-8 byte count, as add writes it, e.g. "TCP" gives 3.
    add(Message.constructFieldHeader(ServiceDefinition.FID_POLY, type, name.getBytes(StandardCharsets.UTF_8).length));
    add(name);
  }
  // CHECKSTYLE:ON
}
