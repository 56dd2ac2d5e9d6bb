// Stand-in for the audit bus's session description (com.garnolor.auditing.bus.IEventSessionDescription).
package com.garnolor.auditing.bus;

/**
 * Who did an audited action, and which operation it was.
 */
public interface IEventSessionDescription {

	String getUsername();

	String getOperation();
}
