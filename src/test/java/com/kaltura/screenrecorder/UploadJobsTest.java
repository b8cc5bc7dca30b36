/*
 * Runs the panel's upload steps against MediaServer on a free loopback port, with a separate
 * KalturaClient to seed and inspect the server's tokens and entries. Each test starts from
 * 3,000,000 pseudo-random encoded bytes, 30 chunks of 100,000. Saved progress lives in the host
 * state under "uploadState:" plus the encoded path, which saveState fills in before open. A
 * finished upload is recognised from the output line "Launch page call: uploadComplete[id]". Its
 * bytes are then checked in the server folder file named by that entry id.
 */
package com.kaltura.screenrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.kaltura.client.KalturaApiException;
import com.kaltura.client.KalturaClient;
import com.kaltura.client.KalturaConfiguration;
import com.kaltura.client.types.KalturaMediaEntry;
import com.kaltura.client.types.KalturaUploadToken;
import com.kaltura.mediaserver.MediaServer;
import com.sun.net.httpserver.HttpServer;

/** The upload jobs, against the media server stand-in on a free loopback port. */
public class UploadJobsTest extends PanelTest {
	private static final String DONE = "Upload complete.";
	private File m_serverFolder;
	private HttpServer m_server;
	private KalturaClient m_client;
	/**
	 * 3,000,000 bytes in 30 chunks means 100,000 bytes per chunk, the size saveState uses for its
	 * first chunk.
	 */
	private byte[] m_encodedBytes = new byte[3000000];

	/** An encoded file of 30 chunks is there already, so the upload starts at once. */
	@Before public void startServer() throws Exception {
		m_serverFolder = m_folder.newFolder("server");
		m_server = MediaServer.start(0, m_serverFolder);
		// Given with an http scheme, so the panel talks plain HTTP here.
		System.setProperty("kaltura.server", "http://localhost:" + m_server.getAddress().getPort());
		KalturaConfiguration configuration = new KalturaConfiguration();
		configuration.setEndpoint("http://localhost:" + m_server.getAddress().getPort());
		m_client = new KalturaClient(configuration);
		// MediaServer checks only that ks and partnerId are present, so "test" and the default
		// partner id 0 are enough.
		m_client.setSessionId("test");
		// Seed 2 makes these bytes differ from the recording (seed 1), so finding them on the
		// server proves the existing encode was uploaded rather than a new one.
		new Random(2).nextBytes(m_encodedBytes);
		Files.write(m_encoded.toPath(), m_encodedBytes);
	}

	@After public void stopServer() {
		m_server.stop(0);
	}

	private String uploadStateName() {
		return "uploadState:" + m_encoded.getPath();
	}

	private String completedEntryId() throws Exception {
		// Group 1 is the entry id in the brackets, such as entry5 from MediaServer's counter.
		return waitForOutput("Launch page call: uploadComplete\\[(\\w+)\\]").group(1);
	}

	/**
	 * Both lookups must fail with MediaServer's "Unknown id: " message; fail throws an
	 * AssertionError, which the KalturaApiException catch does not swallow.
	 */
	private void assertDeleted(String tokenId, String entryId) throws Exception {
		try {
			m_client.getUploadTokenService().get(tokenId);
			fail("token kept: " + tokenId);
		} catch (KalturaApiException e) {
			assertEquals("Unknown id: " + tokenId, e.getMessage());
		}
		try {
			m_client.getMediaService().get(entryId);
			fail("entry kept: " + entryId);
		} catch (KalturaApiException e) {
			assertEquals("Unknown id: " + entryId, e.getMessage());
		}
	}

	/** Saves a state as a run would, for a token and entry made on the server. */
	private UploadState saveState(long fileSize, boolean firstChunk) throws Exception {
		KalturaUploadToken token = new KalturaUploadToken();
		token.fileName = m_encoded.getName();
		// The size given may differ from the real file length, which is how a changed file is
		// simulated.
		token.fileSize = fileSize;
		UploadState state = new UploadState(fileSize);
		state.uploadTokenId = m_client.getUploadTokenService().add(token).id;
		KalturaMediaEntry entry = new KalturaMediaEntry();
		entry.name = "First";
		state.mediaEntryId = m_client.getMediaService().add(entry).id;
		if (firstChunk) {
			File chunk = m_folder.newFile();
			// Uploads the first 100,000 bytes with resume false, so the server holds exactly one
			// chunk and marks the token as partly uploaded.
			Files.write(chunk.toPath(), java.util.Arrays.copyOf(m_encodedBytes, 100000));
			m_client.getUploadTokenService().upload(state.uploadTokenId, chunk, false, false);
		}
		m_host = new com.screencastomatic.StandInHost(m_recording, false);
		m_host.getState().setValue(uploadStateName(), state);
		return state;
	}

