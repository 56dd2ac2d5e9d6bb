// Stand-in for the plan engine's step context (com.garnolor.dqc.model.environment.IAlgorithmContext).
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.monitoring.BaseCounter;
import com.garnolor.dqc.model.monitoring.IncrementalNumCounter;

/**
 * What the engine gives a step it creates: the step's logger, the process context and counters.
 */
public interface IAlgorithmContext {
	ILogger getLogger();

	IProcessContext getProcessContext();

	IMonitoringSupport getMonitoringSupport();

	/**
	 * Counters the engine shows while the step runs.
	 */
	interface IMonitoringSupport {
		IncrementalNumCounter createIncNumCounter(String name, BaseCounter.Unit unit);
	}
}
