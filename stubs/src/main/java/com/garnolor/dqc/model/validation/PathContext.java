// Stand-in for the plan engine's configuration path (com.garnolor.dqc.model.validation.PathContext).
package com.garnolor.dqc.model.validation;

/**
 * Where a property sits in a configuration, e.g. "issueColumns[0].name"; immutable, new PathContext()
 * is the element itself.
 */
public class PathContext {
	private final String path;

	public PathContext() {
		this("");
	}

	private PathContext(String path) {
		this.path = path;
	}

	public PathContext addProperty(String name) {
		return new PathContext(path.isEmpty() ? name : path + "." + name);
	}

	public PathContext addIndex(int idx) {
		return new PathContext(path + "[" + idx + "]");
	}

	@Override
	public String toString() {
		return path;
	}
}
