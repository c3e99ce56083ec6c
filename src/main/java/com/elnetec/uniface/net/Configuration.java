package com.elnetec.uniface.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Basic configuration object associated with every connection.
 */
public class Configuration {
    /** The name of the configuration. */
    protected String name;
    /** The hostname of the local host. */
    protected String localHostname;

    /**
     * Returns the name of this configuration.
     * @return
     * The name of this configuration.
     */
    public String getName() {
        return name;
    }
    /**
     * Set the name of this configuration.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the hostname of the local host.
     *
     * @return
     * The hostname of the local host.
     */
    public String getLocalHostname() {
        return localHostname;
    }

    /**
     * This counter is shared by every Configuration and counts successful constructions.
     * getInstanceNumber therefore returns the global count, not a per-object value.
     */
    protected static int instanceNumber = 0;
    /**
     * Returns the number of instances.
     *
     * @return
     * The number of instances.
     */
    public int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * Internal counter for dynamically generating component instance names.
     */
    protected static int componentInstanceNumber = 0;

    /**
     * Generates a new instance name.
     * @return The new instance name.
     */
    public String getNewInstanceName() {
        // The counter is static and shared across configurations, so it is guarded by the class
        // lock. The first call in the process returns "JNETS1", the next "JNETS2", and so on.
        String prefix = "JNETS";
        synchronized (Configuration.class) {
            ++componentInstanceNumber;
            return prefix + Integer.toString(componentInstanceNumber);
        }
    }

    protected int serverID;
    public int getServerID() {
        return serverID;
    }
    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    protected int pid;
    public int getPID() {
        return pid;
    }
    public void setPID(int pid) {
        this.pid = pid;
    }

    protected String hostname;
    public String getHostname() {
        return hostname;
    }
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    protected String IPAddress;
    public String getIPAddress() {
        return IPAddress;
    }

    protected long node;
    public long getNode() {
        return node;
    }

    protected int port;
    public int getPort() {
        return port;
    }
    public void setPort (int port) {
        this.port = port;
    }

    protected String username;
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    protected String password;
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    protected String ust;
    public String getUST() {
        return ust;
    }
    public void setUST(String ust) {
        this.ust = ust;
    }

    protected boolean isExclusiveConnection = false;
    public boolean getIsExclusiveConnection() {
        return isExclusiveConnection;
    }
    public void setIsExclusiveConnection (boolean isExclusiveConnection) {
        this.isExclusiveConnection = isExclusiveConnection;
    }

