/*
 * Holds one module layer's label, module path and parent label, and resolves the layer's dotted
 * key from the root layer down.
 */
package org.evdevia.svc.runner;

import java.nio.file.Path;
import java.util.Map;

public class LayerConfig {
	private final String label;
	private final Path modulePath;
	private final String parent;

	private String parentKey;

	public LayerConfig(String label, Path modulePath, String parent) {
		this.label = label;
		this.modulePath = modulePath;
		this.parent = parent;
	}

	public String getLabel() {
		return label;
	}

	public Path getModulePath() {
		return modulePath;
	}

	public String getParent() {
		return parent;
	}

	public String getParentKey() {
		return parentKey;
	}

	/**
	 * Looks the parent up by its label and recurses, caching the parent's key in parentKey. With
	 * layers a, b and c, where a has no parent, b's parent is a and c's parent is b, c resolves to
	 * a.b.c. Throws if a parent label is not in the map.
	 */
	public String resolve(Map<String, LayerConfig> unresolved) {
		if (parent == null) {
			return label;
		}
		if (parentKey == null) {
			LayerConfig p = unresolved.get(parent);
			if (p == null) {
				throw new IllegalArgumentException("Cannot resolve parent layer [" + parent + "] of layer [" + label + "].");
			}
			parentKey = p.resolve(unresolved);
		}
		return parentKey + "." + label;
	}
}
