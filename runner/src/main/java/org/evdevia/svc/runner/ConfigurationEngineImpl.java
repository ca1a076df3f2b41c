/*
 * Keeps per-PID configuration maps loaded from .cfg and .yaml files in the adm.d folder under
 * Config's etc directory, or from a test YAML stream, and notifies listeners registered per PID.
 * start sets the context, loads every matching file once, and, if svc.runner.watchConfigFolder is
 * true, submits a background task that reloads files as they are created or modified. Each load
 * stores a ConfigSet under its PID and schedules each listener registered for that PID through the
 * context's scheduleManipulator. listen also replays the current config to a new listener, and
 * both maps are concurrent because the watcher thread and callers use them at the same time.
 */
package org.evdevia.svc.runner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.evdevia.svc.api.ConfigPidInfo;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationEngineImpl extends HasContext implements ConfigurationEngine {
	private static final String WATCH_CONFIG_FOLDER_PROPERTY = "svc.runner.watchConfigFolder";
	final static Logger log = LoggerFactory.getLogger(ConfigurationEngineImpl.class);

	/**
	 * Pairs a loaded config with the file path or resource name it came from, which listPids
	 * reports as the location.
	 */
	private static final class ConfigSet {
		public final String location;
		public final ConfigWrapper config;

		public ConfigSet(String location, ConfigWrapper config) {
			this.location = location;
			this.config = config;
		}
	}

	private final Path admPath;
	/**
	 * A later load for the same PID overwrites the earlier entry, so at startup a .yaml file wins
	 * over a .cfg file defining the same PID, because .cfg files are read first.
	 */
	private final Map<String, ConfigSet> configSetsByPid = new ConcurrentHashMap<String, ConfigSet>();
	/**
	 * CopyOnWriteArrayList lets callListeners iterate while listen adds a consumer or a closer
	 * removes one, without a ConcurrentModificationException.
	 */
	private final Map<String, List<Consumer<ConfigWrapper>>> listeners = new ConcurrentHashMap<String, List<Consumer<ConfigWrapper>>>();
	/**
	 * Assigned only when watching is enabled; otherwise it stays null and stop skips the cancel.
	 */
	private Future<?> scanFuture;

	public ConfigurationEngineImpl() {
		Path etcDir = Config.getEtcDir();
		if (etcDir == null) {
			log.info("svc-runner etc path not configured, will not read properties from adm.d folder.");
			admPath = null;
		} else {
			admPath = etcDir.resolve("adm.d");
			log.info("Will scan properties from folder [{}].", admPath);
		}
	}

	void start(ServiceContext svcCtxt) {
		setContext(svcCtxt);
		try {
			// An I/O error in the initial scan is logged rather than thrown, so start still goes
			// on to decide whether to watch.
			loadAdmPathFiles();
		} catch (IOException e) {
			log.error("I/O error scanning [{}]", admPath, e);
		}
		boolean doWatch = Config.getBooleanProperty(WATCH_CONFIG_FOLDER_PROPERTY, false);
		if (doWatch) {
			scanAdmPath();
		}
	}

	public void stop() {
		if (scanFuture != null) {
			log.info("Intrerrupting scan of folder [{}].", admPath);
			// cancel(true) interrupts the thread blocked in watcher.take(); the resulting
			// exception is caught and logged inside the task, and try-with-resources closes the
			// watcher.
			scanFuture.cancel(true);
		}
		clearContext();
	}

	@Override
	public void loadTestYaml(ServiceContext svcCtxt, InputStream is, String res) throws IOException {
		// Tests call this instead of start, so the context must be set here for listeners to be
		// scheduled.
		setContext(svcCtxt);
		log.info("Loading config from resource [{}] for unit test purposes.", res);
		loadYamlResource(is, res);
	}

	private void scanAdmPath() {
		scanFuture = CoreServiceImpl.INSTANCE.getExecutorService().submit(() -> {
			log.info("Starting to scan folder [{}].", admPath);
			try (WatchService watcher = FileSystems.getDefault().newWatchService();) {
				admPath.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
						StandardWatchEventKinds.ENTRY_DELETE);
				WatchKey watchKey;
				// take blocks until a key is signalled; the loop ends when the thread is
				// interrupted or the key becomes invalid.
				while ((watchKey = watcher.take()) != null) {
					for (final WatchEvent<?> event : watchKey.pollEvents()) {
						final WatchEvent.Kind<?> kind = event.kind();
						if (kind == StandardWatchEventKinds.OVERFLOW) {
							log.warn("Watch key for folder [{}] reported overflow.", admPath);
							continue;
						} else {
							@SuppressWarnings("unchecked")
							final WatchEvent<Path> ev = (WatchEvent<Path>) event;
							final Path filename = ev.context();
							// A deletion does not remove anything from configSetsByPid, so the old
							// config stays visible until restart.
							if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
								log.warn(
										"File [{}] in folder [{}] has been deleted, affected configurations will disappear in next program run.",
										filename, admPath);
							} else {
								// The event context is a path relative to admPath, so it is
								// resolved against admPath before loading.
								String fn = filename.getFileName().toString();
								if (fn.endsWith(".cfg")) {
									loadAdmPathCfgFile(admPath.resolve(filename));
								} else if (fn.endsWith(".yaml")) {
									loadAdmPathYamlFile(admPath.resolve(filename));
								} else {
									log.warn(
											"Ignoring file [{}] in folder [{}], which is neither *.cfg nor *.yaml.",
											filename, admPath);
								}
							}
						}
					}
					// The key must be reset before it can report further events; false means the
					// folder can no longer be watched.
					if (!watchKey.reset()) {
						log.warn("Watch key for folder [{}] became invalid, leaving watcher loop.", admPath);
						break;
					}
				}
			} catch (Throwable e) {
				log.error("Error watching folder [{}]", admPath, e);
			}
		});
	}

	private void callListener(Consumer<ConfigWrapper> listener, String pid, ConfigWrapper config) {
		// The listener runs wherever the context schedules it, not on the loading thread; its
		// exceptions are logged so one failing listener does not stop the others.
		getContext().scheduleManipulator(() -> {
			try {
				log.info("Calling listener [{}] on PID {}", listener, pid);
				listener.accept(config);
			} catch (Throwable e) {
				log.error("Error calling listener [{}] on PID {}", listener, pid, e);
			}
		});
	}

	private void callListeners(String pid, ConfigWrapper config) {
		List<Consumer<ConfigWrapper>> pidListeners = listeners.get(pid);
		if (pidListeners == null)
			return;
		for (Consumer<ConfigWrapper> listener : pidListeners) {
			callListener(listener, pid, config);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void loadAdmPathCfgFile(Path p) {
		Map<String, ?> config = ConfigurationFiles.readCfgFile(p);
		// A null result from readCfgFile skips the file with no entry stored and no listener
		// called.
		if (config != null) {
			String pid = ConfigurationFiles.getServicePid(config);
			ConfigWrapper cw = new ConfigWrapper(pid, (Map) config);
			configSetsByPid.put(pid, new ConfigSet(p.toString(), cw));
			callListeners(pid, cw);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void loadYamlResource(InputStream is, String res) throws IOException {
		Map<String, Map<String, ?>> configs = ConfigurationFiles.readYaml(is, res);
		// One YAML source can hold several PIDs, and each becomes its own ConfigSet with the same
		// location.
		for (Map.Entry<String, Map<String, ?>> e : configs.entrySet()) {
			String pid = e.getKey();
			Map<String, ?> config = e.getValue();
			ConfigWrapper cw = new ConfigWrapper(pid, (Map) config);
			configSetsByPid.put(pid, new ConfigSet(res, cw));
			callListeners(pid, cw);
		}
	}

	private void loadAdmPathYamlFile(Path p) {
		try (InputStream is = Files.newInputStream(p)) {
			loadYamlResource(is, p.toString());
		} catch (IOException e) {
			log.error("Error reading yaml file [" + p + "]", e);
		}
	}

	private void loadAdmPathFiles() throws IOException {
		if (admPath == null)
			return;
		try (DirectoryStream<Path> cfgFiles = Files.newDirectoryStream(admPath, "*.cfg")) {
			cfgFiles.forEach(p -> loadAdmPathCfgFile(p));
		}
		try (DirectoryStream<Path> yamlFiles = Files.newDirectoryStream(admPath, "*.yaml")) {
			yamlFiles.forEach(p -> loadAdmPathYamlFile(p));
		}
	}

	@Override
	public AutoCloseable listen(String pid, Consumer<ConfigWrapper> updated) {
		// computeIfAbsent creates the list atomically, so concurrent listen calls for a new PID
		// share one list.
		List<Consumer<ConfigWrapper>> pidListeners = listeners.computeIfAbsent(pid,
				k -> new CopyOnWriteArrayList<Consumer<ConfigWrapper>>());
		pidListeners.add(updated);
		ConfigSet configSet = configSetsByPid.get(pid);
		if (configSet != null) {
			// A late subscriber receives the current state at once; if nothing is loaded yet, its
			// first call comes with the next load.
			callListener(updated, pid, configSet.config);
		}
		// Closing removes only this consumer, and the emptied list stays in the map, so the PID
		// still appears in listPids with 0 listeners.
		return () -> pidListeners.remove(updated);
	}

	@Override
	public List<ConfigPidInfo> listPids() {
		// Takes the union of PIDs with a config or with listeners; for example, a PID with only
		// one listener yields content size null, listener count 1 and location null.
		Set<String> pids = new HashSet<String>();
		pids.addAll(configSetsByPid.keySet());
		pids.addAll(listeners.keySet());
		List<String> sorted = new ArrayList<String>(pids);
		Collections.sort(sorted);
		List<ConfigPidInfo> ret = new ArrayList<ConfigPidInfo>();
		for (String pid : sorted) {
			ConfigSet configSet = configSetsByPid.get(pid);
			List<Consumer<ConfigWrapper>> pidListeners = listeners.get(pid);
			ret.add(new ConfigPidInfo(pid, configSet == null ? null : configSet.config.getContent().size(),
					pidListeners == null ? null : pidListeners.size(), configSet == null ? null : configSet.location));
		}
		return ret;
	}

	@Override
	public Optional<ConfigWrapper> getPid(String pid) {
		ConfigSet configSet = configSetsByPid.get(pid);
		if (configSet == null)
			return Optional.empty();
		return Optional.of(configSet.config);
	}

}
