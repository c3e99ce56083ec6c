package com.elnetec.uniface.urd;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 *
 * This exception has a unique ID corresponding to the error type.
 *
 */

public class URDException extends Exception
{
  private static final long serialVersionUID = -3017880471611277887L;
  
  // Marker used in case of 'sensitive' information.  This String
  // is meant to indicate to the end-user that details of the error
  // may be found in the logs by searching for the given Error ID
  // (i.e. "( ID_INDICATOR xxxx )"
  static final String ID_INDICATOR = "Error ID: ";
  
  /**
   * Also used as the error name, in decimal.
   */
  private int URDType;

  // Constructors

  public URDException(int type)
  {
    this.URDType = type;
  }

  public URDException(int type, Throwable cause)
  {
    // Passing null keeps the message null; Throwable(cause) would use cause.toString() as the
    // message.
    super(null, cause);
    this.URDType = type;
  }

  public URDException(int type, String msg)
  {
    super(msg);
    this.URDType = type;
  }

  public URDException(int type, String msg, Throwable cause)
  {
    super(msg, cause);
    this.URDType = type;
  }

  // Access Methods

  public int getURDType()
  {
    return this.URDType;
  }

  public int getASVType()
  {
    // The base exception has no ASV type and reports 0.
    return 0;
  }

  public String getASVMessage()
  {
    return getMessage();
  }

  public String getErrorName()
  {
    return Integer.toString(this.URDType);
  }

  /**
   * Is there any sensitive information in the error message that must
   * be truncated from the end-user? A URDException cause is asked in turn;
   * any other cause counts as sensitive, and no cause as not sensitive.
   * @return true if the end-user should see only part of the error message
   */
  public boolean holdsSensitiveInformation()
  {
    Throwable cause = getCause();
    if (cause != null)
    {
      // Recurses down the chain and stops at the first non-URD cause (true) or at a URDException
      // without a cause (false).
      if (cause instanceof URDException)
      {
        return ((URDException)cause).holdsSensitiveInformation();
      }
      else
      {
        return true;
      }
    }
    return false;
  }

  public String getVerboseMessage()
  {
    StringWriter msg = new StringWriter();
    PrintWriter writer = new PrintWriter(msg);
    writer.println(getASVMessage());
    Throwable cause = getCause();
    if (cause != null)
    {
      // A cause with no message prints "The system returned: null".
      writer.println("The system returned: " + cause.getMessage());
    }
    writer.close();
    return msg.toString();
  }

  public String getVeryVerboseMessage()
  {
    StringWriter msg = new StringWriter();
    PrintWriter writer = new PrintWriter(msg);
    writer.println(getASVMessage());
    // The stack trace includes the cause chain.
    printStackTrace(writer);
    writer.close();
    return msg.toString();
  }

}
