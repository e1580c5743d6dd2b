package com.lorberia.base.relatedobjects;

import com.lorberia.base.interfaces.IMessage;

/**
 * A plain message for the bus that OwnedService keeps.
 */
public class Message implements IMessage {

	private static final long serialVersionUID = 1L;

	protected final String type;

	protected final String hashtag;

	protected final boolean send;

	/**
	 * Not transient, so serializing the message fails unless the payload is serializable too.
	 */
	protected final Object payload;

	/**
	 * Not final, since respondWith sets it later; a second answer replaces the first.
	 */
	protected Object response;

	/**
	 * @param hashtag
	 *            the hashtag without its "#", or null.
	 * @param send
	 *            true to hand the message to one follower, false to publish it to all.
	 */
	public Message(String type, String hashtag, boolean send, Object payload) {
		this.type = type;
		this.hashtag = hashtag;
		this.send = send;
		this.payload = payload;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getHashtag() {
		return hashtag;
	}

	@Override
	public boolean isSend() {
		return send;
	}

	@Override
	public Object getPayload() {
		return payload;
	}

	@Override
	public void respondWith(Object response) {
		this.response = response;
	}

	/**
	 * @return what the handler answered with, or null.
	 */
	public Object getResponse() {
		return response;
	}

	@Override
	public String toString() {
		// Type "A", hashtag "b" and payload 5 print as "A #b 5".
		return type + (hashtag == null ? "" : " #" + hashtag) + " " + payload;
	}

}
