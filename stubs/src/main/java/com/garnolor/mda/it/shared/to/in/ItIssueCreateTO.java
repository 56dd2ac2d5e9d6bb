// Stand-in for the issue service's create request (com.garnolor.mda.it.shared.to.in.ItIssueCreateTO).
package com.garnolor.mda.it.shared.to.in;

import com.garnolor.mda.client.services.to.data.MdaEntityIdTO;
import com.garnolor.mda.it.shared.constant.ItIssueType;

/**
 * A new issue: its type, fields, what it opens, the record it is filed on, its source system and
 * entity.
 */
public class ItIssueCreateTO {
	private final ItIssueType type;
	private final ItIssueEditTO edit;
	private final ItOpenActionTO action;
	private final ItIssueInstanceIdTO instanceId;
	private final String system;
	private final MdaEntityIdTO entity;

	public ItIssueCreateTO(ItIssueType type, ItIssueEditTO edit, ItOpenActionTO action, ItIssueInstanceIdTO instanceId,
			String system, MdaEntityIdTO entity) {
		this.type = type;
		this.edit = edit;
		this.action = action;
		this.instanceId = instanceId;
		this.system = system;
		this.entity = entity;
	}

	public ItIssueType getType() {
		return type;
	}

	public ItIssueEditTO getEdit() {
		return edit;
	}

	public ItOpenActionTO getAction() {
		return action;
	}

	public ItIssueInstanceIdTO getInstanceId() {
		return instanceId;
	}

	public String getSystem() {
		return system;
	}

	public MdaEntityIdTO getEntity() {
		return entity;
	}
}
