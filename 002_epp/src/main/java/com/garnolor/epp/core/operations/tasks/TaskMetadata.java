/*
 * Holds a task's type id, display name and parameters, with the parameters looked up by name and
 * kept in the order they were given.
 */
package com.garnolor.epp.core.operations.tasks;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a task/operation, its ID and parameters.
 *
 */
public class TaskMetadata {

	private final String typeId;
	private final String name;

	/**
	 * A repeated parameter name replaces the earlier value but keeps its first position.
	 */
	private final Map<String, TaskParameter> paramMap = new LinkedHashMap<>();

	public TaskMetadata(String typeId, String name, Collection<TaskParameter> parameters) {
		this.typeId = typeId;
		this.name = name;
		// A null collection leaves the task with no parameters.
		if (parameters != null) {
			for (TaskParameter par : parameters) {
				paramMap.put(par.getName(), par);
			}
		}
	}

	public String getTypeId() {
		return typeId;
	}

	public String getName() {
		return name;
	}

	public Collection<TaskParameter> getParameters() {
		// Read-only view that reflects the map in insertion order.
		return Collections.unmodifiableCollection(paramMap.values());
	}

	public TaskParameter getTaskParameter(String name) {
		return paramMap.get(name);
	}

}
