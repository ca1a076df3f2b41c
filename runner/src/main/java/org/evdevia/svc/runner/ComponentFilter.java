/*
 * Splits the filter text once into layer, module and class parts, turning each empty part into
 * null, and then tests components against all three parts.
 */
package org.evdevia.svc.runner;

/**
 * Chooses components by the text [layer:][module][/class]. An empty or absent part matches
 * anything; a given part must equal the layer label, the module name or the class name. A null
 * text gives no filter, which the component manager takes as every component.
 */
public class ComponentFilter {
	private final String text;
	private final String layer;
	private final String module;
	private final String className;

	private ComponentFilter(String text, String layer, String module, String className) {
		this.text = text;
		this.layer = layer;
		this.module = module;
		this.className = className;
	}

	public static ComponentFilter of(String text) {
		if (text == null) {
			return null;
		}
		// For app:m/C the colon is at index 3 and rest is m/C, so the slash is at 1, giving layer
		// app, module m and class C. With no colon, indexOf returns -1, rest is the whole text and
		// layer stays null.
		int colon = text.indexOf(':');
		String rest = text.substring(colon + 1);
		int slash = rest.indexOf('/');
		String layer = colon < 0 ? null : text.substring(0, colon);
		String module = slash < 0 ? rest : rest.substring(0, slash);
		String className = slash < 0 ? null : rest.substring(slash + 1);
		return new ComponentFilter(text, emptyToNull(layer), emptyToNull(module), emptyToNull(className));
	}

	private static String emptyToNull(String part) {
		return part == null || part.isEmpty() ? null : part;
	}

	/**
	 * The layer label, or null when the filter covers every layer.
	 */
	public String getLayer() {
		return layer;
	}

	private static boolean partMatches(String part, String value) {
		return part == null || part.equals(value);
	}

	/**
	 * Each non-null part must be equal; a null part accepts any value, so the text :/ matches
	 * every component.
	 */
	public boolean matches(String layerLabel, ComponentHolder holder) {
		return partMatches(layer, layerLabel) && partMatches(module, holder.getModuleName())
				&& partMatches(className, holder.getClassName());
	}

	@Override
	public String toString() {
		return text;
	}
}
