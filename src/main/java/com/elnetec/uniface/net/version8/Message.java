package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.version8.msg.FieldHeader;
import com.elnetec.uniface.utils.Category;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base for messages exchanged with the Uniface server. One cursor, offset, serves both writing
 * outgoing bytes and reading received bytes, so a message is either built or parsed, never both.
 */
public abstract class Message {

	private static Category cat =
		Category.getInstance(Message.class.getName());

	public static byte[] MessageBytes;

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
	private static final short MESSAGE_LENGTH_SIZE = 2;
	private static final short MESSAGE_TYPE_SIZE = 1;

	// The total length of a message sent to the Uniface server includes
	// the message length (2 bytes)
	// the message type (1 byte)
	// and the lengths of all fields and their attached data. 

	protected byte[] message;
	protected int length;
	protected int end = 3;
	/**
	 * Outgoing writes start at 2, after room the size of MESSAGE_LENGTH_SIZE. The received-message
	 * constructor resets it to 0.
	 */
	private int offset = 2;

	//we remember the offset for a savepoint
	private int offsetSavePoint;

	/**
	 * Only one save point is kept, so a second call overwrites the first.
	 */
	protected void setSavePoint() {
		this.offsetSavePoint = this.offset;
	}

	protected void returnToSavePoint() {
		this.offset = this.offsetSavePoint;
	}

	/**
	 * construct() allocates exactly this many bytes, so a subclass that writes more must override
	 * this or add() will run past the array.
	 */
	protected int needLength() {
		return 2;
	};

