/*
 * Turns a ModuleLayer into a sorted list of ComponentHolders: ServiceLoader finds Component
 * providers, only those whose class is defined in this exact layer are kept, and the holders are
 * sorted by their natural order. One factory wraps an existing layer such as the boot layer; the
 * other defines a new child layer from every module found under a path. Start and stop work runs
 * as tasks handed to ServiceContext.scheduleManipulator; startAll schedules them in sorted order
 * and stopAll in reverse.
 */
package org.evdevia.svc.runner;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class controls the loading of a {@link ModuleLayer} with {@link Component}s 
 * and some functions to operate the {@link Component}s.
 *
 */
public class ComponentLayer {
    private static final Logger log = LoggerFactory.getLogger(ComponentLayer.class);
    /**
     * Null for layers built through of(ModuleLayer, String).
     */
    private final String parentLabel;
    private final ModuleLayer moduleLayer;
    private final String path;
    /**
     * Sorted once in resolve; nothing here changes it afterwards.
     */
    private final List<ComponentHolder> components;
    
    protected ComponentLayer(String parentLabel, ModuleLayer moduleLayer, String path, List<ComponentHolder> components) {
    	this.parentLabel = parentLabel;
        this.moduleLayer = moduleLayer;
        this.path = path;
        this.components = components;
    }
    
    protected static ComponentLayer resolve(String parentLabel, ModuleLayer moduleLayer, String path) {
        ServiceLoader<Component> loader = ServiceLoader.load(moduleLayer, Component.class);
        List<ComponentHolder> components = new ArrayList<>();
        for (Component component : loader) {
            // ServiceLoader.load on a layer also yields providers from its parent layers, so
            // without this check one component would be held by several layers.
            if (!moduleLayer.equals(component.getClass().getModule().getLayer())) {
                continue;
            }
            ServicePriority priority = component.getClass().getAnnotation(ServicePriority.class);
            components.add(new ComponentHolder(component, priority));
        }
        Collections.sort(components);
        return new ComponentLayer(parentLabel, moduleLayer, path, components);
    }
    
    public static ComponentLayer of(ModuleLayer moduleLayer, String path) {
    	return resolve(null, moduleLayer, path);
    }
    
    public static ComponentLayer of(String parentLabel, ModuleLayer parent, Path path) {
        ModuleFinder finder = ModuleFinder.of(path);
        if (log.isDebugEnabled()) {
            log.debug("Path [{}] contains modules [{}]", path, finder.findAll());
        }
        Set<String> allNames = finder.findAll().stream().map(m -> m.descriptor().name()).collect(Collectors.toSet());
        log.info("Creating layer for path [{}] with modules [{}]", path, allNames);
        
        // Every module found under the path becomes a root, resolved against the parent
        // configuration with an empty after-finder; resolution throws if a required module is
        // found in neither.
        Configuration cf = parent.configuration().resolve(finder, ModuleFinder.of(), allNames);
        ClassLoader scl = ClassLoader.getSystemClassLoader();
        // All modules of the new layer share a single class loader whose parent is the system
        // class loader.
        ModuleLayer.Controller nl = ModuleLayer.defineModulesWithOneLoader(cf, List.of(parent), scl);
        return resolve(parentLabel, nl.layer(), path.toString());
    }
    
    public String getParentLabel() {
    	return parentLabel;
    }
    public ModuleLayer getModuleLayer() {
        return moduleLayer;
    }
    public List<ComponentHolder> getComponents() {
        return components;
    }
    public String getPath() {
		return path;
	}

	/**
	 * If the holder refuses the STARTING transition, for example because it is already STARTED,
	 * the task logs and returns without calling start. Otherwise any Throwable from start,
	 * including an Error, marks the holder START_FAILED.
	 */
	public static void startComponent(ServiceContext svcCtxt, ComponentHolder component) {
        svcCtxt.scheduleManipulator(() -> {
            try {
                component.starting(Thread.currentThread());
            } catch (Throwable e) {
                log.error("Unable to initiate start of component [{}].", component);
                return ;
            }
            try {
                log.info("Starting component [{}]...", component);
                component.getComponent().start(svcCtxt);
                component.started();
                log.info("Component [{}] started successfully.", component);
            } catch (Throwable e) {
                component.startFailed(e);
                log.info("Starting component [{}] failed", component, e);
            }
        });
    }
    
    public void startAll(ServiceContext svcCtxt) {
        for (ComponentHolder component : components) {
            startComponent(svcCtxt, component);
        }
    }
    
    /**
     * A transition still running, such as a slow start, is first interrupted and awaited up to
     * timeout. If it is still STARTING after that, stopping throws and the task logs the error and
     * returns without calling stop.
     */
    public static void stopComponent(ServiceContext svcCtxt, ComponentHolder component, long timeout) {
        svcCtxt.scheduleManipulator(() -> {
            try {
                component.stopTransition(timeout, msg -> log.info(msg));
                component.stopping(Thread.currentThread());
            } catch (Throwable e) {
                log.error("Unable to initiate stop of component [{}].", component);
                return ;
            }
            try {
                log.info("Stopping component [{}]...", component);
                component.getComponent().stop(svcCtxt);
                component.stopped();
                log.info("Component [{}] stopped successfully.", component);
            } catch (Throwable e) {
                component.stopFailed(e);
                log.info("Stopping component [{}] failed", component, e);
            }
        });
    }
    
    /**
     * Walks backwards so components sorted last are stopped first, e.g. priorities 10 and 100 are
     * stopped in the order 100, then 10.
     */
    public void stopAll(ServiceContext svcCtxt, long timeout) {
        int i = components.size();
        while (--i >= 0) {
            ComponentHolder component = components.get(i);
            stopComponent(svcCtxt, component, timeout);
        }
    }

}
