/*
 * Gives side-panel tests a shared fixture. Before each test it writes a 250,000-byte recording
 * into a temporary folder, points kaltura.server at localhost port 1 (the tests expect "Connection
 * refused" there), and captures System.out; after each test it puts stdout back and clears the
 * kaltura properties. Subclasses call open, then drive the panel through its HTML view with click
 * and submit and poll with waitFor or waitForOutput. Every view access goes through onEdt.
 */
package com.kaltura.screenrecorder;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.screencastomatic.StandInHost;

/** Joins KalturaSidePanel with the stand-in host, and clicks and submits through its HTML view. */
public abstract class PanelTest {
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so recording.mp4 never
	 * carries over between tests.
	 */
	@Rule public TemporaryFolder m_folder = new TemporaryFolder();
	protected File m_recording;
	protected File m_encoded;
	protected StandInHost m_host;
	protected KalturaSidePanel m_panel;
	private ByteArrayOutputStream m_output = new ByteArrayOutputStream();
	private PrintStream m_stdout = System.out;

	@Before public void setUpRecording() throws Exception {
		m_recording = m_folder.newFile("recording.mp4");
		// This is only a path, for example .../recording.mp4.encoded, and nothing creates the file
		// here; tests that need a previous encode write it themselves.
		m_encoded = new File(m_recording.getPath() + ".encoded");
		byte[] bytes = new byte[250000];
		// A fixed seed gives the same recording bytes on every run, so byte comparisons stay
		// repeatable.
		new Random(1).nextBytes(bytes);
		Files.write(m_recording.toPath(), bytes);
		System.setProperty("kaltura.server", "localhost:1");
		// Autoflush is on, so output() sees each printed line as soon as the panel writes it.
		System.setOut(new PrintStream(m_output, true));
	}

	@After public void restore() {
		System.setOut(m_stdout);
		// System properties are JVM-wide, so every kaltura.* value a test set, including ones set
		// after setup, is removed here to keep it out of the next test.
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith("kaltura."))
				System.clearProperty(name);
	}

	/**
	 * Each call builds a new host and panel and replaces m_host and m_panel; only attaching the
	 * panel to the host runs on the event thread.
	 */
	protected void open(boolean webCam) throws Exception {
		m_host = new StandInHost(m_recording, webCam);
		m_panel = new KalturaSidePanel();
		onEdt(new Runnable() {
			public void run() {
				m_host.open(m_panel);
			}
		});
	}

	protected String output() {
		return m_output.toString();
	}

	protected String screen() throws Exception {
		final String[] text = new String[1];
		onEdt(new Runnable() {
			public void run() {
				text[0] = m_panel.getView().getText();
			}
		});
		return text[0];
	}

	protected Matcher waitFor(String regex) throws Exception {
		return await(regex, false);
	}

	protected Matcher waitForOutput(String regex) throws Exception {
		return await(regex, true);
	}

	private Matcher await(String regex, boolean inOutput) throws Exception {
		// Polls up to 300 times at 50 ms, about 15 seconds in all; find matches anywhere in the
		// text, so the regex needs no anchors.
		for (int i = 0; i < 300; i++) {
			Matcher matcher = Pattern.compile(regex).matcher(inOutput ? output() : screen());
			if (matcher.find())
				return matcher;
			Thread.sleep(50);
		}
		throw new AssertionError("Not shown: " + regex + " in " + (inOutput ? output() : screen()));
	}

	protected void click(final String href) throws Exception {
		// Requires the href to appear quoted in the current HTML, so a link that is not on screen
		// fails at once instead of firing an event nobody rendered.
		assertTrue(screen().contains("\"" + href + "\""));
		onEdt(new Runnable() {
			public void run() {
				JEditorPane view = m_panel.getView();
				// The event carries no URL; the href travels only as its description string.
				view.fireHyperlinkUpdate(new HyperlinkEvent(view, HyperlinkEvent.EventType.ACTIVATED, null, href));
			}
		});
	}

	/** Types the title into the Form and presses the named submit button. */
	protected void submit(final String title, final String button) throws Exception {
		waitFor("name=\"title\"");
		onEdt(new Runnable() {
			public void run() {
				// Scans every element of the HTML document; for an input named title, Swing keeps
				// the field's text Document in ModelAttribute, and its content is replaced
				// wholesale.
				ElementIterator elements = new ElementIterator(m_panel.getView().getDocument());
				for (Element e = elements.first(); e != null; e = elements.next()) {
					if ("title".equals(e.getAttributes().getAttribute(HTML.Attribute.NAME))) {
						Document field = (Document) e.getAttributes().getAttribute(StyleConstants.ModelAttribute);
						try {
							field.remove(0, field.getLength());
							field.insertString(0, title, null);
						} catch (Exception ex) {
							throw new IllegalStateException(ex);
						}
					}
				}
				// The button text must match exactly; with no match findButton returns null,
				// doClick throws on the event thread, and invokeAndWait reports that to the
				// caller.
				findButton(m_panel.getView(), button).doClick();
			}
		});
	}

	/**
	 * Searches depth-first in component order and returns the first button whose text equals the
	 * given text.
	 */
	private static JButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				return (JButton) c;
			JButton found = c instanceof Container ? findButton((Container) c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	protected static void onEdt(Runnable runnable) throws Exception {
		// Blocks until the task has run on the event thread; calling this from that thread itself
		// throws an Error.
		SwingUtilities.invokeAndWait(runnable);
	}
}
