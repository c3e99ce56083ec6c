/*
 * Sends Uniface component activations over a shared Connection and hands back the server's reply.
 * The name/route/hostname constructor serves the byte-array activate. That method converts
 * 'R'-typed parameters with Trx before sending and with deTrx after receiving, then keeps the
 * reply parameters and status for the two getters. The Configuration constructors serve
 * newInstance, deleteInstance and the OperationParameters activate. A successful newInstance
 * stores the server ID and instance name and sets the stateful flag, so later activate calls send
 * StatefullActivate until deleteInstance clears it. Those three methods lock the Connection around
 * each send/receive pair, so callers synchronizing on the same Connection cannot slip a message
 * between them.
 */
package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.msg.Acknowledge;
import com.elnetec.uniface.net.version8.msg.Activate;
import com.elnetec.uniface.net.version8.msg.Answer;
import com.elnetec.uniface.net.version8.msg.DeleteInstance;
import com.elnetec.uniface.net.version8.msg.Info;
import com.elnetec.uniface.net.version8.msg.NewInstance;
import com.elnetec.uniface.net.version8.msg.StatefullActivate;
import com.elnetec.uniface.net.version8.msg.StatelessActivate;
import com.elnetec.uniface.net.version8.msg.Status;
import com.elnetec.uniface.utils.Category;
import com.elnetec.uniface.utils.Trx;

import java.io.IOException;

/**
 * This class implements component activation for version 8 of the TCP/IP
 * protocol.
 */
public class Component
{
    /**
     * Shared by all instances; carries the debug trace of the stateful activation and NewInstance
     * replies.
     */
    private static Category cat = Category.getInstance(Component.class.getName());
    private String componentName;
    private boolean bIsStatefull = false;
    private String serverInstanceName;
    private int serverID;
    private Configuration configuration;

   private boolean debug = false;

   // After Activate these attributes will contain
   // the response parameters and return status
   private byte[][] parameters;
   /**
    * Set only after a reply that carries parameters, so a failed activation leaves the previous
    * call's status in place.
    */
   private int actRetStatus;

   /**
    * Return status of last activated component
    *
    * @return int
    */
   public int getRetStatus()
   {
      return actRetStatus;
   }

   /**
    * Response parameters of last activated component
    *
    * @return byte[][]
    */
   public byte[][] getResponseParameters()
   {
      return parameters;
   }

   public void debugOn()
   {
      debug = true;
   }

   private String name; // component name
   private String route; // route for reroute
   private String hostname; // where to go for reroute
   private Connection con;
   private Message msgRequest;
   private Message msgReply;
   private int result = 0;
   private String action;

   /**
    * component implementation
    * 
    * @param name
    *           String
    * @param con
    *           Connection
    * @param route
    *           String
    * @param hostname
    *           String
    */
   public Component(String name, Connection con, String route, String hostname)
   {
      this.name = name;
      this.con = con;
      this.route = route;
      this.hostname = hostname;
   }

   /**
    * Activate Uniface component
    * 
    * @param operation
    *           String
    * @param parameters
    *           byte[][]
    * @param paramSpecifics
    *           byte[]
    * @param paramTypes
    *           char[]
    * @return int
    * @throws IOException
    */
   public int activate(String operation, byte[][] parameters, byte[] paramSpecifics, char[] paramTypes)
         throws IOException
   {
      // Cleared first so that after a failed activation getResponseParameters returns null instead
      // of an earlier call's values.
      this.parameters = null;
      // transform request parameters
      for (int i = 0; i < parameters.length; i++)
         if (parameters[i] != null)
            if (paramTypes[i] == 'R')
               parameters[i] = Trx.trx(parameters[i]);
      // send Activate message
      msgRequest = new Activate(route, hostname, name, operation, parameters, paramSpecifics, paramTypes);
      // sendRequest hands this label to the connection before sending, where it prefixes the debug
      // dump of the request and reply.
      action = "Activate";
      // Holds the reply's parse() result; a negative value ends the call before the reply
      // parameters are read.
      result = sendRequest();
      if (debug)
         System.out.println("Activate result:" + result);
      if (result < 0)
         return result; // failed
      // parse reply message
      this.parameters = ((Acknowledge) msgReply).getAllParameters();

      // A reply without parameters is reported as -1, the same value a failed parse would give.
      if (this.parameters == null)
      {
         result = -1;
         return result; // no return parameters
      }
      // Reply entries are matched by position against the request's paramTypes, so the reply is
      // expected to have no more entries than paramTypes has.
      for (int i = 0; i < this.parameters.length; i++)
         if (this.parameters[i] != null)
            if (paramTypes[i] == 'R')
               this.parameters[i] = Trx.deTrx(this.parameters[i]);
      // The driver error from the Acknowledge is cast to int and kept apart from result, which
      // only reflects parsing.
      actRetStatus = (int) ((Acknowledge) msgReply).getdrvError();
      if (debug)
         System.out.println("Activate return status:" + actRetStatus);
      return result;
   }

   // send request to Uniface server
   private int sendRequest() throws IOException
   {
      // Set before sending so the connection's debug output labels both the outgoing and incoming
      // bytes.
      con.setAction(action);
      con.send(msgRequest);
      msgReply = con.recv();
      // An Info reply is rebuilt as an Acknowledge from its raw bytes, so both reply kinds pass
      // the checks and parsing below.
      if (msgReply instanceof Info) msgReply = new Acknowledge(msgReply.getMessage());
      // instanceof is false for null, so a null reply from the factory reaches this check rather
      // than failing on the line above.
      if (msgReply == null)
         throw new IOException("FATAL: Received an unknown message from the UNIFACE Server.");
      if (!(msgReply instanceof Acknowledge))
      {
         throw new IOException("FATAL: Received a bad reply from the UNIFACE Server.");
      }
      // Also stored in the field, so activate and the return value agree.
      result = (int) msgReply.parse();
      return result;
   }

    /**
     * Leaves bIsStatefull false, so activate sends stateless requests until newInstance succeeds.
     */
    public Component(final Configuration configuration, final Connection con, final String componentName) {
        this.configuration = configuration;
        this.con = con;
        this.componentName = componentName;
    }

    /**
     * For an instance whose server ID and name are already known; it is marked stateful at once,
     * without a NewInstance exchange.
     */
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
        synchronized (con) {
            con.send(msg);
            recvMsg = con.recv();
        }

        // Any reply other than Answer, including null, ends the call with an exception.
        if (!(recvMsg instanceof Answer)) {
            throw new IOException("Unexpected UNIFACE message.");
        }
        Answer replymsg = (Answer)recvMsg;
        int returncode = replymsg.getReturnCode();
        // Only return code 0 records the server ID and name; any other code is returned with the
        // object's state unchanged.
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
        // Uses the stored ID and name; after the three-argument constructor alone these are 0 and
        // null.
        DeleteInstance msg = new DeleteInstance(configuration, componentName, serverID, serverInstanceName);
        Message recvMsg;
        synchronized (con) {
            con.send(msg);
            recvMsg = con.recv();
        }

        int returncode = 0;
        // Info and Answer are both accepted, and either one clears the stateful flag whatever its
        // return code.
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
        // Each path accepts one reply type, Answer when stateful and Info when stateless; any
        // other reply throws.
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
            // Stateless requests pass server ID 0 rather than the stored serverID.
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
