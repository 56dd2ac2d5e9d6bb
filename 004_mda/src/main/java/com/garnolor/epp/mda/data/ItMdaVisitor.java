/*
 * Deprecated hook that supplies entity-id string normalisation, the audit event bus and the issue
 * label provider to the issue service code.
 */
package com.garnolor.epp.mda.data;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.mda.client.services.to.data.MdaEntityIdTO;
import com.garnolor.mda.shared.issues.IMdaIssueLabelProvider;

@Deprecated
public interface ItMdaVisitor {

   String normalizeEntityIdToString(MdaEntityIdTO entityId);

   IEventBus getEventBus();

   IMdaIssueLabelProvider getMdaIssueLabelProvider();
}
