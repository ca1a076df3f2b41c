/*
 * Keeps the active ComponentLayers in a TreeMap keyed by label, with "$boot" for the boot layer,
 * and reaches the map only through synchronized helpers. startBootLayers must run first: it wraps
 * the boot module layer, creates each configured layer in Config.getSortedLayerConfigs order,
 * starts their components and only then stores the ServiceContext; stopLayers stops layers in
 * reverse label order and clears it. The list, start and stop operations narrow the layers and
 * components with a ComponentFilter, and reloadLayer swaps one non-boot layer for a newly resolved
 * one.
 */
package org.evdevia.svc.runner;

import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleReference;
import java.lang.module.ResolvedModule;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentLayerInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.ServiceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentManagerImpl extends HasContext implements ComponentManager {
    private static final Logger log = LoggerFactory.getLogger(ComponentManagerImpl.class);
    public static final String BOOT_LABEL = "$boot";
    private final TreeMap<String, ComponentLayer> layers = new TreeMap<>();
    
    protected synchronized void addLayer(String lbl, ComponentLayer layer) {
    	layers.put(lbl, layer);
    }
    
    protected synchronized ComponentLayer fetchLayer(String lbl) {
    	return layers.get(lbl);
    }
    
    protected synchronized ComponentLayer removeLayer(String lbl) {
    	return layers.remove(lbl);
    }
    
    protected synchronized List<Map.Entry<String, ComponentLayer>> fetchLayerList() {
    	// Returns a copy so callers can iterate or reverse it without holding the lock.
    	return new ArrayList<Map.Entry<String, ComponentLayer>>(layers.entrySet());
    	
    }
    /**
     * A null filter, or one without a layer, selects all layers; a named layer that is not
     * registered yields an empty list and a warning.
     */
    protected List<Map.Entry<String, ComponentLayer>> fetchLayerList(ComponentFilter filter) {
    	if (filter == null || filter.getLayer() == null) {
    		return fetchLayerList();
    	} else {
    		ComponentLayer layer = fetchLayer(filter.getLayer()); 
    		if (layer == null) {
    			log.warn("Layer [{}] not found, returning empty component list.", filter.getLayer());
    			return Collections.emptyList();
    		}
    		return Collections.singletonList(new AbstractMap.SimpleEntry<String, ComponentLayer>(filter.getLayer(), layer));
    	}
    }
    
    /**
     * Without a parent the new layer sits on the boot layer; a named parent must already be
     * registered, else IllegalStateException. The result is stored under its label, replacing any
     * layer already there.
     */
    protected ComponentLayer createLayer(LayerConfig layerConfig) {
    	ModuleLayer parent;
    	String parentLabel;
    	if (layerConfig.getParent() == null) {
    		parent = ModuleLayer.boot();
    		parentLabel = BOOT_LABEL;
    	} else {
    		ComponentLayer parentLayer = fetchLayer(layerConfig.getParent());
    		if (parentLayer == null) {
    			throw new IllegalStateException("Cannot find parent layer [" + layerConfig.getParent() + "] for [" + layerConfig.getLabel() + "]");
    		}
    		parentLabel = layerConfig.getParent();
    		parent = parentLayer.getModuleLayer();
    	}
        log.info("Activating layer [{}] for path [{}]", layerConfig.getLabel(), layerConfig.getModulePath());
        ComponentLayer layer = ComponentLayer.of(parentLabel, parent, layerConfig.getModulePath());
        addLayer(layerConfig.getLabel(), layer);
        return layer;
    }
    
    public void startBootLayers(ServiceContext svcCtxt) {
    	// The "$boot" entry doubles as the marker that this method has already run.
    	if (fetchLayer(BOOT_LABEL) != null) {
    		throw new IllegalStateException("ComponentManagerImpl.startBootLayers() called twice.");
    	}
        // The jdk.module.path property value is only stored as the layer's path text for listings.
        ComponentLayer boot = ComponentLayer.of(ModuleLayer.boot(), System.getProperty("jdk.module.path"));
        log.info("Activating layer [{}] for path [{}]", BOOT_LABEL, boot.getPath());
        addLayer(BOOT_LABEL, boot);
        boot.startAll(svcCtxt);
        
        // Order matters because createLayer looks up each parent by label, so a parent must come
        // before its children.
        for (Map.Entry<String, LayerConfig> e : Config.getSortedLayerConfigs().entrySet()) {
            ComponentLayer layer = createLayer(e.getValue());
            layer.startAll(svcCtxt);
        }
        // If any layer fails to resolve, the exception leaves before the context is stored.
        setContext(svcCtxt);
    }

    
    public void stopLayers(long stopTimeout) {
        ServiceContext svcCtxt = getContext();
        
        // Reversing the TreeMap snapshot stops layers in descending label order; each stopAll only
        // schedules stop tasks and does not wait for them.
        List<Map.Entry<String, ComponentLayer>> layerList = fetchLayerList();
        Collections.reverse(layerList);
        for (Map.Entry<String, ComponentLayer> e : layerList) {
        	log.info("Deactivating layer [{}].", e.getKey());
        	e.getValue().stopAll(svcCtxt, stopTimeout);
        }
        clearContext();
    }
    
    @Override
    public List<ComponentLayerInfo> listLayers() {
    	List<Map.Entry<String, ComponentLayer>> layerList = fetchLayerList();
        List<ComponentLayerInfo> ret = new ArrayList<>(layerList.size());
        for (Map.Entry<String, ComponentLayer> e : layerList) {
            ret.add(new ComponentLayerInfo(e.getKey(), e.getValue().getPath(), e.getValue().getParentLabel()));
        }
        return ret;
    }
    
    /**
     * Covers only modules resolved in this layer's own configuration, not those of its parents.
     */
    protected static void listModulesOfLayer(List<ModuleInfo> ret, String layerLbl, ComponentLayer layer) {
        for (ResolvedModule m : layer.getModuleLayer().configuration().modules()) {
            ModuleReference ref = m.reference();
            ret.add(new ModuleInfo(layerLbl, ref.descriptor().name(), ref.descriptor().version(), ref.location()));
        }
    }
    
    @Override
    public List<ModuleInfo> listModules() {
        List<ModuleInfo> ret = new ArrayList<>(256);
        for (Map.Entry<String, ComponentLayer> e : fetchLayerList()) {
            listModulesOfLayer(ret, e.getKey(), e.getValue());
        }
        Collections.sort(ret);
        return ret;
    }
    
    
    @Override
    public List<ModuleInfo> listModules(String layer) {
        List<ModuleInfo> ret = new ArrayList<>(128);
        ComponentLayer realLayer = fetchLayer(layer); 
        if (realLayer != null) {
        	listModulesOfLayer(ret, layer, realLayer);
        } else {
        	log.warn("Layer [{}] not found, returning empty module list.", layer); 
        }
        Collections.sort(ret);
        return ret;
    }
    
    protected static void listComponentsOfLayer(List<ComponentInfo> ret, String layerLbl, ComponentLayer layer, ComponentFilter filter) {
        for (ComponentHolder h : layer.getComponents()) {
            Class<? extends Component> cls = h.getComponent().getClass();
            Module m = cls.getModule();
            ModuleDescriptor md = m.getDescriptor();

            if (log.isDebugEnabled()) {
                log.debug("filter,layerLbl,h,matches={},{},{},{}", filter, layerLbl, h, (filter == null ? false : filter.matches(layerLbl, h)));
            }
            
            if (filter != null && ! filter.matches(layerLbl, h)) {
            	continue;
            }
            
            // The location is reported only when the resolved module in the component's own layer
            // has the same descriptor; otherwise it is left empty.
            Optional<ResolvedModule> rm = m.getLayer().configuration().findModule(md.name());
            
            Optional<URI> location;
            if (rm.isPresent() && Objects.equals(md, rm.get().reference().descriptor())) {
                location = rm.get().reference().location();
            } else {
                location = Optional.empty();
            }
            
            ModuleInfo mi = new ModuleInfo(layerLbl, md.name(), md.version(), location);
            
            ret.add(new ComponentInfo(cls.getName(), h.getPriority(), h.getState(), mi));
        }
    }
    
    @Override
    public List<ComponentInfo> listComponents() {
        List<ComponentInfo> ret = new ArrayList<>(256);
        for (Map.Entry<String, ComponentLayer> e : fetchLayerList()) {
            listComponentsOfLayer(ret, e.getKey(), e.getValue(), null);
        }
        Collections.sort(ret);
        return ret;
    }
    
    /**
     * fetchLayerList narrows the layers by the filter's layer first, then each component is
     * matched individually.
     */
    @Override
    public List<ComponentInfo> listComponents(String filter) {
    	if (filter == null) {
    		return listComponents();
    	} else {
    		ComponentFilter cf = ComponentFilter.of(filter);
	        List<ComponentInfo> ret = new ArrayList<>(256);
	        for (Map.Entry<String, ComponentLayer> e : fetchLayerList(cf)) {
	            listComponentsOfLayer(ret, e.getKey(), e.getValue(), cf);
	        }
	        Collections.sort(ret);
	        return ret;
    	}
    }
    
    protected static void startComponentsOfLayer(ServiceContext svcCtxt, String layerLbl, ComponentLayer layer, ComponentFilter filter) {
        for (ComponentHolder h : layer.getComponents()) {
            if (filter != null && ! filter.matches(layerLbl, h)) {
                continue;
            }
            ComponentLayer.startComponent(svcCtxt, h);
        }
    }
    
    @Override
    public void startComponent(String component) {
        ComponentFilter cf = ComponentFilter.of(component);
        for (Map.Entry<String, ComponentLayer> e : fetchLayerList(cf)) {
        	startComponentsOfLayer(getContext(), e.getKey(), e.getValue(), cf);
        }
    }
    
    
    /**
     * Uses a fixed stop timeout of 10000, unlike stopLayers, which takes its timeout as a
     * parameter.
     */
    protected static void stopComponentsOfLayer(ServiceContext svcCtxt, String layerLbl, ComponentLayer layer, ComponentFilter filter) {
        for (ComponentHolder h : layer.getComponents()) {
            if (filter != null && ! filter.matches(layerLbl, h)) {
                continue;
            }
            ComponentLayer.stopComponent(svcCtxt, h, 10000);
        }
    }
    
	@Override
	public void stopComponent(String component) {
        ComponentFilter cf = ComponentFilter.of(component);
        for (Map.Entry<String, ComponentLayer> e : fetchLayerList(cf)) {
        	stopComponentsOfLayer(getContext(), e.getKey(), e.getValue(), cf);
        }
	}

	@Override
	public void reloadLayer(String label, long timeout) {
		if (BOOT_LABEL.equals(label)) {
			throw new IllegalArgumentException("The boot layer may not be reloaded.");
		}

        ServiceContext svcCtxt = getContext();
        ComponentLayer layer = removeLayer(label);
        if (layer == null) {
        	throw new IllegalArgumentException("Layer ["+label+"] does not exist.");
        }
        layer.stopAll(svcCtxt, timeout);
        try {
			svcCtxt.synchronize(timeout);
		} catch (InterruptedException e) {
			throw new IllegalStateException("Reload of layer ["+label+"] has been interrupted", e);
		}
        
        // Reads the current configuration, so changes to this layer's module path take effect on
        // reload.
        LayerConfig layerConfig = Config.getLayerConfigs().get(label);
        if (layerConfig == null) {
        	throw new IllegalArgumentException("Layer ["+label+"] does not exist in configuration.");
        }
        layer = createLayer(layerConfig);
        layer.startAll(svcCtxt);
	}

}
