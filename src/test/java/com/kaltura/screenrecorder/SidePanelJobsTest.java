/*
 * Drives KalturaSidePanel through its encoding and form steps, using PanelTest's fixture. Because
 * the server address refuses connections, the message "Connection refused" shows that encoding
 * finished and an upload was attempted. Each test compares the HTML view, the captured output and
 * files on disk, such as the encoded file and its .part companion. The last test instead runs a
 * local HTTPS server with a self-signed certificate and sets the trust-all property.
 */
package com.kaltura.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import com.screencastomatic.StandInHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The start, form, encoding, exit, webcam and https jobs. */
public class SidePanelJobsTest extends PanelTest {
	/**
	 * Matches text such as "Paused: Encoding 42%".
	 */
	private static final String PAUSED = "Paused: Encoding \\d+%";

	@Test public void startShowsFormAndReusesPreviousEncode() throws Exception {
		// Set before open, because the form's initial title value is expected to come from this
		// property.
		System.setProperty("kaltura.submit.title.value", "My talk");
		Files.write(m_encoded.toPath(), "previous".getBytes());
		open(false);
		String form = screen();
		assertTrue(form.contains("value=\"My talk\""));
		assertTrue(form.contains("name=\"description\"") && form.contains("name=\"tags\""));
		assertTrue(output().contains("encodeReusePrevious=true"));
		submit("My talk", "Upload");
		waitFor("Connection refused");
		assertEquals("previous", new String(Files.readAllBytes(m_encoded.toPath())));
	}

	@Test public void formRejectsEmptyAndTooLongTitle() throws Exception {
		open(false);
		submit("", "Upload");
		waitFor("Please enter a title.");
		// This title is 61 characters, one more than the 60 the error message allows.
		submit("0123456789012345678901234567890123456789012345678901234567890", "Upload");
		waitFor("at most 60 characters");
	}

	@Test public void encodingShowsProgressWithBitRateSetting() throws Exception {
		open(false);
		assertTrue(output().contains("encodeQuality=High"));
		submit("My talk", "Upload");
		waitFor("Encoding [1-9]\\d*%");
		// The bit rate is set after the first open and shows up only after the second one, so the
		// panel reads it when it opens.
		System.setProperty("kaltura.videoBitRate", "800");
		open(false);
		assertTrue(output().contains("encodeFileVideoBitRate=800"));
	}

	@Test public void pauseStopsEncodingAndResumeFinishesIt() throws Exception {
		open(false);
		submit("My talk", "Upload");
		waitFor("Encoding [1-9]\\d*%");
		click("goto-Stopping-Pause");
		waitFor(PAUSED);
		// Encoding writes into a .part file next to the encoded path; an unchanged length across
		// 300 ms shows encoding really stopped.
		File part = new File(m_encoded.getPath() + ".part");
		long length = part.length();
		Thread.sleep(300);
		assertEquals(length, part.length());
		click("goto-Progress");
		waitFor("Connection refused");
		// After resuming, the finished encode must equal the recording byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(m_recording.toPath()), Files.readAllBytes(m_encoded.toPath())));
	}

	@Test public void exitKeepsSavedStateAndRecording() throws Exception {
		m_host = new StandInHost(m_recording, false);
		m_host.getState().setValue("uploadState:" + m_encoded.getPath(), new UploadState(250000));
		open(false);
		submit("My talk", "Upload");
		click("goto-Stopping-Pause");
		waitFor(PAUSED);
		click("goto-Exit");
		assertTrue(output().contains("Exit, cancel: false"));
		assertTrue(m_recording.exists());
		assertTrue(m_host.getState().getValue("uploadState:" + m_encoded.getPath()) instanceof UploadState);
	}

	@Test public void encodingErrorShowsMessageAndTryAgainEncodesAnew() throws Exception {
		byte[] recording = Files.readAllBytes(m_recording.toPath());
		m_recording.delete();
		open(false);
		submit("My talk", "Upload");
		waitFor("The recording could not be encoded.");
		Files.write(m_recording.toPath(), recording);
		click("goto-Progress");
		waitFor("Encoding [1-9]\\d*%");
		waitFor("Connection refused");
		assertTrue(Arrays.equals(recording, Files.readAllBytes(m_encoded.toPath())));
	}

	@Test public void webCamEncodesOnlyOnProgressAndFormCancelsIt() throws Exception {
		Files.write(m_encoded.toPath(), "previous".getBytes());
		open(true);
		// The 200 ms wait gives an eager encode time to start; for a webcam recording no encoder
		// output may appear until the form is submitted.
		Thread.sleep(200);
		assertFalse(output().contains("Encoder properties"));
		submit("My talk", "Upload");
		waitFor("Encoding [1-9]\\d*%");
		// Even though an encoded file exists, a webcam recording does not reuse it.
		assertFalse(output().contains("encodeReusePrevious"));
		click("goto-Stopping-Pause");
		waitFor(PAUSED);
		click("goto-Form");
		waitFor("name=\"title\"");
		File part = new File(m_encoded.getPath() + ".part");
		// Waits up to 20 times 50 ms, one second, for going back to the form to remove the partial
		// encode.
		for (int i = 0; i < 20 && part.exists(); i++)
			Thread.sleep(50);
		assertFalse(part.exists());
		assertEquals("previous", new String(Files.readAllBytes(m_encoded.toPath())));
	}

	@Test public void trustAllHttpsAcceptsSelfSignedCertificateAndAnyHost() throws Exception {
		File keyStore = new File(m_folder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "server", "-dname", "CN=example.invalid", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret").start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new java.io.FileInputStream(keyStore), "secret".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// The server side needs only key managers; a null trust manager array leaves the defaults.
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		final String[] request = new String[1];
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				request[0] = exchange.getRequestURI().toString();
				// Response length -1 sends headers with no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			System.setProperty("kaltura.trustAllHttps", "true");
			System.setProperty("kaltura.server", "127.0.0.1:" + server.getAddress().getPort());
			open(false);
			// A server named without a scheme is called over https
			submit("My talk", "Upload");
			for (int i = 0; i < 300 && request[0] == null; i++)
				Thread.sleep(50);
			// String.valueOf turns a missing request into "null", so a timeout fails the
			// assertion; a ks query parameter shows the request got through the TLS handshake.
			assertTrue(String.valueOf(request[0]).contains("?ks="));
		} finally {
			server.stop(0);
		}
	}
}
