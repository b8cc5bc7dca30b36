// Stand-in for the screen-recorder host's HTML side panel: a Swing JEditorPane that shows the
// panel's HTML and hands link clicks and form submits to the panel's HtmlListener.
package com.screencastomatic;

import java.io.File;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public abstract class HtmlSidePanel implements SidePanel {
	public interface HtmlListener {
		void click(String url);
		void submit(Map<String, String> data);
	}

	private JEditorPane m_view;
	private HtmlListener m_htmlListener;

	public HtmlSidePanel() {
		HTMLEditorKit kit = new HTMLEditorKit();
		kit.setAutoFormSubmission(false);
		m_view = new JEditorPane();
		m_view.setEditable(false);
		m_view.setEditorKit(kit);
		try {
			// A form without action is submitted to the document base, which must be set
			((HTMLDocument) m_view.getDocument()).setBase(new File(".").toURI().toURL());
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		m_view.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (m_htmlListener == null || e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
					return;
				if (e instanceof FormSubmitEvent) {
					Map<String, String> data = new LinkedHashMap<String, String>();
					for (String pair : ((FormSubmitEvent) e).getData().split("&")) {
						String[] nameValue = pair.split("=", 2);
						try {
							data.put(URLDecoder.decode(nameValue[0], "UTF-8"),
									nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
						} catch (java.io.UnsupportedEncodingException ex) {
							throw new IllegalStateException(ex);
						}
					}
					m_htmlListener.submit(data);
				} else {
					m_htmlListener.click(e.getDescription());
				}
			}
		});
	}

	public JEditorPane getView() {
		return m_view;
	}

	public void setHtml(String html) {
		m_view.setText(html);
	}

	public void setHtmlListener(HtmlListener listener) {
		m_htmlListener = listener;
	}
}