    protected int serverTimeout;
    public int getServerTimeout() {
        return serverTimeout;
    }
    public void setServerTimeout (int serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    protected String protocol = "TCP";
    /**
     * @return Returns the protocol.
     */
    public String getProtocol() {
        return protocol;
    }
    /**
     * @param protocol The protocol to set.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    protected int protocolVersion = 1;
    /**
     * @return Returns the protocolVersion.
     */
    public int getProtocolVersion() {
        return protocolVersion;
    }
    /**
     * @param protocolVersion The protocolVersion to set.
     */
    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    protected short unifaceVersion = 8;
    /**
     * @return Returns the unifaceVersion.
     */
    public short getUnifaceVersion() {
        return unifaceVersion;
    }
    /**
     * @param unifaceVersion The unifaceVersion to set.
     */
    public void setUnifaceVersion(short unifaceVersion) {
        this.unifaceVersion = unifaceVersion;
    }
    protected String unifaceVersion4HH = "8.1";
    /**
     * Returns the unifaceVersion.
     * @return the unifaceVersion.
     */
    public String getUnifaceVersion4HH() {
        return unifaceVersion4HH;
    }

    protected short maxPacketSize;
    public short getMaxPacketSize() {
        return maxPacketSize;
    }
    public void setMaxPacketSize(short maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }


    /** The original login information of the user */
    protected String logon;
    /**
     * @return Returns the logon.
     */
    public String getLogon() {
        return logon;
    }
    /**
     * @param logon The logon to set.
     */
    public void setLogon(String logon) {
        this.logon = logon;
    }

    /**
     * the Route string that can be passed to DesignServer
     */
    protected String route;
    /**
     * @return Returns the route string.
     */
    public String getRoute() {
        return route;
    }



    /**
     * Constructor.
     */
    public Configuration(String name) {
        // This constructor does no path parsing, so hostname, IPAddress, node and route stay
        // unset.
        this.name = name;
        unifaceVersion = 8;
        port = 13000;
        instanceNumber++;
    }

    public Configuration(String name, int version, String logon) throws IOException {
        this.name = name;
        unifaceVersion = (short) version;
        // Only versions 7 and 8 get a default port. Any other version leaves port at 0 unless the
        // path supplies one.
        switch (version) {
        case 7:
            port = 12000;
            break;
        case 8:
            port = 13000;
            break;
        default:
            break;
        }
        // This must run before the lookup below, because it sets hostname. A port given in the
        // path overrides the default chosen above.
        parseLoginInfo(logon);

        // Calculate unique node number
        node = 0;
        // A host that cannot be resolved throws UnknownHostException, which is an IOException, so
        // construction fails.
        InetAddress inetAddress = InetAddress.getByName(hostname);
        IPAddress = inetAddress.getHostAddress();
        byte[] address = inetAddress.getAddress();
        for (int i = 3; i >= 0 ; i--) {
            node = node << 8;
            long portion = (long)address[i] & 255L;
            node += portion;
        }

        try {
            // If the local name cannot be resolved, an empty string is stored instead of failing.
            localHostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ue) {
            localHostname = "";
        }
        // This is reached only if parsing and the lookup succeed, so a failed construction is not
        // counted.
        instanceNumber++;
    }

    /**
     * Writes anInt as eight uppercase hex digits into bytes, starting at offset.
     */
    private void addHexInt(byte[] bytes, int offset, int anInt) {
        byte[] digits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        bytes[offset++] = digits[(anInt >> 28) & 0x0f];
        bytes[offset++] = digits[(anInt >> 24) & 0x0f];
        bytes[offset++] = digits[(anInt >> 20) & 0x0f];
        bytes[offset++] = digits[(anInt >> 16) & 0x0f];
        bytes[offset++] = digits[(anInt >> 12) & 0x0f];
        bytes[offset++] = digits[(anInt >> 8) & 0x0f];
        bytes[offset++] = digits[(anInt >> 4) & 0x0f];
        bytes[offset++] = digits[(anInt) & 0x0f];
    }

    private void parseLoginInfo(String logon) throws IOException {
        if(logon == null || logon.length() == 0) {
            throw new IOException("No login information specified in the path.");
        }
        // logon is stored before validation, so it stays set even when a later check throws.
        this.logon = logon;

        // With returnDelims set to true, every "|" comes back as its own token. Each field below
        // is therefore read as a separator followed by a value. An empty field makes the value
        // read return "|" itself.
        StringTokenizer tokenizer = new StringTokenizer(this.logon, "|", true);
        String token;

        try {
            //Get protocol - if not defined default or defined in path is used
            token = tokenizer.nextToken();

            if(token.equals("|")) {
                throw new IOException("No host specified in the path.");
            }

            int pos0, pos1;
            pos1 = token.indexOf(':');
            // The ':' is searched only in the first field. Without it, the current protocol is
            // prefixed to logon so that route always carries a protocol.
            if (pos1 == -1) {
                // No protocol specified
                this.logon = protocol + ":" + this.logon;
            } else if (pos1 == 0) {
                throw new IOException("No protocol specified in the path.");
            } else {
                protocol = token.substring(0, pos1);
            }

            // When there is no colon, pos0 is -1, so the host starts at index 0 of the field.
            pos0 = pos1;
            pos1 = token.indexOf('+');
            // A '+' at index 0 is not treated as a port separator.
            if(pos1 > 0) {
                hostname = token.substring(pos0 + 1, pos1);
            } else {
                hostname = token.substring(pos0 + 1);
            }
            if(hostname.length() == 0) {
                throw new IOException("No host specified in the path.");
            }
            if(pos1 > 0) {
                try {
                    token = token.substring(pos1 + 1);
                    if(token == null || token.length() == 0) {
                        throw new IOException("No port number specified in the path.");
                    }
                    port = Integer.parseInt(token);
                } catch (NumberFormatException Exc) {
                    throw new IOException("Invalid port number specified in the path.");
                }
            }

            // username
            token = tokenizer.nextToken();
            // The first call above consumes the "|" that ends the previous field, and this call
            // reads the username.
            token = tokenizer.nextToken();

            username = token;

            if(username.equals("|")) {
                throw new IOException("No username specified in the path.");
            }

            // password
            token = tokenizer.nextToken();
            token = tokenizer.nextToken();

            password = token;

            if(password.equals("|")) {
                throw new IOException("No password specified in the path.");
            }

            // Anything after the UST field is never read and is ignored.
            token = tokenizer.nextToken();
            token = tokenizer.nextToken();

            ust = token;

            if(ust.equals("|")) {
                throw new IOException("No UST of the Appication Server is specified in the path.");
            }

            // A '+' anywhere in the UST is rejected.
            pos0 = ust.lastIndexOf('+');
            if(pos0 != -1) {
                throw new IOException("Chaining not supported in path.");
            }

            //create the route string..
            route = this.logon;
        } catch (NoSuchElementException exc) {
            // A path that ends before the UST field, such as "host|user|pass", runs out of tokens
            // and is reported with this single generic message.
            throw new IOException("Invalid format of the path.");
        }
    }
}
