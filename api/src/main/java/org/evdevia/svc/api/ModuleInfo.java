/*
 * Describes a module by layer label and name, with version and location when known; natural order
 * sorts by layer and then name, so one layer's modules sort together.
 */
package org.evdevia.svc.api;

import java.lang.module.ModuleDescriptor.Version;
import java.net.URI;
import java.util.Comparator;
import java.util.Optional;

public record ModuleInfo(String layer, String name, Optional<Version> version, Optional<URI> location)
		implements Comparable<ModuleInfo> {
	private static final Comparator<ModuleInfo> ORDER = Comparator.comparing(ModuleInfo::layer)
			.thenComparing(ModuleInfo::name);

	@Override
	public int compareTo(ModuleInfo o) {
		return ORDER.compare(this, o);
	}
}
