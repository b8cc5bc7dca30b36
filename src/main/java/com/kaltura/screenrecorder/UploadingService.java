/*
 * Uploads an encoded recording file to a Kaltura server in chunks on a background thread, resuming
 * an earlier interrupted upload where it can. start spawns a thread that runs uploadChunks; it
 * looks up upload state saved under the file's path, reuses or creates an upload token and a media
 * entry, then sends the file in 100000-byte parts while updating m_percent and the listener. When
 * all bytes are sent it attaches the token to the entry, clears the saved state and calls a
 * JavaScript callback on the launch page. stop and cancelUploadForFile end or discard an upload,
 * while getPercent, getError and isRunning let other threads poll the worker.
 */
package com.kaltura.screenrecorder;

import com.kaltura.client.KalturaApiException;
import com.kaltura.client.KalturaClient;
import com.kaltura.client.KalturaConfiguration;
import com.kaltura.client.enums.KalturaMediaType;
import com.kaltura.client.enums.KalturaUploadTokenStatus;
import com.kaltura.client.types.KalturaMediaEntry;
import com.kaltura.client.types.KalturaUploadToken;
import com.kaltura.client.types.KalturaUploadedFileTokenResource;
import com.screencastomatic.SidePanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class UploadingService {

    private SidePanel.Application m_application;
    private SidePanel.Logger m_logger;
    private DisplayProperties m_displayProperties;
    private Listener m_listener;
    /**
     * Written only by the upload thread and polled through getPercent; set back to 0 when an
     * upload fails.
     */
    private volatile int m_percent = 0;
    private Exception m_error = null;
    private Thread m_thread;
    /**
     * Set true by start and false by stop or when the worker finishes; the chunk loop checks it
     * only between chunks.
     */
    private volatile boolean m_running = false;

    public UploadingService(SidePanel.Application application, Listener listener) {
        m_application = application;
        m_displayProperties = new DisplayProperties(application);
        m_logger = application.getLogger();
        m_listener = listener;
    }

    public int getPercent() { return m_percent; }

    public String getError() { return m_error != null ? m_error.getMessage() : null; }

    /**
     * Clears the previous error and launches a new worker thread for the given file and metadata.
     */
    public void start(final SubmittedValues submittedValues, final File encodedFile) {
        m_running = true;
        m_error = null;
        m_thread = new Thread(new Runnable() {
            public void run() {
                uploadChunks(submittedValues, encodedFile);
            }
        });
        m_thread.start();
    }

    public boolean isRunning() { return m_running; }

    /**
     * After stop the loop exits with m_percent below 100, so the saved upload state is kept and a
     * later start can resume it.
     */
    public void stop() {
        m_running = false;
        if ( m_thread != null ) {
            m_thread.interrupt();
            m_thread = null;
        }
    }

    /**
     * Runs on the worker thread and always ends by clearing m_running and calling the listener's
     * stopped, except when it hands off to a recursive retry, which does that itself.
     */
    private void uploadChunks(SubmittedValues submittedValues, File encodedFile) {
        boolean usedPreviousUploadState = false;
        try {
            String kalturaCategory = m_displayProperties.getProperty("category");
            String kalturaConversionProfileId = m_displayProperties.getProperty("conversionProfileId");

            long filesize = encodedFile.length();
            m_logger.info("Upload filesize is: " + filesize);

            // Saved state is keyed by file path, so a later upload of the same path can pick up
            // the stored token and entry ids.
            String uploadStateName = "uploadState:" + encodedFile.getPath();
            UploadState uploadState = (UploadState)m_application.getState().getValue(uploadStateName);
            // A different size means the file changed since the saved state was written, so the
            // server-side token and entry are deleted and the upload starts fresh.
            if ( uploadState != null && filesize != uploadState.fileSize ) {
                m_logger.info("Previous upload state has wrong file size so starting over: " + uploadState.fileSize);
                cancelUploadForFile(encodedFile);
                uploadState = null;
            }

            if ( uploadState == null ) {
                uploadState = new UploadState(filesize);
            } else {
                usedPreviousUploadState = true;
            }
            
            KalturaClient client = getKalturaClient();

            KalturaUploadToken token = null;
            // If the server returns no token, token stays null and a new one is created below.
            if ( uploadState.uploadTokenId != null ) {
                m_logger.info("Found previous token so requesting it: " + uploadState.uploadTokenId);
                token = client.getUploadTokenService().get(uploadState.uploadTokenId);
                if ( token != null ) {
                    // Only PENDING or PARTIAL_UPLOAD tokens can take more bytes; any other status
                    // discards the saved state.
                    if (token.status == KalturaUploadTokenStatus.PENDING || token.status == KalturaUploadTokenStatus.PARTIAL_UPLOAD) {
                        m_logger.info("Successfully got existing upload token with uploaded bytes: " + (long) token.uploadedFileSize);
                    } else {
                        m_logger.info("Ignoring prevous upload state since token status isn't pending or partial: " + token.status);
                        cancelUploadForFile(encodedFile);
                        // The new state also drops mediaEntryId, so a new media entry is created
                        // too, since cancelUploadForFile deleted the old one.
                        uploadState = new UploadState(filesize);
                        token = null;
                    }
                }
            }

            if ( token == null ) {
                token = new KalturaUploadToken();
                token.fileName = encodedFile.getName();
                token.fileSize = filesize;
                
                token = client.getUploadTokenService().add(token);
                uploadState.uploadTokenId = token.id;
                m_logger.info("Created new upload token: " + token.id);
            }

            KalturaMediaEntry entry = null;
            // A resumed entry gets the currently submitted title, description, tags, category and
            // conversion profile rather than the old ones.
            if ( uploadState.mediaEntryId != null ) {
                m_logger.info("Found previous media entry so requesting it: " + uploadState.mediaEntryId);
                entry = client.getMediaService().get(uploadState.mediaEntryId);
                if ( entry != null ) {
                    m_logger.info("Successfully got existing media entry so updating it with new meta info.");
                    KalturaMediaEntry updateEntry = new KalturaMediaEntry();
                    updateEntry.name = submittedValues.get(SubmittedValues.Type.title);
                    updateEntry.description = submittedValues.get(SubmittedValues.Type.description);
                    updateEntry.tags = submittedValues.get(SubmittedValues.Type.tags);
                    updateEntry.categories = kalturaCategory;
                    // A non-numeric conversionProfileId throws NumberFormatException, which is not
                    // a KalturaApiException and so fails the upload without a retry.
                    if ( kalturaConversionProfileId != null )
                        updateEntry.conversionProfileId = Integer.valueOf(kalturaConversionProfileId);
                    entry = client.getMediaService().update(entry.id, updateEntry);
                }
            }

            if ( entry == null ) {
                entry = new KalturaMediaEntry();
                entry.name = submittedValues.get(SubmittedValues.Type.title);
                entry.description = submittedValues.get(SubmittedValues.Type.description);
                entry.tags = submittedValues.get(SubmittedValues.Type.tags);
                entry.mediaType = KalturaMediaType.VIDEO;
                entry.categories = kalturaCategory;
                if ( kalturaConversionProfileId != null )
                    entry.conversionProfileId = Integer.valueOf(kalturaConversionProfileId);
                entry = client.getMediaService().add(entry);
                uploadState.mediaEntryId = entry.id;
                m_logger.info("Created a new media entry " + entry.id);
            }

            // Persist token and entry ids so an interrupted upload can be resumed later
            m_application.getState().setValue(uploadStateName, uploadState);

            // Resumes from the byte count the server reports for the token, not from any locally
            // saved offset.
            long uploadedBytes = (long) token.uploadedFileSize;
            int partSize = 100000;
            double overallTotalTime = 0;
            // Each chunk is copied into this temp file because the token upload call takes a File.
            File tempFile = File.createTempFile("kaltura_upload", ".tmp");
            tempFile.deleteOnExit();
            while (m_percent < 100 && m_running) {

                long startTime = System.currentTimeMillis();

                // For a 250000-byte file the chunks are 100000, 100000 and 50000 bytes.
                int numByteToRead = (int) Math.min(filesize - uploadedBytes, partSize);
                int numBytesRead = 0;
                byte[] bytes = new byte[numByteToRead];
                // The source file is reopened for each chunk and positioned at the current offset
                // before reading.
                FileInputStream inFile = new FileInputStream(encodedFile);
                try {
                    inFile.getChannel().position(uploadedBytes);
                    numBytesRead = inFile.read(bytes);
                } finally {
                    inFile.close();
                }
                
                OutputStream out = new FileOutputStream(tempFile, false);
                try {
                    out.write(bytes, 0, numBytesRead);
                } finally {
                    out.close();
                }

                // The third argument marks every chunk after the first byte as a continuation, and
                // the fourth marks the last one: with 200000 bytes sent, 200000 + 50000 >= 250000
                // flags the 50000-byte chunk as final.
                token = client.getUploadTokenService().upload(
                        token.id, tempFile, uploadedBytes != 0, 
                        uploadedBytes + numBytesRead >= filesize);

                long endTime = System.currentTimeMillis();
                
                uploadedBytes += numBytesRead;
                
                overallTotalTime += (endTime - startTime) / 1000.0;
                
                // Average bytes per second over all chunk time so far; 200000 bytes in 4.0 seconds
                // gives 50000 and leaves 50000 bytes, an ETA of 1.0 second.
                double uploadRate = uploadedBytes / overallTotalTime;
                
                long bytesLeft = filesize - uploadedBytes;
                
                double expectedTime = bytesLeft / uploadRate;
                
                // Integer division rounds down, so 200000 * 100 / 250000 is 80, and 100 is reached
                // only once every byte has been sent.
                m_percent = Math.min((int)(uploadedBytes * 100 / filesize), 100);
                m_listener.progress(m_percent);

                m_logger.info("OverAll Time is " + overallTotalTime);
                m_logger.info("Uploaded bytes is " + uploadedBytes);

                m_logger.info("Upload Rate is: " + uploadRate + " Bytes/sec");
                m_logger.info("Uploaded: " + m_percent + "%");
                m_logger.info("ETA: " + expectedTime + " sec");
            }

            // The temp file is removed whether or not the upload finished; deleteOnExit covers a
            // failed delete.
            if ( ! tempFile.delete() ) {
                m_logger.info("Failed to remove tmp file: " + tempFile);
            }

            // Only a fully sent file is attached to the entry; a stopped upload leaves its saved
            // state for resuming.
            if ( m_percent == 100 ) {
                m_logger.info("Upload is complete so finishing up.");
                KalturaUploadedFileTokenResource resource = new KalturaUploadedFileTokenResource();
                resource.token = token.id;
                KalturaMediaEntry entryWithContent = client.getMediaService().addContent(entry.id, resource);
                m_logger.info("Added content to entry " + entryWithContent.id + " now status " + entryWithContent.status);

                // Clearing the state stops a later upload of this path from resuming a finished
                // token.
                m_application.getState().clearValue(uploadStateName);
                m_application.setDeleteRecordingOnExit(true);

                String kalturaUploadCompleteCallBackFunc = m_displayProperties.getProperty("uploadCompleteCallBackFunc");
                // The launch page callback receives the new media entry id as its only argument.
                m_application.callJavaScriptOnLaunchPage(kalturaUploadCompleteCallBackFunc, new String[]{entry.id});

            } else {
                m_logger.info("Upload is NOT complete.");
            }

        } catch (Exception e ) {
            m_percent = 0;
            // A stale resumed state may be rejected by the server; drop it and start a fresh upload
            if ( e instanceof KalturaApiException && m_running ) {
                if ( usedPreviousUploadState ) {
                    try {
                        m_logger.error("Failed to upload with previous login info so removing and trying again.", e);
                        cancelUploadForFile(encodedFile);
                        uploadChunks(submittedValues, encodedFile);
                        return;
                    } catch (Exception e1) {
                        m_logger.error("Failed while trying to restart upload after previous failure.", e1);
                    }
                }
            }
            m_logger.error("Failed to upload.", e );
            // Kept so getError can report the message after the worker has stopped.
            m_error = e;
        }
        m_logger.info("Uploading thread is done.");
        m_running = false;
        m_listener.stopped();
    }

    /**
     * Deletes the token first and then the entry; if the token delete throws, the entry delete is
     * skipped, but the saved state is cleared in either case.
     */
    public void cancelUploadForFile(File encodedFile) {
        String uploadStateName = "uploadState:" + encodedFile.getPath();
        UploadState uploadState = (UploadState)m_application.getState().getValue(uploadStateName);
        if ( uploadState != null ) {
            try {
                KalturaClient client = getKalturaClient();

                m_logger.info("Told to cancel Upload so deleting upload token id: " + uploadState.uploadTokenId);
                client.getUploadTokenService().delete(uploadState.uploadTokenId);

                m_logger.info("Told to cancel Upload so deleting media entry id: " + uploadState.mediaEntryId);
                client.getMediaService().delete(uploadState.mediaEntryId);

            } catch (Exception e) {
                m_logger.error("Failed to cancel upload.", e);
            }
            m_application.getState().clearValue(uploadStateName);
        } else {
            m_logger.info("Told to cancel upload but none found for file: " + encodedFile);
        }
    }

    private KalturaClient getKalturaClient() {
        String kalturaServer = m_displayProperties.getRequiredProperty("server");
        int kalturaPartnerId = Integer.valueOf(m_displayProperties.getRequiredProperty("partnerId"));
        String kalturaKS = m_displayProperties.getRequiredProperty("session");
        if ( ! kalturaServer.startsWith("http") )
            kalturaServer = "https://" + kalturaServer;

        KalturaConfiguration config = new KalturaConfiguration();
        config.setPartnerId(kalturaPartnerId);
        config.setEndpoint(kalturaServer);
        KalturaClient client = new KalturaClient(config);
        client.setSessionId(kalturaKS);
        m_logger.info("Created client with server: " + kalturaServer +
                ", partnerId: " + kalturaPartnerId);
        return client;
    }
}
