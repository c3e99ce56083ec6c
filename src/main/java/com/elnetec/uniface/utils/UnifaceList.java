package com.elnetec.uniface.utils;

/**
 * this class represents a Uniface list.  Methods are provided to add items to the list,
 * and to return the list as a byte array.
 *
 */
public class UnifaceList
{
	// no-arg constructor - no list contents
	public UnifaceList()
	{
	}
	
	// constructor - fills list contents with the given string
	public UnifaceList(String listString)
	{
		if (listString != null)
		{
			list = getAsciiBytes(listString);
		}
	}
	
	/**
	 * Keeps the given array itself as the list rather than a copy.
	 */
	public UnifaceList(byte[] listBytes)
	{
		// init list from byte array
		if (listBytes != null)
		{
			list = listBytes;
		}
	}

	/**
	 * String.getBytes turns non-ASCII characters into '?'. A null string throws.
	 */
	public static byte[] getAsciiBytes(String in)
	{
		// returns the contents of the string as a byte[]
		byte[] out;
		try
		{
			out = in.getBytes("ASCII");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			out = null;
		}
		return out;
	}

	// return the byte stream representing the list
	public byte[] getBytes()
	{
		// if we have a string whose last character is the array separator,
		// make sure the last character is returned
		if (list.length > 0 && endWithSeparator == true)
		{
			// Add one trailing ITEM_SEPARATOR only when setEndWithSeparator(true) was called and
			// the list is not empty. Otherwise the internal array itself is returned.
			byte[] buf = new byte[list.length + 1];
			System.arraycopy(list, 0, buf, 0, list.length);
			buf[list.length] = ITEM_SEPARATOR;
			return buf;
		}
		else
		{
			return list;
		}
	}

	public boolean atEnd()
	{
		// return true if we're at the end of the list
		boolean atEnd;
		if (index >= list.length)
		{
			atEnd = true;
		}
		else
		{
			atEnd = false;
		}
		return atEnd;
	}

	public
		void add(byte[] element)
	{
		add(element, 0);
	}

	public
		void add(byte[] value, byte[] representation)
	{
		// The element is value '=' representation, e.g. "id" and "5" give "id=5".
		byte[] element = new byte[value.length + representation.length + 1];
		// create the element, and then add it to the list
		System.arraycopy(value, 0, element, 0, value.length);
		element[value.length] = VALREP_SEPARATOR;
		System.arraycopy(representation, 0, element, value.length + 1,
			representation.length);
		this.add(element, 0);
	}

	public
		void add(String value, String representation)
	{
		byte[] valueAsBytes;
		byte[] repAsBytes;
		if (value != null)
		{
			valueAsBytes = getAsciiBytes(value);
		}
		else
		{
			valueAsBytes = new byte[0];
		}
		if (representation != null)
		{
			repAsBytes = getAsciiBytes(representation);
		}
		else
		{
			repAsBytes = new byte[0];
		}
		this.add(valueAsBytes, repAsBytes);
	}

	public
		void add(String value, byte[] representation)
	{
		byte[] valueAsBytes;
		if (value != null)
		{
			valueAsBytes = getAsciiBytes(value);
		}
		else
		{
			valueAsBytes = new byte[0];
		}
		this.add(valueAsBytes, representation);
	}

	public
		void add(String value, UnifaceList representation)
	{
		byte[] valueAsBytes;
		if (value != null)
		{
			valueAsBytes = getAsciiBytes(value);
		}
		else
		{
			valueAsBytes = new byte[0];
		}
		// The nested list is escaped with insertList, so its separators do not split this item.
		this.add(valueAsBytes,
			insertList(representation.getBytes(), 0));
	}
	
	public void add(String element)
	{
		byte[] elementAsBytes = null;

		if (element != null)
		{
			elementAsBytes = getAsciiBytes(element);
		}
		this.add(elementAsBytes, 0);
	}

	public void add(int i)
	{
		byte[] numberAsBytes;
		numberAsBytes = getAsciiBytes(Integer.toString(i));
		this.add(numberAsBytes, 0);
	}
	
	public void add(byte[] element, int offset)
	{
		// add element to the list
		if (element == null)
		{
			// ensure that we have something to add
			element = new byte[0];
		}
		// Items are joined by one ITEM_SEPARATOR, with none before the first. An empty element
		// added to an empty list leaves the list empty, so that element is not kept.
		byte[] buf;
		// if list length > 0 then there are elements in the list
		if (list.length > 0)
		{
			// re-allocate a buffer
			buf = new byte[list.length + (element.length - offset) + 1];
			// copy the old list into the buffer
			System.arraycopy(list, 0, buf, 0, list.length);
			// add the array separator
			buf[list.length] = ITEM_SEPARATOR;
			// copy the element into the buffer after the array separator
			System.arraycopy(element, offset, buf, list.length + 1,
				element.length - offset);
		}
		// the list has no elements
		else
		{
			// create a buffer large enough for just the new list object
			buf = new byte[element.length - offset];
			// copy just the list object into the buffer
			System.arraycopy(element, offset, buf, 0, element.length - offset);
		}
		// store the revised list
		list = buf;
	}

	public void addList(String element)
	{
		byte[] elementAsBytes = null;

		elementAsBytes = getAsciiBytes(element);
		this.addList(elementAsBytes, 0);
	}
	
	public void addList(UnifaceList list)
	{
		this.addList(list.getBytes(), 0);
	}

