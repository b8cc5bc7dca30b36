// Stand-in for the screen-recorder host's side panel API: only the members the panel calls.
package com.screencastomatic;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public interface SidePanel {
	void prepare(Application application);
	void destroy();

	interface Application {
		String getProperty(String name);
		Encoder getEncoder();
		Logger getLogger();
		RecordingInfo getRecordingInfo();
		void exit(boolean cancel);
		void setDeleteRecordingOnExit(boolean delete);
		State getState();
		void callJavaScriptOnLaunchPage(String function, String[] args);
	}

	interface RecordingInfo {
		boolean hasWebCam();
	}

	interface State {
		Object getValue(String name);
		void setValue(String name, Serializable value);
		void clearValue(String name);
	}

	interface Encoder {
		void setProperties(Map<String, String> properties);
		void start(Listener listener);
		void pause(boolean pause);
		void cancel();

		interface Listener {
			void progress(int percent);
			void error();
			void done(File encodedFile);
		}
	}

	interface Logger {
		void info(String message);
		void error(String message, Throwable t);
	}
}
