/*
 * Builds an issue service proxy for a caller identity and accepts an ItMdaVisitor.
 */
package com.garnolor.epp.mda.data;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.mda.it.shared.IItService;

public interface IItServiceProvider  {


   IItService createProxyService(IIdentity identity);

   void setItMdaVisitor(ItMdaVisitor itMdaVisitor);
}
