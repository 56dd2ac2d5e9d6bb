// Stand-in for the audit bus (com.garnolor.auditing.bus.IEventBus), supplied by the MDA host.
package com.garnolor.auditing.bus;

/**
 * Publishes audit events to the host's audit listeners.
 */
public interface IEventBus {

	void fireEvent(ActionEvent<?> event);

	/**
	 * A kind of event, carrying payloads of type T.
	 */
	interface EventType<T> {
	}
}
