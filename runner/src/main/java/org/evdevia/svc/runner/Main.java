/*
 * Starts the service context and then parks the main thread until the JVM begins shutting down.
 * Shutdown is handed between the main thread and a shutdown hook, with the main Thread object as
 * their shared monitor. The hook clears keepWorking and waits. The main thread then stops and
 * synchronizes the context, destroys CoreService and notifies the hook, which halts the JVM.
 */
package org.evdevia.svc.runner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class Main {
	private static final Logger log = LoggerFactory.getLogger(Main.class);

	public static final String STOP_TIMEOUT_PROPERTY = "svc.runner.stopTimeout";
	public static final String KEEPALIVE_TIMEOUT_PROPERTY = "svc.runner.keepaliveTimeout";

	public static void main(String[] args) throws Exception {
		// Sends java.util.logging records through SLF4J; the JUL root handlers are removed first
		// so those records are not also written by them.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
		
		final Thread mainThread = Thread.currentThread();
		final AtomicBoolean keepWorking = new AtomicBoolean(true);
		final int stopTimeout = Config.getIntProperty(STOP_TIMEOUT_PROPERTY, 10000);
		final int keepaliveTimeout = Config.getIntProperty(KEEPALIVE_TIMEOUT_PROPERTY, 10000);
		final ServiceContextImpl svcCtxt = new ServiceContextImpl();
		try {
			Config.registerSecurityProviders();
			svcCtxt.start();
			// Runs on its own thread at JVM shutdown. It clears the flag, wakes the main loop and
			// waits on the same monitor until the main thread notifies after cleanup, then halts
			// with status 0.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				log.info("Shutdown hook caught exit signal...");
				synchronized (mainThread) {
					keepWorking.set(false);
					mainThread.notify();
					try {
						mainThread.wait();
						log.info("Shutdown hook detected finish of main thread.");
						Runtime.getRuntime().halt(0);
					}
					catch (InterruptedException interrupted) {
						log.error("Shutdown hook interrupted while waiting for main thread.", interrupted);
					}
				}
			}));
			synchronized (mainThread) {
				// Wakes every keepaliveTimeout milliseconds, 10000 by default, only to log at
				// debug level. The loop ends once the hook has changed the flag and notified.
				while (keepWorking.get()) {
					if (log.isDebugEnabled()) {
						log.debug("KEEPALIVE: main thread.");
					}
					mainThread.wait(keepaliveTimeout);
				}
			}
			log.info("Main thread will stop components upon exit signal.");
			svcCtxt.stop(stopTimeout);
			svcCtxt.synchronize(stopTimeout);
			log.info("About to leave main thread.");
		}
		catch (Throwable e) {
			log.error("Caught unexpected exception in svc-runner main", e);
		}
		finally {
			// Runs even when startup or stopping throws, so the pools are shut down before the
			// hook is released.
			CoreServiceImpl.destroyInstance();
		}
		log.info("Informing shutdown hook about end of main thread.");
		synchronized (mainThread) {
			mainThread.notify();
		}
		log.info("Leaving main thread.");
		System.exit(0);
	}
}
