package org.evdevia.svc.runner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads all configuration once, in the static initializer, when the class is first used. Any
 * failure there fails class initialization, so every later use of Config fails too.
 */
public class Config {

	public static final String ETC_PATH_PROPERTY = "svc.runner.etcPath";
	public static final String SECURITY_PROVIDERS_PROPERTY = "svc.runner.securityProviders";

	public static final String MODULE_PATH_PROPERTY_PREFIX = "svc.runner.modulePath.";
	public static final String MODULE_PARENT_PROPERTY_PREFIX = "svc.runner.moduleParent.";

	/**
	 * A label must start with a letter or underscore and may contain only letters, underscores and
	 * hyphens, with no digits. matches() tests the whole label.
	 */
	private static final Pattern MODULE_LAYER_LABEL_RX = Pattern.compile("^[a-zA-Z_][a-zA-Z_-]*");

	private static final String DELIM_START = "${";
	private static final String DELIM_STOP = "}";

	private static final Path etcDir;
	private static final Map<String, String> config;
	private static final Map<String, LayerConfig> sortedLayerConfigs;
	private static final Map<String, LayerConfig> layerConfigs;

	private static final String[] LOG_PROPERTIES = { "os.name", "os.version", "os.arch", "java.home", "java.class.path",
			"java.library.path", "java.endorsed.dirs", "java.ext.dirs", "java.io.tmpdir", "jdk.module.path", "file.encoding",
			"file.separator", "java.specification.name", "java.specification.version", "java.runtime.name",
			"java.runtime.version", "java.vm.name", "java.vm.version" };

	private static final Logger log = LoggerFactory.getLogger(Config.class);

	public static Path getEtcDir() {
		return etcDir;
	}

	public static Map<String, LayerConfig> getLayerConfigs() {
		return layerConfigs;
	}

	public static Map<String, LayerConfig> getSortedLayerConfigs() {
		return sortedLayerConfigs;
	}

	public static String getProperty(String key) {
		return config.get(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String ret = config.get(key);
		return ret == null ? defaultValue : ret;
	}

	public static int getIntProperty(String key, int defaultValue) {
		String ret = config.get(key);
		return ret == null ? defaultValue : Integer.parseInt(ret);
	}

	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		String ret = config.get(key);
		return ret == null ? defaultValue : Boolean.parseBoolean(ret);
	}

	/**
	 * Expands ${name} placeholders, innermost first, looking each name up in configProps and then
	 * in system properties. Unknown names become "". A value with no "}" or no "${" comes back
	 * unchanged.
	 */
	private static String substVars(String val, String currentKey, Map<String, String> cycleMap, Properties configProps)
			throws IllegalArgumentException {

		// If there is currently no cycle map, then create
		// one for detecting cycles for this invocation.
		if (cycleMap == null) {
			cycleMap = new HashMap<String, String>();
		}

		// Put the current key in the cycle map.
		cycleMap.put(currentKey, currentKey);

		// Assume we have a value that is something like:
		// "leading ${foo.${bar}} middle ${baz} trailing"

		// Find the first ending '}' variable delimiter, which
		// will correspond to the first deepest nested variable
		// placeholder.
		int stopDelim = -1;
		int startDelim = -1;
		do {
			stopDelim = val.indexOf(DELIM_STOP, stopDelim + 1);
			// If there is no stopping delimiter, then just return
			// the value since there is no variable declared.
			if (stopDelim < 0) {
				return val;
			}
			// Find the matching starting "${" variable delimiter
			// by looping until we find a start delimiter that is
			// greater than the stop delimiter we have found.
			startDelim = val.indexOf(DELIM_START);
			// If there is no starting delimiter, then just return
			// the value since there is no variable declared.
			if (startDelim < 0) {
				return val;
			}
			// This moves startDelim to the last "${" before stopDelim, so "${foo.${bar}}" yields
			// "bar" first.
			while (stopDelim >= 0) {
				int idx = val.indexOf(DELIM_START, startDelim + DELIM_START.length());
				if ((idx < 0) || (idx > stopDelim)) {
					break;
				} else if (idx < stopDelim) {
					startDelim = idx;
				}
			}
		} while ((startDelim > stopDelim) && (stopDelim >= 0));

		// At this point, we have found a variable placeholder so
		// we must perform a variable substitution on it.
		// Using the start and stop delimiter indices, extract
		// the first, deepest nested variable placeholder.
		String variable = val.substring(startDelim + DELIM_START.length(), stopDelim);

		// Verify that this is not a recursive variable reference.
		if (cycleMap.get(variable) != null) {
			throw new IllegalArgumentException("recursive variable reference: " + variable);
		}

		// Get the value of the deepest nested variable placeholder.
		// Try to configuration properties first.
		String substValue = (configProps != null) ? configProps.getProperty(variable, null) : null;
		// Fall back to system properties, unknown ones become empty.
		if (substValue == null) {
			substValue = System.getProperty(variable, "");
		}

		// Remove the found variable from the cycle map, since
		// it may appear more than once in the value and we don't
		// want such situations to appear as a recursive reference.
		cycleMap.remove(variable);

		// Append the leading characters, the substituted value of
		// the variable, and the trailing characters to get the new
		// value.
		val = val.substring(0, startDelim) + substValue + val.substring(stopDelim + DELIM_STOP.length(), val.length());

		// Now perform substitution again, since there could still
		// be substitutions to make.
		val = substVars(val, currentKey, cycleMap, configProps);

		// Return the value.
		return val;
	}

