package com.lorberia.base.interfaces;

import java.io.Serializable;

/**
 * A message on the bus: handlers follow its type, or its hashtag (held without the "#").
 */
public interface IMessage extends Serializable {

	String getType();

	/**
	 * May be null; such a message reaches only followers of its type.
	 */
	String getHashtag();

	/**
	 * @return true to hand the message to one follower, false to publish it to all of them.
	 */
	boolean isSend();

	Object getPayload();

	/**
	 * Answers the requester; the response stays on the message.
	 */
	void respondWith(Object response);

}
