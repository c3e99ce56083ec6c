package com.elnetec.uniface.utils;

import java.io.ByteArrayOutputStream;

/**
 * Class has the information to set an HttpCookie for the
 * HTTP header. Objects of this class are created from a list of Cookie
 * Properties (UNIFACE). The servlet will process them and send them as 
 * HttpCookies to the client.  
 * 
 */
public class CookieData {
/*-----------------------------------------------------------------------
 * The following are the Cookie attributes:
 * 
 * name     The name of a cookie. Cannot be changed after creation. 
 * 			(value must exist)
 * value    The value of the cookie. (empty string when undefined) 
 * comment  A comment describing the purpose of a cookie.
 * domain   Restricts the cookie to domain attribute. 
 * path     Restricts the cookie to pathname attribute.
 * expires  Seconds to expire a cookie, -1 indicates end of session.
 * version  Cookie Version number
 * secure   A secure cookie works only over https 
 * httponly Cookie will not be accessible to a script
 * -----------------------------------------------------------------------  
*/
	public String name	 = null;
	public String comment = null; 
	public String domain = null; 
	public String path 	 = null; 
	public String value  = ""; 
	public int expires	 = -1; 
	public int version 	 = 0; 
	public int encodingVersion = 0;
	public boolean httpOnly = true;   
	public boolean secure = false;
	
	// special characters that are not allowed in a token as defined in RFC2068
	private static final
	String tokenSpecialsRFC2068 = "()<>@,;:\\\"[]?{} \t";
	
	// hex Chars
	private static final 
	char[] hexChars = {'0','1','2','3','4','5','6','7', '8',
	                    '9','A','B','C','D','E','F'};	
	
