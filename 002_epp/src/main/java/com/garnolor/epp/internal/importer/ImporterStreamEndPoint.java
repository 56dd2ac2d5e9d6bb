package com.garnolor.epp.internal.importer;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.epp.context.EppApplicationContext;
import com.garnolor.epp.context.EppInstanceContext;

/**
 * The importer of one application context. Each call gets a fresh instance context, disposed when
 * the call returns; the import itself runs later on the context's task executor.
 */
public class ImporterStreamEndPoint extends AbstractImporterStreamEndPoint {

	private final EppApplicationContext context;

	public ImporterStreamEndPoint(EppApplicationContext context) {
		this.context = context;
	}

	@Override
	protected void log(String toLog, Throwable e) {
		context.getLogger().warn(toLog + "\n" + ExceptionUtil.collectStackTrace(e));
	}

	@Override
	protected long runWithEppContext(RunWithEppContext action) throws Exception {
		EppInstanceContext instance = context.createInstanceContext();
		try {
			return action.run(context.getTaskExecutor(), instance.getDataProvider(), context.getAuthManager());
		} finally {
			instance.dispose();
		}
	}

	@Override
	protected String getNotProcessedParameterPrefix() {
		return "@";
	}
}
