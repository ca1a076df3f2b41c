/*
 * Loads and saves service configurations keyed by PID, from multi-document YAML streams and from
 * one-PID-per-file Java properties (.cfg) files. Both readers return plain nested maps in which
 * secret references are replaced by SecretSupplier objects bound to the section's PID. YAML marks
 * a secret with a nested map whose service.type is secret, while properties files use a string of
 * the form secret::scheme:key. writeYaml turns SecretSupplier values back into the YAML marker
 * map, so secrets read from either format come out in the YAML form. readYamlFile and readCfgFile
 * log any error and return null.
 */
package org.evdevia.svc.runner;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationFiles {
	private static final Logger log = LoggerFactory.getLogger(ConfigurationFiles.class);

	/**
	 * Group 1 is the scheme, limited to the three that CoreServiceImpl.getSecret accepts; group 2
	 * is the key, which may be empty or contain dots and colons, so secret::env:DB_PASS gives
	 * scheme env and key DB_PASS.
	 */
	public static final Pattern SECRET_PATTERN = Pattern.compile("^secret::(env|prop|void):(.*)$");
	/**
	 * Two or more runs of lowercase letters joined by dots: org.example matches, while example,
	 * Org.example and org.example2 do not.
	 */
	public static final Pattern PID_PATTERN = Pattern.compile("^[a-z]+(\\.[a-z]+)+$");

	public static final String SERVICE_PID_KEY = "service.pid";
	public static final String SERVICE_TYPE_KEY = "service.type";
	public static final String SERVICE_TYPE_SECRET = "secret";

	/**
	 * Writes the three-entry marker map that replaceNewSecrets expects; the PID is not written
	 * because readYaml takes it from the enclosing section's service.pid.
	 */
	protected static final class SecretSupplierJsonSerializer extends JsonSerializer<SecretSupplier> {
		@Override
		public void serialize(SecretSupplier value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartObject();
			gen.writeFieldName(SERVICE_TYPE_KEY);
			gen.writeString(SERVICE_TYPE_SECRET);
			gen.writeFieldName("scheme");
			gen.writeString(value.getScheme());
			gen.writeFieldName("key");
			gen.writeString(value.getKey());
			gen.writeEndObject();
		}
	}
	
	/**
	 * Throws when the entry is missing or is not a String, so a caller never receives null.
	 */
	public static String getServicePid(Map<String, ?> config) {
		Object pidValue = config.get(SERVICE_PID_KEY);
		if (pidValue instanceof String pid) {
			return pid;
		}
		throw new IllegalArgumentException("Configuration map does not contain a " + SERVICE_PID_KEY + " property.");
	}
	
	/**
	 * Each YAML document in the stream becomes one map. Sections without a String service.pid
	 * matching PID_PATTERN are logged and skipped, and a later section with the same PID replaces
	 * the earlier one. The section counter is 1-based and also counts skipped sections, so logged
	 * positions match the order of documents in the file.
	 */
	public static Map<String, Map<String, ?>> readYaml(InputStream is, String path) throws IOException {
		YAMLMapper yamlMapper = new YAMLMapper();
		JsonParser parser = yamlMapper.createParser(is);
		JavaType jt = TypeFactory.defaultInstance().constructParametricType(Map.class, String.class, Object.class);
		MappingIterator<Map<String, Object>> it = yamlMapper.readValues(parser, jt);
		Map<String, Map<String, ?>> ret = new HashMap<>();
		int section = 0;
		while (it.hasNext()) {
			Map<String, Object> values = it.next();
			section++;
			Object pidValue = values.get(SERVICE_PID_KEY);
			if (pidValue instanceof String pid) {
				if (PID_PATTERN.matcher(pid).matches()) {
					replaceNewSecrets(pid, values);
					log.info("Parsed section [{}] with PID [{}] from file [{}]", section, pid, path);
					Map<String, ?> dup = ret.put(pid, values);
					if (dup != null) {
						log.warn("Replaced duplicate PID [{}] in file [{}]", pid, path);
					}
				}
				else {
					log.warn("Section [{}] in file [{}] contains invalid {} [{}], ignoring it.", section, path, SERVICE_PID_KEY, pid);
				}
			}
			else {
				log.warn("Section [{}] in file [{}] contains no {} property, ignoring it.", section, path, SERVICE_PID_KEY);
			}
			
		}
		return ret;
	}

	/**
	 * Walks nested maps depth-first. A map whose service.type is secret must hold exactly three
	 * entries with String scheme and key values, otherwise the whole read fails with
	 * IllegalArgumentException; for example {service.type: secret, scheme: env, key: X} becomes
	 * SecretSupplier(pid, env, X). Any other map value is searched recursively, and values inside
	 * lists are not visited.
	 */
	protected static void replaceNewSecrets(String pid, Map<String, Object> cfg) {
		for (String k : cfg.keySet()) {
			Object v = cfg.get(k);
			if (v instanceof Map sub) {
				if (SERVICE_TYPE_SECRET.equals(sub.get(SERVICE_TYPE_KEY))) {
					String scheme = null;
					String key = null;
					if (sub.size() == 3) {
						Object schemeValue = sub.get("scheme");
						Object keyValue = sub.get("key");
						if (schemeValue instanceof String schemeStr) {
							scheme = schemeStr;
						}
						if (keyValue instanceof String keyStr) {
							key = keyStr;
						}
					}
					if (scheme == null || key == null) {
						throw new IllegalArgumentException("Map of [" + SERVICE_TYPE_KEY + "=" + SERVICE_TYPE_SECRET + "] doese not have exactly 3 keys including [scheme] and [key].");
					}
					cfg.put(k, new SecretSupplier(pid, scheme, key));
				}
				else {
					replaceNewSecrets(pid, sub);
				}
			}
		}
	}
	
	/**
	 * Returns null rather than an empty map when the file cannot be opened or parsed, so callers
	 * can tell a failed read from a file with no valid sections.
	 */
	public static Map<String, Map<String, ?>> readYamlFile(Path p) {
		try (InputStream is = Files.newInputStream(p)) {
			return readYaml(is, p.toString());
		}
		catch (Exception e) {
			log.error("Error reading yaml file [" + p + "]", e);
		}
		return null;
	}

	/**
	 * Each value map becomes its own YAML document. The outer map keys are not written, so a
	 * section keeps its PID only through its own service.pid entry.
	 */
	public static void writeYaml(OutputStream os, String path, Map<String, Map<String, ?>> configs) throws IOException {
		SimpleModule sm = new SimpleModule();
		sm.addSerializer(SecretSupplier.class, new SecretSupplierJsonSerializer());
		YAMLMapper mapper = new YAMLMapper();
		mapper.configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true);
		// several documents are written to the same stream, so it must stay open
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		mapper.registerModule(sm);
		for (Map.Entry<String, Map<String, ?>> e : configs.entrySet()) {
			mapper.writeValue(os, e.getValue());
		}
	}

	/**
	 * Creates or truncates the file; unlike readYamlFile, any error propagates to the caller.
	 */
	public void writeYamlFile(Path p, Map<String, Map<String, ?>> configs) throws IOException {
		try (OutputStream os = Files.newOutputStream(p)) {
			writeYaml(os, p.toString(), configs);
		}
	}
	
	/**
	 * JavaPropsMapper splits keys on dots into nested maps, so service.pid=a.b arrives as service
	 * -> {pid: a.b}. The nested pid is removed, the service map is dropped if that leaves it
	 * empty, and the flat service.pid key is then set to the PID taken from the file name,
	 * overriding whatever value the file held.
	 */
	public static Map<String, ?> readProperties(InputStream is, String pid, String path) throws IOException {
		log.info("Reading config PID [{}] from file [{}].", pid, path);
		JavaPropsMapper mapper = new JavaPropsMapper();
		JavaType jt = TypeFactory.defaultInstance().constructParametricType(Map.class, String.class, Object.class);
		Map<String, Object> values = mapper.readValue(is, jt);
		// Runs before the service map is inspected, so any nested map already carries
		// SecretSupplier values in place of the marker strings.
		replaceLegacySecrets(pid, values);
		Object service = values.get("service");
		String svcPid = null;
		if (service instanceof Map map) {
			Object svcPidValue = map.remove("pid");
			if (svcPidValue instanceof String svcPidStr) {
				svcPid = svcPidStr;
			}
			if (map.size() == 0) {
				values.remove("service");
			}
		}
		if (!pid.equals(svcPid)) {
			log.warn("File [{}] has wrong service.pid value, correcting it.", path);
		}
		else {
			log.info("File [{}] has correct service.pid value [{}].", path, svcPid);
		}
		values.put(SERVICE_PID_KEY, pid);
		return values;
	}

	/**
	 * Any String value matching SECRET_PATTERN, at any map depth, is replaced in place; for
	 * example db.password=secret::prop:db.password becomes a SecretSupplier with scheme prop and
	 * key db.password. Strings that do not match are left unchanged.
	 */
	protected static void replaceLegacySecrets(String pid, Map<String, Object> cfg) {
		for (String k : cfg.keySet()) {
			Object v = cfg.get(k);
			if (v instanceof Map sub) {
				replaceLegacySecrets(pid, sub);
			}
			else if (v instanceof String s) {
				Matcher m = SECRET_PATTERN.matcher(s);
				if (m.matches()) {
					String scheme = m.group(1);
					String key = m.group(2);
					cfg.put(k, new SecretSupplier(pid, scheme, key));
				}
			}
		}
	}
	
	public static Map<String, ?> readCfgFile(Path p) {
		String fn = p.getFileName().toString();
		if (!fn.endsWith(".cfg")) {
			log.warn("Configuration file [{}] does not match [*.cfg].", p);
			return null;
		}
		// Strips the four-character .cfg suffix, so org.example.cfg gives the PID org.example.
		String pid = fn.substring(0, fn.length() - 4);
		if (PID_PATTERN.matcher(pid).matches()) {
			try (InputStream is = Files.newInputStream(p)) {
				return readProperties(is, pid, p.toString());
			}
			catch (Exception e) {
				log.error("Error reading cfg file [" + p + "]", e);
			}
			// Reached only after a read error has been caught and logged.
			return null;
		}
		log.warn("Ignoring cfg file [{}] with invalid PID.", p);
		return null;
	}
}
