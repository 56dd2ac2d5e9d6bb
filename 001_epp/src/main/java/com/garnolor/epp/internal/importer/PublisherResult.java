/*
 * Collects the figures of one import run: five counts, each set on its own, and a growing list of
 * warning messages.
 */
package com.garnolor.epp.internal.importer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Counts and warnings of one finished import, as the server's status reply reports them.
 */
public class PublisherResult {
	/**
	 * All counts start at 0, so a figure that is never set reads as zero rather than as missing.
	 */
	private long inputCount;
	private long createdCount;
	private long updatedCount;
	private long reopenedCount;
	private long closedCount;
	private final List<String> warnings = new ArrayList<String>();

	public long getInputCount() {
		return inputCount;
	}

	public void setInputCount(long inputCount) {
		this.inputCount = inputCount;
	}

	public long getCreatedCount() {
		return createdCount;
	}

	public void setCreatedCount(long createdCount) {
		this.createdCount = createdCount;
	}

	public long getUpdatedCount() {
		return updatedCount;
	}

	public void setUpdatedCount(long updatedCount) {
		this.updatedCount = updatedCount;
	}

	public long getReopenedCount() {
		return reopenedCount;
	}

	public void setReopenedCount(long reopenedCount) {
		this.reopenedCount = reopenedCount;
	}

	public long getClosedCount() {
		return closedCount;
	}

	public void setClosedCount(long closedCount) {
		this.closedCount = closedCount;
	}

	/**
	 * Keeps insertion order and duplicates; nothing in this class clears the list.
	 */
	public void addWarning(String message) {
		warnings.add(message);
	}

	public List<String> getWarnings() {
		// Returns a read-only view, not a copy: warnings added later show up in it, while callers
		// cannot change it.
		return Collections.unmodifiableList(warnings);
	}
}
