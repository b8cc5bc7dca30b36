/*
 * Runs the post-recording side panel as a state machine over the Display values. Each display is
 * an HTML template taken from properties, and goto commands from clicks or form submits move
 * between displays while encoding and uploading run. Both services report through one shared
 * listener, which re-enters updateDisplay on the AWT event thread. Stopping takes two steps:
 * goto-Stopping-Next pauses encoding or stops uploading and remembers Next, then moves there once
 * the services report that they stopped.
 */
package com.kaltura.screenrecorder;

import com.screencastomatic.HtmlSidePanel;
import com.screencastomatic.SidePanel;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

public class KalturaSidePanel extends HtmlSidePanel {
	private enum Display { 
		Form, Progress, Pause, Stopping, Error, Done, Cancel, Exit
	}
	
	private SidePanel.Application m_application;
	private SidePanel.Logger m_logger;
	private DisplayProperties m_displayProperties;
	private SubmittedValues m_submittedValues;
	private EncodingService m_encodingService; 
	private UploadingService m_uploadingService;
	private Display m_currentDisplay;
	private Display m_waitingForStop;
	private boolean m_isWebCam;
	
	/**
	 * The services must exist before the first updateDisplay, which reads their errors and
	 * percents. Screen-only recordings start encoding at once; webcam recordings wait for the
	 * Progress display.
	 */
	@Override public void prepare(SidePanel.Application application) {
		m_application = application;
		m_logger = application.getLogger();
		m_displayProperties = new DisplayProperties(application);
		m_submittedValues = new SubmittedValues(m_displayProperties);
		
		String trustAllHttps = m_displayProperties.getProperty("trustAllHttps");
		if(trustAllHttps != null && trustAllHttps.equalsIgnoreCase("true")) {
			m_logger.info("Setting up to trustAllHttps");
			try {
				SSLHelper.trustAllHostnames();
				SSLHelper.trustAllHttpsCertificates();
			} catch(Exception e) {
				m_logger.error("Failed to setup trustAllHttps", e);
			}
		}
		
		setupServices();
		setupHtmlListener();
		updateDisplay(Display.Form);
		
		m_isWebCam = application.getRecordingInfo().hasWebCam();
		m_encodingService.setReuseExisting(!m_isWebCam);
		if(!m_isWebCam)
			m_encodingService.start();
	}
	
	@Override public void destroy() {
		if(m_uploadingService.isRunning()) {
			m_uploadingService.stop();
		}
		// Only a user cancel with an encoded file also cancels that file's upload on the server.
		if(m_currentDisplay == Display.Cancel && m_encodingService.getFile() != null) {
			m_logger.info("User wants to cancel so we'll tell the upload service to cancel on the server.");
			m_uploadingService.cancelUploadForFile(m_encodingService.getFile());
		}
	}
	
	/**
	 * Cancel and Exit end the panel at once, and only Cancel asks exit to cancel. Any other
	 * request can be overridden: a title error keeps the form, a service error switches to Error
	 * once, and a finished upload switches to Done once and marks the recording for deletion on
	 * exit.
	 */
	private void updateDisplay(Display d) {
		if(d == Display.Cancel) {
			m_currentDisplay = Display.Cancel;
			m_application.exit(true);
			return;
		} else if (d == Display.Exit) {
			m_currentDisplay = Display.Exit;
			m_application.exit(false);
			return;
		}
		
		boolean isInputError = m_submittedValues.getError() != null;
		boolean isError = m_encodingService.getError() != null || m_uploadingService.getError() != null;
		boolean isEncodeDone = m_encodingService.getPercent() == 100;
		boolean isUploadDone = m_uploadingService.getPercent() == 100 && !m_uploadingService.isRunning();
		if(isInputError && m_currentDisplay == Display.Form) {
			d = Display.Form;
		} else if(isError && m_currentDisplay != Display.Error) {
			d = Display.Error;
		} else if(isUploadDone && m_currentDisplay != Display.Done) {
			m_application.setDeleteRecordingOnExit(true);
			d = Display.Done;
		}
		String html = buildHtmlForDisplay(d);
		
		// Perform any actions needed when displays start
		if(m_currentDisplay != d) {
			m_logger.info("== Changing display: "+d);
		}
		Display previousDisplay = m_currentDisplay;
		m_currentDisplay = d;
		super.setHtml(html);
		if(d == Display.Form) {
			// Cancelling clears the started flag, so Progress starts a fresh encode.
			if(m_isWebCam)
				m_encodingService.cancel();
		} else if(d == Display.Progress) {
			// Progress is re-entered on each callback, so encoding starts only when it has not yet
			// started or when retrying from Error. Otherwise a paused encode resumes, or a
			// finished one starts the upload if the upload is not running.
			if(!m_encodingService.isStarted() || (m_encodingService.getError() != null && previousDisplay == Display.Error)) {
				m_encodingService.start();
			} else {
				if(!isEncodeDone && m_encodingService.isPaused()) {
					m_encodingService.pause(false);
				} else if(isEncodeDone && !m_uploadingService.isRunning()) {
					m_uploadingService.start(m_submittedValues, m_encodingService.getFile());
				}
			}
		} else if(d == Display.Stopping) {
			if(!isEncodeDone) {
				m_encodingService.pause(true);
			} else {
				m_uploadingService.stop(); 
			}
		}
	}
	
