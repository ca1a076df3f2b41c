/*
 * Keeps services in a two-level map from interface to string key to instance, and notifies
 * listeners of adds and removals, either for one key of an interface or for every key of it.
 * Listener calls are never made inline: each is queued as a job through the context set by start.
 * The listener lists are plain ArrayLists, and every read or change of them, together with each
 * add or remove of a service, happens under this object's monitor, so a listener joining
 * mid-change neither misses nor doubles an event.
 */
package org.evdevia.svc.runner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceInfo;
import org.evdevia.svc.api.ServiceKey;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistryImpl extends HasContext implements ServiceRegistry {
	private static final Logger log = LoggerFactory.getLogger(ServiceRegistryImpl.class);

	/**
	 * Callbacks for listenAll; both get the service's key with the instance.
	 */
	private static final class ClassListeners<T> {
		public final BiConsumer<String, T> added;
		public final BiConsumer<String, T> removed;

		public ClassListeners(BiConsumer<String, T> added, BiConsumer<String, T> removed) {
			this.added = added;
			this.removed = removed;
		}
	}

	private static final class InstanceListeners<T> {
		public final Consumer<T> added;
		public final Consumer<T> removed;

		public InstanceListeners(Consumer<T> added, Consumer<T> removed) {
			this.added = added;
			this.removed = removed;
		}
	}

	/**
	 * Inner maps are ConcurrentHashMaps created on first add and never removed, so an interface
	 * stays listed, possibly with no keys, after its last service goes.
	 */
	private final Map<Class<?>, Map<String, ?>> registry = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Class<?>, List<ClassListeners<?>>> classListeners = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<ServiceKey<?>, List<InstanceListeners<?>>> instanceListeners = new ConcurrentHashMap<>();

	public ServiceRegistryImpl() {
	}

	public void start(ServiceContext svcCtxt) {
		setContext(svcCtxt);
	}

	public void stop() {
		clearContext();
	}

	/**
	 * Anything thrown by the listener, Errors included, is caught and logged inside the job, so
	 * the job still ends normally.
	 */
	private <T> void callClassListener(ServiceKey<T> ikey, T service, String label, BiConsumer<String, T> listener) {
		getContext().scheduleManipulator(() -> {
			try {
				log.info("Calling '{}' class listener [{}] on {}", label, listener, ikey);
				listener.accept(ikey.getKey(), service);
			} catch (Throwable e) {
				log.error("Error calling '{}' class listener [{}] on {}", label, listener, ikey, e);
			}
		});
	}

	private <T> void callInstanceListener(ServiceKey<T> ikey, T service, String label, Consumer<T> listener) {
		getContext().scheduleManipulator(() -> {
			try {
				log.info("Calling '{}' listener [{}] on {}", label, listener, ikey);
				listener.accept(service);
			} catch (Throwable e) {
				log.error("Error calling '{}' listener [{}] on {}", label, listener, ikey, e);
			}
		});
	}

	private <T> List<InstanceListeners<?>> getInstanceListeners(ServiceKey<T> ikey) {
		// computeIfAbsent makes creating the list atomic; the ArrayList itself is read and changed
		// only under this object's monitor.
		return instanceListeners.computeIfAbsent(ikey, k -> new ArrayList<>());
	}

	private <T> List<ClassListeners<?>> getClassListeners(Class<T> iface) {
		return classListeners.computeIfAbsent(iface, k -> new ArrayList<>());
	}

	@SuppressWarnings("unchecked") // type safety is ensured by comparing the provided iface with the key
	public <T> void addService(String key, Class<T> iface, T service) {
		final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
		// Fetched outside the lock; the duplicate check and put below run inside it, so two
		// threads adding the same key cannot both succeed.
		final Map<String, T> iregistry = (Map<String, T>) registry.computeIfAbsent(iface, k -> new ConcurrentHashMap<>());
		final List<InstanceListeners<?>> ils = getInstanceListeners(ikey);
		final List<ClassListeners<?>> cls = getClassListeners(iface);
		synchronized (this) {
			if (iregistry.containsKey(key))
				throw new IllegalStateException("Duplicate " + ikey + " is already registered.");
			iregistry.put(key, service);
			log.info("Registered " + ikey);
			// Each listener present now gets one added call; one registered later learns of this
			// service from its own initial call in listen or listenAll.
			for (InstanceListeners<?> il : ils) {
				@SuppressWarnings("unchecked")
				final InstanceListeners<T> til = (InstanceListeners<T>) il;
				callInstanceListener(ikey, service, "added", til.added);
			}
			for (ClassListeners<?> cl : cls) {
				@SuppressWarnings("unchecked")
				final ClassListeners<T> tcl = (ClassListeners<T>) cl;
				callClassListener(ikey, service, "added", tcl.added);
			}
		}
	}

	@SuppressWarnings("unchecked") // type safety is ensured by comparing the provided iface with the key
	@Override
	public <T> boolean removeService(String key, Class<T> iface) {
		final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
		// Uses get rather than computeIfAbsent, so removing under an interface never added creates
		// no entry and returns false.
		final Map<String, T> iregistry = (Map<String, T>) registry.get(iface);
		if (iregistry == null) {
			log.warn("No service has been registered for interface [" + iface + "], will not call remove listeners.");
			return false;
		}
		final List<InstanceListeners<?>> ils = getInstanceListeners(ikey);
		final List<ClassListeners<?>> cls = getClassListeners(iface);
		synchronized (this) {
			// Remove listeners receive this exact instance, the one that was registered.
			final T service = iregistry.remove(key);
			if (service == null) {
				log.warn(ikey + " is not registered, will not call remove listeners.");
				return false;
			}
			log.info("Unregistered " + ikey);
			for (InstanceListeners<?> il : ils) {
				@SuppressWarnings("unchecked")
				final InstanceListeners<T> til = (InstanceListeners<T>) il;
				callInstanceListener(ikey, service, "removed", til.removed);
			}
			for (ClassListeners<?> cl : cls) {
				@SuppressWarnings("unchecked")
				final ClassListeners<T> tcl = (ClassListeners<T>) cl;
				callClassListener(ikey, service, "removed", tcl.removed);
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked") // type safety is ensured by comparing the provided iface with the key
	public <T> Optional<T> getService(String key, Class<T> iface) {
		final Map<String, T> instances = (Map<String, T>) registry.get(iface);
		if (instances != null) {
			final T instance = instances.get(key);
			if (instance != null)
				return Optional.of(instance);
		}
		return Optional.empty();
	}

	@SuppressWarnings("unchecked") // type safety is ensured by comparing the provided iface with the key
	@Override
	public <T> Map<String, T> getAll(Class<T> iface) {
		final Map<String, T> instances = (Map<String, T>) registry.get(iface);
		if (instances == null) {
			return Collections.emptyMap();
		}
		// A copy, so the caller may change it and later adds or removals do not show through.
		return new HashMap<>(instances);
	}

	@SuppressWarnings("unchecked") // type safety is ensured by comparing the provided iface with the key
	public <T> Optional<T> getAny(Class<T> iface) {
		final Map<String, T> instances = (Map<String, T>) registry.get(iface);
		if (instances != null) {
			// Takes whichever value the ConcurrentHashMap iterates first; with several keys, which
			// one is returned is not fixed here.
			final Iterator<T> it = instances.values().iterator();
			if (it.hasNext())
				return Optional.of(it.next());
		}
		return Optional.empty();
	}

	@Override
	public <T> AutoCloseable listen(String key, Class<T> iface, Consumer<T> added, Consumer<T> removed) {
		final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
		final List<InstanceListeners<?>> ils = getInstanceListeners(ikey);
		final InstanceListeners<T> listeners = new InstanceListeners<>(added, removed);
		synchronized (this) {
			// Checking for the current service and adding the listener in one locked step pairs
			// with addService's lock: a service added concurrently is reported either here or by
			// addService's loop, never by both or neither.
			getService(key, iface).ifPresent(service -> {
				callInstanceListener(ikey, service, "added", added);
			});
			ils.add(listeners);
		}
		// Closing drops the listener and sends it a removed call for the service registered at
		// that moment, if any, as if it had gone away.
		return () -> {
			synchronized (this) {
				ils.remove(listeners);
				getService(key, iface).ifPresent(service -> {
					callInstanceListener(ikey, service, "removed", removed);
				});
			}
		};
	}

	@Override
	public <T> AutoCloseable listenAll(Class<T> iface, BiConsumer<String, T> added, BiConsumer<String, T> removed) {
		final List<ClassListeners<?>> cls = getClassListeners(iface);
		final ClassListeners<T> listeners = new ClassListeners<>(added, removed);
		synchronized (this) {
			// Replays every registered key as an added call before the listener joins the list.
			getAll(iface).forEach((key, service) -> {
				final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
				callClassListener(ikey, service, "added", added);
			});
			cls.add(listeners);
		}
		return () -> {
			synchronized (this) {
				cls.remove(listeners);
				// Like closing a listen handle, but every service still registered under the
				// interface gets a removed call.
				getAll(iface).forEach((key, service) -> {
					final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
					callClassListener(ikey, service, "removed", removed);
				});
			}
		};
	}

	@Override
	public List<ServiceInfo> listServices() {
		return listServices(null);
	}

	@Override
	public List<ServiceInfo> listServices(String iface) {
		// A null filter, as passed by listServices(), matches every interface; otherwise the name
		// is compared with Class.getName, where a nested interface reads as Outer$Inner.
		List<ServiceInfo> services = new ArrayList<>(256);
		for (Map.Entry<Class<?>, Map<String, ?>> e : registry.entrySet()) {
			if (iface != null && !iface.equals(e.getKey().getName()))
				continue;
			@SuppressWarnings("unchecked")
			Map<String, Object> instances = (Map<String, Object>) e.getValue();
			for (Map.Entry<String, Object> ee : instances.entrySet()) {
				final Object target = ee.getValue();
				final String implementation;
				// Proxy classes have generated names, so the invocation handler's toString is
				// reported as the implementation.
				if (Proxy.isProxyClass(target.getClass())) {
					implementation = Proxy.getInvocationHandler(target).toString();
				} else {
					implementation = target.getClass().getName();
				}
				services.add(new ServiceInfo(e.getKey().getName(), ee.getKey(), implementation));
			}
		}
		// Sorted by ServiceInfo's natural ordering, so the result does not follow hash map
		// iteration order.
		Collections.sort(services);
		return services;
	}
}
