/*
 * Holds the title, description and tags entered on the form, seeded from submit.<type>.value
 * properties, and re-checks the title on every put.
 */
package com.kaltura.screenrecorder;

import java.util.HashMap;
import java.util.Map;

public class SubmittedValues {
	public static enum Type { title, description, tags }
	private DisplayProperties m_displayProperties;
	private Map<Type, String> m_values;
	private String m_error;
	
	public SubmittedValues(DisplayProperties displayProperties) {
		m_values = new HashMap<Type, String>();
		m_error = null;
		m_displayProperties = displayProperties;
		for(Type vt : Type.values()) {
			m_values.put(vt, m_displayProperties.getProperty("submit."+vt.name()+".value"));
		}
	}
	
	public String get(Type type) {
		return m_values.get(type);
	}
	
	public void put(Type type, String value) {
		m_values.put(type, value);
		validate();
	}
	
	public String getError() {
		return m_error;
	}
	
	/**
	 * Only the title is checked: a null or empty title, or one over 60 characters, sets the
	 * matching configured message, and a valid title clears any earlier error. Seeded values are
	 * not checked until the first put.
	 */
	private void validate() {
		m_error = null;
		String titleValue = get(Type.title);
		if(titleValue == null || titleValue.length() == 0) {
			m_error = m_displayProperties.getRequiredProperty("submit.title.err.empty");
		} else if(titleValue.length() > 60) {
			m_error = m_displayProperties.getRequiredProperty("submit.title.err.toolong");
		}
	}
}
