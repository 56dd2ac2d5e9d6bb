// Stand-in for the plan engine's record (com.garnolor.dqc.model.elements.data.IRecord).
package com.garnolor.dqc.model.elements.data;

/**
 * One record flowing between steps. Steps reach its values through the Bindings of its record
 * format; the index is the column's position in that format.
 */
public interface IRecord {
	Object get(int index);

	void set(int index, Object value);
}
