// Stand-in for the MDM entity kinds (com.garnolor.nme.shared.MdmEntityType).
package com.garnolor.nme.shared;

/**
 * Master entities live in a master layer; instance entities hold the source systems' records.
 */
public enum MdmEntityType {
	MASTER, INSTANCE
}
