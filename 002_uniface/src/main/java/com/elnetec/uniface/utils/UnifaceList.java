package com.elnetec.uniface.utils;

import java.io.UnsupportedEncodingException;

public class UnifaceList
{

/**
 * Items are separated by 27. Inside a nested list, each 27 is preceded by 21. The value 61 joins
 * name and value.
 */
public static final byte UNIFACE_ITEM_SEPARATOR = 27;
public static final byte UNIFACE_SUBLIST_SEPARATOR = 21;
public static final byte VALREP_SEPARATOR = 61;
byte list[];
int index;

public UnifaceList()
{
    list = new byte[0];
    index = 0;
}

public UnifaceList(String value)
    throws UnsupportedEncodingException
{
    list = new byte[0];
    index = 0;
if(value != null)
        list = value.getBytes("UTF-8");
}

/**
 * The given array is kept as is, so later changes to it show up in this list.
 */
public UnifaceList(byte bytes[])
{
    list = new byte[0];
    index = 0;
if(bytes != null)
        list = bytes;
}

public byte[] getBytes()
{
    // A trailing separator is appended to a copy only when requested and the list is non-empty.
    // Otherwise the internal array itself is returned.
    if(list.length > 0 && endWithSeparator)
    {
        byte result[] = new byte[list.length + 1];
        System.arraycopy(list, 0, result, 0, list.length);
        result[list.length] = 27;
        return result;
    } else
    {
        return list;
    }
}

public boolean atEnd()
{
    return index >= list.length;
}

public void add(byte bytes[])
{
    add(bytes, 0);
}

// Adds an item of the form "name=value".
public void add(byte name[], byte value[])
{
    // A null name or value throws here. An empty name gives "=value".
    byte item[] = new byte[name.length + value.length + 1];
    System.arraycopy(name, 0, item, 0, name.length);
    item[name.length] = 61;
    System.arraycopy(value, 0, item, name.length + 1, value.length);
    add(item, 0);
}

public void add(String name, String value)
    throws UnsupportedEncodingException
{
    byte nameBytes[];
    if(name != null)
        nameBytes = name.getBytes("UTF-8");
    else
        nameBytes = new byte[0];
    byte valueBytes[];
if(value != null)
        valueBytes = value.getBytes("UTF-8");
    else
        valueBytes = new byte[0];
    add(nameBytes, valueBytes);
}

public void add(String name, byte value[])
    throws UnsupportedEncodingException
{
    byte nameBytes[];
    if(name != null)
        nameBytes = name.getBytes("UTF-8");
    else
        nameBytes = new byte[0];
    add(nameBytes, value);
}

public void add(String name, UnifaceList sublist)
    throws UnsupportedEncodingException
{
    byte nameBytes[];
    if(name != null)
        nameBytes = name.getBytes("UTF-8");
    else
        nameBytes = new byte[0];
    // The sublist's separators are escaped so they do not split this list.
    add(nameBytes, insertList(sublist.getBytes(), 0));
}

public void add(String value)
    throws UnsupportedEncodingException
{
    if(value != null)
    {
        add(value.getBytes("UTF-8"), 0);
    } else
    {
        byte empty[] = new byte[0];
        add(empty, 0);
    }
}

public void add(int value)
    throws UnsupportedEncodingException
{
    String s = (new Integer(value)).toString();
    add(s.getBytes("UTF-8"), 0);
}

public void add(byte bytes[], int offset)
{
    if(bytes == null)
    {
        byte empty[] = new byte[0];
        bytes = empty;
    }
    byte combined[];
    // A separator is inserted only between items. Adding an empty first item therefore leaves the
    // list empty. For example, "a" plus "bc" gives a,27,b,c.
    if(list.length > 0)
    {
        combined = new byte[list.length + (bytes.length - offset) + 1];
        System.arraycopy(list, 0, combined, 0, list.length);
        combined[list.length] = 27;
        System.arraycopy(bytes, offset, combined, list.length + 1, bytes.length - offset);
    } else
    {
        combined = new byte[bytes.length - offset];
        System.arraycopy(bytes, offset, combined, 0, bytes.length - offset);
    }
    list = combined;
}

public void addList(String value)
    throws UnsupportedEncodingException
{
    byte bytes[] = value.getBytes("UTF-8");
    addList(bytes, 0);
}

public void addList(UnifaceList sublist)
{
    byte bytes[] = sublist.getBytes();
    addList(bytes, 0);
}

public void addList(byte bytes[], int offset)
{
    byte escaped[] = insertList(bytes, offset);
    byte combined[];
    if(list.length > 0)
    {
        combined = new byte[list.length + escaped.length + 1];
        System.arraycopy(list, 0, combined, 0, list.length);
        combined[list.length] = 27;
        System.arraycopy(escaped, 0, combined, list.length + 1, escaped.length);
        list = combined;
    } else
    {
        list = escaped;
    }
}

public byte[] firstField()
{
    index = 0;
    return nextField();
}

public byte[] nextField()
{
    if(index >= list.length)
    {
        // Returns null once every byte has been read.
        return null;
    } else
    {
        int i;
        // an item separator preceded by a sublist separator belongs to a nested list
        for(i = index; i < list.length && (list[i] != 27 || (i > 0 && list[i - 1] == 21)); i++);
        byte field[] = new byte[i - index];
        System.arraycopy(list, index, field, 0, i - index);
        // Skips the separator. At the end, index stops at the length so atEnd holds.
        index = i < list.length ? i + 1 : list.length;
        return extractList(field, 0, field.length);
    }
}

public byte[] nextField(int count)
{
    // This is a raw read with no separator handling. The count is clipped to the remaining bytes,
    // and a negative count throws.
    int remaining = list.length - index;
    if(count > remaining)
        count = remaining;
    byte field[] = new byte[count];
    System.arraycopy(list, index, field, 0, count);
    index += count;
    return field;
}

// Escapes item separators so the bytes can be stored as a single nested item.
static byte[] insertList(byte bytes[], int offset)
{
    // This can at most double the size, when every byte is a separator.
    byte buffer[] = new byte[bytes.length * 2];
    int count = 0;
    for(int pos = offset; pos < bytes.length; pos++)
        if(bytes[pos] == 27)
        {
            buffer[count++] = 21;
            buffer[count++] = 27;
        } else
        {
            buffer[count++] = bytes[pos];
        }

    byte result[] = new byte[count];
    System.arraycopy(buffer, 0, result, 0, count);
    return result;
}

// Reverses insertList: escaped separators become plain item separators again.
static byte[] extractList(byte bytes[], int offset, int length)
{
    byte buffer[] = new byte[bytes.length];
    int count = 0;
    for(int pos = 0; pos < bytes.length; pos++)
        if(bytes[pos] == 27)
        {
            // A 21 followed by 27 collapses to a single 27, and any bare 27 is dropped. For
            // example, x,21,27,y gives x,27,y.
            if(pos > 0 && bytes[pos - 1] == 21)
                buffer[count - 1] = 27;
        } else
        {
            buffer[count++] = bytes[pos];
        }

    byte result[] = new byte[count];
    System.arraycopy(buffer, 0, result, 0, count);
    return result;
}

/**
 * Set to false by the initializer below, so getBytes adds no trailing separator unless this is
 * requested.
 */
boolean endWithSeparator;

    public void setEndWithSeparator(boolean value) {
	endWithSeparator = value;
    }

{
    endWithSeparator = false;
}
}
