package com.elnetec.uniface.utils;

/**
 * Simple Holder class for the multiparts of MIME data.  Used to support
 * MIME type file uploads
 */

public class MultiPart {
	
	public byte[] filename = null;
	public byte[] fieldname = null;
	public byte[] mimetype = null;				
	public int length = 0;
	public byte[] data = null;
	public boolean isfile = false;
	
	public MultiPart() {
	}
}
