/*
 * Extends the client identification message with a return code and a driver error code. Both are
 * read and written as integers in the same order.
 */
package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;

public abstract class Status extends ClientIdentification
{

public static byte MessageBytes[];
int returnCode;

    public void setReturnCode(int value) { 
      returnCode = value;
    }

    public int getReturnCode() { 
      return returnCode;
    }

int driverErrorCode;

    public void setDriverErrorCode(int value) { 
      driverErrorCode = value;
    }

    public int getDriverErrorCode() { 
      return driverErrorCode;
    }


{
    // Defaults both codes to 0, so messages built from a configuration or definition send zeros
    // unless they are set.
    returnCode = 0;
    driverErrorCode = 0;
}

protected Status(byte bytes[])
{
    super(bytes);
    // Reads in the order construct writes: return code, then driver error code.
    returnCode = getInteger();
    driverErrorCode = getInteger();
}

protected Status(Configuration config)
{
    super(config);
}

protected Status(NetworkClientDefinition definition)
{
    super(definition);
}

protected void construct(byte messageBytes[])
{
    super.construct(messageBytes);
    add(returnCode);
    add(driverErrorCode);
}

protected int needLength()
{
    int length = super.needLength();
    // return code and driver error code, 4 bytes each
    length += 4;
    length += 4;
    return length;
}

}
