/*
 * Lifecycle states of a component, including the outcomes of a failed start or stop.
 */
package org.evdevia.svc.api;

public enum ComponentState {
	LOADED, STARTING, STARTED, START_FAILED, STOPPING, STOPPED, STOP_FAILED
}
