// Stand-in for the platform's DDL model of a sequence (com.garnolor.dqc.io.jdbc.Sequence).
package com.garnolor.dqc.io.jdbc;

/**
 * A database sequence to create, starting at 1.
 */
public class Sequence {

	private final String name;

	public Sequence(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