	/**
	 * Returns a String that represents the value of this <code>Message</code>. 
 	 */
	public String toString() {

		try {
			return new String(this.message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			cat.debug(e);
			throw new RuntimeException("Failed to convert bytes in message to UTF-8.");
		}
	}

	/**
	 * Constructor.
	 */
	public Message() {

	};

	/**
	 * Constructor for messages received from the Uniface server. 
	 * Logs the received message.
	 */
	public Message(byte[] newMessage) {

		this.message = newMessage;

		// reading starts at the beginning of the received bytes
		this.end = this.offset = 0;

		String messageString = null;

		try {
			messageString = new String(this.message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			cat.debug(e);
			throw new RuntimeException("Failed to convert bytes in message to UTF-8.");
		}

		// Logs the whole buffer, binary header bytes included, decoded as UTF-8.
		cat.debug("IN  <--- " + messageString);
	}

	/**
	 * Creates a message to be send to the Uniface server.
	 * The method <code>needLength()</code> is invoked to get
	 * the total length of this messages's body. Then the message is created.
	 */
	protected void construct() {

		int msgLength = needLength();
		cat.debug("Message length: " + msgLength);
		// The new array is zero-filled, and its size never changes afterwards.
		this.message = new byte[msgLength];
	}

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
	 * Returns the next byte at the offset.
	 * @return A byte from the message at the offset.
	 */
	protected byte getByte() {

		// Past the end this throws ArrayIndexOutOfBoundsException, which callers catch to detect a
		// short message. The offset has already been advanced when it throws.
		return this.message[this.offset++];
	}

	/**
	 * Returns the next character at the offset.
	 * @return A character from the message at the offset.
	 */
	protected char getChar() {

		// Masking keeps the value in 0..255, so byte -1 reads as 255, not 65535.
		return (char) (getByte() & 0xff);
	}

	/**
	 * Returns the next long at the offset.   
 	 * @return A long from the message at the offset.
	 */
	protected long getLong() {

		// Little-endian, first byte lowest. Operands are evaluated left to right, so bytes 01 02
		// 00 00 give 0x0201 = 513.
		return (long) getChar()
			+ ((long) getChar() << 8)
			+ ((long) getChar() << 16)
			+ ((long) getChar() << 24);
	}

	/**
	 * Returns the next integer at the offset.
	 * @return An integer from the message at the offset.
	 */
	protected int getInteger() {

		// Values above 2147483647 wrap to negative.
		return (int) getLong();
	}

	/**
	 * Reads len bytes little-endian. len 0 reads nothing and returns 0. Beyond four bytes the
	 * shift wraps, because int shifts use only the low five bits.
	 */
	protected int getVLInteger(int len) {

		int tmpVal = 0;
		for (int i = 0; i < len; i++) {
			tmpVal += getChar() << (8 * i);
			cat.debug("tmpval : " + tmpVal);
		}
		return tmpVal;
	}

	/**
	 * Returns the next short at the offset.
	 * @return A short from the message at the offset.
	 */
	protected short getShort() {

		// Two bytes little-endian, so FF FF gives -1.
		return (short) ((short) getChar() + ((short) getChar() << 8));
	}

	/**
	 * Returns the next array of bytes at the offset.
	 * @return An array of bytes from the message at the offset.
	 */
	protected byte[] getArray(int count) {

		byte[] bytes = new byte[count];

		// If count exceeds the remaining bytes this throws before the offset moves.
		System.arraycopy(this.message, this.offset, bytes, 0, count);
		this.offset = this.offset + count;

		return bytes;
	}

	/**
	 * Converts the message bytes given by the length to a <code>String</code>.
	 * @return A <code>String</code> representation of the message binary data.
	 */
	protected String getString(int length) {

		String string;
		try {
			// length counts bytes, not characters.
			string = new String(this.message, this.offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			cat.debug(e);
			throw new RuntimeException("Failed to convert bytes in message to UTF-8.");
		}

		this.offset = this.offset + length;

		return string;
	}

	/**
	 * Reads a null terminated <code>String</code> at the offset.
	 * @return The <code>String</code> read from this message.
	 */
	protected String getString() {

		int length = 0;

		// Stops at the terminator or at the end of the buffer. Without a terminator the offset
		// still ends one past the last byte.
		while ((this.offset + length < this.message.length)
			&& (this.message[this.offset + length] != 0))
			length++;

		String string = getString(length);

		// go one after null terminator
		this.offset++;

		return string;
	}

	/**
	 * Adds the <code>byte</code> as part of the data to this message.
	 */
	protected void add(byte data) {

		adjust(1);
		this.message[this.offset++] = data;
	}

	/**
	 * Adds the bytes as part of the data to this message.
	 */
	protected void add(byte[] data) {

		adjust(data.length);
		System.arraycopy(data, 0, this.message, this.offset, data.length);
		this.offset += data.length;
	}

	/**
	 * Adds the <code>int</code> as part of the data to this message.
	 */
	protected void add(int data) {

		// Same byte order that getInteger() reads.
		adjust(4);
		this.message[this.offset++] = (byte) ((data >> 0) & 0xFF);
		this.message[this.offset++] = (byte) ((data >> 8) & 0xFF);
		this.message[this.offset++] = (byte) ((data >> 16) & 0xFF);
		this.message[this.offset++] = (byte) ((data >> 24) & 0xFF);
	}

	/**
	 * Adds the <code>String</code> as part of the data to this message.
	 */
	protected void add(String data) {

		try {
			// Writes the raw UTF-8 bytes with no length prefix and no terminator.
			byte[] bytes = data.getBytes("UTF-8");
			adjust(bytes.length);
			System.arraycopy(bytes, 0, this.message, this.offset, bytes.length);
			this.offset += bytes.length;
		} catch (UnsupportedEncodingException e) {
			cat.debug(e);
			throw new RuntimeException("Failed to convert bytes for message to UTF-8.");
		}
	}

	protected void addRawShort(short data) {

		adjust(2);
		this.message[this.offset++] = (byte) ((data >> 0) & 0xFF);
		this.message[this.offset++] = (byte) ((data >> 8) & 0xFF);
	}

	/**
	 * Only the low four bytes are written.
	 */
	protected void addRawLong(long data) {

		adjust(4);
		this.message[this.offset++] = (byte) ((data >> 0) & 0xFF);
		this.message[this.offset++] = (byte) ((data >> 8) & 0xFF);
		this.message[this.offset++] = (byte) ((data >> 16) & 0xFF);
		this.message[this.offset++] = (byte) ((data >> 24) & 0xFF);
	}

	protected void addHexShort(short data) {

		byte[] hexAsciiTable =
			{
				'0',
				'1',
				'2',
				'3',
				'4',
				'5',
				'6',
				'7',
				'8',
				'9',
				'A',
				'B',
				'C',
				'D',
				'E',
				'F' };

		// Four uppercase hex digits, most significant first: 0x1A2B gives "1A2B".
		adjust(4);
		this.message[this.offset++] = hexAsciiTable[(data >> 12) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 8) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 4) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 0) & 0x0F];
	}

