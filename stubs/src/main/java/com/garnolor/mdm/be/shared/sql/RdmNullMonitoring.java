// Stand-in for the persistence layer's no-op query monitoring (com.garnolor.mdm.be.shared.sql.RdmNullMonitoring).
package com.garnolor.mdm.be.shared.sql;

/**
 * Monitoring of RDM selects that records nothing.
 */
public class RdmNullMonitoring {
}
