package com.lorberia.base.relatedobjects;

import com.lorberia.base.interfaces.IMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Base of the services, and the in-process message bus that they share: a handler subscribed by
 * one service gets what any other service publishes or sends.
 */
public abstract class OwnedService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so every service shares one bus, and it is never written when a service is
	 * serialized.
	 */
	protected static final Map<String, List<Consumer<IMessage>>> handlers = new ConcurrentHashMap<>();

	/**
	 * @param typeOrHashtag
	 *            a message type, or "#" followed by a hashtag.
	 */
	public void subscribe(String typeOrHashtag, Consumer<IMessage> handler) {
		// computeIfAbsent is atomic here, so concurrent first subscribers share one list; a
		// handler added twice runs twice.
		handlers.computeIfAbsent(typeOrHashtag, key -> new CopyOnWriteArrayList<>()).add(handler);
	}

	/**
	 * Hands the message to every handler of its type and of its hashtag.
	 */
	public void publish(IMessage message) {
		// A handler that throws stops the loop and reaches the caller, so later handlers miss the
		// message.
		handlersFor(message).forEach(handler -> handler.accept(message));
	}

	/**
	 * Hands the message to one handler of its type or, failing that, of its hashtag.
	 */
	public void send(IMessage message) {
		// The earliest type handler wins; hashtag handlers get a sent message only when its type
		// has none.
		handlersFor(message).stream().findFirst().ifPresent(handler -> handler.accept(message));
	}

	protected List<Consumer<IMessage>> handlersFor(IMessage message) {
		List<Consumer<IMessage>> found = new ArrayList<>(handlers.getOrDefault(message.getType(), List.of()));
		if (message.getHashtag() != null) {
			found.addAll(handlers.getOrDefault("#" + message.getHashtag(), List.of()));
		}
		return found;
	}

}
