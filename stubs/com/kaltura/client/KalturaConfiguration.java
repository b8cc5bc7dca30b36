// Stand-in for the media server client API's configuration: the partner id and the endpoint.
package com.kaltura.client;

public class KalturaConfiguration {
	int m_partnerId;
	String m_endpoint;

	public void setPartnerId(int partnerId) {
		m_partnerId = partnerId;
	}

	public void setEndpoint(String endpoint) {
		m_endpoint = endpoint;
	}
}
