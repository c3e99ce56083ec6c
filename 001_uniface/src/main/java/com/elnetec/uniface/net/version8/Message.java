package com.elnetec.uniface.net.version8;

import java.io.UnsupportedEncodingException;

/**
 * This abstract class defines the structure of the messages used in protocol
 * version 8.
 */
public abstract class Message
{
   /** template bytes identifying the message type **/
   public static byte[] MessageBytes = null;

   /** determine arrays are equal */
   protected static boolean isLikeTemplate(byte[] template, byte[] msg)
   {
      // Only template.length bytes are compared, so msg must be at least that long. Each byte may
      // equal the template byte or the template byte + 32, which for ASCII capitals is the
      // lower-case letter.
      for (int i = 0; i < template.length; i++)
      {
         if (msg[i] != template[i] && msg[i] != (template[i] + 32)) // upper or
         // lower
         // case char
            return false;
      }

      return true;
   }

   protected int length;
   protected byte[] message;
   protected int end = 3;

   /** get the length of the message (indicator) **/
   protected int needLength()
   {
      return 2;
   }

   /**
    * Returns the message bytes as a string.
    */
   @Override
   public String toString()
   {
      String str = new String(message);
      return str;
   }

   /**
    * Empty constructor, needed for the subclasses.
    */
   public Message()
   {
   }

   /**
    * Constructor with Byte[]
    * 
    * @param message
    *           byte[]
    * @throws UnsupportedEncodingException
    */
   public Message(byte[] message) throws UnsupportedEncodingException
   {
      this.message = message;
   }

   protected abstract void construct() throws UnsupportedEncodingException;

   /**
    * Parse the returned message. Returns the returncode or 0L if the returncode
    * was successful and no valuable fields will be returned.
    * 
    * @return long
    */
   protected long parse()
   {
      return 0L;
   }

   /**
    * One cursor serves both reads and writes. It starts past the 2-byte length indicator.
    */
   private int offset = 2; // Needed for getByte()

   /**
    * Get next byte from byte[] and update offset
    *
    * @return byte
    */
   protected byte getByte()
   {
      return message[offset++];
   }

   /**
    * Get next char from byte array and update offset
    * 
    * @return char
    */
   protected char getChar()
   {
      byte b = getByte();
      char c = (char) (b & 255);
      return c;
   }

   /**
    * Get long value
    * 
    * @return long
    */
   protected long getLong()
   {
      // Four bytes, little-endian and unsigned. Example: 01 02 00 00 gives 513.
      long v = getChar();
      v += (long) getChar() << 8;
      v += (long) getChar() << 16;
      v += (long) getChar() << 24;
      return v;
   }

   /**
    * Get short
    * 
    * @return long
    */
   protected long getShort()
   {
      // Little-endian in short arithmetic. Example: FF FF gives -1, which is then sign-extended to
      // long.
      short v = (short) getChar();
      v += (short) getChar() << 8;
      return v;
   }

   /**
    * Get array
    * 
    * @param len
    *           int
    * @return byte[]
    */
   protected byte[] getArray(int len)
   {
      byte[] newArray = new byte[len];
      System.arraycopy(message, offset, newArray, 0, len);
      offset += len;
      return newArray;
   }

   /**
    * Add a byte value
    * 
    * @param value
    *           byte
    */
   protected void add(byte value)
   {
      adjust(1);
      message[offset++] = value;
   }

   /**
    * Add a byte array
    * 
    * @param value
    *           byte[]
    */
   protected void add(byte[] value)
   {
      adjust(value.length);
      System.arraycopy(value, 0, message, offset, value.length);
      offset += value.length;
   }

   /**
    * Add a String.
    * 
    * @param string
    *           String
    * @throws UnsupportedEncodingException
    */
   protected void add(String string) throws UnsupportedEncodingException
   {
      // Characters outside ASCII are replaced by String.getBytes's replacement byte.
      byte[] ASCIIstring = string.getBytes("ASCII"); // Bytes for string
      // without unicode
      adjust(ASCIIstring.length);
      System.arraycopy(ASCIIstring, 0, message, offset, ASCIIstring.length);
      offset += ASCIIstring.length;
   }

   /**
    * Add a Java short as a 2 bytes to the message
    * 
    * @param value
    *           short
    */
   protected void addRawShort(short value)
   {
      adjust(2);
      // Least significant byte first, matching getShort.
      message[offset++] = (byte) (value & 255);
      message[offset++] = (byte) ((value >> 8) & 255);
   }

   /**
    * Add a Java long as a 4 bytes to the message
    * 
    * @param value
    *           long
    */
   protected void addRawLong(long value)
   {
      adjust(4);
      message[offset++] = (byte) (value & 255);
      message[offset++] = (byte) ((value >> 8) & 255);
      message[offset++] = (byte) ((value >> 16) & 255);
      message[offset++] = (byte) ((value >> 24) & 255);
   }

   public byte[] getMessage()
   {
      return message;
   }

   protected void setOffset(int newPos)
   {
      adjust(newPos - message.length + 1);
      offset = newPos;
   }

   protected long getOffset()
   {
      return offset;
   }

   // If there are not enough bytes in the array, create a new message with the
   // requested length and copy the data in it
   private void adjust(int bytes)
   {
      // message must already be non-null. The buffer grows to exactly offset + bytes with no
      // headroom, and it is reallocated even when the bytes would just fit.
      if (message.length > (offset + bytes))
         return;
      byte[] tempMsg = new byte[offset + bytes];
      System.arraycopy(message, 0, tempMsg, 0, message.length);
      message = tempMsg;
   }
}
