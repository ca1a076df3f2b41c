/*
 * Describes one registered service by interface name, key and implementation; natural order sorts
 * by interface, then key, ignoring the implementation.
 */
package org.evdevia.svc.api;

import java.util.Comparator;

public record ServiceInfo(String iface, String key, String implementation) implements Comparable<ServiceInfo> {
	private static final Comparator<ServiceInfo> ORDER = Comparator.comparing(ServiceInfo::iface)
			.thenComparing(ServiceInfo::key);

	@Override
	public int compareTo(ServiceInfo o) {
		return ORDER.compare(this, o);
	}
}
