package com.lorberia.base.interfaces;

import java.util.function.Consumer;

/**
 * A follower of messages, by type or by "#" and a hashtag.
 */
public interface IFollow {

	void subscribe(String typeOrHashtag, Consumer<IMessage> handler);

}
