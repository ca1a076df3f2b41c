/*
 * Example component. On start it looks up the configuration engine and listens for its PID,
 * logging the greeting entry of every configuration delivered. On stop it closes that listener.
 * The listener field links the two calls, so stop needs a start that got past the listen call.
 */
package org.evdevia.svc.example;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for the configuration of its PID and logs its greeting.
 */
public class ExampleComponent implements Component {
	private static final Logger log = LoggerFactory.getLogger(ExampleComponent.class);
	public static final String PID = "org.evdevia.example";

	private AutoCloseable listener;

	@Override
	public void start(ServiceContext svcCtxt) {
		ConfigurationEngine engine = svcCtxt.getService(ConfigurationEngine.class).orElseThrow();
		listener = engine.listen(PID,
				config -> log.info("PID [{}] greeting is [{}].", PID, config.getContent().get("greeting")));
	}

	@Override
	public void stop(ServiceContext svcCtxt) throws Exception {
		listener.close();
		log.info("Stopped listening for PID [{}].", PID);
	}
}
