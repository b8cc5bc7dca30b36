/*
 * Serializable record of an upload's file size, with the server's upload token and media entry
 * ids.
 */
package com.kaltura.screenrecorder;

import java.io.Serializable;

public class UploadState implements Serializable {
	private static final long serialVersionUID = 1L;
	public long fileSize;
	public String uploadTokenId;
	public String mediaEntryId;
	
	public UploadState(long fileSize) {
		this.fileSize = fileSize;
	}
}
