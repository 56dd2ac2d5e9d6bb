// Stand-in for the plan engine's column accessor (com.garnolor.dqc.model.elements.data.bindings.Binding).
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Reads and writes one column of records; made by IRecordFormat.createBinding. A READ binding
 * refuses to write.
 */
public class Binding {
	private final int index;
	private final AccessMode mode;

	public Binding(int index, AccessMode mode) {
		this.index = index;
		this.mode = mode;
	}

	public Object get(IRecord r) {
		return r.get(index);
	}

	public void set(IRecord r, Object v) {
		AssertUtil.assertTrue(mode == AccessMode.RW, "The binding is read only");
		r.set(index, v);
	}
}
