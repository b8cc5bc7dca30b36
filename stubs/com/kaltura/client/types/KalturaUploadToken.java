// Stand-in for the media server client API's upload token.
package com.kaltura.client.types;

import com.kaltura.client.enums.KalturaUploadTokenStatus;

public class KalturaUploadToken {
	public String id;
	public String fileName;
	public long fileSize;
	public KalturaUploadTokenStatus status;
	public double uploadedFileSize;
}
