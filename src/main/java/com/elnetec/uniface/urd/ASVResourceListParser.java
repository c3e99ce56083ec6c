/*
 * Reads a byte list as repeating groups of five fields: name, decimal length, MIME type, content
 * and one trailing field. Each complete group is registered with the ResourceTracker, using the
 * directory last set and the timeout given at construction. Parsing stops silently at the first
 * group that lacks a field, and resources already registered stay registered.
 */
package com.elnetec.uniface.urd;

import com.elnetec.uniface.utils.ResourceTracker;
import com.elnetec.uniface.utils.UnifaceList;

import java.io.UnsupportedEncodingException;

class ASVResourceListParser
{
    /**
     * Starts as an empty string, so resources parsed before setResourceDir is called are
     * registered with an empty directory.
     */
    private String dir = "";

    private int timeOut;

    private ResourceTracker resource = null;

    public ASVResourceListParser(ResourceTracker _resource, int _timeOut)
    {
        resource = _resource;
        timeOut = _timeOut;
    }

    /**
     * @param _dir the resource directory
     */
    public void setResourceDir(String _dir)
    {
        dir = _dir;
    }

    /**
     * A length field that is not a decimal number makes Integer.parseInt throw
     * NumberFormatException, which is not caught here and reaches the caller after any earlier
     * groups were already added.
     */
    void parse(byte[] b)
    {
        int content_length = 0;
        String name = null;
        String length = null;
        byte[] mime_type = null;

        try
        {
            UnifaceList list = new UnifaceList(b);

            while (!list.atEnd())
            {
                byte[] temp;
                byte[] content_bytes;
                temp = list.nextField();
                if (temp == null)
                {
                    if ((4 & URDDebug.debug) != 0)
                        System.out
                                .println("DBG_RESOURCE: improper resource list, no name.");
                    return;
                }
                // The name and length fields are decoded as ASCII, but the MIME type and content
                // are passed on as raw bytes.
                name = new String(temp, "ASCII");

                temp = list.nextField();
                if (temp == null)
                {
                    if ((4 & URDDebug.debug) != 0)
                        System.out
                                .println("DBG_RESOURCE: improper resource list, no length.");
                    return;
                }
                length = new String(temp, "ASCII");
                // For a length field of "12", content_length is 12, and that value is handed to
                // nextField so the content field is read with that size.
                content_length = Integer.parseInt(length);

                temp = list.nextField();
                if (temp == null)
                {
                    if ((4 & URDDebug.debug) != 0)
                        System.out
                                .println("DBG_RESOURCE: improper resource list, no MIME-type.");
                    return;
                }
                mime_type = temp;

                content_bytes = list.nextField(content_length);
                if (content_bytes == null)
                {
                    if ((4 & URDDebug.debug) != 0)
                        System.out
                                .println("DBG_RESOURCE: improper resource list, no content.");
                    return;
                }

                list.nextField(); //skip the trailing field

                // Every group in one call gets the same dir and timeOut.
                resource.addResource(name, mime_type, content_bytes, dir,
                        timeOut);
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            // ignore
        }

    }
}
