// Stand-in for the issue service's parse failure (com.garnolor.mda.it.shared.MdaItParseException).
package com.garnolor.mda.it.shared;

/**
 * A stored action, link or instance id could not be read.
 */
public class MdaItParseException extends MdaItException {
	private static final long serialVersionUID = 1L;

	public MdaItParseException(String message) {
		super(message);
	}
}
