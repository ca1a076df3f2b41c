/*
 * Each subclass inherits start and stop, which both go through record. record looks up the
 * registry on the context it is given and appends one event per call.
 */
package org.evdevia.svc.testlayer;

import java.util.List;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;

/**
 * Adds "Name.start" and "Name.stop" to the list a test registers as service "events".
 */
public class Recorder implements Component {
	/**
	 * The "events" lookup uses the raw List.class, so adding a String is unchecked.
	 */
	@SuppressWarnings("unchecked")
	protected void record(ServiceContext svcCtxt, String what) {
		// If the registry or "events" is missing, nothing is recorded and nothing fails. getClass
		// gives the runtime subclass, so Early's start adds "Early.start".
		svcCtxt.getService(ServiceRegistry.class).flatMap(r -> r.getService("events", List.class))
				.ifPresent(events -> events.add(getClass().getSimpleName() + "." + what));
	}

	@Override
	public void start(ServiceContext svcCtxt) {
		record(svcCtxt, "start");
	}

	@Override
	public void stop(ServiceContext svcCtxt) {
		record(svcCtxt, "stop");
	}
}
