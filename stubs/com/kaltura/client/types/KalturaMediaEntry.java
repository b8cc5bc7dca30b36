// Stand-in for the media server client API's media entry.
package com.kaltura.client.types;

import com.kaltura.client.enums.KalturaMediaType;

public class KalturaMediaEntry {
	public String id;
	public String name;
	public String description;
	public String tags;
	public String categories;
	public Integer conversionProfileId;
	public KalturaMediaType mediaType;
	public String status;
}
