package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.version8.Message;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

/**
 * Base for messages carrying the 32-byte header. If the host lookup fails, hostname and
 * hostAddress become empty strings.
 */
public abstract class Transaction extends Message implements U8
	{
		/**
		 * Shared by all instances and advanced only by the two-argument constructor; otherwise pid
		 * stays 0.
		 */
		private static long instanceNr = 0;
		protected int hops = 0;
		protected long node = 0;
		protected long pid = 0;
		protected long transid = 0;
		protected long qid = 0;
		protected long tid = 0;

		protected long retCode; // exposed through the getters below
		protected long drvError;

		public long getdrvError() {
			return drvError;
		}

		public long getretCode() {
			return retCode;
		}


		public static byte[] MessageBytes;


		protected String hostname;
		private String hostAddress;

		protected String getInetAddress() {
			return hostAddress;
		}

		/**
		 * The header is written in this order: type, avail, operation, hop count, then node, pid,
		 * tid, transid and qid. Reorder it and the MSG_ offsets no longer match.
		 */
		protected void addHeader( byte rec, byte avail, byte oper )
		{
			// 3 bytes for recType/oper/avail
			add(rec);
			add(avail);
			add(oper) ;

			// 1 byte for number of hops
			add( (byte) hops );

			addRawLong(node);

			addRawLong(pid) ;

			addRawLong(tid) ;
			addRawLong(transid) ;
			addRawLong(qid) ;
		}


		protected Transaction() {}


		/**
		* Constructor.
		* @param hostname  The hostname from whence the messages originated (?)
		* @param URDName  The name of the URD we want on said host (?)
		*/
		protected Transaction(String hostname, String URDName) {
			this(hostname);
			// each message is a new instance
			pid = ++instanceNr;
		}


		protected Transaction(String hostname) {
			try {
				InetAddress ia = InetAddress.getByName(hostname);
				// get the hostname on which we're running..
				this.hostname = ia.getHostName();

				// get the hostaddress //
				hostAddress = ia.getHostAddress();

				// get the networkaddress
				byte[] byteAr = ia.getAddress();
				// make integer of it

				for( int i=3; i >= 0; i-- ){
					if (i!=3) { node <<= 8; }

					long l = byteAr[i];
					l = l & 0xFF;
					node |= l;
				}
			}catch ( Exception e ){}
			// Lookup failures are swallowed; null names are replaced here so later string joins
			// never see null.
			if ( this.hostname == null ) {
				this.hostname = "";
				hostAddress = "";
			}
		}


		protected void construct()
		{
		super.construct();
		}

		protected long parse()
		{
			return 0;
		}

		/**
		 * Method parseHeader
		 */
		protected void parseHeader()
		{
			// retCode is read from 24 (A_RETCODE) and drvError from 28 (A_DRVERROR). The offset is
			// then left at 32, where body fields begin.
			setOffset(A_RETCODE);
			retCode = getLong();
			setOffset(A_DRVERROR);
			drvError = getLong();
			setOffset(MSG_HEADERSZ);
		}

		/**
		 * Method addfield
		 * @param idc
		 * @param idt
		 * @param fldptr
		 * @param qty
		 */
		protected void addfield(char idc, char idt, String fldptr, int qty) {
		long value;
		// qty -1 means the string's UTF-8 length, as add writes it. If UTF-8 is unsupported, the
		// field is not written at all.
		if(qty==-1)
			{
			try {
			// note: we have to set the length and write the data in precisely
			// the same charset (same characterencoding and same
			// length, otherwise it won't result in the same bytes length.)
			qty=  fldptr.getBytes("UTF-8").length;
			}
			catch(UnsupportedEncodingException e) { return; }
			}
		/* divide qty by 128 and put the result on the wire ('vlong' in Uniface),
			 * repeat process until the leftover partial result is under 128,
			 * put that value also on the wire.
			 */
			for(value=qty+1;value>0x7F;value>>=7) add((byte)(0x80|(value&0x7f)));
			// The vlong of qty+1 goes out seven bits per byte, low bits first. For example, qty
			// 200 gives 201, written as 0xC9 0x01.
			add((byte)value);
		/* idt is an int.
			 * put the idt in value and shift it 4 positions to the left (which is a multi-plication with 16)
			 * idc itself is used as an int (and thus every number is used, but with a maximum of 15 (0xF) )
			 */
			for(value=(idt<<4)|(idc&0x0f);value>0x7F;value>>=7) add((byte)(0x80|(value&0x7F)));
			// Only the low four bits of idc survive, so field ids above 15 collide.
			add((byte)(value));
			if(fldptr!=null && fldptr.length()>0)
			{
			add(fldptr);
			}
			}
	}
