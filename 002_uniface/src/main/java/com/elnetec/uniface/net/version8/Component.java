package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Answer;
import com.elnetec.uniface.net.version8.msg.DeleteInstance;
import com.elnetec.uniface.net.version8.msg.Info;
import com.elnetec.uniface.net.version8.msg.NewInstance;
import com.elnetec.uniface.net.version8.msg.StatefullActivate;
import com.elnetec.uniface.net.version8.msg.StatelessActivate;
import com.elnetec.uniface.net.version8.msg.Status;
import com.elnetec.uniface.utils.Category;

import java.io.IOException;

/**
 * A remote component. It is stateless until newInstance succeeds or until it is built with an
 * instance name and server ID. After that, activate addresses that specific instance.
 */
public class Component {

    private static Category cat = Category.getInstance(Component.class.getName());
    private String componentName;
    private boolean bIsStatefull = false;
    private String serverInstanceName;
    private int serverID;
    private Connection con;
    private Configuration configuration;

    public Component(final Configuration configuration, final Connection con, final String componentName) {
        this.configuration = configuration;
        this.con = con;
        this.componentName = componentName;
    }

    public Component( final Configuration configuration, final Connection connection, final String componentName,
            final String serverInstanceName, final int serverId ) {

        this(configuration, connection, componentName);
        this.serverInstanceName = serverInstanceName;
        this.serverID = serverId;
        bIsStatefull = true;
    }

    public int getServerID() {
        return serverID;
    }

    public int newInstance() throws IOException {
        NewInstance msg = new NewInstance(configuration, componentName);
        Message recvMsg;
        // Send and receive are held under one lock on the connection. This keeps components that
        // share a connection from interleaving their request and reply pairs.
        synchronized (con) {
            con.send(msg);
            recvMsg = con.recv();
        }

        if (!(recvMsg instanceof Answer)) {
            throw new IOException("Unexpected UNIFACE message.");
        }
        Answer replymsg = (Answer)recvMsg;
        int returncode = replymsg.getReturnCode();
        // Only return code 0 switches to stateful mode. Any other code is returned and leaves the
        // state unchanged.
        if (returncode == 0) {
            serverID = replymsg.getServerServerID();
            cat.debug("NewInstance reply, serverID: " + serverID);
            serverInstanceName = replymsg.getServerInstanceName();
            cat.debug(", serverInstanceName: " + serverInstanceName);
            bIsStatefull = true;
        }
        return returncode;
    }

    public int deleteInstance() throws IOException {
        DeleteInstance msg = new DeleteInstance(configuration, componentName, serverID, serverInstanceName);
        Message recvMsg;
        synchronized (con) {
            con.send(msg);
            recvMsg = con.recv();
        }

        int returncode = 0;
        // Either an Info or an Answer reply ends stateful mode, whatever its return code. serverID
        // and serverInstanceName keep their old values.
        if ((recvMsg instanceof Info) ) {
            Info replymsg = (Info)recvMsg;
            returncode = replymsg.getReturnCode();
            bIsStatefull = false;
        }
        else if ((recvMsg instanceof Answer) ) {
            Answer replymsg = (Answer)recvMsg;
            returncode = replymsg.getReturnCode();
            bIsStatefull = false;
        }
        else {
            throw new IOException("Unexpected UNIFACE message.");
        }
        return returncode;
    }

    public OperationParameters activate(String operation, OperationParameters parameters) throws IOException {
        Message recvMsg = null;
        Status replymsg = null;
        int returncode = -1;
        OperationParameters retParameters;
        // A stateful activation expects an Answer and a stateless one expects an Info. Any other
        // reply type throws.
        if (bIsStatefull) {
            cat.debug("Activating...");
            cat.debug("...conf     : " + configuration);
            cat.debug("...component: " + componentName);
            cat.debug("...serverID : " + serverID);
            cat.debug("...instance : " + serverInstanceName);
            cat.debug("...oper     : " + operation);
            StatefullActivate msg = new StatefullActivate(configuration, componentName, serverID, serverInstanceName, operation, parameters);
            synchronized (con) {
                con.send(msg);
                recvMsg = con.recv();
            }
            if ((recvMsg instanceof Answer) ) {
                replymsg = (Answer)recvMsg;
                returncode = replymsg.getReturnCode();
                retParameters = new OperationParameters(replymsg);
            }
            else {
                throw new IOException("Unexpected UNIFACE message.");
            }
        } else {
            // A stateless activation always sends 0 as the server ID.
            StatelessActivate msg  = new StatelessActivate(configuration, componentName, 0, operation, parameters);
            synchronized (con) {
                con.send(msg);
                recvMsg = con.recv();
            }
            if ((recvMsg instanceof Info) ) {
                replymsg = (Info)recvMsg;
                returncode = replymsg.getReturnCode();
                retParameters = new OperationParameters(replymsg);
            }
            else {
                throw new IOException("Unexpected UNIFACE message.");
            }
        }
        return retParameters;
    }
}
