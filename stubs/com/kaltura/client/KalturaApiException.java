// Stand-in for the media server client API's error: carries the server's message.
package com.kaltura.client;

public class KalturaApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public KalturaApiException(String message) {
		super(message);
	}
}
