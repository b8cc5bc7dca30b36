/*
 * Reads host application properties under a fixed prefix, so callers pass short names such as
 * "videoBitRate"; the required variant turns a missing value into an IllegalStateException.
 */
package com.kaltura.screenrecorder;

import com.screencastomatic.SidePanel;

public class DisplayProperties {
	private static final String PREFIX = "kaltura.";
	SidePanel.Application m_application;
	
	public DisplayProperties(SidePanel.Application application) {
		m_application = application;
	}
	
	public String getProperty(String name) {
		return m_application.getProperty(PREFIX+name);
	}
	
	public String getRequiredProperty(String name) {
		String result = m_application.getProperty(PREFIX+name);
		if(result == null)
			throw new IllegalStateException("Failed to get required property: "+PREFIX+name);
		return result;
	}
}
