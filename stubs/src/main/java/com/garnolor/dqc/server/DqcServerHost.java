// Stand-in for the DQC server program, the host that runs server components (a plain launcher).
package com.garnolor.dqc.server;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Runs the components of a server configuration, an XML file bound with BeanUtil:
 * <pre>
 * &lt;server port="8080"&gt;
 *   &lt;dataSources&gt;&lt;dataSource name="jdbc/x" url="jdbc:h2:{configDir}/../run/x" user="sa" password=""/&gt;&lt;/dataSources&gt;
 *   &lt;components&gt;&lt;component class="a.b.SomeComponent" someProperty="..."/&gt;&lt;/components&gt;
 * &lt;/server&gt;
 * </pre>
 * Components start in the listed order, except that each waits for the components providing the
 * capabilities it requires; they stop in reverse. The servlets they register are served by an
 * embedded Jetty on the port (0 picks a free one). Data sources are H2 databases; "{configDir}" in
 * a URL stands for the folder of the configuration file.
 * <p>
 * Usage: {@code DqcServerHost server.xml [port]}; Ctrl-C or SIGTERM stops the server.
 */
public class DqcServerHost implements IServerConfig {
	private final ILogger logger = new StdOutLogger();
	private final ServiceRegistry registry = new ServiceRegistry();
	private final Map<String, DataSource> dataSources = new HashMap<>();
	private final ServletContextHandler servlets = new ServletContextHandler();
	private final File configDir;
	private final List<BaseServerComponent> components;
	private final Server jetty;
	/** Started instances, the last started first. */
	private final List<IServerComponentInstance> started = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: DqcServerHost server.xml [port]");
			System.exit(2);
		}
		DqcServerHost host = new DqcServerHost(new File(args[0]), args.length > 1 ? Integer.valueOf(args[1]) : null);
		try {
			host.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Ends threads a half-started component may have left.
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		host.logger.info("Server listening on port " + host.getPort() + "; Ctrl-C stops it.");
	}

	/**
	 * Reads the configuration; port, if not null, replaces the configured one.
	 */
	public DqcServerHost(File configFile, Integer port) throws Exception {
		Settings settings = new Settings();
		try (InputStream in = new FileInputStream(configFile)) {
			BeanUtil.setUpBean(settings, XmlDomUtil.createRootElementFromStream(in));
		}
		configDir = configFile.getAbsoluteFile().getParentFile();
		for (DataSourceSettings s : settings.getDataSources()) {
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL(s.getUrl().replace("{configDir}", configDir.getPath()));
			ds.setUser(s.getUser());
			ds.setPassword(s.getPassword());
			dataSources.put(s.getName(), ds);
		}
		components = settings.getComponents();
		jetty = new Server(port != null ? port : settings.getPort());
		jetty.setHandler(servlets);
	}

	/**
	 * Starts the components, then the HTTP server. On a failure everything started is stopped.
	 */
	public void start() throws Exception {
		List<BaseServerComponent> pending = new ArrayList<>(components);
		Set<String> running = new HashSet<>();
		try {
			while (!pending.isEmpty()) {
				BaseServerComponent next = pending.stream()
						.filter(c -> running.containsAll(Arrays.asList(c.requiredCapabilities()))).findFirst()
						.orElseThrow(() -> new ConfigException("No component provides all of " + Arrays.toString(
								pending.get(0).requiredCapabilities()) + ", required by " + pending.get(0).getClass().getName()));
				pending.remove(next);
				IServerComponentInstance instance = next.init(this, logger);
				instance.start();
				started.add(0, instance);
				running.addAll(Arrays.asList(next.providedCapabilities()));
			}
			jetty.start();
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	/**
	 * Stops the HTTP server, then the components in reverse order of their start.
	 */
	public synchronized void stop() {
		try {
			jetty.stop();
		} catch (Exception e) {
			logger.fatal("Stopping the HTTP server failed", e);
		}
		for (IServerComponentInstance instance : started) {
			try {
				instance.stop();
			} catch (RuntimeException e) {
				logger.fatal("Stopping a server component failed", e);
			}
		}
		started.clear();
	}

	/** The port the HTTP server listens on. */
	public int getPort() {
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@Override
	public ServiceRegistry getServiceRegistry() {
		return registry;
	}

	@Override
	public DataSource getDataSource(String name) {
		return dataSources.get(name);
	}

	@Override
	public File resolveFile(String path) {
		return FilesystemUtils.combineFileNames(configDir, path);
	}

	@Override
	public void registerServlet(String pathSpec, Servlet servlet) {
		servlets.addServlet(new ServletHolder(servlet), pathSpec);
	}

	/** The root element of the configuration. */
	public static class Settings {
		private int port;
		private List<DataSourceSettings> dataSources = new ArrayList<>();
		private List<BaseServerComponent> components = new ArrayList<>();

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public List<DataSourceSettings> getDataSources() {
			return dataSources;
		}

		public void setDataSources(List<DataSourceSettings> dataSources) {
			this.dataSources = dataSources;
		}

		public List<BaseServerComponent> getComponents() {
			return components;
		}

		public void setComponents(List<BaseServerComponent> components) {
			this.components = components;
		}
	}

	/** A named JDBC data source. */
	public static class DataSourceSettings {
		private String name;
		private String url;
		private String user;
		private String password;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
}
