// Stand-in for the audit bus's session description (com.garnolor.auditing.bus.IEventSessionDescription).
package com.garnolor.auditing.bus;

/**
 * Who did an audited action, from where, and which operation it was.
 */
public interface IEventSessionDescription {

	String getUsername();

	String getRemoteAddress();

	String getOperation();
}
