// Stand-in for the media server client API's upload token service.
package com.kaltura.client;

import java.io.File;
import java.io.IOException;

import com.kaltura.client.types.KalturaUploadToken;

public class KalturaUploadTokenService {
	private KalturaClient m_client;

	KalturaUploadTokenService(KalturaClient client) {
		m_client = client;
	}

	public KalturaUploadToken add(KalturaUploadToken token) throws KalturaApiException, IOException {
		return KalturaClient.read(m_client.call("uploadtoken", "add", token, null), KalturaUploadToken.class);
	}

	public KalturaUploadToken get(String uploadTokenId) throws KalturaApiException, IOException {
		return KalturaClient.read(m_client.call("uploadtoken", "get", null, null, "uploadTokenId", uploadTokenId),
				KalturaUploadToken.class);
	}

	public KalturaUploadToken upload(String uploadTokenId, File chunk, boolean resume, boolean finalChunk)
			throws KalturaApiException, IOException {
		return KalturaClient.read(m_client.call("uploadtoken", "upload", null, chunk, "uploadTokenId", uploadTokenId,
				"resume", String.valueOf(resume), "finalChunk", String.valueOf(finalChunk)), KalturaUploadToken.class);
	}

	public void delete(String uploadTokenId) throws KalturaApiException, IOException {
		m_client.call("uploadtoken", "delete", null, null, "uploadTokenId", uploadTokenId);
	}
}
