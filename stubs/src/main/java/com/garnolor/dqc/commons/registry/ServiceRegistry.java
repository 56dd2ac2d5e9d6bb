// Stand-in for the server's service registry (com.garnolor.dqc.commons.registry.ServiceRegistry).
package com.garnolor.dqc.commons.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services of a server, one per type they are registered under.
 */
public class ServiceRegistry {
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

	/** The service registered under type, or null. */
	public <T> T findService(Class<T> type) {
		return type.cast(services.get(type));
	}

	/** Registers service under type, replacing an earlier one. */
	public <T> void registerService(Class<T> type, T service) {
		services.put(type, service);
	}
}
