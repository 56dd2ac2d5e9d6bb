package com.garnolor.epp.core.operations;

import static org.junit.Assert.assertEquals;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.epp.context.EppApplicationContext;
import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.operations.integrity.IIntegrityManager;
import com.garnolor.epp.core.operations.tasks.ITaskHandle;
import com.garnolor.epp.core.util.EppUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A store made as the program makes it: the application context on a copy of the shipped config/
 * and an in-memory H2 database. Operations are taken from the store's own lists and run as a host
 * runs them: validated, converted through their descriptors, then run by the context's executor.
 */
class Store implements AutoCloseable {

	private static int dbCount;

	final File dir;
	final JdbcDataSource ds = new JdbcDataSource();
	/** The config file the store opens: config.xml (database) or config-xml.xml (XML file). */
	String config = "config.xml";
	EppApplicationContext ctx;
	ITaskHandle lastRun;

	Store(File dir) throws Exception {
		this.dir = dir;
		for (File f : new File("../config").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		ds.setURL("jdbc:h2:mem:ops" + (++dbCount) + ";DB_CLOSE_DELAY=-1");
	}

	Store open() throws Exception {
		ctx = new EppApplicationContext(new File(dir, config), new StdOutLogger(), name -> DataSourceImpl.create(ds, null, null));
		ctx.start();
		return this;
	}

	/** Replaces a text in a copied config file; the store must be reopened to read it. */
	void edit(String file, String from, String to) throws Exception {
		File f = new File(dir, file);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertEquals("edited once: " + from, 2, text.split(Pattern.quote(from), -1).length);
		Files.write(f.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	void reopen() throws Exception {
		ctx.dispose();
		open();
	}

	@Override
	public void close() throws Exception {
		ctx.dispose();
	}

	void sql(String sql, Object... params) throws Exception {
		try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	DqitUser user(String name) {
		return EppUtil.findUser(ctx.getAuthManager(), name);
	}

	interface Job<T> {
		T run(IDataProvider dp) throws Exception;
	}

	<T> T withProvider(Job<T> job) throws Exception {
		EppInstanceContext ic = ctx.createInstanceContext();
		try {
			return job.run(ic.getDataProvider());
		} finally {
			ic.dispose();
		}
	}

	/** Saves and commits an issue of the type in the given step, assigned to the user. */
	long issue(String type, String step, String assignee, IssueMasterStatus status) throws Exception {
		return withProvider(dp -> {
			IIssue issue = dp.createIssue(dp.getMetadataProvider().getIssueMetadata(type), "CRM", "customer", "1", assignee);
			issue.setLabel("test");
			issue.setProblem("test");
			issue.internalSetStep(issue.getType().associatedWorkflow().getStep(step));
			issue.saveInternal(assignee, "create", "test", status);
			dp.commit();
			return issue.getId();
		});
	}

	int count() throws Exception {
		return withProvider(dp -> dp.countIssues(new IssueSearchParameters()));
	}

	/** The operation of the type id, from the maintenance list or the integrity checks of the store. */
	IOperation operation(String typeId) throws Exception {
		return withProvider(dp -> {
			List<IOperation> ops = new ArrayList<>(dp.getMaintenanceOperations());
			ops.addAll(dp.adapt(IIntegrityManager.class).getIntegrityChecks());
			return ops.stream().filter(o -> o.getTypeId().equals(typeId)).findFirst().get();
		});
	}

	/** Runs an operation as a host does and returns its finished handle. */
	ITaskHandle run(IOperation op, Map<String, Object> raw) {
		assertEquals(Collections.emptyList(), op.validate(raw));
		Map<String, Object> params = new HashMap<>();
		for (OperationParameterDescriptor desc : op.getParameters()) {
			params.put(desc.getName(), ConversionUtils.asObjectType(desc, raw.get(desc.getName())));
		}
		return lastRun = ctx.getTaskExecutor().invokeSync(op.createInstance(params), user("admin"));
	}

	/** Runs an integrity check by the admin and returns the result saved for it. */
	IIntegrityOperation.OperationRunResult check(String typeId, String fixAuto) throws Exception {
		IIntegrityOperation check = (IIntegrityOperation) operation(typeId);
		Map<String, Object> raw = new HashMap<>();
		raw.put("user", user("admin"));
		raw.put("fixAuto", fixAuto);
		run(check, raw);
		EppInstanceContext ic = ctx.createInstanceContext();
		try {
			return check.getLastResult(ic);
		} finally {
			ic.dispose();
		}
	}
}
