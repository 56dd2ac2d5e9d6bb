// Stand-in for the DQC server's face given to its components (com.garnolor.dqc.server.config.IServerConfig).
package com.garnolor.dqc.server.config;

import com.garnolor.dqc.commons.registry.ServiceRegistry;

import java.io.File;

import javax.servlet.Servlet;
import javax.sql.DataSource;

/**
 * What the server offers its components: shared services, its data sources, its files and its
 * HTTP port.
 */
public interface IServerConfig {
	/** Services the components share; one registry for the whole server. */
	ServiceRegistry getServiceRegistry();

	/** The JDBC data source the server configuration names so, or null. */
	DataSource getDataSource(String name);

	/** A path of the server configuration: a relative one is taken from the folder of its file. */
	File resolveFile(String path);

	/**
	 * Serves servlet on the server's HTTP port at a servlet path mapping of the root context:
	 * "/a/" is that path exactly, "/a/*" that path and everything below it.
	 */
	void registerServlet(String pathSpec, Servlet servlet);
}
