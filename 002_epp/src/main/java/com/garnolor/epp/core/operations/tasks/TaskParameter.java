package com.garnolor.epp.core.operations.tasks;

/**
 * One named parameter of a task with its label and value, as shown in the task list.
 */
public class TaskParameter {

	private final String name;
	private final String label;
	private final Object value;

	public TaskParameter(String name, String label, Object value) {
		this.name = name;
		this.label = label;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public Object getValue() {
		return value;
	}
}
