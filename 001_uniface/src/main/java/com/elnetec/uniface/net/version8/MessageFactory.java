package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.version8.msg.Accept;
import com.elnetec.uniface.net.version8.msg.Acknowledge;
import com.elnetec.uniface.net.version8.msg.Close;
import com.elnetec.uniface.net.version8.msg.Handshake;
import com.elnetec.uniface.net.version8.msg.NotAccept;
import com.elnetec.uniface.net.version8.msg.Reconnect;

/**
 * Maps a received byte array to the message class whose template its leading bytes match.
 */
public class MessageFactory
{
   /** return subclass matching arg byte arr */
   protected static Message getMessageSubclass(byte[] message)
   {
      // Templates are tried in this order and the first match wins. A template that matches the
      // start of another must therefore come after it.
      if (Message.isLikeTemplate(Accept.MessageBytes, message))
      {
         return new Accept(message);
      }
      else if (Message.isLikeTemplate(Acknowledge.MessageBytes, message))
      {
         return new Acknowledge(message);
      }
      else if (Message.isLikeTemplate(Handshake.MessageBytes, message))
      {
         return new Handshake(message);
      }
      else if (Message.isLikeTemplate(NotAccept.MessageBytes, message))
      {
         return new NotAccept(message);
      }
      else if (Message.isLikeTemplate(Reconnect.MessageBytes, message))
      {
         return new Reconnect(message);
      }
      else if (Message.isLikeTemplate(Close.MessageBytes, message))
      {
         return new Close(message);
      }
      else
         return null;
   }
}
