// Stand-in for the audit bus's event (com.garnolor.auditing.bus.ActionEvent).
package com.garnolor.auditing.bus;

/**
 * An audited action: its kind, its payload and the session that caused it. The stand-in keeps the
 * payload and the session.
 */
public abstract class ActionEvent<T> {
	private final T info;
	private final IEventSessionDescription source;

	protected ActionEvent(IEventBus.EventType<T> type, T info, IEventSessionDescription source) {
		this.info = info;
		this.source = source;
	}

	public T getInfo() {
		return info;
	}

	public IEventSessionDescription getSource() {
		return source;
	}
}
