// Stand-in for the media server client API's media entry service.
package com.kaltura.client;

import java.io.IOException;

import com.kaltura.client.types.KalturaMediaEntry;
import com.kaltura.client.types.KalturaUploadedFileTokenResource;

public class KalturaMediaService {
	private KalturaClient m_client;

	KalturaMediaService(KalturaClient client) {
		m_client = client;
	}

	public KalturaMediaEntry add(KalturaMediaEntry entry) throws KalturaApiException, IOException {
		return KalturaClient.read(m_client.call("media", "add", entry, null), KalturaMediaEntry.class);
	}

	public KalturaMediaEntry get(String entryId) throws KalturaApiException, IOException {
		return KalturaClient.read(m_client.call("media", "get", null, null, "entryId", entryId), KalturaMediaEntry.class);
	}

	public KalturaMediaEntry update(String entryId, KalturaMediaEntry entry) throws KalturaApiException, IOException {
		return KalturaClient.read(m_client.call("media", "update", entry, null, "entryId", entryId),
				KalturaMediaEntry.class);
	}

	/**
	 * Only an uploaded-file token resource is accepted here, while the Kaltura client's addContent
	 * takes any KalturaResource.
	 */
	public KalturaMediaEntry addContent(String entryId, KalturaUploadedFileTokenResource resource)
			throws KalturaApiException, IOException {
		return KalturaClient.read(m_client.call("media", "addContent", resource, null, "entryId", entryId),
				KalturaMediaEntry.class);
	}

	public void delete(String entryId) throws KalturaApiException, IOException {
		m_client.call("media", "delete", null, null, "entryId", entryId);
	}
}
