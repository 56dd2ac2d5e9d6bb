/*
 * Starts a server from server-mda.xml, fetches the IItServiceProvider that this configuration
 * registers, and opens a proxy service on it, as a web client would. A visitor must be set on the
 * provider before the service is created. Here every visitor method returns null, which is enough
 * for the one call made. Showing issues for an entity on a fresh store must return an empty array
 * while still allowing creation.
 */
package com.garnolor.epp.mda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.server.DqcServerHost;
import com.garnolor.epp.mda.data.IItServiceProvider;
import com.garnolor.epp.mda.data.ItMdaVisitor;
import com.garnolor.mda.client.services.to.data.MdaEntityIdTO;
import com.garnolor.mda.it.shared.IItService;
import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;
import com.garnolor.mda.it.shared.to.ItIssueInfoArrayTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoArrayTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoTO;
import com.garnolor.mda.shared.issues.IMdaIssueLabelProvider;
import com.garnolor.server.component.dqit.ShippedConfigServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the shipped MDA server configuration (config/server-mda.xml) in the DQC server stand-in and
 * opens an issue service from the provider the MDA component registers, as the MDA web application does.
 */
public class DqitMdaServerComponentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registersAProviderOfServicesOnTheMdaStore() throws Exception {
		DqcServerHost host = ShippedConfigServer.start(tmp, "server-mda.xml");
		try {
			// The provider comes from the host's service registry, so the test fails here if the
			// configuration does not register one.
			IItServiceProvider provider = host.getServiceRegistry().findService(IItServiceProvider.class);
			// showIssues neither audits nor labels.
			provider.setItMdaVisitor(new ItMdaVisitor() {
				public String normalizeEntityIdToString(MdaEntityIdTO entityId) {
					return null;
				}

				public IEventBus getEventBus() {
					return null;
				}

				public IMdaIssueLabelProvider getMdaIssueLabelProvider() {
					return null;
				}
			});
			// Try-with-resources closes the service before the finally block stops the host.
			try (IItService service = provider.createProxyService(IIdentity.GOD)) {
				// The fresh store holds no issues for entity 42 under action Q.
				ItIssueInfoArrayTO shown = service.showIssues(new ItEntityInfoArrayTO(ItIssueTypeActionId.Q, new ItEntityInfoTO(42L)));
				assertEquals(0, shown.getInfoArray().length);
				// An empty result still reports that an issue may be created.
				assertTrue(shown.isCanCreate());
			}
		} finally {
			host.stop();
		}
	}
}
