/*
 * The context field is volatile, so a context set or cleared on one thread is seen by getContext
 * on another. getContext gives null before setContext and after clearContext.
 */
package org.evdevia.svc.runner;

import org.evdevia.svc.api.ServiceContext;

/**
 * The base of the managers: holds the service context they were started with, until they stop.
 */
public abstract class HasContext {
	private volatile ServiceContext context;

	protected void setContext(ServiceContext context) {
		this.context = context;
	}

	public ServiceContext getContext() {
		return context;
	}

	protected void clearContext() {
		this.context = null;
	}
}
