/*
 * Describes one component's class, priority, state and module; natural order sorts by module
 * (layer, then name), then class name, ignoring priority and state.
 */
package org.evdevia.svc.api;

import java.util.Comparator;

public record ComponentInfo(String className, int priority, ComponentState state, ModuleInfo module)
		implements Comparable<ComponentInfo> {
	private static final Comparator<ComponentInfo> ORDER = Comparator.comparing(ComponentInfo::module)
			.thenComparing(ComponentInfo::className);

	@Override
	public int compareTo(ComponentInfo o) {
		return ORDER.compare(this, o);
	}
}
