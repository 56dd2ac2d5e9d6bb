/*
 * Contract for objects that decide whether a user may perform an operation, given extra context
 * values.
 */
package com.garnolor.epp.core.common;

import com.garnolor.dqc.commons.security.IIdentity;

import java.util.Map;

public interface ISecuredObject {

    boolean hasPermissionFor(String operationId, IIdentity userIdentity, Map<String, Object> context);

}
