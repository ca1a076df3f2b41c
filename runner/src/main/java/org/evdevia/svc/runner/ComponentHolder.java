/*
 * Wraps one Component with its priority and a lock-guarded lifecycle: LOADED or STOPPED or
 * STOP_FAILED to STARTING to STARTED or START_FAILED, and STARTED or START_FAILED to STOPPING to
 * STOPPED or STOP_FAILED. A start or stop task first calls starting or stopping with its own
 * thread, then reports the outcome; the outcome methods clear that thread and call notifyAll so
 * that stopTransition, which interrupts a running transition, can stop waiting. The natural order
 * is priority, then module name, module version and class name, and components within a layer are
 * sorted by it.
 */
package org.evdevia.svc.runner;

import java.lang.module.ModuleDescriptor;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ServicePriority;

/**
 * This class is used to hold a {@link Component} locally and administer it.
 *
 */
public class ComponentHolder implements Comparable<ComponentHolder> {
    private final Component component;
    private final int priority;
    private ComponentState state;
    /**
     * Thread running the current start or stop, null when no transition is in progress;
     * stopTransition interrupts it.
     */
    private Thread transitionThread;
    /**
     * Each failure is kept until the next attempt of the same kind clears it.
     */
    private Throwable startThrowable;
    private Throwable stopThrowable;
    
    public ComponentHolder(Component component, int priority) {
        this.component = component;
        this.priority = priority;
        this.state = ComponentState.LOADED;
    }

    public ComponentHolder(Component component, ServicePriority annotation) {
        // A class without @ServicePriority gets 100; lower values sort first and so are started
        // earlier and stopped later.
        this(component, annotation != null ? annotation.value() : 100);
    }

    public Component getComponent() {
        return component;
    }
    
    public String getClassName() {
    	return component.getClass().getName();
    }

    public String getModuleName() {
    	return component.getClass().getModule().getName();
    }
    public String getModuleNameAndVersion() {
    	return component.getClass().getModule().getDescriptor().toNameAndVersion();
    }
    public Optional<ModuleDescriptor.Version> getModuleVersion() {
    	return component.getClass().getModule().getDescriptor().version();
    }
    
    public int getPriority() {
        return priority;
    }

    public synchronized ComponentState getState() {
        return state;
    }
    
    /**
     * Passes the state and its matching failure under one lock, so the consumer never sees a
     * failure from a different state; states other than the two failure states get null.
     */
    public synchronized void consumeState(BiConsumer<ComponentState, Throwable> consumer) {
    	switch (state) {
    	case START_FAILED:
    		consumer.accept(state, startThrowable);
    		break;
    	case STOP_FAILED:
    		consumer.accept(state, stopThrowable);
    		break;
    	default:
    		consumer.accept(state, null);
    		break;
    	}
    }

    public synchronized Throwable getStartThrowable() {
        return startThrowable;
    }

    public synchronized Throwable getStopThrowable() {
        return stopThrowable;
    }

    /**
     * Not synchronized itself, so it must only be called with the monitor held, as every caller
     * here is. On a mismatch the state stays unchanged, e.g. started() while STOPPED throws and
     * names STARTING as the only allowed source.
     */
    protected void checkState(ComponentState target, ComponentState ... allowed) {
        for (ComponentState allowedState : allowed) {
            if (state == allowedState) {
                state = target;
                return ;
            }
        }
        throw new IllegalStateException("Cannot switch from state [" + state + "] to [" + target + "] (allowed source states are " + Arrays.toString(allowed) + ").");
    }

    public synchronized void starting(Thread thread) {
        // Restarting is allowed after a stop or a failed stop; calling this while STARTED or
        // STARTING throws.
        checkState(ComponentState.STARTING, ComponentState.LOADED, ComponentState.STOPPED, ComponentState.STOP_FAILED);
        transitionThread = thread;
        startThrowable = null;
    }
    public synchronized void started() {
        checkState(ComponentState.STARTED, ComponentState.STARTING);
        startThrowable = null;
        transitionThread = null;
        notifyAll();
    }

    public synchronized void startFailed(Throwable t) {
        checkState(ComponentState.START_FAILED, ComponentState.STARTING);
        startThrowable = t;
        transitionThread = null;
        notifyAll();
    }

    public synchronized void stopping(Thread thread) {
        // A failed start may still be stopped, but a component that is LOADED or already STOPPED
        // may not.
        checkState(ComponentState.STOPPING, ComponentState.STARTED, ComponentState.START_FAILED);
        stopThrowable = null;
        transitionThread = thread;
    }
    public synchronized void stopped() {
        checkState(ComponentState.STOPPED, ComponentState.STOPPING);
        stopThrowable = null;
        transitionThread = null;
        notifyAll();
    }

    public synchronized void stopFailed(Throwable t) {
        checkState(ComponentState.STOP_FAILED, ComponentState.STOPPING);
        stopThrowable = t;
        transitionThread = null;
        notifyAll();
    }
    
    /**
     * Returns at once when no transition runs. Otherwise it interrupts the transition thread and
     * waits up to timeout (0 means no limit, as with Object.wait); the wait releases the lock so
     * the transition can report its outcome. The returned state can still be STARTING or STOPPING
     * if the timeout elapsed first.
     */
    public synchronized ComponentState stopTransition(long timeout, Consumer<String> callback) throws InterruptedException {
        if (transitionThread == null) {
            return state;
        }
        callback.accept("Stopping transition on [" + this + "].");
        transitionThread.interrupt();
        wait(timeout);
        callback.accept("Successfully stopped transition on [" + this + "].");
        return state;
    }

    @Override
    public int hashCode() {
        // Hashing and equality use the component and priority only, so a state change never alters
        // either.
        final int prime = 31;
        int result = 1;
        result = prime * result + (component == null ? 0 : component.hashCode());
        result = prime * result + priority;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ComponentHolder other = (ComponentHolder) obj;
        if (component == null) {
            if (other.component != null)
                return false;
        } else if (!component.equals(other.component))
            return false;
        if (priority != other.priority)
            return false;
        return true;
    }

    /**
     * A missing version sorts below any present one, e.g. present 1.0 against empty gives 1, and
     * two empty versions give 0.
     */
    public static int compareVersion(Optional<ModuleDescriptor.Version> first, Optional<ModuleDescriptor.Version> second) {
    	if (first.isPresent()) {
    		if (second.isPresent()) {
    			return first.get().compareTo(second.get());
    		} else {
    			return 1;
    		}
    	} else {
    		if (second.isPresent()) {
    			return -1;
    		} else {
    			return 0;
    		}
    	}
    }
    
    @Override
    public int compareTo(ComponentHolder o) {
        // Example: priority 50 against 100 gives -1; on equal priority the tie goes to module
        // name, then version, then class name.
        if (priority > o.getPriority()) {
            return 1;
        }
        if (priority < o.getPriority()) {
            return -1;
        }
        int ret = getModuleName().compareTo(o.getModuleName());
        if (ret != 0) {
            return ret;
        }
        ret = compareVersion(getModuleVersion(), o.getModuleVersion());
        if (ret != 0) {
            return ret;
        }
        return getClassName().compareTo(o.getClassName());
    }

    @Override
    public String toString() {
        return "ComponentHolder [component=" + getModuleNameAndVersion() + "/" + getClassName() + ", priority=" + priority + ", state=" + getState() + "]";
    }

}
