/*
 * Wraps the host application's encoder: it picks encoder settings from the prefixed properties,
 * then tracks progress, pause, error and the output file as encoder callbacks arrive. Every state
 * change is passed to one Listener through progress or stopped, and the caller reads results back
 * through the getters. Call start before pause or cancel. cancel clears the started flag, so a
 * later start runs again.
 */
package com.kaltura.screenrecorder;

import com.screencastomatic.SidePanel;

import java.awt.EventQueue;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EncodingService {
	private SidePanel.Application m_application;
	private SidePanel.Encoder m_encoder;
	private DisplayProperties m_displayProperties;
	private int m_percent;
	private File m_file;
	private boolean m_error;
	private boolean m_paused;
	private Listener m_listener;
	private boolean m_isStarted;
	private boolean m_reuseExisting;
	
	public EncodingService(SidePanel.Application application, Listener listener) {
		m_application = application;
		m_displayProperties = new DisplayProperties(application);
		m_encoder = application.getEncoder();
		m_listener = listener;
		m_reuseExisting = true;
	}
	
	public void setReuseExisting(boolean reuseExisting) {
		m_reuseExisting = reuseExisting;
	}
	
	public int getPercent() {
		return m_percent;
	}
	
	public File getFile() {
		return m_file;
	}
	
	public String getError() {
		return m_error ? "Error Encoding" : null;
	}
	
	public void start() {
		Map<String, String> encoderProperties = new HashMap<String,String>();
		// Reuse stays on unless setReuseExisting turns it off before start; the side panel turns
		// it off for webcam recordings.
		if(m_reuseExisting) {
			encoderProperties.put("encodeReusePrevious", "true");
		}
		String kalturaVideoBitRate = m_displayProperties.getProperty("videoBitRate");
		if(kalturaVideoBitRate != null) {
			// A bit rate of "1" selects the High quality preset instead. Any other value, e.g.
			// "800", is passed through as the video bit rate.
			if(kalturaVideoBitRate.equalsIgnoreCase("1")) {
				encoderProperties.put("encodeQuality", "High");
			} else {			
				encoderProperties.put("encodeFileVideoBitRate", kalturaVideoBitRate);
			}
		}
		
		m_isStarted = true;
		m_percent = 0;
		m_error = false;
		m_encoder.setProperties(encoderProperties);
		m_encoder.start(new SidePanel.Encoder.Listener() {
			public void progress(int percent) {
				percent = Math.min(percent, 99); // Don't report percent until actually done encoding
				m_percent = percent;
				m_listener.progress(percent);
			}
			public void error() {
				m_error = true;
				m_paused = false;
				m_listener.stopped();
			}
			public void done(File encodedFile) {
				m_percent = 100;
				m_paused = false;
				m_file = encodedFile;
				m_listener.stopped();
			}
		});
	}
	
	public void pause(boolean set) {
		m_paused = set;
		m_encoder.pause(set);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				m_listener.stopped();
			}
		});
	}
	public boolean isPaused() {
		return m_paused;
	}
	public boolean isStarted() {
		return m_isStarted;
	}
	public void cancel() {
		m_percent = 0;
		m_isStarted = false;
		m_encoder.cancel();
	}
}