	@Test public void uploadStoresEncodedFileAndCallsLaunchPage() throws Exception {
		open(false);
		submit("My talk", "Upload");
		waitFor(DONE);
		String entryId = completedEntryId();
		// MediaServer moves a fully uploaded token's bytes into a file named by the entry id, so
		// this reads what the entry received.
		assertArrayEquals(m_encodedBytes, Files.readAllBytes(new File(m_serverFolder, entryId).toPath()));
		assertEquals("My talk", m_client.getMediaService().get(entryId).name);
		assertNull(m_host.getState().getValue(uploadStateName()));
		click("goto-Exit");
		// After a finished upload, exit deletes the recording, unlike a paused exit, which keeps
		// it.
		assertFalse(m_recording.exists());
	}

	@Test public void pauseStopsUploadAndResumeGoesOn() throws Exception {
		open(false);
		submit("My talk", "Upload");
		waitForOutput("Uploaded: ");
		click("goto-Stopping-Pause");
		waitFor("Paused: Uploading [0-9]+%");
		UploadState state = (UploadState) m_host.getState().getValue(uploadStateName());
		double uploaded = m_client.getUploadTokenService().get(state.uploadTokenId).uploadedFileSize;
		Thread.sleep(200);
		assertEquals(uploaded, m_client.getUploadTokenService().get(state.uploadTokenId).uploadedFileSize, 0);
		assertTrue(uploaded < m_encodedBytes.length);
		click("goto-Progress");
		waitFor(DONE);
		// Resuming finishes on the entry made before the pause, not a new one.
		assertEquals(state.mediaEntryId, completedEntryId());
		assertArrayEquals(m_encodedBytes, Files.readAllBytes(new File(m_serverFolder, state.mediaEntryId).toPath()));
	}

	@Test public void laterRunResumesSameTokenAndEntry() throws Exception {
		UploadState state = saveState(m_encodedBytes.length, true);
		open(false);
		submit("Second", "Upload");
		waitFor(DONE);
		assertEquals(state.mediaEntryId, completedEntryId());
		// The entry was created as "First"; the new title shows the resumed run updated the same
		// entry.
		assertEquals("Second", m_client.getMediaService().get(state.mediaEntryId).name);
		assertArrayEquals(m_encodedBytes, Files.readAllBytes(new File(m_serverFolder, state.mediaEntryId).toPath()));
	}

	@Test public void changedFileSizeStartsOverAndDeletesOldUpload() throws Exception {
		// A saved size one byte short of the real file makes the panel start over and delete the
		// old token and entry.
		UploadState state = saveState(m_encodedBytes.length - 1, false);
		open(false);
		submit("My talk", "Upload");
		waitFor(DONE);
		assertNotEquals(state.mediaEntryId, completedEntryId());
		assertDeleted(state.uploadTokenId, state.mediaEntryId);
	}

	@Test public void rejectedSavedStateEndsInOneFreshUpload() throws Exception {
		UploadState state = saveState(m_encodedBytes.length, false);
		// Deleting the token makes the saved state point at an id the server no longer knows.
		m_client.getUploadTokenService().delete(state.uploadTokenId);
		open(false);
		submit("My talk", "Upload");
		waitFor(DONE);
		String entryId = completedEntryId();
		// The first and last positions match, so the panel called the launch page exactly once
		// despite the rejected state.
		assertEquals(output().indexOf("Launch page call"), output().lastIndexOf("Launch page call"));
		assertArrayEquals(m_encodedBytes, Files.readAllBytes(new File(m_serverFolder, entryId).toPath()));
	}

	/** Attaching to a deleted entry fails: a resumed upload is made anew at once, a fresh one on Try again. */
	@Test public void failedAttachUploadsAnewOnceThenOnTryAgain() throws Exception {
		UploadState state = saveState(m_encodedBytes.length, true);
		open(false);
		submit("My talk", "Upload");
		waitForOutput("Uploaded: ");
		// The entry is deleted after the first chunk, so attaching to it fails and the panel
		// creates a new entry at once.
		m_client.getMediaService().delete(state.mediaEntryId);
		String retryEntryId = waitForOutput("Created a new media entry (\\w+)").group(1);
		m_client.getMediaService().delete(retryEntryId);
		waitFor("Unknown id: " + retryEntryId);
		click("goto-Progress");
		waitFor(DONE);
		assertArrayEquals(m_encodedBytes, Files.readAllBytes(new File(m_serverFolder, completedEntryId()).toPath()));
	}

	@Test public void cancelDeletesTokenAndEntryOnServer() throws Exception {
		open(false);
		submit("My talk", "Upload");
		waitForOutput("Uploaded: ");
		UploadState state = (UploadState) m_host.getState().getValue(uploadStateName());
		// Cancel must delete the token and entry on the server and clear the saved state.
		click("goto-Stopping-Cancel");
		waitForOutput("Exit, cancel: true");
		assertDeleted(state.uploadTokenId, state.mediaEntryId);
		assertNull(m_host.getState().getValue(uploadStateName()));
	}
}
