package com.elnetec.uniface.utils;

/**
 * Simple Holder class for MIME data
 */

public class MIME {
	
	public byte[] mimetype = null;
	public byte[] data = null;	
	
	
	public MIME() {
		
	}
}
