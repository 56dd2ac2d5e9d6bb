/*
 * Checked exception signalling that remote application metadata could not be obtained.
 */
package com.garnolor.epp.internal;

public class MetadataException extends Exception {

	private static final long serialVersionUID = 2990564291992625855L;

	public MetadataException(String message) {
		super(message);
	}
}
