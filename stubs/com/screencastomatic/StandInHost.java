// Stand-in for the screen-recorder host program: hands the side panel its settings (the shipped
// kaltura-panel.properties, each key overridable with -Dkaltura.<key>=...), an encoder that copies
// the recording to a stable encoded file beside it, a state kept in a file beside the recording,
// a logger on standard output, and shows the panel in a window.
package com.screencastomatic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.kaltura.screenrecorder.KalturaSidePanel;

public class StandInHost implements SidePanel.Application {
	private static final int ENCODE_STEPS = 10;
	private static final long STEP_MILLIS = 100;

	private File m_recording;
	private boolean m_hasWebCam;
	private Properties m_settings = new Properties();
	private SidePanel m_panel;
	private JFrame m_window;
	private boolean m_deleteRecordingOnExit;
	private File m_stateFile;
	private SidePanel.Logger m_logger = new SidePanel.Logger() {
		public void info(String message) {
			System.out.println("INFO " + message);
		}
		public void error(String message, Throwable t) {
			System.out.println("ERROR " + message + ": " + t);
		}
	};
	private SidePanel.Encoder m_encoder = new SidePanel.Encoder() {
		private Map<String, String> m_properties = new HashMap<String, String>();
		private volatile boolean m_paused;
		private volatile Thread m_thread;

		public void setProperties(Map<String, String> properties) {
			m_properties = properties;
			m_logger.info("Encoder properties: " + properties);
		}
		public void start(final Listener listener) {
			m_paused = false;
			m_thread = new Thread(new Runnable() {
				public void run() {
					encode(listener);
				}
			});
			m_thread.setDaemon(true);
			m_thread.start();
		}
		public void pause(boolean pause) {
			m_paused = pause;
		}
		public void cancel() {
			m_thread = null;
		}

		private void encode(Listener listener) {
			Thread self = Thread.currentThread();
			File encoded = new File(m_recording.getPath() + ".encoded");
			if ("true".equals(m_properties.get("encodeReusePrevious")) && encoded.exists()) {
				listener.done(encoded);
				return;
			}
			File part = new File(encoded.getPath() + ".part");
			try {
				InputStream in = new FileInputStream(m_recording);
				OutputStream out = new FileOutputStream(part);
				try {
					long size = m_recording.length();
					byte[] buffer = new byte[(int) (size / ENCODE_STEPS + 1)];
					long copied = 0;
					int read;
					while ((read = in.read(buffer)) > 0) {
						while (m_paused && m_thread == self)
							Thread.sleep(20);
						if (m_thread != self)
							break;
						out.write(buffer, 0, read);
						copied += read;
						listener.progress((int) (copied * 100 / size));
						Thread.sleep(STEP_MILLIS);
					}
				} finally {
					in.close();
					out.close();
				}
				if (m_thread != self) {
					part.delete();
					return;
				}
				encoded.delete();
				if (!part.renameTo(encoded))
					throw new java.io.IOException("Cannot write " + encoded);
				listener.done(encoded);
			} catch (Exception e) {
				m_logger.error("Encoding failed", e);
				part.delete();
				listener.error();
			}
		}
	};
	private SidePanel.State m_state = new SidePanel.State() {
		public Object getValue(String name) {
			return load().get(name);
		}
		public void setValue(String name, Serializable value) {
			HashMap<String, Serializable> values = load();
			values.put(name, value);
			save(values);
		}
		public void clearValue(String name) {
			HashMap<String, Serializable> values = load();
			values.remove(name);
			save(values);
		}

		@SuppressWarnings("unchecked")
		private synchronized HashMap<String, Serializable> load() {
			if (!m_stateFile.exists())
				return new HashMap<String, Serializable>();
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(m_stateFile));
				try {
					return (HashMap<String, Serializable>) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read state " + m_stateFile, e);
			}
		}
		private synchronized void save(HashMap<String, Serializable> values) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_stateFile));
				try {
					out.writeObject(values);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot write state " + m_stateFile, e);
			}
		}
	};

	public StandInHost(File recording, boolean hasWebCam) throws java.io.IOException {
		m_recording = recording;
		m_hasWebCam = hasWebCam;
		m_stateFile = new File(recording.getAbsoluteFile().getParentFile(), "host-state.ser");
		InputStream in = StandInHost.class.getResourceAsStream("/kaltura-panel.properties");
		try {
			m_settings.load(in);
		} finally {
			in.close();
		}
	}

	/** Prepares the panel; the window is shown only where there is a display. */
	public void open(HtmlSidePanel panel) {
		m_panel = panel;
		panel.prepare(this);
		if (java.awt.GraphicsEnvironment.isHeadless())
			return;
		m_window = new JFrame("Upload recording");
		m_window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_window.add(new JScrollPane(panel.getView()));
		m_window.setSize(420, 480);
		m_window.setVisible(true);
	}

	public String getProperty(String name) {
		return System.getProperty(name, m_settings.getProperty(name));
	}
	public SidePanel.Encoder getEncoder() {
		return m_encoder;
	}
	public SidePanel.Logger getLogger() {
		return m_logger;
	}
	public SidePanel.RecordingInfo getRecordingInfo() {
		return new SidePanel.RecordingInfo() {
			public boolean hasWebCam() {
				return m_hasWebCam;
			}
		};
	}
	public void exit(boolean cancel) {
		m_panel.destroy();
		if (m_deleteRecordingOnExit)
			m_recording.delete();
		if (m_window != null)
			m_window.dispose();
		m_logger.info("Exit, cancel: " + cancel);
	}
	public void setDeleteRecordingOnExit(boolean delete) {
		m_deleteRecordingOnExit = delete;
	}
	public SidePanel.State getState() {
		return m_state;
	}
	public void callJavaScriptOnLaunchPage(String function, String[] args) {
		System.out.println("Launch page call: " + function + Arrays.toString(args));
	}

	/** Arguments: the recording file, and true when it has a webcam track. */
	public static void main(String[] args) throws Exception {
		final StandInHost host = new StandInHost(new File(args[0]), Boolean.parseBoolean(args[1]));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				host.open(new KalturaSidePanel());
			}
		});
	}
}