	public void addList(byte[] element, int offset)
	{
		byte [] buf;
		// if the list has items, make sure that we don't overwrite them
		byte[] b = this.insertList(element, offset);
		if (this.list.length > 0)
		{
			buf = new byte[list.length + b.length + 1];
			System.arraycopy(list, 0, buf, 0, list.length);
			buf[list.length] = ITEM_SEPARATOR;
			System.arraycopy(b, 0, buf, list.length + 1, b.length);
			this.list = buf;
		}
		else
		{
			this.list = b;
		}
	}
	

	byte[] list = new byte[0];
	int index = 0;
	
	public byte[] firstField()
	{
		index = 0;
		return nextField();
	}
	
	public byte[] nextField()
	{
		if (index >= list.length)
		{
			// Returns null once every field has been read, and at once for an empty list.
			return null;
		}
		for (int i = index; i < list.length; ++i)
		{
			// An ITEM_SEPARATOR preceded by SUBLIST_SEPARATOR belongs to a nested list and does
			// not end the field.
			if (	list[i] == ITEM_SEPARATOR
				&& (i == 0 || list[i-1] != SUBLIST_SEPARATOR))
			{
				byte[] b = new byte[i - index];
				System.arraycopy(list, this.index, b, 0, i - index);
				index = i + 1;
				return extractList(b, 0, b.length);
			}
		}
		{
			byte[] b = new byte[list.length - index];
			System.arraycopy(list, this.index, b, 0, list.length - index);
			index = list.length;
			return extractList(b, 0, b.length);
		}
	}

	// Return the next field containing length number of bytes.
	public byte[] nextField(int length)
	{
		// Returns raw bytes with no sublist unescaping, clamped to what remains. Asking for 8 with
		// 5 left returns 5 and reaches the end.
		int avail_length = list.length - index;
		int copy_length = length > avail_length ? avail_length : length;
		byte[] b = new byte[copy_length];
		System.arraycopy(list, this.index, b, 0, copy_length);
		index += copy_length;
		return b;
	}
	
	static byte[] insertList(byte[] in, int offset)
	{
		// Each ITEM_SEPARATOR becomes SUBLIST_SEPARATOR followed by ITEM_SEPARATOR, so the output
		// is at most twice the input. Example: a, 27, b becomes a, 21, 27, b.
		byte[] out = new byte[2*in.length];
		int j = 0;
		for (int i = offset; i < in.length; ++i)
		{
			if (in[i] == ITEM_SEPARATOR)
			{
				out[j++] = SUBLIST_SEPARATOR;
				out[j++] = ITEM_SEPARATOR;
			}
			else
			{
				out[j++] = in[i];
			}
		}
		byte[] ret = new byte[j];
		System.arraycopy(out, 0, ret, 0, j);
		return ret;
	}

	static byte[] extractList(byte[] in, int offset, int length)
	{
		byte[] out = new byte[in.length];
		int j = 0;
		for (int i = 0; i < in.length; ++i)
		{
			if (in[i] == ITEM_SEPARATOR)
			{
				if (i > 0)
				{
					if (in[i-1] == SUBLIST_SEPARATOR)
					{
						// Overwrite the SUBLIST_SEPARATOR already copied with ITEM_SEPARATOR,
						// undoing insertList. A bare ITEM_SEPARATOR is dropped.
						out[j - 1] = ITEM_SEPARATOR;
					}
				}
			}
			else
			{
				out[j++] = in[i];
			}
		}
		byte[] ret = new byte[j];
		System.arraycopy(out, 0, ret, 0, j);
		return ret;
	}

	public byte[] extractList()
	{
		if (list == null || this.atEnd())
		{
			return null;
		}
		// nextField already undoes insertList, so the field is returned as it is.
		return nextField();
	}
	
	public static String getIdName(byte[] listItem)
	{
		// return a string representing the ID in this list item
		int idx = 0;
		if (listItem.length > 0)
		{
			for (idx = 0; idx < listItem.length; ++idx)
			{
				// A '=' names the item only if it comes before the first ITEM_SEPARATOR, e.g.
				// "id=5" gives "id". An empty item gives null.
				if (listItem[idx] == ITEM_SEPARATOR)
				{
					return null;	// didn't find '=', so must assume no id name
				}
			
				if (listItem[idx] == VALREP_SEPARATOR)
				{
					// found it, so create the string
					try
					{
						return new String(listItem, 0, idx, "UTF-8");
					}
					catch (java.io.UnsupportedEncodingException e)
					{
						return null;
					}
				}
			}
		}
		return null;
	}

	public static byte[] getValue(byte[] listItem)
	{	
		// return a byte[] representing the value in this list item
		if (listItem == null)
		{
			return null;
		}
		int idx = 0;
		for (idx = 0; idx < listItem.length; ++idx)
		{
			if (listItem[idx] == VALREP_SEPARATOR)
			{
				break;
			}
		}
		// Without '=' the whole item is the value: "id=5" gives "5", "5" gives "5", and "id="
		// gives an empty array.
		if (idx < listItem.length)
		{
			++idx;	// skip past the VALREP_SEPARATOR
		}
		else
		{
			idx = 0;
		}
	
		if (idx == listItem.length)
		{
			return new byte[0];
		}
		byte[] ret = new byte[listItem.length - idx];
		if ((listItem.length - idx) > 0)
		{
			System.arraycopy(listItem, idx, ret, 0,
				listItem.length - idx);
		}
		return ret;
	}
	
	boolean endWithSeparator = false;
	
	public void setEndWithSeparator(boolean b)
	{
		endWithSeparator = b;
	}
	
	public static final byte ITEM_SEPARATOR = (byte)27;
	public static final byte SUBLIST_SEPARATOR = (byte)21;
	public static final byte VALREP_SEPARATOR = '=';
	public static final byte UNIFACE_ITEM_SEPARATOR = 27;
	public static final byte UNIFACE_SUBLIST_SEPARATOR = 21;
}
