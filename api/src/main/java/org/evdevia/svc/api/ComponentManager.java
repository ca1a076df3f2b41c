/*
 * Lists layers, modules and components and starts, stops or reloads them; the string arguments
 * follow the filter syntax below, and reloadLayer takes a layer label and a timeout.
 */
package org.evdevia.svc.api;

import java.util.List;

/**
 * A filter is written [layer:][module][/class]; an empty or absent part matches anything.
 */
public interface ComponentManager {
	List<ComponentLayerInfo> listLayers();

	List<ModuleInfo> listModules();

	List<ModuleInfo> listModules(String layer);

	List<ComponentInfo> listComponents();

	List<ComponentInfo> listComponents(String filter);

	void startComponent(String filter);

	void stopComponent(String filter);

	void reloadLayer(String label, long timeout);
}
