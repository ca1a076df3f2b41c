/*
 * Holds the four core services in a map keyed by interface, starts and stops the configuration
 * engine, service registry and component manager in a fixed order, and counts background jobs run
 * through scheduleManipulator so that synchronize can wait for them. The fields counter (running
 * jobs) and submitted (queued, not yet started) are guarded by this object's monitor, and their
 * sum is the number of jobs still outstanding.
 */
package org.evdevia.svc.runner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceContextImpl implements ServiceContext {
	private static final Logger log = LoggerFactory.getLogger(ServiceContextImpl.class);

	private final Map<Class<?>, Object> services;
	private final ConfigurationEngineImpl configurationEngine;
	private final ServiceRegistryImpl serviceRegistry;
	private final ComponentManagerImpl componentManager;
	/**
	 * Can dip below zero for a moment, because a job may start and decrement it before
	 * scheduleManipulator increments it; only counter plus submitted is meaningful.
	 */
	private int submitted = 0;
	private int counter = 0;

	public ServiceContextImpl() {
		this.services = new HashMap<>();
		services.put(CoreService.class, CoreServiceImpl.INSTANCE);
		this.configurationEngine = new ConfigurationEngineImpl();
		services.put(ConfigurationEngine.class, configurationEngine);
		this.serviceRegistry = new ServiceRegistryImpl();
		services.put(ServiceRegistry.class, serviceRegistry);
		this.componentManager = new ComponentManagerImpl();
		services.put(ComponentManager.class, componentManager);
	}

	@Override
	public <T> Optional<T> getService(Class<T> iface) {
		return Optional.ofNullable((T) services.get(iface));
	}

	/**
	 * The engine and registry get their context before the boot layers are started.
	 */
	public void start() {
		configurationEngine.start(this);
		serviceRegistry.start(this);
		componentManager.startBootLayers(this);
	}

	/**
	 * Same order as start, but the configuration comes from the given YAML stream.
	 */
	public void startForTest(InputStream configYaml, String configResource) throws IOException {
		configurationEngine.loadTestYaml(this, configYaml, configResource);
		serviceRegistry.start(this);
		componentManager.startBootLayers(this);
	}

	public void stop(int timeoutMillis) {
		componentManager.stopLayers(timeoutMillis);
		try {
			// Outstanding jobs are drained while the registry still has its context; an interrupt
			// is only logged and shutdown goes on, but a timeout throws IllegalStateException out
			// of stop before the registry and engine are stopped.
			synchronize(timeoutMillis);
		} catch (InterruptedException e) {
			log.warn("Synchronization before serivce registry stop has been interrupted", e);
		}
		serviceRegistry.stop();
		configurationEngine.stop();
	}

	protected void manipulatorStarted() {
		final int njobs;
		final int nsubmitted;
		synchronized (this) {
			njobs = ++counter;
			nsubmitted = --submitted;
		}
		if (log.isDebugEnabled())
			log.debug("ServiceContextImpl.manipulatorStarted nsubmitted,njobs=[{},{}]", nsubmitted, njobs);
	}

	protected void manipulatorStopped() {
		synchronized (this) {
			final int njobs = --counter;
			if (log.isDebugEnabled())
				log.debug("ServiceContextImpl.manipulatorStopped njobs=[{}]", njobs);
			// Waiters wake when no job is running, or when manipulatorScheduled brings the sum to 0.
			// Jobs still queued stay in the sum that their loop checks.
			if (njobs == 0) {
				notifyAll();
			}
		}
	}

	protected void manipulatorScheduled() {
		final int nsubmitted;
		synchronized (this) {
			nsubmitted = ++submitted;
			// A job that ran before being recorded brings the sum back to 0 only here.
			if (counter + submitted == 0) {
				notifyAll();
			}
		}
		if (log.isDebugEnabled())
			log.debug("ServiceContextImpl.manipulatorScheduled nsubmitted=[{}]", nsubmitted);
	}

	/**
	 * Waits at most once, and only while jobs are outstanding; the sum may still be nonzero after
	 * a timeout, a spurious wakeup or a notifyAll with queued jobs left, so callers must loop.
	 */
	protected int waitForManipulatorDecrement(long millis) throws InterruptedException {
		int njobs;
		synchronized (this) {
			njobs = counter + submitted;
			if (njobs != 0)
				this.wait(millis);
			njobs = counter + submitted;
		}
		if (log.isDebugEnabled())
			log.debug("ServiceContextImpl.waitForManipulatorDecrement njobs=[{}]", njobs);
		return njobs;
	}

	@Override
	public void synchronize(long timeoutMillis) throws InterruptedException {
		long n0 = System.nanoTime();
		long remaining = timeoutMillis;
		int njobs;
		do {
			njobs = waitForManipulatorDecrement(remaining);
			if (njobs == 0)
				return;
			// Remaining milliseconds, rounded up from nanoseconds: with timeoutMillis 1000 and
			// 400.2 ms elapsed, (1000000000 - 400200000 + 999999) / 1000000 gives 600.
			remaining = (timeoutMillis * 1000000L + n0 - System.nanoTime() + 999999L) / 1000000L;
		} while (remaining > 0);
		throw new IllegalStateException(
				"Failed to synchronize internal jobs with [" + njobs + "] remaining after [" + timeoutMillis + "] milliseconds.");
	}

	@Override
	public void scheduleManipulator(Runnable runnable) {
		CoreServiceImpl.INSTANCE.getExecutorService().submit(() -> {
			try {
				manipulatorStarted();
				runnable.run();
			} finally {
				manipulatorStopped();
			}
		});
		// Recorded after submit, so a fast job can reach manipulatorStarted first; if submit
		// throws, nothing is recorded.
		manipulatorScheduled();
	}
}
