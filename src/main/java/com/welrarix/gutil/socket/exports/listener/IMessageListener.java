package com.welrarix.gutil.socket.exports.listener;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;

import org.apache.log4j.Logger;

/**
 * Implemented by the library's caller. An exception thrown by onMessage is answered with a reply
 * whose deal flag is false.
 */
public interface IMessageListener {
	void onMessage(BusinessDealContext businessDealContext, GPIPMessage message) throws Exception;

	void performance(Logger logger);
}
