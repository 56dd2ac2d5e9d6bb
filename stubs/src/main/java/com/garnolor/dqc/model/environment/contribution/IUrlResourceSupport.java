// Stand-in for the plan engine's URL resource lookup (com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport).
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.url.IUrlResource;

/**
 * Looks up the URL resources configured in the host by name.
 */
public interface IUrlResourceSupport {

	/**
	 * The resource of that name, or null if none is configured.
	 */
	IUrlResource getUrlByName(String name);
}
