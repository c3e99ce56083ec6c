/*
 * Picks the message class for a received buffer by comparing the buffer's leading bytes with each
 * message class's static MessageBytes template. The checks run in a fixed order, and the first
 * match builds that class from the whole buffer. A buffer that matches no template raises
 * IOException.
 */
package com.elnetec.uniface.net.version8;

import com.elnetec.uniface.net.version8.msg.Accept;
import com.elnetec.uniface.net.version8.msg.Answer;
import com.elnetec.uniface.net.version8.msg.Close;
import com.elnetec.uniface.net.version8.msg.Connect;
import com.elnetec.uniface.net.version8.msg.DeleteInstance;
import com.elnetec.uniface.net.version8.msg.Handshake;
import com.elnetec.uniface.net.version8.msg.Info;
import com.elnetec.uniface.net.version8.msg.LogOff;
import com.elnetec.uniface.net.version8.msg.NewInstance;
import com.elnetec.uniface.net.version8.msg.NotAccept;
import com.elnetec.uniface.net.version8.msg.Reconnect;
import com.elnetec.uniface.net.version8.msg.StatefullActivate;
import com.elnetec.uniface.net.version8.msg.StatelessActivate;

import java.io.IOException;

public class MessageFactory {

	/**
	* Construct a subclass for a Uniface message
	*/
	protected static Message getMessageSubclass(byte[] buff) throws IOException {

		// Client messages

		if (isLikeTemplate(NewInstance.MessageBytes, buff))
			return new NewInstance(buff);
		// The first matching template wins, so a template that is a prefix of another must be
		// checked after the longer one.
		if (isLikeTemplate(StatefullActivate.MessageBytes, buff))
			return new StatefullActivate(buff);
		if (isLikeTemplate(StatelessActivate.MessageBytes, buff))
			return new StatelessActivate(buff);
		if (isLikeTemplate(DeleteInstance.MessageBytes, buff))
			return new DeleteInstance(buff);
		//
		// Server message, to be sent back to the Uniface server
		//
		if (isLikeTemplate(Answer.MessageBytes, buff))
			return new Answer(buff);
		if (isLikeTemplate(Info.MessageBytes, buff))
			return new Info(buff);
		//
		// Both ways
		//
		if (isLikeTemplate(Connect.MessageBytes, buff))
			return new Connect(buff);
		if (isLikeTemplate(Reconnect.MessageBytes, buff))
			return new Reconnect(buff);
		if (isLikeTemplate(Accept.MessageBytes, buff))
			return new Accept(buff);
		if (isLikeTemplate(NotAccept.MessageBytes, buff))
			return new NotAccept(buff);
		if (isLikeTemplate(Handshake.MessageBytes, buff))
			return new Handshake(buff);
		if (isLikeTemplate(LogOff.MessageBytes, buff))
			return new LogOff(buff);
		if (isLikeTemplate(Close.MessageBytes, buff))
			return new Close(buff);

		// Reached only when none of the templates matched the start of buff.
		throw new IOException("Unknown UNIFACE message.");
	};

	//This method returns true if the template is equal to the first portion of the given stream, case insensitive
	private static boolean isLikeTemplate(byte[] template, byte[] stream) {

		// Only the template's length is compared, so stream must be at least that long or indexing
		// past its end throws ArrayIndexOutOfBoundsException.
		for (int n = 0; n < template.length; n++) {
			// A byte matches the template byte or that byte plus 0x20, so an uppercase template
			// letter such as 'C' (0x43) also matches 'c' (0x63), while a lowercase template letter
			// matches only itself.
			if (stream[n] != template[n] && stream[n] != (template[n] + 0x20))
				return false;
		}
		// An empty template matches any stream.
		return true;
	}
}
