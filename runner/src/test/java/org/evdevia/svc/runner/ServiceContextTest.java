/*
 * Tests the service registry and context through the shared started context: registering, finding
 * and removing services, listeners on one key or on all keys, listing, and the core services. It
 * also tests how synchronize waits for manipulator jobs, including a job that finishes before it
 * is recorded.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceInfo;
import org.evdevia.svc.api.ServiceRegistry;
import org.junit.jupiter.api.Test;

class ServiceContextTest {
	private final ServiceRegistry registry = Started.get(ServiceRegistry.class);

	@Test
	void addGetAndRemoveServices() {
		registry.addService("one", CharSequence.class, "first");
		// A second service under the same key and interface is refused, and the first one stays.
		assertThrows(IllegalStateException.class, () -> registry.addService("one", CharSequence.class, "again"));
		assertEquals(Optional.of("first"), registry.getService("one", CharSequence.class));
		// getAny returns some service of the interface, here the only one there is.
		assertEquals(Optional.of("first"), registry.getAny(CharSequence.class));
		assertEquals(Map.of("one", "first"), registry.getAll(CharSequence.class));
		assertTrue(registry.removeService("one", CharSequence.class));
		// Removal returns true only when an entry was there.
		assertFalse(registry.removeService("one", CharSequence.class));
		// The same key under another interface is a separate entry, so nothing is removed.
		assertFalse(registry.removeService("one", Appendable.class));
		assertEquals(Optional.empty(), registry.getAny(CharSequence.class));
	}

	@Test
	void listenersHearAddedAndRemoved() throws Exception {
		List<String> heard = Collections.synchronizedList(new ArrayList<>());
		// Listens on key a only; the listenAll below also receives the key with every event.
		AutoCloseable one = registry.listen("a", Runnable.class, r -> heard.add("added a"), r -> heard.add("removed a"));
		AutoCloseable all = registry.listenAll(Runnable.class, (k, r) -> heard.add("all added " + k),
				(k, r) -> heard.add("all removed " + k));
		registry.addService("a", Runnable.class, () -> {});
		registry.addService("b", Runnable.class, () -> {});
		registry.removeService("a", Runnable.class);
		// Waits for the scheduled jobs before the callbacks are checked.
		Started.CONTEXT.synchronize(10000);
		// Events come in call order, with the key listener ahead of the all-keys listener for the
		// same event; b's addition reaches only listenAll.
		assertEquals(List.of("added a", "all added a", "all added b", "removed a", "all removed a"), heard);
		heard.clear();
		one.close();
		all.close();
		registry.removeService("b", Runnable.class);
		Started.CONTEXT.synchronize(10000);
		assertEquals(List.of("all removed b"), heard);
	}

	@Test
	void listServices() {
		// The handler returns null for every call; its toString is what listServices reports as
		// the proxy's implementation.
		InvocationHandler handler = (proxy, method, args) -> null;
		Comparable<?> proxy = (Comparable<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Comparable.class }, handler);
		registry.addService("x", Comparable.class, 1);
		registry.addService("p", Comparable.class, proxy);
		// Listed for one interface, entries sort by key, so p comes before x; an Integer is named
		// by its class.
		List<ServiceInfo> comparables = List.of(new ServiceInfo("java.lang.Comparable", "p", handler.toString()),
				new ServiceInfo("java.lang.Comparable", "x", "java.lang.Integer"));
		assertEquals(comparables, registry.listServices(Comparable.class.getName()));
		assertTrue(registry.listServices().containsAll(comparables));
		// The shared context already holds a java.util.List service.
		assertTrue(registry.listServices().stream().anyMatch(s -> s.iface().equals("java.util.List")));
		// Removed, so the shared registry is left as it was found.
		registry.removeService("x", Comparable.class);
		registry.removeService("p", Comparable.class);
	}

	@Test
	void coreServicesAreServed() {
		for (Class<?> iface : List.of(CoreService.class, ConfigurationEngine.class, ServiceRegistry.class,
				ComponentManager.class)) {
			// The four core interfaces are present; the interface name labels any failure.
			assertTrue(Started.CONTEXT.getService(iface).isPresent(), iface.getName());
		}
		// An interface with nothing registered gives an empty Optional.
		assertEquals(Optional.empty(), Started.CONTEXT.getService(String.class));
		// A named module may only load services it declares it uses, so the uses is added at run
		// time before ServiceLoader.load.
		getClass().getModule().addUses(CoreService.class);
		// ServiceLoader hands back the same CoreServiceImpl singleton, not a new instance.
		assertSame(CoreServiceImpl.INSTANCE, ServiceLoader.load(CoreService.class).findFirst().orElseThrow());
	}

	@Test
	void synchronizeWaitsForJobsAndThrowsOnTimeout() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean done = new AtomicBoolean();
		// The job blocks until released, so the first synchronize below cannot finish in time.
		Started.CONTEXT.scheduleManipulator(() -> {
			try {
				done.set(release.await(10, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// A 100 ms wait against a blocked job ends in IllegalStateException.
		assertThrows(IllegalStateException.class, () -> Started.CONTEXT.synchronize(100));
		release.countDown();
		// Once released, the job finishes and synchronize returns.
		Started.CONTEXT.synchronize(10000);
		assertTrue(done.get());
	}

	@Test
	void synchronizeWakesWhenAJobIsRecordedAfterItRan() throws Exception {
		ServiceContextImpl ctx = new ServiceContextImpl();
		// The executor ran the whole job before scheduleManipulator recorded it.
		ctx.manipulatorStarted();
		ctx.manipulatorStopped();
		Thread waiter = new Thread(() -> {
			try {
				// The test expects this call to block until the job is recorded, rather than
				// return at once or time out.
				ctx.synchronize(0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// A daemon thread, so a waiter that never wakes cannot keep the JVM running.
		waiter.setDaemon(true);
		waiter.start();
		// Spins until the waiter is blocked inside synchronize, so the wake-up below is what frees
		// it.
		while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		// Recording the job balances the earlier start and stop, and that must wake the waiter.
		ctx.manipulatorScheduled();
		waiter.join(5000);
		// A waiter still alive after five seconds would mean the late record never woke it.
		assertFalse(waiter.isAlive());
	}
}
