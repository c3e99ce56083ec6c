package com.elnetec.uniface.net.version8.msg;

/**
 * Protocol constants. Transaction implements this interface so its subclasses use the constants
 * unqualified.
 */
public interface U8 {

	/**
	 * constant used in separating items of information, for example: USER_GROUP
	 */
	static final byte CHAR_UNISEPAR  = (byte) 27;

	/**
	 * default Uniface version to be used in the authentication
	 */
	static final String DEF_UNIFACE_VERSION = "8.1";
	/**
	 * default application(sub) to be used
	 */
	static final String DEF_APPNAME = "V8URD";

	/**
	* separator character '~'
	*/
	static final short U_SEPARATOR	=	126;

	/**---------------------------------------------------
	* U8 MESSAGE CONSTANTS
	* -------------------------------------------------*/


	// POSTION DEFINITIONS.
	//

	static final byte POLYVERSION = (byte) 8;



	/* DEFINITION MESSAGE POSITIONS
	*/
	static final byte MSG_TYPE      = (byte) 0;
	/**
	 * Byte offsets in the header. NODE, PROCESS, THREAD, TRANS and QID take four bytes each, for
	 * example MSG_NODE covers bytes 4 to 7, so the common part ends at 24.
	 */
	static final byte MSG_AVAIL     = (byte) 1;
	static final byte MSG_OPERATION = (byte) 2;
	static final byte MSG_HOP       = (byte) 3;
	static final byte MSG_NODE      = (byte) 4;   /*  unsigned long used */
	static final byte MSG_PROCESS   = (byte) 8;   /*  unsigned long used */
	static final byte MSG_THREAD    = (byte) 12;  /*  unsigned long used */
	static final byte MSG_TRANS     = (byte) 16;
	static final byte MSG_QID       = (byte) 20;
	/**
	 * Body fields start here. parseHeader moves to this offset after reading the two reply values.
	 */
	static final byte MSG_HEADERSZ  = (byte) 32;  /* general header size */

	/* MESSAGE SPECIFIC SECTION
	*/

	static final byte Q_INST  = (byte) (MSG_HEADERSZ - 8);
	/**
	 * Request slots reuse the last eight header bytes in two-byte steps: 24, 26, 28 and 30.
	 */
	static final byte Q_MODE  = (byte) (MSG_HEADERSZ - 6);
	static final byte Q_PRINT = (byte) (MSG_HEADERSZ - 4);
	static final byte Q_IGNERROR = (byte) (MSG_HEADERSZ - 2);/* Ignore database errors from
									INSERT, UPDATE, DELETE also. */
	static final byte Q_MNEM    = MSG_HEADERSZ;           /* MNEMONIC CODE */
	/**
	 * These names all share offset 32, each for the body of a different operation.
	 */
	static final byte Q_TABNAME = MSG_HEADERSZ;           /* table name */
	static final byte Q_SQLPATH = MSG_HEADERSZ;           /* SQL STATEMENT FOR INFOPATH */
	static final byte Q_FLAT    = MSG_HEADERSZ;           /* INSTANCE Q */
	static final byte Q_LOGON   = MSG_HEADERSZ;           /* LOGON DATA */
	static final byte Q_GHIT    = MSG_HEADERSZ;           /* Q FOR HITLIST POPULATION w/p broadcast */

	// in case of handshaking
	static final byte Q_HHVERSION = (byte) (MSG_HEADERSZ - 8);
	/**
	 * Q_HHPACKET is 26, the offset Handshake.parse reads maxdatalen from.
	 */
	static final byte Q_HHPACKET  = (byte) (MSG_HEADERSZ - 6);
	static final byte Q_HHDATA    = (byte) (MSG_HEADERSZ - 4);

	/* AS MESSAGE SPECIFIC SECTION
	*/

	static final byte A_RETCODE  = (byte) (MSG_HEADERSZ - 8);
	/**
	 * parseHeader reads retCode at 24 and drvError at 28. A_MSGNUM and A_SVFILEID name the same
	 * four bytes as A_DRVERROR.
	 */
	static final byte A_DRVERROR = (byte) (MSG_HEADERSZ - 4);
	static final byte A_MSGNUM   = (byte) (MSG_HEADERSZ - 4);
	static final byte A_SVFILEID = (byte) (MSG_HEADERSZ - 4);

	/**
	 * All reply bodies start at 32, one name per kind of reply.
	 */
	static final byte A_HITDATA  = MSG_HEADERSZ;  /* result set of a findselect/iselect */
	static final byte A_LOGDATA  = MSG_HEADERSZ;  /* logical name <-> physical name mapping */
	static final byte A_MSGDATA  = MSG_HEADERSZ;  /* Unifaceo DBMS error message  */
	static final byte A_APPSQL   = MSG_HEADERSZ;  /* SQL STATEMENT FOR INFOPATH */
	static final byte A_DGDATA   = MSG_HEADERSZ;  /* all SQL-handles Unsigned Long */

	/* PARTIAL LISTING OF OPERATIONS
	*/

	/* LIST LENGTH RELATED DATA GRANULATOR OPERATIONS */
	static final char USVIGN       = 'I';

	/*
	*------------------------ PICK/pDEX DEFINITIONS ---------------------------
	*/