	/**
	 * constructor - sets the cookie name and the value
	 * 
	 * @param name of the cookie
	 * @param value of the cookie
	 */
	public CookieData(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Populates the data from a list of properties coming
	 * from UNIFACE
	 * 
	 * <name> [ = <value> ] ( <commentChr> <comment> ) ( <domainChr> <domain> ) 
	 *        ( <ageChr> <expires> ) ( <pathChr> <path> )  
	 *        [ <secureChr> ]  [ <httpOnlyChr> ]
	 * 
	 * @param name of the cookie
	 * @param propertyList from Uniface
	 * @param secureCookie default setting of the secure attribute
	 */
	public CookieData(String name, UnifaceList propertyList, boolean secureCookie) {
		this.name = name;
		this.secure = secureCookie;
		byte[] field;
		byte[] valueBytes;
		boolean hasValueProp = false;
		
		for ( field = propertyList.firstField(); 
			  field != null; 
			  field = propertyList.nextField() ) {
			
			String propValue = null;
			valueBytes = field;
			// for uniface properties, extract name and value 
			String prop = null;
			prop = UnifaceList.getIdName(field);
			if( prop != null ) {
				valueBytes = UnifaceList.getValue(field);
			}
			if( valueBytes != null ) {
				propValue = StringConverter.toStringInUTF8(valueBytes);
			}
			
			// append nameless properties to the value 
			if( prop == null && !hasValueProp &&
				(propValue != null && propValue.length() > 0 )) {
				if( this.value != null && this.value.length() > 0 ) {
					this.value += (char)27;
				}
				else
					this.value = "";
				this.value += propValue;
			}
			
			// If we have both name and value, extract the information
			if( !(prop == null || propValue == null) ) {
				if( prop.equalsIgnoreCase("comment")) {
					this.comment = propValue;
				}
				else if( prop.equalsIgnoreCase("domain")) {
					this.domain = propValue;
				}
				else if( prop.equalsIgnoreCase("path")) {
					this.path = propValue;
				}
				else if( prop.equalsIgnoreCase("expires")) {
					try {
						this.expires = Integer.parseInt(propValue);
					} catch (Throwable t) {
					}
				}
				else if( prop.equalsIgnoreCase("secure")) {
					if( secureCookie ) {
						// Unset only when explicitly false
						if( propValue.length() == 1 &&
							propValue.charAt(0) == 'F')
							this.secure = false;
					}
					else {
						// Set only when explicitly true
						if (propValue.length() == 1 &&
							propValue.charAt(0)  == 'T')
							this.secure = true;
					}
				}
				else if( prop.equalsIgnoreCase("httponly")) {
					// default value for httpOnly is true
					if (propValue.length() == 1 &&
						propValue.charAt(0) == 'F')
							this.httpOnly = false;
				}
				else if( prop.equalsIgnoreCase("version")) {
					try {
						this.version = Integer.parseInt(propValue);
					} catch (Throwable t) {
					}
				}
				else if( prop.equalsIgnoreCase("encodingversion")) {
					try {
						this.encodingVersion = Integer.parseInt(propValue);
					} catch (Throwable t) {
					}
				}
				else if( prop.equalsIgnoreCase("value")) {
					this.value = propValue;
					hasValueProp = true;
				}
				// Add to value
				else if (!hasValueProp) {
					if( this.value != null && this.value.length() > 0 ) {
						this.value	+= (char)27;
					}
					else
						this.value  = "";				
					this.value	+= prop + "=" + propValue;
				}
			} // ( ) Name and Value Control
		}
		
		// check extracted data for sanity 
		if( encodingVersion < 0 || encodingVersion > 2 )
			encodingVersion = 0;

		if( version < 0 ) 
			version = 0; 
		else if( version > 1 )
			version = 1; 
		
		if( this.value.length() > 0 ) {
			encodeValue();
		}	
	}

	   /**
     * private method - check whether the character can
     * be represented in a cookie string.  
     * 
     * @param aChar character to check
     * @return true if character is Ok
     */

    private boolean  isValidCookieCharacter(char aChar) {
		boolean validChar = true;
		 
		// always escape controls
		if ( aChar < 0x20 || aChar >= 0x7F ) {
			validChar = false;
		}
		// escape ';' and '"' inorder to distinguish them from separators and delimiters
		else if ( aChar == ';' || aChar == '\"' ){
			validChar = false;
		}
		// in the case of version 0 allow only token characters
		else if ( version  == 0 ) {
			if ( tokenSpecialsRFC2068.indexOf ( (int) aChar ) >= 0) validChar = false;
		}
		return validChar ; 
	} 	

    /**
     * private method to decode the escaped cookie values
     * take bytes of values and decode them one by one
     * and return the decoded value
     * 
     * @param array
     * @param start
     * @param length
     * @return
     */
    private static byte[]  cookieURLDecode (byte[] array, int start, int length) {
		   // Create an output stream to write the result into.
		   ByteArrayOutputStream baos =
		       new ByteArrayOutputStream(length);

		   // Loop through bytes decoding them into the output stream.
		   for (int i = 0; i < length; i++) {
		 	  // assume unescaped char
		      byte aByte = array[i+start];
		      if ( aByte  == '&'  ) 
		    	  aByte = 0x1B;
		   	  else if ( aByte == '%' ) {
		   		  try {
		  			    // The next two characters are the hex encoded value
		  		 	    String hexNumber = new String(array, i+start+1, 2, "US-ASCII" );
		  		 	    aByte = (byte) Integer.parseInt( hexNumber, 16 );
		  		 	    i +=2;
		  		 	} catch (Exception ex) {
		  		 		// Drop a % character that is not followed by a hex number.
		  		 		continue;
		  			}
		 	  }
		      baos.write(aByte);
		   }
		   return baos.toByteArray();
	}

    /**
     * private method to encode the cookie values
     * take bytes of values and encode them one by one
     * and return the encoded values
     * 
     * @param array
     * @param start
     * @param length
     * @return
     */
    private byte[]  cookieURLEncode (byte[] array, int start, int length) {
    	   // Create an output stream to return encoded bytes in.
		   ByteArrayOutputStream baos = 
		          new ByteArrayOutputStream(length);
			   // Loop through bytes encoding them into the output stream.
		   for (int i = 0; i < length; i++) {
			  // assume unescaped char
		      byte aByte  = array[i+start];
		      char aChar  = (char) aByte;
		      boolean useEncoding = false;
		      // the value separator is written as '&'
		      if( aByte == 0x1B ) {
		    	  aByte = '&';
		      }
		      // always escape remaining '%' and '&' 
		      else if (( aChar == '&' ) || ( aChar == '%' ) ){
		    	   useEncoding = true;
		      }
		      else {
		    	  // find out if character needs encoding
		    	  useEncoding = !isValidCookieCharacter(aChar);
		      }
		      if (useEncoding) {
		         baos.write('%');
		    	 baos.write( (byte) hexChars[ (aByte >> 4) & 0xf ]);
		         baos.write( (byte) hexChars[aByte & 0xf]);;
		      }
		      else {
		    	  baos.write(aByte);
		      }
		    }
		   return baos.toByteArray();
	}
	
    /** 
     * get Bytes of a value based on URLEncoding version specifier
     * and do the necessary Decoding 
     * 
     * @return Bytes of the value
     */
    public byte[] getValueBytes() {
 	   	byte[] valueBytes; 

 	   	// check encoding version ( URL or Base64 )     	   
		if ( this.value.startsWith( "ENC#1:" ))  {
			encodingVersion = 1;
	   		valueBytes = StringConverter.toBytesInASCII( this.value );
 	   		// parse string   	
 	   		valueBytes = cookieURLDecode ( valueBytes, 6, (valueBytes.length -6) );
 	   	}
	   	else if ( this.value.startsWith( "ENC#2:" )) {
	   		encodingVersion = 2;
	   		valueBytes = StringConverter.toBytesInASCII( this.value );
	   		valueBytes = Base64.decode(valueBytes, 6, (valueBytes.length -6));
	   	}
	   	else if ( this.value.startsWith( "UTF8:" )) {
	   		encodingVersion = 2;
	   		valueBytes = StringConverter.toBytesInASCII( this.value );
	   		valueBytes = Base64.decode(valueBytes, 5, (valueBytes.length -5));
	   	}
	   	else {
	   		valueBytes = StringConverter.toBytesInASCII( this.value );
	   	}
	   	// done.
	   	return valueBytes;
	}
    
     /** 
      * encode the contents of the value, after determining if there are any characters 
      * that need to be encoded. Using the Encoding Version setting use URL or Base64
      * 
      */ 
    private void encodeValue() {	
		    boolean useEncoding = false;
		    int length = this.value.length();
		   
		    // Check for unescaped characters in the string
		    for (int i=0; i < length; i++) {
		        // find character needs encoding
		        useEncoding = !isValidCookieCharacter ( this.value.charAt(i) );
		        // no need to look any further
		        if( useEncoding )
		        	break;
		    }
		    // encoding makes the value longer, so keep the original
		    // value if all characters are valid 
		    if (useEncoding) {
		    	byte[] valueBytes = StringConverter.toBytesInUTF8( this.value );
		    	if( encodingVersion == 1 ) {
		    		this.value = "ENC#1:" 
		                + StringConverter.toStringInASCII( 
		                        cookieURLEncode( valueBytes, 0, valueBytes.length ));
		    	}
		    	else {
		    		this.value = "ENC#2:" + Base64.encodeBytes(valueBytes,0,valueBytes.length, false);
		    	}		    	
		    }
	  }
}
