package com.garnolor.epp.context;

import com.garnolor.dqc.commons.registry.ServiceRegistry;

/**
 * Context helper that provides thread local service registry.
 */
public class EppContextHelper {

	/**
	 * Each thread sees only the registry it set itself, or null if it set none. The value stays
	 * until it is replaced.
	 */
	private static ThreadLocal<ServiceRegistry> thlRegistry = new ThreadLocal<>();

	/**
	 * Set service registry for current thread. 
	 * @param registry - {@link ServiceRegistry} - service registry
	 */
	public static void setRegistry(ServiceRegistry registry) {
		thlRegistry.set(registry);
	}

	/**
	 * Get service registry for current thread.
	 * 
	 * @return service registry
	 */
	public static ServiceRegistry getRegistry() {
		return thlRegistry.get();
	}

}
