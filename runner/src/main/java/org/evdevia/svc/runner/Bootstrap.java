/*
 * Runs svc-runner as a Windows service, choosing its action from a single "start" or "stop"
 * argument. With "start" it routes java.util.logging to SLF4J, registers security providers,
 * creates and starts a ServiceContextImpl kept in a static field, then blocks on
 * CoreServiceImpl.INSTANCE, logging a keepalive line each time the wait returns false. With "stop"
 * it uses that static context, so "start" must already have run in the same JVM. Any other
 * argument count or value throws.
 */
package org.evdevia.svc.runner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
* This class is used as Main-Class in the Windows Service. The service is started with the
* "start" parameter and comes to an end when the "stop" command is issued.
*
*/
public class Bootstrap {
    private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);
    
    static ServiceContextImpl svcCtxt;
 
    public static void main(String[] args) throws Exception {
        // Removing the root JUL handlers first stops JUL records from being printed by the console
        // handler as well as passed through the bridge.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        
        String mode = null;
        // A null array or any count other than one leaves mode null, which falls through to the
        // IllegalArgumentException.
        if (args != null && args.length == 1) {
            mode = args[0];
        }
        if ("start".equals(mode)) {
            try {
                int keepaliveTimeout = Config.getIntProperty(Main.KEEPALIVE_TIMEOUT_PROPERTY, 10000);
                Config.registerSecurityProviders();
                svcCtxt = new ServiceContextImpl();
                svcCtxt.start();
                
                CoreServiceImpl cs = CoreServiceImpl.INSTANCE;
                // The loop ends only when waitForDestroy returns true; each false return after the
                // keepalive timeout logs one keepalive line.
                while (! cs.waitForDestroy(keepaliveTimeout)) {
                    log.info("KEEPALIVE: Windows Service.");
                }
            } catch (Throwable e) {
                log.error("Unexpected error running svc-runner Windows Service", e);
            }
            log.info("Leaving svc-runner Windows Service.");
        } else if ("stop".equals(mode)) {
            try {
                int stopTimeout = Config.getIntProperty(Main.STOP_TIMEOUT_PROPERTY, 10000);
                // Stop is issued first, then synchronize waits on the context, with the same
                // timeout passed to each call.
                svcCtxt.stop(stopTimeout);
                svcCtxt.synchronize(stopTimeout);

            } catch (Throwable e) {
                log.error("Unexpected error stopping svc-runner Windows Service", e);
            } finally {
                // Runs even when stopping or synchronizing throws.
                CoreServiceImpl.destroyInstance();
            }
        } else {
            throw new IllegalArgumentException("Unrecognized command line parameters sepcified (must be \"start\" or \"stop\").");
        }
    }
}
