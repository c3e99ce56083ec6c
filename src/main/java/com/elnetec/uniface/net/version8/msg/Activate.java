package com.elnetec.uniface.net.version8.msg;

import java.nio.charset.StandardCharsets;

/**
 * Builds the "AIs" service activation request.
 */
public class Activate extends Transaction
	{
	private String route;
	private String serviceName;
	private String componentName;
	private byte[][] parameters;
	private byte[][] lengths;
	private char[] paramTypes;
	private byte[] paramSpecifics;

	public static final byte[] MessageBytes = {(byte)'A',(byte)'I',(byte)'s'};

	/**
	* Constructor putting the bytes on the wire as a service activation message.
	* @param route is the logical name of the route to use on the web broker
	* @param hostname is the information to distribute to the webbroker
	* @param componentName is the full component path or component name of the servoce to execute
	* @param serviceName is the name of the service to activate
	* @param parameters are the parameters for the component
	* @param paramSpecifics are the parameter type 2=IN OUT 3=function result
	*/
	public Activate(String route, String hostname, String componentName,
		String serviceName, byte[][] parameters, byte[] paramSpecifics,char[] paramTypes)
	{
		// The one-argument constructor leaves pid at 0.
		super(hostname);
		this.route = route;
		this.componentName = componentName;
		this.serviceName = serviceName;
		this.parameters = parameters;
		// Each parameter is encoded here first, so its size is known before the block header
		// declaring the total is written.
		this.lengths = new byte[parameters.length][];
		this.paramSpecifics = paramSpecifics;
		this.paramTypes = paramTypes;
	}

	protected void construct() throws IllegalArgumentException
	{
		int procerrordatalen = 7;
		/* 3 bytes recType/transactionId/operation
		 * "AIs" for service activation message
		 * AIa = return service result to the client
		 */

		message = new byte[35];

		addHeader((byte) 'A', (byte) 'I', (byte) 's');

		/* 1 short for user-record origin
		 */
		addRawShort((short) 0);
		addRawShort((short) -1);

		/* 1 short for spare
		 */
		addRawShort((short) 8192);

		/* 1 short for spare
		 */
		addRawShort((short) 0);

		/* RTITEM 06 asglinkname
		 */
		addfield((char) FID_POLY, (char) TRX_PATH, "SRU", 3);

		/* RTITEM 03 route
		 */
		addfield((char) FID_POLY, (char) TRX_ROUTE, route, -1);

		/* RTITEM 07 asgsclibname
		 *
		 * send the component name
		 */
		String sSL = componentName;
		// The component name goes out prefixed by CF_SYSLIB and a dot. For example, "ORD" becomes
		// "SYSTEM_LIBRARY.ORD".
		sSL =  CF_SYSLIB + "." + sSL;
		addfield((char) FID_POLY, (char) TRX_SVTABID, sSL, -1);

		/* RTITEM 17 asgsvname
		 */
		getOffset();
		String sSO = componentName + "." + serviceName;

		/* length svname in UTF-8
		 *  + 1 for null-terminator
		 *  + 2 for the shorts in paramSpecifics
		 */
		int svclen = sSO.getBytes(StandardCharsets.UTF_8).length;
		// The length is measured in UTF-8, as addfield does. For example, "ORD.GET" gives 7+1+2 =
		// 10.
		int totparlen = svclen+1+2;

		/* for all parameters:
		 * - length param (|item + param-value string)
		 * - 2 for the short specific the param
		 * - 1 for the short type
		 */
		int parlen = 0;
		int i = parameters.length;
		for(int li=0;li<i;++li)
		{
			// Null parameters are neither encoded nor counted, so they are absent from the
			// message.
			if( parameters[li]==null ) continue;
			byte[] par = parameters[li];
			byte parSpec = paramSpecifics[li];
			char parType = paramTypes[li];
			// Each parameter is a field with id 0 and its paramSpecifics value as type, giving a
			// header value of parSpec<<4.
			lengths[li] = addlongfield('\0', (char) parSpec, par, -1);
			parlen += lengths[li].length;
		}
		// The length declared for the block must match every byte appended after its header: name,
		// terminator, encoded parameters and the trailing zeros.
		totparlen+=parlen;

		/* TYPE=B LENGTH= 7 !! PARAM= ZZZZZZZ MUST BE THE PROCEDURE ERROR DATA */
		totparlen+=procerrordatalen;

		/* RTITEM 23 Activation Parameters
		 */
		addfield((char) FID_PARAM, (char) TRX_ACTPARAMS, sSO, totparlen);
		// This zero ends the service name and is the +1 counted in totparlen.
		add((byte) 0);

		for(int li=0;li<i;++li)
		{
			if( parameters[li]==null ) continue;
			add(lengths[li]);
		}

		/* add 7 bytes for "ZZZZZZZ", which resolves to nothing !!!
		 */
		for(int j=1;j<=procerrordatalen;++j) add((byte) 0);
		}

	/**
	 * Method addlongfield
	 * @param idc
	 * @param idt
	 * @param fldptr
	 * @param qty
	 * @return byte[]
	 */
	protected byte[] addlongfield(char idc, char idt, byte[] fldptr, int qty) {
		// Same encoding as addfield, but into a separate array so the caller can sum the sizes.
		// qty -1 means the whole array. The 16 spare bytes hold both vlong headers, at most 8
		// bytes together.
		int index=0;
		if(qty==-1) qty=fldptr.length;
		byte[] buf=new byte[16+qty];
		long value;
		for(value=qty+1;value>0x7F;value>>=7) buf[index++]=(byte)(0x80|(value&0x7f));
		buf[index++]=(byte)value;
		for(value=(idt<<4)|(idc&0x0f);value>0x7F;value>>=7) buf[index++]=(byte)(0x80|(value&0x7F));
		buf[index++]=(byte)value;
		if(fldptr!=null && fldptr.length>0)
		{
			System.arraycopy(fldptr,0,buf,index,fldptr.length);
			index+=fldptr.length;
		}
		/* exact array is needed for further procesing . Return the buffer trimmed to index
		 */
		byte[] retAr = new byte[index];
		// Trimmed to index, because callers add the whole array and count its length.
		System.arraycopy( buf, 0, retAr, 0, index );
		return retAr;
	}
}
