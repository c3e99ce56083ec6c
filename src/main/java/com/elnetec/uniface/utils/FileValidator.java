package com.elnetec.uniface.utils;

import java.io.File;

/**
 * The File Validator yields true when the not empty String does not start with
 * a period and does not contain a solidus or a separator.
 */


public class FileValidator {

	/**
	 * onlyFile yields true when the filename does not start with a period
	 * and does not contain a path separator.
	 *
	 * @param aFilename The file name to be validated.
	 * @return          True when the file name is a plain file name.
	 *
	 */

	public static boolean onlyFile(String aFilename) {
		if( aFilename  == null
		 ||	aFilename.length() == 0
		) {
			return	false;
		}
		if( aFilename.charAt (0) == '.'
		|| 	aFilename.indexOf ('/') >= 0  	// unix path separator
		||  (( File.separatorChar != '/')
			&& aFilename.indexOf( File.separatorChar ) >= 0)
		) {
			return	false;
		}
		return	true;
	}

	/**
	 * onlyDownPath yields true when the search may only be down to the sub-directories of the path.
	 *
	 * @param aDownPath  is the relative down path like foo/bar.
	 * @return           True when the down path may be used.
	 *
	 */

	public static boolean onlyDownPath(String aDownPath) {
		if( aDownPath  == null
		 ||	aDownPath.length() == 0
		) {
			return	false;
		}
		if( aDownPath.indexOf("..") >= 0               // includes up ..
		|| (aDownPath.charAt (0) == '/')               // includes unix absolute
		|| (( File.separatorChar != '/' )                   // in case not unix
			&& aDownPath.charAt(0) == File.separatorChar) // check the OS absolute
		) {
			return	false;
		}
		return	true;
	}
}