	private String buildHtmlForDisplay(Display d) {
		// Templates come from display.<name>.html, e.g. display.progress.html, and placeholders
		// are replaced by plain string substitution.
		String html = m_displayProperties.getRequiredProperty("display."+d.name().toLowerCase()+".html");
		
		switch(d) {
		case Form:
			// Each field's TYPE_HTML slot, e.g. TITLE_HTML, gets its submit snippet with
			// TYPE_VALUE filled in. An unset enabled property counts as enabled, and any value
			// other than true blanks the slot.
			for(SubmittedValues.Type vt : SubmittedValues.Type.values()) {
				String type = vt.name();
				String enabled = m_displayProperties.getProperty("submit."+type+".enabled");
				String replaceHtml = "";
				if(enabled == null || enabled.equalsIgnoreCase("true")) {
					replaceHtml = m_displayProperties.getRequiredProperty("submit."+type+".html");
					replaceHtml = replaceHtml.replace(type.toUpperCase()+"_VALUE", m_submittedValues.get(vt) != null ? m_submittedValues.get(vt) : "");
				} 
				html = html.replace(type.toUpperCase()+"_HTML", replaceHtml);
			}
			html = html.replace("ERROR", m_submittedValues.getError() == null ? "" : m_submittedValues.getError());
			break;
		case Progress:
		case Pause:
			// The two phases are averaged, so encoding at 50 shows 25, and a finished encode with
			// upload at 41 shows 70.
			int percentDone = (m_encodingService.getPercent() + m_uploadingService.getPercent()) / 2;
			String progressStatus = "Encoding";
			if(m_encodingService.getPercent() == 100)
				progressStatus = "Uploading";
			html = html.replace("PROGRESS_STATUS", progressStatus);
			html = html.replace("PROGRESS_PERCENT", String.valueOf(percentDone));
			break;
		case Error:
			
			String startsWith = null;
			Map<String,String> messageMap = new HashMap<String, String>();
			int i = 0;
			// Rewrites are read from index 0 upward until the first missing .starts key, so a gap
			// ends the list.
			while((startsWith = m_displayProperties.getProperty("error.messages."+i+".starts")) != null) {
				messageMap.put(
					startsWith, 
					m_displayProperties.getProperty("error.messages."+i+".replace")
				);
				++i;
			}
			
			String err = m_encodingService.getError();
			if(err == null)
				err = m_uploadingService.getError();
			
			for(Map.Entry<String, String> e : messageMap.entrySet()) {
				if(err.startsWith(e.getKey())) 
					err = e.getValue();
			}
			
			html = html.replace("ERROR_MESSAGE", err);
			break;
		}
		return html;
	}
			
	
	private void setupHtmlListener() {
		super.setHtmlListener(new HtmlSidePanel.HtmlListener() {
			@Override 
			public void click(String url) {
				parseGoToDisplay(url);
			}
			@Override 
			public void submit(Map<String,String> data) {
				// Field values are stored first, which re-runs title validation, so the goto below
				// sees the current error; unknown keys are skipped.
				for(Map.Entry<String,String> entry : data.entrySet()) {
					try {
						m_submittedValues.put(SubmittedValues.Type.valueOf(entry.getKey()), entry.getValue());
					} catch(IllegalArgumentException e) { 
						// Not a value field; the goto command is looked for below
					}
				}
				for(Map.Entry<String,String> entry : data.entrySet()) {
					if(parseGoToDisplay(entry.getKey()))
						break;
				}
			}
			
			private boolean parseGoToDisplay(String s) {
				if(!s.startsWith("goto"))
					return false;
				
				try {
					// Commands look like goto-Progress or goto-Stopping-Form, with names matching
					// the enum exactly. A malformed command is logged and reported as not handled.
					String[] parts = s.split("-");
					Display d = Display.valueOf(parts[1]);
					m_logger.info("==== Got command to goto: "+d);
					if(d == Display.Stopping) {
						m_waitingForStop = Display.valueOf(parts[2]);
						m_logger.info("==== Waiting for stop: "+m_waitingForStop);
					}
					updateDisplay(d);
					return true;
				} catch(Exception e) {
					m_logger.error("Failed to parse to goto display: "+s, e);
					return false;
				}
			}
		});
	}
	
	private void setupServices() {
		// Both callbacks run on the AWT event thread. progress only refreshes a Progress display
		// already shown, while stopped first completes a pending Stopping move.
		Listener progressListener = new Listener() {
			public void progress(int percent) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if(m_currentDisplay == Display.Progress)
							updateDisplay(Display.Progress);
					}
				});
			}
			public void stopped() {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if(m_waitingForStop != null) {// We are stopping the encoder/uploader and should now goto the next screen
							updateDisplay(m_waitingForStop);
							m_waitingForStop = null;
						} else if(m_currentDisplay == Display.Progress) {
							updateDisplay(Display.Progress);
						}
					}
				});
			}
		};

		m_encodingService = new EncodingService(m_application, progressListener);
		m_uploadingService = new UploadingService(m_application, progressListener);
	}
}
