package com.renlefen.wesnap.common;

/**
 * App-wide constants. The Twitter consumer pair is a placeholder that the stand-in Twitter service
 * accepts; the real one is not in the repository.
 */
public class Constant {
	public static final String TWITTER_CONSUMER_KEY = "wesnap-consumer-key";
	public static final String TWITTER_CONSUMER_SECRET = "wesnap-consumer-secret";
}