	/*  pDEX FIELD_IDS AS USED BY SQLPATH,TABNAME,FLAT
	*/
	static final byte FID_DB             = (byte) 0;       /*  records: name=database	*/
	/**
	 * Field ids must stay within 0 to 15. addfield and addlongfield keep only four bits for the
	 * id, and Acknowledge reads it back from those bits.
	 */
	static final byte FID_META           = (byte) 1;       /*  records: FILTER-CALL */
	static final byte FID_WHERE          = (byte) 2;       /*  records: name= basetable (FLT,TAB) */
	static final byte FID_IFLIST         = (byte) 3;       /*  records: name=initial list (SQLPATH) */
	static final byte FID_ORDER          = (byte) 4;       /*  records: order name=#ORDERF */
	static final byte FID_INDEX          = (byte) 5;       /*  size (integer)value */
	static final byte FID_SUM            = (byte) 6;       /*  records: where name=#SQL_FILTER */
	static final byte FID_WHCLAUSE       = (byte) 7;       /* where clause as sql fra */
	static final byte FID_OPTIONS        = (byte) 8;       /*  what fields do i need to use for my dgpxrtas options array */
	static final byte FID_POLY           = (byte) 9;       /*  polyversion */

	/*  GENERAL MESSAGE FIELD_IDS
	*/
	static final byte TRX_UCTRLMOD           = (byte) 1;       /* .and userControl data */
	static final byte TRX_LOGON              = (byte) 2;       /* Introductory field to a logon
					       sequence of records: name=password,
					       value=sub(catalog_name) */
	static final byte TRX_ROUTE              = (byte) 3; /* rouxte to AS-string */
	static final byte TRX_DESTINATION        = (byte) 4;       /* .HWIUDX6, ie. calling URD ID'. */
	static final byte TRX_DESCRIPTOR         = (byte) 5;       /* RTEITEM.wanted URD RTEITM */
	/**
	 * As a type with id FID_POLY (9), TRX_PATH gives (6<<4)|9 = 105, under 128, so its header takes
	 * one byte.
	 */
	static final byte TRX_PATH               = (byte) 6;       /*  RTEITEM. Path == hostname or rtTIEM */
	static final byte TRX_SVTABID            = (byte) 7;       /*  SV_TAB_ID */
	static final byte TRX_ASSIGN             = (byte) 8;       /*  OUT- around data */
								/*  !allows intermediate assignments */
	static final byte FID_PARAM              = (byte) 11;      /*  contains service parameter */

	/**
	 * These values repeat 1 to 8 from the group above, so a number alone does not say which name
	 * applies.
	 */
	static final byte TRX_EXTRA             = (byte) 1;        /*  RT_HANDLE V(3) */
	static final byte TRX_SQL               = (byte) 2;        /*  used for trx_sql query from Find */
	static final byte TRX_COMMIT            = (byte) 3;        /*  Perform an APPCOMM */
	static final byte TRX_ROLLBACK          = (byte) 4;        /*  Perform an APPROLL,Iselect */
	static final byte TRX_LOGOFFNET         = (byte) 5;        /*  Close all database sessions, server shutdown sequence */
	static final byte TRX_KILLNET           = (byte) 6;        /*  Kill all database sessions, server shutdown sequence */
	static final byte TRX_INSTANCE          = (byte) 7;        /*  for calls of Fetch_Hit etc., object handeling */
	static final byte TRX_PROP              = (byte) 8;        /*  property fetchin/stuffin data */
	static final byte TRX_FILE              = (byte) 9;        /*  FILE-Io handle by 'getsize', 'find'  */
	static final byte TRX_EXTRAFILE         = (byte) 10;       /*  browse file handle */
	static final byte TRX_PROF              = (byte) 11;       /*  profile info data descriptor */
	static final byte TRX_MAXSIZE           = (byte) 12;       /*  MAXIMUM_FileIO transfer size */
	static final byte TRX_SEEKSIZE          = (byte) 13;       /*  SEEK data codec */
	static final byte TRX_WRITE             = (byte) 14;       /*  write file content to a File (from inside of FRAmework) */
	static final byte TRX_COPY              = (byte) 15;       /*  copy data to isql parameter list */
	static final byte TRX_STRINGA           = (byte) 16;       /*  for the usage(<?>) function */
	static final byte TRX_STRINGB           = (byte) 17;       /*  for the usage(<?>) function */
	static final byte TRX_STRINGC           = (byte) 18;       /*  for the usage(<?>) function */
	static final byte TRX_ADDSQL            = (byte) 19;       /*  ADDITIONAL SQL CLAUSE 'FOR HIT-TRANSACTION AS */
	static final byte TRX_FLAT              = (byte) 20;       /*  FOR FLAT H-TEXT AS */
	static final byte TRX_DBRESULT          = (byte) 21;       /*  for populating the IFIELD in case of META POPULATION AS */
	static final byte TRX_LISTCTRL          = (byte) 22;       /*  position definitions IS USED FOR FIRST,PREVIOUS etc. */
	/**
	 * Activate sends its parameter block with this type and FID_PARAM (11) as id. (23<<4)|11 = 379
	 * is written as the vlong bytes 0xFB 0x02.
	 */
	static final byte TRX_ACTPARAMS         = (byte) 23;       /* parameter stuffing at activation time */

	/* special characters in URR-string
	*/

	static final byte URR_ESCAPE     =  (byte) 21;
	/**
	 * Same value as CHAR_UNISEPAR.
	 */
	static final byte URR_SEPARATOR  =  (byte) 27;

	/* special component name for compatibility reasons
	*/

	static final String CF_SYSLIB = "SYSTEM_LIBRARY";
}
