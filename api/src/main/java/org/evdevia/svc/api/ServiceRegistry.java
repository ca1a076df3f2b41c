/*
 * Registry of services, each stored under a string key and an interface together. Callers add,
 * remove and look up one service, any service or all services of an interface. They can also
 * listen for additions and removals on one key or on every key, and closing the returned object
 * ends that listener.
 */
package org.evdevia.svc.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface ServiceRegistry {
	<T> void addService(String key, Class<T> iface, T service);

	<T> boolean removeService(String key, Class<T> iface);

	<T> Optional<T> getService(String key, Class<T> iface);

	<T> Optional<T> getAny(Class<T> iface);

	<T> Map<String, T> getAll(Class<T> iface);

	<T> AutoCloseable listen(String key, Class<T> iface, Consumer<T> added, Consumer<T> removed);

	<T> AutoCloseable listenAll(Class<T> iface, BiConsumer<String, T> added, BiConsumer<String, T> removed);

	List<ServiceInfo> listServices();

	List<ServiceInfo> listServices(String iface);
}