	/**
	 * Runs before loadConfigProperties, so conf.d values can reference these keys and svc.* keys
	 * set here are picked up. Values resolve only against system properties already set.
	 * Properties iteration order is unspecified, so a reference to another key of this file may or
	 * may not be set yet.
	 */
	private static void loadSystemProperties() throws IOException {
		if (etcDir == null)
			return;
		Properties props = new Properties();
		Path confFile = etcDir.resolve("system.properties");
		if (Files.exists(confFile)) {
			log.info("Loading system properties from [" + confFile + "].");
			try (InputStream is = Files.newInputStream(confFile)) {
				props.load(new InputStreamReader(is, "UTF-8"));
			}
			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				String k = entry.getKey().toString();
				String v = substVars(entry.getValue().toString(), k, null, null);
				System.setProperty(k, v);
			}
		}
	}

	/**
	 * Loads every *.properties file directly in confDir into one Properties object, sorted by
	 * path. On a duplicate key, the file that sorts later wins.
	 */
	private static final void loadProperties(Properties props, Path confDir) throws IOException {
		List<Path> configFiles = new ArrayList<Path>();
		try (DirectoryStream<Path> dirFiles = Files.newDirectoryStream(confDir, "*.properties")) {
			dirFiles.forEach(p -> configFiles.add(p));
		}
		Collections.sort(configFiles);
		for (Path configFile : configFiles) {
			log.info("Loading SVC properties from [" + configFile + "].");
			try (InputStream is = Files.newInputStream(configFile)) {
				props.load(new InputStreamReader(is, "UTF-8"));
			}
		}
	}

	/**
	 * System properties starting with "svc." go in first. conf.d entries are put afterwards and
	 * override them. conf.d values are substituted against all conf.d keys, then system
	 * properties.
	 */
	private static Map<String, String> loadConfigProperties() throws IOException {
		Properties props = new Properties();
		if (etcDir != null) {
			Path confDir = etcDir.resolve("conf.d");
			if (Files.isDirectory(confDir)) {
				loadProperties(props, confDir);
			}
		}
		// Load system properties starting with "svc."
		Map<String, String> ret = new HashMap<String, String>(props.size());
		Enumeration<?> e = System.getProperties().propertyNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			if (key.startsWith("svc."))
				ret.put(key, System.getProperty(key));
		}
		// And then add the configured properties with substituted variables
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String k = entry.getKey().toString();
			String v = substVars(entry.getValue().toString(), k, null, props);
			ret.put(k, v);
		}
		return ret;
	}

	/**
	 * Loads secrets.d into the caller's props, with no variable substitution; they never enter the
	 * shared config map. A missing etc dir or folder leaves props untouched.
	 */
	public static void loadSecretsProperties(Properties props) {
		if (etcDir != null) {
			Path confDir = etcDir.resolve("secrets.d");
			if (Files.isDirectory(confDir)) {
				try {
					loadProperties(props, confDir);
				} catch (IOException e) {
					throw new UncheckedIOException("Unable to load secrets from [" + confDir + "]", e);
				}
			}
		}
	}

	static {
		log.info("Setting up SVC-Runner, system setup is:");
		for (String prop : LOG_PROPERTIES) {
			String v = System.getProperty(prop);
			if (v != null) {
				log.info(" {} = {}", prop, v);
			}
		}
		log.info(" TimeZone.getDefault() = {}", TimeZone.getDefault().getID());
		log.info(" Locale.getDefault() = {}", Locale.getDefault());
		String etcPathProp = System.getProperty(ETC_PATH_PROPERTY);
		Path etcPath;
		if (etcPathProp == null) {
			etcPath = null;
			log.info("System property [" + ETC_PATH_PROPERTY + "] is not set, will not read configuration from disk.");
		} else {
			etcPath = Paths.get(etcPathProp);
			if (!Files.isDirectory(etcPath)) {
				throw new RuntimeException("Config etc path [" + etcPath + "] does not exist.");
			} else {
				log.info("Determined svc-runner etc path [" + etcPath + "].");
			}
		}
		// etcDir is final and must be assigned exactly once, which is why a local etcPath is used
		// first.
		etcDir = etcPath;
		try {
			loadSystemProperties();
			config = loadConfigProperties();
			layerConfigs = new TreeMap<String, LayerConfig>();
			for (Map.Entry<String, String> e : config.entrySet()) {
				String k = e.getKey();
				// The key must be longer than the prefix, so the label is never empty.
				// "svc.runner.modulePath.app" gives label "app", whose parent comes from
				// "svc.runner.moduleParent.app" and may be null.
				if (k.startsWith(MODULE_PATH_PROPERTY_PREFIX) && k.length() > MODULE_PATH_PROPERTY_PREFIX.length()) {
					String lbl = k.substring(MODULE_PATH_PROPERTY_PREFIX.length());
					if (MODULE_LAYER_LABEL_RX.matcher(lbl).matches()) {
						String parent = config.get(MODULE_PARENT_PROPERTY_PREFIX + lbl);
						Path mp = Path.of(e.getValue());
						log.info("Adding [{}] module path [{}] with parent [{}]", lbl, mp, parent);
						layerConfigs.put(lbl, new LayerConfig(lbl, mp, parent));
					} else {
						log.warn("Ignoring module path [{}] with invalid prefix [{}] (must match [{}]).", e.getValue(),
								lbl, MODULE_LAYER_LABEL_RX);
					}
				}
			}
			sortedLayerConfigs = new TreeMap<String, LayerConfig>();
			for (Map.Entry<String, LayerConfig> e : layerConfigs.entrySet()) {
				LayerConfig layerConfig = e.getValue();
				String key = layerConfig.resolve(layerConfigs);
				log.info("Resolved layer [{}] to key [{}]", layerConfig.getLabel(), key);
				// The key is whatever resolve returns, so this map iterates in the TreeMap order
				// of those keys, not of the labels.
				sortedLayerConfigs.put(key, layerConfig);
			}
		} catch (IOException e) {
			throw new RuntimeException("I/O error loading svc-runner config.", e);
		}
	}

	/**
	 * null gives null. " a , b,c " gives ["a","b","c"]. An empty or leading-comma input yields an
	 * empty element, so callers must skip "" entries.
	 */
	public static String[] splitCommaSeparatedString(String s) {
		if (s == null)
			return null;
		return s.trim().split("\\s*,\\s*");
	}

	public static void registerSecurityProviders() throws Exception {
		String secProvProp = getProperty(SECURITY_PROVIDERS_PROPERTY);
		if (secProvProp == null)
			return;
		// Classes are loaded through Config's class loader and need a no-arg constructor.
		// addProvider appends each one at the end of the provider list, in listed order.
		ClassLoader cl = Config.class.getClassLoader();
		String[] classNames = splitCommaSeparatedString(secProvProp);
		for (String className : classNames) {
			if (!className.isEmpty()) {
				log.info("Registering security provider [" + className + "].");
				@SuppressWarnings("unchecked")
				Class<? extends Provider> providerClass = (Class<? extends Provider>) cl.loadClass(className);
				Security.addProvider(providerClass.getDeclaredConstructor().newInstance());
			}
		}
	}
}
