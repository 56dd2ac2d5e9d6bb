// Stand-in for the plan engine's registry of contributed supports (com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry).
package com.garnolor.dqc.model.environment.contribution;

/**
 * Registry of supports contributed to the host (for example IUrlResourceSupport); the host
 * registers it in its ServiceRegistry.
 */
public interface IContributedSupportRegistry {

	/**
	 * The support of that type, or null if none is contributed.
	 */
	<T> T getSupport(Class<T> type);
}
