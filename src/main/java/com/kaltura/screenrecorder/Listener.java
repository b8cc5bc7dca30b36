/*
 * Receives service progress percents, and a signal when work stops, finishes or fails.
 */
package com.kaltura.screenrecorder;

public interface Listener {
	public void progress(int percent);
	public void stopped();
}
