package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.version8.msg.Acknowledge;
import com.elnetec.uniface.net.version8.msg.Activate;
import com.elnetec.uniface.utils.Trx;

import java.io.IOException;

/**
 * This class implements component activation for version 8 of the TCP/IP
 * protocol.
 */
public class Component
{
   private boolean debug = false;

   // After Activate these attributes will contain
   // the response parameters and return status
   private byte[][] parameters;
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
      // Cleared first so that a failed or empty activation never leaves the previous call's
      // parameters visible. Note that the loop below replaces 'R' entries in the caller's own
      // array. paramTypes must have at least parameters.length entries.
      this.parameters = null;
      // transform request parameters
      for (int i = 0; i < parameters.length; i++)
         if (parameters[i] != null)
            if (paramTypes[i] == 'R')
               parameters[i] = Trx.trx(parameters[i]);
      // send Activate message
      msgRequest = new Activate(route, hostname, name, operation, parameters, paramSpecifics, paramTypes);
      action = "Activate";
      // sendRequest throws IOException for a null or non-Acknowledge reply. A negative parse
      // result is returned as is, and actRetStatus keeps the previous call's value.
      result = sendRequest();
      if (debug)
         System.out.println("Activate result:" + result);
      if (result < 0)
         return result; // failed
      // parse reply message
      this.parameters = ((Acknowledge) msgReply).getAllParameters();

      // A reply with no parameter array counts as failure (-1), and actRetStatus is not updated.
      if (this.parameters == null)
      {
         result = -1;
         return result; // no return parameters
      }
      // Reply entries are decoded with the request's paramTypes by index. The reply must therefore
      // line up with the request and be no longer than paramTypes.
      for (int i = 0; i < this.parameters.length; i++)
         if (this.parameters[i] != null)
            if (paramTypes[i] == 'R')
               this.parameters[i] = Trx.deTrx(this.parameters[i]);
      // The driver error is narrowed to int.
      actRetStatus = (int) ((Acknowledge) msgReply).getdrvError();
      if (debug)
         System.out.println("Activate return status:" + actRetStatus);
      return result;
   }

   // send request to Uniface server
   private int sendRequest() throws IOException
   {
      con.setAction(action);
      con.send(msgRequest);
      msgReply = con.recv();
      if (msgReply == null)
         throw new IOException("FATAL: Received an unknown message from the UNIFACE Server.");
      if (!(msgReply instanceof Acknowledge))
      {
         throw new IOException("FATAL: Received a bad reply from the UNIFACE Server.");
      }
      result = (int) msgReply.parse();
      return result;
   }
}
