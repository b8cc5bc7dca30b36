// Stand-in for the media server client API's resource naming a fully uploaded token.
package com.kaltura.client.types;

public class KalturaUploadedFileTokenResource {
	public String token;
}
