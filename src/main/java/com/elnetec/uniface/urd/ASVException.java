package com.elnetec.uniface.urd;

/**
 * This exception is used to propagate an ASV error.
 */
@SuppressWarnings("javadoc")
public class ASVException extends Exception
{
    /**
     * The ASV error type passed at construction and returned unchanged by getASVType.
     */
    int ASVType;

    public ASVException(int _type)
    {
        ASVType = _type;
    }

    public int getASVType()
    {
        return ASVType;
    }
}
