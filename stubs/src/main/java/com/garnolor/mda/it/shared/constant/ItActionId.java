// Stand-in for the issue service's allowed actions (com.garnolor.mda.it.shared.constant.ItActionId).
package com.garnolor.mda.it.shared.constant;

/**
 * What the caller may do with an issue besides viewing it.
 */
public enum ItActionId {
	EDIT, ASSIGN, DELETE
}
