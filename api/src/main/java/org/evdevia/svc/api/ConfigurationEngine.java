/*
 * Holds configurations by PID. loadTestYaml takes YAML from a stream. listen subscribes to one
 * PID. listPids summarises every PID, and getPid reads the current configuration if there is one.
 */
package org.evdevia.svc.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface ConfigurationEngine {
	void loadTestYaml(ServiceContext svcCtxt, InputStream is, String res) throws IOException;

	/**
	 * Delivers the PID's configuration now, if there is one, and on every later load. Closing the
	 * result ends the delivery.
	 */
	AutoCloseable listen(String pid, Consumer<ConfigWrapper> updated);

	List<ConfigPidInfo> listPids();

	Optional<ConfigWrapper> getPid(String pid);
}
