// Stand-in for the media server client API's media types.
package com.kaltura.client.enums;

public enum KalturaMediaType {
	VIDEO
}
