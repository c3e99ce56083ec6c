package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Accept;
import com.elnetec.uniface.net.version8.msg.Connect;
import com.elnetec.uniface.net.version8.msg.Handshake;
import com.elnetec.uniface.net.version8.msg.LogOff;
import com.elnetec.uniface.net.version8.msg.NotAccept;
import com.elnetec.uniface.net.version8.msg.Reconnect;
import com.elnetec.uniface.utils.Category;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * Class <code>Server</code> manages the connection to the Uniface Server.
 *
 */

public class Server {

	/**
	 * 
	* Logger instance
	 */
	private static Category cat = Category.getInstance(Server.class.getName());

	private Configuration configuration;
	private Connection con;

	public Server(Configuration config) {
		this.configuration = config;
	}

	/**
	 * The protocol will require a connection and a handshake to the uniface server.
	 */
	public Connection start() throws UnknownHostException, ConnectException, IOException {
		// open the connection

		this.con =
			new Connection(
				this.configuration.getLogon(),
				this.configuration.getProtocol(),
				this.configuration.getHostname(),
				this.configuration.getPort());

		// Send a Connect message 
		// and handles a response from the server.

		Connect connectMessage = new Connect(configuration);

		Message response;
		// Holding the connection lock keeps this send and its reply paired against other threads
		// using the same connection.
		synchronized (this.con) {
			this.con.send(connectMessage);
			response = this.con.recv();
		}

		// Accept, NotAccept and Reconnect are the only replies accepted here; any other reply, or
		// NotAccept, ends start() with an exception.
		if (response instanceof NotAccept) {
			cat.debug("Failed to open connection");
			throw new ConnectException("Bad connection parameters");
		} else if (response instanceof Accept) {
			cat.debug("Nonexclusive connection open");
		} else if (response instanceof Reconnect) {
			long err = 0L;

			if (err != 0L)
				throw new ConnectException("Could not parse Reconnect message");
			int newport = ((Reconnect) response).getPort();
			String newhost = ((Reconnect) response).getHostName();
			// The handshake below then goes over the reconnected connection.
			this.con.reconnect(newport, newhost);
		} else {
			throw new IOException("FATAL: Received an unknown message from the UNIFACE Server.");
		}

		// Send a Handshake message and handle the response from the server.

		this.configuration.setMaxPacketSize((short) this.con.getMaxPacketSize());
		Handshake handshakeMessage = new Handshake(configuration);

		synchronized (this.con) {
			this.con.send(handshakeMessage);
			response = this.con.recv();
		}

		if (response instanceof Handshake) {
			long err = 0L;

			if (err != 0L)
				throw new ConnectException("Could not parse Handshake message");
		} else {
			// Clearing con here means a later stop() sends no LogOff.
			this.con.close();
			this.con = null;
			throw new IOException("Received an unknown message from the UNIFACE Server.");
		}

		// Configure the connection.
		//
		this.con.setTimeout(this.configuration.getServerTimeout());

		cat.debug("Old MaxPacketSize " + this.con.getMaxPacketSize());
		// The server's maxdatalen from the handshake reply becomes the packet size for all further
		// traffic.
		this.con.setMaxPacketSize(((Handshake) response).getMaxdatalen());
		cat.debug("New MaxPacketSize " + this.con.getMaxPacketSize());

		return this.con;
	}

	/**
	 * Returns the connection to the Uniface server
	 */
	public Connection getConnection() {
		return this.con;
	}

	/**
	 * The protocol will disconnect from the uniface server.
	 */
	public void stop() throws IOException {

		if (this.con != null) {
			// Locking keeps the LogOff from interleaving with another thread's exchange.
			synchronized (this.con) {
				LogOff logoff = new LogOff();
				this.con.send(logoff);
				this.con.close();
			}
		}
	}

	/**
	* Just a trick to support class.forName backwards compatable with jdk1.1.
	*/
	static Class classForName(String str) {
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
