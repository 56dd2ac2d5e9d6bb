package com.garnolor.server.component.dqit;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.epp.context.EppApplicationContext;
import com.garnolor.epp.context.EppContextHelper;
import com.garnolor.epp.context.IEppApplicationContext;
import com.garnolor.epp.internal.importer.EppCoreServlet;
import com.garnolor.epp.internal.importer.ExporterStreamEndPoint;
import com.garnolor.epp.internal.importer.ImporterStreamEndPoint;
import com.garnolor.epp.internal.importer.MetadataStreamEndPoint;

import java.io.File;

import javax.sql.DataSource;

/**
 * On start, builds and starts the application context, registers it in the server's service
 * registry as {@link IEppApplicationContext} and serves its end points: the application metadata
 * at {base}remote/, the importer below {base}remote/importer/ and the exporter below
 * {base}remote/exporter/ (GET answers like POST). Stop disposes the context, which ends its task
 * executor.
 */
public class DqitServerComponentInstance extends BaseServerComponentInstance {

	private final IServerConfig serverConfig;
	private EppApplicationContext context;

	public DqitServerComponentInstance(IServerConfig serverConfig, ILogger log, DqitServerComponent configBean) {
		super(configBean, log);
		this.serverConfig = serverConfig;
	}

	@Override
	public void start() {
		ServiceRegistry registry = serverConfig.getServiceRegistry();
		// Workflow parts look the registry up on this thread while the config is being read.
		EppContextHelper.setRegistry(registry);
		File configFile = serverConfig.resolveFile(((DqitServerComponent) getConfigBean()).getConfigFile());
		try {
			context = new EppApplicationContext(configFile, getLogger(), this::createDataSource);
			context.start();
		} catch (Exception e) {
			throw new WrappingRuntimeException("Failed to start DQIT from " + configFile, e);
		}
		registry.registerService(IEppApplicationContext.class, context);

		MetadataStreamEndPoint metadata = new MetadataStreamEndPoint();
		ImporterStreamEndPoint importer = new ImporterStreamEndPoint(context);
		ExporterStreamEndPoint exporter = new ExporterStreamEndPoint(context);
		serverConfig.registerServlet("/remote/", new EppCoreServlet(metadata::doGet, metadata::doPost));
		serverConfig.registerServlet("/remote/importer/*", new EppCoreServlet(importer::doGet, importer::doPost));
		serverConfig.registerServlet("/remote/exporter/*", new EppCoreServlet(exporter::doPost, exporter::doPost));
		getLogger().info("DQIT started from " + configFile);
	}

	private IDataSource createDataSource(String name) {
		DataSource ds = serverConfig.getDataSource(name);
		if (ds == null) {
			throw new IllegalStateException("The server has no data source '" + name + "'");
		}
		return DataSourceImpl.create(ds, null, null);
	}

	@Override
	public void stop() {
		try {
			context.dispose();
		} catch (Exception e) {
			throw new WrappingRuntimeException("Failed to stop DQIT", e);
		}
		getLogger().info("DQIT stopped");
	}
}
