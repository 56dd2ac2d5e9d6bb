/*
 * Publishes a provider in the server's service registry that hands out one IItService per
 * identity, each backed by its own EPP instance context. The constructor only keeps the server
 * configuration. start() looks up the application context once and captures it in an anonymous
 * provider. Each createProxyService call creates an instance context and casts its data provider.
 * It wraps both, with the current visitor, in an ItServiceProxy, then returns an ItServiceImpl
 * whose closer disposes that context. ItServiceImpl reads the label provider and event bus from
 * the visitor in its constructor, so setItMdaVisitor must run before the first createProxyService
 * call.
 */
package com.garnolor.epp.mda;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.context.IEppApplicationContext;
import com.garnolor.epp.mda.data.IItServiceProvider;
import com.garnolor.epp.mda.data.ItMdaVisitor;
import com.garnolor.epp.mda.data.ItServiceData;
import com.garnolor.epp.mda.db.IMdaItDataProvider;
import com.garnolor.epp.mda.proxy.ItServiceProxy;
import com.garnolor.mda.it.shared.IItService;

@Deprecated
public class DqitMdaServerComponentInstance extends BaseServerComponentInstance {

    /**
     * Kept from construction so that start() can reach the service registry.
     */
    private IServerConfig serverConfig;

    public DqitMdaServerComponentInstance(IServerConfig serverConfig, ILogger log,
                                          DqitMdaServerComponent configBean) throws Exception {
        super(configBean, log);
        this.serverConfig = serverConfig;
    }

    @Override
    public void start() {
        ServiceRegistry registry = serverConfig.getServiceRegistry();
        // Looked up once here and captured by the provider below, so every service created later
        // shares this one application context.
        IEppApplicationContext context = registry.findService(IEppApplicationContext.class);
        registry.registerService(IItServiceProvider.class, new IItServiceProvider() {

            // Shared by every service this provider creates; replacing it only affects services
            // created afterwards, because each ItServiceImpl copies what it needs from the visitor
            // when it is built.
            ItMdaVisitor itMdaVisitor;

            @Override
            public IItService createProxyService(IIdentity identity) {
                EppInstanceContext contextInstance;
                IMdaItDataProvider dataProvider;
                try {
                    contextInstance = context.createInstanceContext();
                    // Assumes the instance context's data provider implements IMdaItDataProvider;
                    // a ClassCastException is caught by the catch below and rethrown like any
                    // other failure.
                    dataProvider = (IMdaItDataProvider) contextInstance.getDataProvider();
                } catch (Exception e) {
                    // This method declares no checked exceptions, so checked failures from
                    // creating the context or fetching its data provider are rethrown unchecked.
                    throw new RuntimeException(e);
                }
                // The returned service owns the instance context created above. Only its close()
                // disposes it, so callers must close each service they obtain. If the service
                // cannot be created (e.g. its user is not found), the context is disposed here.
                try {
                    ItServiceProxy proxy = new ItServiceProxy(identity, new ItServiceData(dataProvider,
                        context,
                        itMdaVisitor));
                    // Checked failures from dispose() reach callers of close() wrapped in a
                    // RuntimeException.
                    return new ItServiceImpl(proxy, itMdaVisitor, () -> {
                        try {
                            contextInstance.dispose();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                } catch (RuntimeException e) {
                    try {
                        contextInstance.dispose();
                    } catch (Exception ignored) {
                    }
                    // The original creation error is rethrown; a failure while disposing was
                    // swallowed above so that it cannot replace this one.
                    throw e;
                }
            }

            @Override
            public void setItMdaVisitor(ItMdaVisitor itMdaVisitor) {
                this.itMdaVisitor = itMdaVisitor;
            }
        });
    }

    /**
     * Does nothing: the provider registered in start() is not removed here.
     */
    @Override
    public void stop() {

    }
}
