// Stand-in for the media server client API's upload token states.
package com.kaltura.client.enums;

public enum KalturaUploadTokenStatus {
	PENDING, PARTIAL_UPLOAD, FULL_UPLOAD
}
