package com.elnetec.uniface.utils;

/**
 * Holds a byte buffer and provides a reversible trx encoding. Bytes 32 to 122 are kept, and every
 * other byte becomes a two-byte escape starting with 123 or 124.
 */
public class Trx
{
	protected byte[] trx;

	public Trx()
	{
		trx = new byte[0];
	}

	/**
	 * Constructs a new trx object holding a copy of a byte array.
	 *
	 * @param b        the buffer that contains the byte array to copy
	 */
	public Trx(byte[] b)
	{
		this(b, 0);
	}

	/**
	 * Constructs a new trx object holding a copy of a byte array.
	 *
	 * @param b        the buffer that contains the byte array to copy
	 * @param offset   the index of the first byte to copy
	 */
	public Trx(byte[] b, int offset)
	{
		// Copies from offset to the end, e.g. a 10-byte array with offset 4 gives 6 bytes. An
		// offset past the end throws.
		byte[] buf = new byte[(b.length - offset)];
		System.arraycopy(b, offset, buf, 0, (b.length - offset));
		trx = buf;
	}

	/**
	 * Returns the byte array representing this object.
	 *
	 * @return byte array representation of the trx object
	 */
	public byte[] getBytes()
	{
		// Returns the internal array itself, not a copy.
		return trx;
	}

	/**
	 * Appends a byte array to the trx object.
	 *
	 * @param b  the new byte array
	 */
	public void add(byte[] b)
	{
		add(b, 0);
	}

	/**
	 * Appends the byte array to the trx object.
	 *
	 * @param b     the buffer that contains the byte array to add
	 * @param offset   the index of the first byte to append
	 */
	public void add(byte[] b, int offset)
	{
		// Every append allocates and copies the whole buffer.
		byte[] buf = new byte[(trx.length + (b.length - offset))];
		System.arraycopy(trx, 0, buf, 0, trx.length);
		System.arraycopy(b, offset, buf, trx.length, (b.length - offset));
		trx = buf;
	}

	/**
	 * Translates a trx-ed byte array to its original.
	 *
	 * @param  trx    the trx-ed byte array to translate
	 * @return byte array de trx-ed
	 */
	public static byte[] deTrx(byte trx[])
	{
		if (trx == null)
		{
			return new byte[0];
		}
		return deTrx(trx, 0, trx.length);
	}

	/**
	 * Translates a trx-ed byte array to its original.
	 *
	 * @param  trx         the trx-ed byte array to translate
	 * @param  offset      the index of the first byte to convert
	 * @return byte array de trx-ed
	 */
	public static byte[] deTrx(byte trx[], int offset)
	{
		if (trx == null)
		{
			return new byte[0];
		}
		return deTrx(trx, offset, trx.length - offset);
	}

	/**
	 * Translates a trx-ed byte array to its original.
	 *
	 * @param  trx         the trx-ed byte array to translate
	 * @param  offset      the index of the first byte to convert
	 * @param  length      the number of bytes to convert
	 * @return byte array de trx-ed
	 */
	public static byte[] deTrx(byte trx[], int offset, int length)
	{
		if (trx == null)
		{
			return new byte[0];
		}
		// Decoded output is never longer than the input, so trx.length always suffices.
		byte[] detrx = new byte[trx.length];
		byte state = TRX_NORMAL;
		int deidx = 0;
		for (int i=offset; i<length+offset; i++)
		{
			char ch = (char)trx[i];
			switch (state)
			{
			case TRX_NORMAL:
				if (ch==TRX_ESC123 || ch==TRX_ESC124)
				{
					state = (byte) ch;
				}
				else if (ch==TRX_ESC126)
				{
					detrx[deidx++] = 0x1b;
				}
				else
				{
					detrx[deidx++] = (byte) ch;
				}
				break;

			case TRX_ESC123:
				// Escape 123 covers two ranges: bytes below 32 were stored as b+33 (33 to 64), and
				// bytes 123 to 174 as b-58 (65 to 116). 'A' (65) tells them apart. Example: 10 is
				// stored as 123, 43, and 150 as 123, 92.
				detrx[deidx++] = (byte) ( ch < 'A' ? ch-33  : ch+58 );
				state = TRX_NORMAL;
				break;

			case TRX_ESC124:
				// Example: 200 was stored as 124, 58. 58 + 142 = 200, and the byte cast wraps it
				// to the signed value.
				detrx[deidx++] = (byte) (ch+142);
				state = TRX_NORMAL;
				break;
			}
		}
		byte[] ret = new byte[deidx];
		System.arraycopy(detrx, 0, ret, 0, deidx);
		return ret;
	}


	/**
	 * Translates one trx-ed byte to its original.
	 *
	 * @param  t            a DeTrxer object required for use in deTrx'ing one character at a time.
	 * @param  b            the byte to deTrx
	 * @return the deTrx'ed byte as 0 to 255, or -1 when more input is expected
	 */
	public static int deTrxChar(DeTrxer t, byte b)
	{
		int deTrxChar = -1;

		// t carries the escape state between calls, so bytes must be fed in order through the same
		// DeTrxer.
		switch (t.state)
		{
		case TRX_NORMAL:
			if (b == TRX_ESC123 || b == TRX_ESC124)
			{
				t.state = b;
			}
			else if (b==TRX_ESC126)
			{
				deTrxChar = 0x1b;
			}
			else
			{
				deTrxChar = b & 0xff;
			}
			break;

		case TRX_ESC123:
			deTrxChar = (b < 'A' ? b-33  : b+58) & 0xff;
			t.state = TRX_NORMAL;
			break;

		case TRX_ESC124:
			deTrxChar = (b+142) & 0xff;
			t.state = TRX_NORMAL;
			break;
		}

		// if deTrxChar is -1, more result should be expected.
		return deTrxChar;
	}


	/**
	 * Translates a byte array to its trx-ed version.
	 *
	 * @param  orig  the byte array to be trx-ed
	 * @return the trx-ed byte array
	 */
	public static byte[] trx(byte[] orig)
	{
		if (orig == null)
		{
			return new byte[0];
		}
		// Each input byte yields at most two output bytes.
		byte[] trx = new byte[orig.length * 2];
		int idx = 0;
		for (int i=0; i<orig.length; i++)
		{
			// Map the signed byte to 0..255, e.g. -56 becomes 200.
			int b_unsigned = orig[i] < 0 ? 256+orig[i] : orig[i];

			if (b_unsigned<32)
			{
				trx[idx++] = TRX_ESC123;
				trx[idx++] = (byte) (b_unsigned+33);
			}
			else if (b_unsigned < 123)
			{
				trx[idx++] = (byte) b_unsigned;
			}
			else if (b_unsigned < 0xaf)
			{
				trx[idx++] = TRX_ESC123;
				trx[idx++] = (byte) (b_unsigned-58);
			}
			else
			{
				trx[idx++] = TRX_ESC124;
				trx[idx++] = (byte) (b_unsigned-142);
			}
		}
		byte[] ret = new byte[idx];
		System.arraycopy(trx, 0, ret, 0, idx);
		return ret;
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing Trx object.
	 */
	class DeTrxer
	{
		int state = TRX_NORMAL;
	};

	static final byte TRX_NORMAL  = 0;
	static final byte TRX_ESC123 = 123;
	static final byte TRX_ESC124 = 124;
	static final byte TRX_ESC125 = 125;
	static final byte TRX_ESC126 = 126;
}
