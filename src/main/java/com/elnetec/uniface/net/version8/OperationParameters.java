package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.version8.msg.FieldHeader;
import com.elnetec.uniface.utils.Category;

import java.io.UnsupportedEncodingException;

/**
 * Class <code>OperationParameters</code> holds the parameters of an
 * operation message and writes them to or reads them from a <code>Message</code>.
 *
 */
public class OperationParameters {

	private static Category cat =
		Category.getInstance(OperationParameters.class.getName());

	protected static final byte FID_DB = 0;
	protected static final byte FID_META = 1;

	private Message message;

	/**
	 * A 33rd addParam throws ArrayIndexOutOfBoundsException. The outgoing constructor already uses
	 * one slot.
	 */
	private static final int MaxNumberOfParameters = 32;
	private String subSep = new String(new char[] { (char) 0x15, (char) 0x1b });
	private String encoding = "utf-8";
	private int nParameters = 0;
	private int totalParameterLength;
	private byte[][] parameterHeader = new byte[MaxNumberOfParameters][];
	private byte[][] parameter = new byte[MaxNumberOfParameters][];
	private int status = 0;

	public void setMessage(Message message) {
		this.message = message;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Constructor for an outgoing message; adds the encoding parameter.
	 */
	public OperationParameters() {

		// Builds "ENCODING=utf-8" followed by 32 copies of subSep plus "utf-8", stored as
		// parameter 0.
		StringBuffer encodingTag = new StringBuffer("ENCODING=").append(this.encoding);
		for (int i = 0; i < OperationParameters.MaxNumberOfParameters; i++) {
			encodingTag = encodingTag.append(this.subSep).append(this.encoding);
		}

		addParam(FID_DB, encodingTag.toString());
	}

	/**
	 * Constructor for a response message.
	 */
	public OperationParameters(Message msg) {

		setMessage(msg);
	}

	public void addParam(int parameterType, String value) {

		//add a parameter of the specified type to this message.
		//Construct a field header and save it, then save the value
		// Encode the type of the value (db or meta) and the value
		byte[] encodedValue;
		try {
			encodedValue = value.getBytes("UTF-8");
			parameter[this.nParameters] = encodedValue;
			parameterHeader[this.nParameters] =
				Message.constructFieldHeader(FID_DB, parameterType, encodedValue.length);
			this.nParameters++;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Failed to convert parameter for message to UTF-8.");
		}

	}

	public String getStringParam() {

		this.message.setSavePoint();//remember where I am

		FieldHeader fh = this.message.getFieldHeader();

		cat.debug("ID: " + fh.ID);
		cat.debug("Type: " + fh.type);
		cat.debug("Length: " + fh.length);

		String param = "";
		// Reads only non-DB fields with a stored length. Otherwise it rewinds so another getter
		// can read the same header again.
		if ((fh.ID == FID_DB || fh.length == -1) == false) {
			param = this.message.getString(fh.length);
			cat.debug("Value: " + param);
		} else {
			this.message.returnToSavePoint();//set back
		}

		return param;
	}
	public String getHandleParam() {

		this.message.setSavePoint();//remember where I am

		FieldHeader fh = this.message.getFieldHeader();

		cat.debug("ID: " + fh.ID);
		cat.debug("Type: " + fh.type);
		cat.debug("Length: " + fh.length);

		String param = "";
		if (fh.ID == FID_DB) {
			this.message.returnToSavePoint();//set back
		} else {
			// Reads up to a zero byte and ignores fh.length.
			param = this.message.getString();
		}

		return param;
	}

	public void addParam(int parameterType, int value) {

		// Integers are always four bytes, little-endian.
		int length = 4;
		this.parameterHeader[this.nParameters] =
			Message.constructFieldHeader(FID_DB, parameterType, length);
		byte[] valueBytes = new byte[4];

		valueBytes[0] = (byte) ((value >> 0) & 0xFF);
		valueBytes[1] = (byte) ((value >> 8) & 0xFF);
		valueBytes[2] = (byte) ((value >> 16) & 0xFF);
		valueBytes[3] = (byte) ((value >> 24) & 0xFF);

		this.parameter[this.nParameters] = valueBytes;

		this.nParameters++;
	}

	public int getIntegerParam() {

		int value = 0;
		try {
			FieldHeader fh = this.message.getFieldHeader();

			cat.debug("ID: " + fh.ID);
			cat.debug("Type: " + fh.type);
			cat.debug("Length: " + fh.length);

			// On a short message the offset is not rewound and 0 is returned.
			value = this.message.getVLInteger(fh.length);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// This is thrown by getByte() when the message ends early.
			cat.debug("Error obtaining integer parameters");
		}

		return value;

	}

	public void addParameters() {

		for (int i = 0; i < this.nParameters; i++) {
			this.message.add(this.parameterHeader[i]);
			this.message.add(this.parameter[i]);
		}

		// The zero byte ends the parameter list; needLength() counts it.
		this.message.add((byte) 0);
	}

	public void addStatus() {

		this.message.add(status);
		this.message.add((byte) 0);
	};

	public int getStatus() {

		try {
			// Skips one byte before the four-byte status. A short message yields -1.
			message.getByte();
			this.status = this.message.getInteger();
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// This is thrown by getByte() when the message ends early.
			cat.debug("Error obtaining $status");
			status = -1;
		}

		return this.status;
	}

	/**
	 * The length of the message to send to the server
	 * @return the overall length of the message 
	 */
	public int needLength() {

		// Must equal the bytes addParameters() writes. One int parameter of type 2 gives header 05
		// 20, plus 4 data bytes, plus 1 terminator: 7.
		int intNeedLength = 0;
		for (int i = 0; i < this.nParameters; i++)
			intNeedLength += this.parameter[i].length + this.parameterHeader[i].length;

		intNeedLength += 1;

		return intNeedLength;
	};

	static Class classForName(String str) {
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
