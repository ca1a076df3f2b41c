/*
 * Lifecycle contract for a component: the runner calls start, later stop, passing its service
 * context.
 */
package org.evdevia.svc.api;

/**
 * A component is provided through ServiceLoader and started and stopped by the runner.
 */
public interface Component {
	void start(ServiceContext svcCtxt) throws Exception;

	void stop(ServiceContext svcCtxt) throws Exception;
}
