/*
 * Builds, on first use of the class, one ServiceContextImpl shared by every test in this JVM, and
 * puts the synchronized EVENTS list into its registry as service "events" before starting it.
 * Tests then fetch services from that context through get.
 */
package org.evdevia.svc.runner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.evdevia.svc.api.ServiceRegistry;

/**
 * The one context of the test JVM started as the program starts it: it watches adm.d, and a second
 * watcher would take the only thread left for jobs.
 */
final class Started {
	/** What the test layer's components record, in order. */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
	static final ServiceContextImpl CONTEXT = start();

	private static ServiceContextImpl start() {
		ServiceContextImpl ctx = new ServiceContextImpl();
		// The list must be registered before start so that the components' start calls can find it
		// and record into it.
		ctx.getService(ServiceRegistry.class).orElseThrow().addService("events", List.class, EVENTS);
		ctx.start();
		try {
			ctx.synchronize(10000);
		} catch (InterruptedException e) {
			// The static initializer throws here, so the first use of the class fails with an
			// ExceptionInInitializerError.
			throw new IllegalStateException(e);
		}
		return ctx;
	}

	static <T> T get(Class<T> iface) {
		// A service that is not present throws NoSuchElementException.
		return CONTEXT.getService(iface).orElseThrow();
	}
}
