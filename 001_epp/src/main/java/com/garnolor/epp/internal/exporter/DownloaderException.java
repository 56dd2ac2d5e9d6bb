/*
 * Checked exception for a failed issue download; it carries only a message.
 */
package com.garnolor.epp.internal.exporter;

public class DownloaderException extends Exception {

	private static final long serialVersionUID = 2990564291992625855L;

	public DownloaderException(String message) {
		super(message);
	}
}