	protected void addHexInt(int data) {

		byte[] hexAsciiTable =
			{
				'0',
				'1',
				'2',
				'3',
				'4',
				'5',
				'6',
				'7',
				'8',
				'9',
				'A',
				'B',
				'C',
				'D',
				'E',
				'F' };

		// Eight digits, most significant first: 255 gives "000000FF".
		adjust(8);
		this.message[this.offset++] = hexAsciiTable[(data >> 28) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 24) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 20) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 16) & 0x0F];

		this.message[this.offset++] = hexAsciiTable[(data >> 12) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 8) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 4) & 0x0F];
		this.message[this.offset++] = hexAsciiTable[(data >> 0) & 0x0F];
	}

	public byte[] getMessage() {

		return this.message;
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

	/**
	 * Construct a field header for a Uniface message
	 */
	public static byte[] constructFieldHeader(int letter, int type, int length) {

		// 32 bytes is ample, as each varint of an int takes at most five bytes.
		byte[] buff = new byte[32];
		int offset = 0;
		int input;
		//Create length value
		input = length + 1;

		// Seven bits per byte, low group first; the high bit marks "more follows". Length 200 is
		// stored as 201 and gives C9 01. Type 2 with letter 0 then gives key 20.
		while (input > 127) {
			buff[offset++] = (byte) ((input & 0x7F) | 0x80);
			input = input >> 7;
		}

		buff[offset++] = (byte) input;

		//Create key value
		input = ((type << 4) | (letter & 0x0f));
		while (input > 127) {
			buff[offset++] = (byte) ((input & 0x7F) | 0x80);
			input = input >> 7;
		}

		buff[offset++] = (byte) input;

		byte[] rv = new byte[offset];

		System.arraycopy(buff, 0, rv, 0, offset);

		return rv;
	}

	/**
	 * Get a field header from a Uniface message
	 */
	public FieldHeader getFieldHeader() {

		FieldHeader rv = new FieldHeader();

		try {
			// The length is stored plus one, so a stored 1 means an empty value and a stored 0
			// gives -1.
			rv.length = getvlong() - 1;
			int temp = getvlong();
			// The low nibble is the ID; the rest is the type.
			rv.ID = (char) (temp & 0x0f);
			rv.type = (char) (temp >> 4);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// This is thrown by getByte().
			// Just continue and the type/ID check (-1) will catch it.
			rv.ID = -1;
			rv.type = -1;
			rv.length = 0;
		}

		return rv;
	}

	//This method retrieves the length and key values for a Uniface message
	private int getvlong() {

		int rv = 0;
		int shifts = 0;
		char in;

		in = getChar();
		while (in > 127) {
			int tmp = (in & 127);
			for (int i = shifts++; i > 0; --i) {
				tmp = tmp << 7;
			}
			rv = rv | tmp;
			in = getChar();
		}

		int tmp = in;
		for (int i = shifts; i > 0; --i) {
			tmp = tmp << 7;
		}

		rv = rv | tmp;

		return (rv);
	}

	//This method adds the length, type and value for a parameter to the buffer
	protected void addfield(char ID, char type, String value, int valueLength) {

		long temp;
		int internalValueLength;

		// -1 means take the value's UTF-8 byte count, as add(String) writes it; a null value then
		// throws NullPointerException.
		if (valueLength == -1)
			internalValueLength = value.getBytes(StandardCharsets.UTF_8).length;
		else
			internalValueLength = valueLength;

		// Length
		temp = internalValueLength + 1;
		// Keep this encoding in step with getFieldLength() and constructFieldHeader().
		while (temp > 127) {
			add((byte) ((temp & 0x7f) | 0x80));
			temp >>= 7;
		}
		add((byte) temp);

		// Type
		temp = ((type << 4) | (ID & 0xf));
		while (temp > 127) {
			add((byte) ((temp & 0x7f) | 0x80));
			temp >>= 7;
		}
		add((byte) temp);

		// A null or empty value writes the header only.
		if (value != null && value.length() > 0)
			add(value);
	}

	//This method returns the length of a field to be send, including the field header bytes
	protected int getFieldLength(char ID, char type, String value, int valueLength) {

		long temp;
		int count = 0;
		int internalValueLength;

		if (valueLength == -1)
			internalValueLength = value.getBytes(StandardCharsets.UTF_8).length;
		else
			internalValueLength = valueLength;

		// Length
		temp = internalValueLength + 1;
		while (temp > 127) {
			count++;
			temp >>= 7;
		}
		count++;

		// Type
		temp = ((type << 4) | (ID & 0xf));
		while (temp > 127) {
			count++;
			temp >>= 7;
		}
		count++;

		if (value != null && value.length() > 0)
			count += value.getBytes(StandardCharsets.UTF_8).length;

		return count;
	}

	/**
	* Just a trick to support class.forName backwards compatable with jdk1.1.
	*/
	static Class classForName(String className) {

		// Turns the checked ClassNotFoundException into an unchecked error.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
