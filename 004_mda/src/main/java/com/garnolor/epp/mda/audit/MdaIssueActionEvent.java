/*
 * Defines the audit event fired for issue actions; every instance carries an attribute map and a
 * session description, and all instances share one event type named "Issue action".
 */
package com.garnolor.epp.mda.audit;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.mdm.shared.AtcAttributes;

public class MdaIssueActionEvent extends ActionEvent<AtcAttributes> {
  public static final IEventBus.EventType<AtcAttributes> TYPE = new IEventBus.EventType<AtcAttributes>() {
    public String getName() {
      return "Issue action";
    }
  };

  public MdaIssueActionEvent(AtcAttributes info, IEventSessionDescription source) {
    super(TYPE, info, source);
  }
}
