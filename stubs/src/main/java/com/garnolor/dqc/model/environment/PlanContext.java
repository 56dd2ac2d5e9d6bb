// Stand-in for the plan engine's side of the step, process and validation contexts (com.garnolor.dqc.model.environment).
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.monitoring.BaseCounter;
import com.garnolor.dqc.model.monitoring.IncrementalNumCounter;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part while a step is validated or runs: the step's logger, temporary files of
 * DefaultTemporaryFileProvider, the supports the host contributes (by type) and counters. Errors
 * and validation messages are kept in order for the host to show, as "SEVERITY where: key [args]
 * text"; an abort makes the process exit.
 */
public class PlanContext implements IAlgorithmContext, IProcessContext, IValidationContext, IAlgorithmContext.IMonitoringSupport,
		IProcessContext.IErrorProcessingSupport, IProcessContext.IFileSystem, IProcessContext.IModelContext {
	private final ILogger logger;
	private final Map<Class<?>, Object> supports = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private final List<IncrementalNumCounter> counters = new ArrayList<>();
	private boolean exiting;

	public PlanContext(ILogger logger) {
		this.logger = logger;
	}

	public <T> void contributeSupport(Class<T> type, T support) {
		supports.put(type, support);
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<IncrementalNumCounter> getCounters() {
		return counters;
	}

	@Override
	public ILogger getLogger() {
		return logger;
	}

	@Override
	public IProcessContext getProcessContext() {
		return this;
	}

	@Override
	public IMonitoringSupport getMonitoringSupport() {
		return this;
	}

	@Override
	public IncrementalNumCounter createIncNumCounter(String name, BaseCounter.Unit unit) {
		IncrementalNumCounter counter = new IncrementalNumCounter(name, unit);
		counters.add(counter);
		return counter;
	}

	@Override
	public IErrorProcessingSupport getErrorProcessingSupport() {
		return this;
	}

	@Override
	public void abortExecution(RuntimeErrorSeverity sev, String msgKey, String detail, Object[] args) {
		messages.add(sev + " abort: " + msgKey + " " + Arrays.toString(args) + " " + detail);
		exiting = true;
	}

	@Override
	public void reportError(RuntimeErrorSeverity sev, String message, String msgKey) {
		messages.add(sev + " run: " + msgKey + " [] " + message);
	}

	@Override
	public boolean isExiting() {
		return exiting;
	}

	@Override
	public IFileSystem getFileSystem() {
		return this;
	}

	@Override
	public ITemporaryFileProvider getTemporaryFileProvider() {
		return DefaultTemporaryFileProvider.getInstance();
	}

	@Override
	public IModelContext getModelContext() {
		return this;
	}

	@Override
	public <T> T getContributedSupport(Class<T> type) {
		return type.cast(supports.get(type));
	}

	@Override
	public void addMessage(Severity sev, String key, Object[] args, PathContext path) {
		messages.add(sev + " " + path + ": " + key + " " + Arrays.toString(args));
	}

	@Override
	public IProcessContext getValidateContext() {
		return this;
	}
}
