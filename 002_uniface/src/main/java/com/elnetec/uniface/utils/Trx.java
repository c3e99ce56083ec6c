package com.elnetec.uniface.utils;

public class Trx
{

class DeTrxer
{

    int state;

    DeTrxer()
    {
        super();
        state = 0;
    }
}


protected byte trx[];
static final byte TRX_NORMAL = 0;
static final byte TRX_ESC123 = 123;
static final byte TRX_ESC124 = 124;
static final byte TRX_ESC125 = 125;
static final byte TRX_ESC126 = 126;

public Trx()
{
    trx = new byte[0];
}

public Trx(byte bytes[])
{
    this(bytes, 0);
}

public Trx(byte bytes[], int offset)
{
    // Copies from offset to the end. An offset past the array length gives a negative size and
    // throws.
    byte copy[] = new byte[bytes.length - offset];
    System.arraycopy(bytes, offset, copy, 0, bytes.length - offset);
    trx = copy;
}

public byte[] getBytes()
{
    return trx;
}

public void add(byte bytes[])
{
    add(bytes, 0);
}

public void add(byte bytes[], int offset)
{
    // Every add reallocates the whole buffer, so repeated appends copy the existing bytes again
    // each time.
    byte combined[] = new byte[trx.length + (bytes.length - offset)];
    System.arraycopy(trx, 0, combined, 0, trx.length);
    System.arraycopy(bytes, offset, combined, trx.length, bytes.length - offset);
    trx = combined;
}

public static byte[] deTrx(byte bytes[])
{
    if(bytes == null)
        return new byte[0];
    else
        return deTrx(bytes, 0, bytes.length);
}

public static byte[] deTrx(byte bytes[], int offset)
{
    if(bytes == null)
        return new byte[0];
    else
        return deTrx(bytes, offset, bytes.length - offset);
}

// Decodes escaped data: '{' and '|' introduce a shifted byte, '~' stands for ESC (27).
public static byte[] deTrx(byte bytes[], int offset, int length)
{
    if(bytes == null)
        return new byte[0];
    byte state = 0;
    // Each input byte yields at most one output byte, so the input length is enough.
    byte buffer[] = new byte[bytes.length];
    int count = 0;
    // A trailing '{' or '|' with no following byte is silently dropped.
    for(int pos = offset; pos < length + offset; pos++)
    {
        char c = (char)bytes[pos];
        switch(state)
        {
        default:
            break;

        case 0: // '\0'
            switch(c)
            {
            case 123: // '{'
            case 124: // '|'
                state = (byte)c;
                break;

            case 126: // '~'
                buffer[count++] = 27;
                break;

            default:
                buffer[count++] = (byte)c;
                break;
            }
            break;

        case 123: // '{'
            // This reverses both '{' ranges of trx. '!' (33) gives 0, and 'A' (65) gives 123.
            c = (char)(c >= 'A' ? c + 58 : c - 33);
            buffer[count++] = (byte)c;
            state = 0;
            break;

        case 124: // '|'
            // Wraps modulo 256. For example, 58 gives 200.
            c += 142;
            buffer[count++] = (byte)c;
            state = 0;
            break;
        }
    }

    byte result[] = new byte[count];
    System.arraycopy(buffer, 0, result, 0, count);
    return result;
}

// Decodes a single byte; returns -1 while an escape sequence is still incomplete.
public static byte deTrxChar(DeTrxer trxer, byte value)
{
    // The pending escape lives in the DeTrxer between calls, so each byte stream needs its own
    // instance. An escape introducer returns -1.
    byte result = -1;
    switch(trxer.state)
    {
    case 0: // '\0'
        switch(value)
        {
        case 123: // '{'
        case 124: // '|'
            trxer.state = value;
            break;

        case 126: // '~'
            result = 27;
            break;

        default:
            result = value;
            break;
        }
        break;

    case 123: // '{'
        result = value >= 65 ? (byte)(value + 58) : (byte)(value - 33);
        trxer.state = 0;
        break;

    case 124: // '|'
        result = (byte)(value + 142);
        trxer.state = 0;
        break;
    }
    return result;
}

// Encodes bytes so that control characters and high values are escaped with '{' or '|'.
public static byte[] trx(byte bytes[])
{
    if(bytes == null)
        return new byte[0];
    // In the worst case every byte is escaped, which takes two output bytes each.
    byte buffer[] = new byte[bytes.length * 2];
    int count = 0;
    for(int pos = 0; pos < bytes.length; pos++)
    {
        // Maps the signed byte into 0..255.
        int value = bytes[pos] >= 0 ? bytes[pos] : 256 + bytes[pos];
        // Values 0..31 become '{' plus 33..64. Values 32..122 pass through unchanged. Values
        // 123..174 become '{' plus 65..116. Values 175..255 become '|' plus 33..113. So '{', '|'
        // and '~' never appear unescaped.
        if(value < 32)
        {
            buffer[count++] = 123;
            buffer[count++] = (byte)(value + 33);
        } else
        if(value < 123)
            buffer[count++] = (byte)value;
        else
        if(value < 175)
        {
            buffer[count++] = 123;
            buffer[count++] = (byte)(value - 58);
        } else
        {
            buffer[count++] = 124;
            buffer[count++] = (byte)(value - 142);
        }
    }

    byte result[] = new byte[count];
    System.arraycopy(buffer, 0, result, 0, count);
    return result;
}
}
