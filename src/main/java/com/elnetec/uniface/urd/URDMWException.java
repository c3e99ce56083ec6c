/*
 * Carries middleware errors under the fixed URD type URD_MW_ERROR, plus an ASV code that the
 * overrides turn into fault text. For ordinary codes the description comes from the ErrorMessages
 * resource bundle, keyed by the code's absolute value. It falls back first to the exception
 * message and then to the bundle's "default" entry. SYSTEM_ERROR and MW_PARSE_ERROR instead keep
 * the plain message and use a fixed connection-failure name.
 */
package com.elnetec.uniface.urd;

import java.util.ResourceBundle;

/**
 *
 * This exception wraps middleware (ASV) errors.
 *
 */
public class URDMWException extends URDException
{
  private static final long serialVersionUID = 3324941297326902271L;
  /**
   * This field stays 0 when a message-only constructor is used, so the bundle is then asked for
   * key "0".
   */
  private int ASVType;

  public URDMWException(String msg)
  {
    super(URDError.URD_MW_ERROR, msg);
  }

  public URDMWException(String msg, Throwable cause)
  {
    super(URDError.URD_MW_ERROR, msg, cause);
  }

  public URDMWException(int asvType)
  {
    super(URDError.URD_MW_ERROR);
    this.ASVType = asvType;
  }

  public URDMWException(int asvType, Throwable cause)
  {
    super(URDError.URD_MW_ERROR, cause);
    this.ASVType = asvType;
  }

  public URDMWException(int asvType, String msg)
  {
    super(URDError.URD_MW_ERROR, msg);
    this.ASVType = asvType;
  }

  public URDMWException(int asvType, String msg, Throwable cause)
  {
    super(URDError.URD_MW_ERROR,
          msg, cause);
    this.ASVType = asvType;
  }

  // Access methods overriding the URDException ones

  public int getASVType()
  {
    return ASVType;
  }

  public String getASVMessage()
  {
    if (this.ASVType != URDError.SYSTEM_ERROR
        && this.ASVType != URDError.MW_PARSE_ERROR)
    {
      ResourceBundle r =
      ResourceBundle.getBundle("com.elnetec.uniface.urd.ErrorMessages");
      String errorDescription = null;
      try
      {
        // Math.abs makes the codes -16 and 16 share the key "16".
        errorDescription = r.getString(Integer.toString(Math.abs(this.ASVType)));
      }
      catch (Exception e)
      {
        errorDescription = super.getASVMessage();
        if (errorDescription == null)
        {
          errorDescription = r.getString("default");
        }
      }
      if (errorDescription == null)
      {
        errorDescription = "see UNIFACE message manual.";
      }
      return errorDescription;
    }
    else
    {
      return super.getASVMessage();
    }
  }

  public String getErrorName()
  {
    if (this.ASVType != URDError.SYSTEM_ERROR
        && this.ASVType != URDError.MW_PARSE_ERROR)
    {
      // The fault name is the raw code, so a code of -5 becomes the name "-5".
      return Integer.toString(this.ASVType);
    }
    else
    {
      return "Failure in the connection to the UNIFACE Application Server";
    }
  }
}
