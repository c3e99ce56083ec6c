package com.elnetec.uniface.net.version8.msg;

import java.util.Vector;

/**
 * Reply to a transaction. Its typed fields are stored in parameters, indexed by field type.
 */
public class Acknowledge extends Transaction
	{

	private byte[][] parameters;
	private byte[][] data;
	private int FType;
	private int FID;
	private long FLen;

	/**
	* This routine returns all parameters.
	* @return an array of parameters.
	*/
	public byte[][] getAllParameters()
	{
		return parameters;
	}

	public static final byte[] MessageBytes = {(byte)'Z',(byte)'I',(byte)'Z'};

	/**
	* This routine returns the parameter of the specified numbers.
	* @param num the parameter to retrieve (starts at 0).
	* @return an array of bytes.
	*/
	public byte[] getParameter( int num )
	{
		// num is a field type, not an arrival position. Slots for types that never arrived are
		// null. A num above the highest type received throws ArrayIndexOutOfBoundsException.
		return parameters[num];
	}


	/**
	* Constructor given a byte array.
	* @param message the array of bytes.
	* @exception NullPointerException is thrown if the array is not
	* recognized as an Acknowledge message.
	*/
	public  Acknowledge(byte[] message)
		throws NullPointerException
	{
		super();
		if (isLikeTemplate(MessageBytes,message) == false) {
			throw new NullPointerException("Not an Acknowledge message as an argument to constructor");
		}
		this.message = message;
	}

	/**
	* Parses the byte array to retrieve its different fields.
	*/
	protected long parse()
	{
		parseHeader();
		// A negative retCode skips field parsing and leaves parameters null.
		if ( retCode >= 0)
		{
			Vector v = new Vector();
			int[] di = new int[20];
			int li = 0;
			int mp = 0;
			// The first field after the header is read and dropped; only the later fields become
			// parameters.
			getfield();
			long i;
			while(true)
			{
				getfield();
				// FID 0 means getfield met a zero byte or the end of the message.
				if(FID==0) break;
				// A negative length, or one past the end of the message, ends parsing instead of
				// reading beyond the array.
				if (FLen < 0 || FLen > message.length - getOffset()) break;
				// Fields of type 0 are skipped and take no slot.
				if (FType>0)
				{
					byte[] par = getArray((int)FLen);
					v.addElement(par);

					// di doubles when full, so any number of typed fields fits.
					if (li == di.length) {
						int[] grown = new int[di.length * 2];
						System.arraycopy(di, 0, grown, 0, li);
						di = grown;
					}
					di[li++]=FType;
					if(FType>mp) mp = FType;
				}

				i = getOffset();
				if ( i >= message.length ) break;
			}
			// parameters is sized by the highest type seen. For example, types 1 and 3 give
			// length 4, with slots 0 and 2 left null. data holds one slot per field.
			parameters = new byte[mp+1][];
			data = new byte[v.size()][];
			v.copyInto(data);
			// data holds fields in arrival order; this loop moves each one to the slot of its
			// type. If a type repeats, the later field wins.
			for (int j=0;j<li;j++) {
				parameters[di[j]]=data[j];
			}
			i = getOffset();
			// A trailing driver error is read only when more than five bytes remain and the next
			// byte is 0.
			if (i+5 < message.length) {
				int b = getByte();
				if( b==0 ) drvError = getLong();
			} else
				return retCode;
		}
		return retCode;
	}

	protected boolean getfield()
	{
		boolean r = false;
		FID=0;FType=0;FLen=0;
		int off = (int) getOffset();
		if (off < 0 || off >= message.length) return r;
		if (message[off] == 0 ) return r;
		long v = getvlong();
		// The stored length is one more than the data, matching addfield writing qty+1. For
		// example, 4 means 3 data bytes.
		FLen = v-1;

		v = getvlong();
		// The low four bits are the field id and the rest is the type, the reverse of
		// (idt<<4)|(idc&0x0f) in addfield.
		FID = (char)(v & 0x0F);
		FType = (char)(v >>4);
		r = true;
		return r;
	}


	/**
	 * Decodes a vlong as written by addfield. Bytes above 0x7F carry seven bits each, least
	 * significant first. For example, 0x85 0x01 gives 5 + (1<<7) = 133.
	 */
	private long getvlong()
	{
		long value=0;
		int sh=0;
		char a;

		for(a=getChar(); a>0x7F; a=getChar())
		{
			a&=0x7F;
			long v=a;
			for(int i=sh++; i>0; i--) v<<=7;
			value|=v;
		}
		long v=a;
		for(int i=sh; i>0; i--) v<<=7;
		value|=v;

		return value;
	}

}
