package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Accept;
import com.elnetec.uniface.net.version8.msg.ConnectAsServer;
import com.elnetec.uniface.net.version8.msg.LogOff;
import com.elnetec.uniface.net.version8.msg.NotAccept;
import com.elnetec.uniface.net.version8.msg.Reconnect;
import com.elnetec.uniface.utils.Category;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * Class <code>ServerImpl</code> manages the connection to the Uniface Server 
 * when it is used internal in the Uniface server. 
 *
 */

public class ServerImpl {

	/**
	 * 
	* Logger instance
	 */
	private static Category cat =
		Category.getInstance(ServerImpl.class.getName());

	private Configuration configuration;
	private Connection con;

	public ServerImpl(Configuration config) {
		configuration = config;
	}

	/**
	 * The protocol will require a connection as server to the uniface server.
	 */
	public Connection start()
		throws
			UnknownHostException,
			IOException,
			ConnectException,
			Exception {

		// open the connection
		con =
			new Connection(
				configuration.getLogon(),
				configuration.getProtocol(),
				configuration.getHostname(),
				configuration.getPort());

		// Send a ConnectAsServer message 
		// and handles a response from the server.

		ConnectAsServer connectMessage = new ConnectAsServer(configuration);

		Message response;
		// Holding the connection lock keeps this send and its reply paired against other threads
		// using the same connection.
		synchronized (con) {
			con.send(connectMessage);
			response = con.recv();
		}

		// Any reply but Accept or Reconnect closes the connection before it throws.
		if (response instanceof NotAccept) {
			cat.debug("Failed to open connection");
			con.close(false);
			con = null;
			throw new ConnectException("Bad connection parameters");
		} else if (response instanceof Accept) {
			// The server ID is stored only on Accept; after a Reconnect the configuration keeps
			// its previous value.
			int assignedServerID = ((Accept) response).getAssignedServerID();
			configuration.setServerID(assignedServerID);
			cat.debug("Nonexclusive connection open");
		} else if (response instanceof Reconnect) {
			long err = response.parse();

			if (err != 0L) {
				con.close(false);
				con = null;
				throw new ConnectException("Could not parse Reconnect message");
			}
			int newport = ((Reconnect) response).getPort();
			String newhost = ((Reconnect) response).getHostName();
			con.reconnect(newport, newhost);
		} else {
			con.close(false);
			con = null;
			throw new IOException("FATAL: Received an unknown message from the UNIFACE Server.");
		}

		// no handshake is sent in server mode
		con.setMaxPacketSize((short) 4096);

		con.setTimeout(configuration.getServerTimeout());

		return con;
	}

	/**
	 * Returns the connection to the Uniface server
	 */
	public Connection getConnection() {
		return con;
	}

	/**
	 * The protocol will disconnect from the uniface server.
	 */
	public void stop() throws IOException {

		if (con != null) {
			// Locking keeps the LogOff from interleaving with another thread's exchange. con is
			// not cleared, so a second stop() sends again.
			synchronized (con) {
				LogOff logoff = new LogOff();
				con.send(logoff);
				con.close();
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
