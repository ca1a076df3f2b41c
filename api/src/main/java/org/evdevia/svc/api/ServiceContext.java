/*
 * Given to components: finds services by interface, runs jobs passed to scheduleManipulator, and
 * lets callers wait for those jobs with synchronize.
 */
package org.evdevia.svc.api;

import java.util.Optional;

public interface ServiceContext {
	<T> Optional<T> getService(Class<T> iface);

	/**
	 * Waits until every scheduled manipulator job has finished; throws IllegalStateException on
	 * timeout.
	 */
	void synchronize(long timeoutMillis) throws InterruptedException;

	void scheduleManipulator(Runnable runnable);
}
