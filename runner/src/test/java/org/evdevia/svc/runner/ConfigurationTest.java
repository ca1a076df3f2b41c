/*
 * Tests the configuration engine against the files in the etc folder's adm.d directory and against
 * YAML streams. It covers delivery to listeners, PID listing, and a changed .cfg file reaching a
 * listener again. It also covers the parse and write rules of ConfigurationFiles, secret
 * references included.
 */
package org.evdevia.svc.runner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evdevia.svc.api.ConfigPidInfo;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.junit.jupiter.api.Test;

class ConfigurationTest {
	private static final Path ADM_D = Config.getEtcDir().resolve("adm.d");

	private final ConfigurationEngine engine = Started.get(ConfigurationEngine.class);
	/**
	 * Listeners add to this queue, and poll with a timeout puts a bound on every wait for a
	 * delivery.
	 */
	private final BlockingQueue<ConfigWrapper> delivered = new LinkedBlockingQueue<>();

	private static InputStream yaml(String text) {
		return new ByteArrayInputStream(text.getBytes(UTF_8));
	}

	@Test
	void admFilesReachListenersAndListing() throws Exception {
		// Listening delivers beta's current configuration at once, before any change to its file.
		try (AutoCloseable listener = engine.listen("org.evdevia.beta", delivered::add)) {
			assertEquals(3, delivered.poll(10, TimeUnit.SECONDS).getContent().get("size"));
			ConfigPidInfo beta = engine.listPids().stream().filter(p -> p.pid().equals("org.evdevia.beta")).findFirst()
					.orElseThrow();
			// configSize 4 is the size of beta's configuration, separate from its size entry of 3.
			// listenerCount 1 is this test's open listener, and location is the YAML file's path.
			assertEquals(new ConfigPidInfo("org.evdevia.beta", 4, 1, ADM_D.resolve("beta.yaml").toString()), beta);
		}
		// Read after the listener is closed; getPid needs no listener.
		Map<String, Object> alpha = engine.getPid("org.evdevia.alpha").orElseThrow().getContent();
		// The stored content carries its own service.pid entry.
		assertEquals("org.evdevia.alpha", alpha.get("service.pid"));
		assertEquals("blue", alpha.get("color"));
		// Only beta is located in beta.yaml; the null check skips PIDs without a location.
		assertEquals(List.of("org.evdevia.beta"), engine.listPids().stream()
				.filter(p -> p.location() != null && p.location().endsWith("beta.yaml")).map(ConfigPidInfo::pid).toList());
	}

	@Test
	void changedCfgFileReachesListenerAgain() throws Exception {
		// A new stamp on every run, so content left in the file by an earlier run cannot pass the
		// check.
		String stamp = Long.toString(System.nanoTime());
		try (AutoCloseable listener = engine.listen("org.evdevia.watched", delivered::add)) {
			// Relies on the folder watch that the settings turn on.
			Files.writeString(ADM_D.resolve("org.evdevia.watched.cfg"), "stamp=" + stamp + "\n");
			Object seen = null;
			// The first delivery may still be the older content, so polling goes on for up to 20
			// seconds until the new stamp arrives.
			for (int i = 0; i < 20 && !stamp.equals(seen); i++) {
				ConfigWrapper config = delivered.poll(1, TimeUnit.SECONDS);
				seen = config == null ? null : config.getContent().get("stamp");
			}
			assertEquals(stamp, seen);
		}
	}

	@Test
	void startForTestDeliversTheYaml() throws Exception {
		ServiceContextImpl ctx = new ServiceContextImpl();
		// A separate context fed from an in-memory YAML document named unit.yaml.
		ctx.startForTest(yaml("service.pid: org.evdevia.unit\ngreeting: hi\n"), "unit.yaml");
		// Listening after start still delivers, because listen hands over the current
		// configuration.
		ctx.getService(ConfigurationEngine.class).orElseThrow().listen("org.evdevia.unit", delivered::add);
		assertEquals("hi", delivered.poll(10, TimeUnit.SECONDS).getContent().get("greeting"));
	}

	@Test
	void yamlRoundTripAndCfgFileRules() throws Exception {
		Map<String, Map<String, ?>> configs = ConfigurationFiles.readYamlFile(ADM_D.resolve("beta.yaml"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConfigurationFiles.writeYaml(out, "copy.yaml", configs);
		// Writing the parsed map and parsing it again must give an equal map, secret references
		// included.
		assertEquals(configs, ConfigurationFiles.readYaml(new ByteArrayInputStream(out.toByteArray()), "copy.yaml"));
		// A secret entry parses to a SecretSupplier bound to its PID, scheme and key, not to the
		// secret's value.
		assertEquals(new SecretSupplier("org.evdevia.beta", "env", "PATH"), configs.get("org.evdevia.beta").get("token"));

		Map<String, ?> alpha = ConfigurationFiles.readCfgFile(ADM_D.resolve("org.evdevia.alpha.cfg"));
		assertEquals("org.evdevia.alpha", alpha.get("service.pid"));
		assertEquals(new SecretSupplier("org.evdevia.alpha", "prop", "db.password"), alpha.get("password"));
		// readCfgFile returns null for these two files instead of throwing.
		assertNull(ConfigurationFiles.readCfgFile(ADM_D.resolve("org.evdevia.alpha.properties")));
		assertNull(ConfigurationFiles.readCfgFile(ADM_D.resolve("Bad1.cfg")));
		// A secret map that has a scheme but no key is refused.
		assertThrows(IllegalArgumentException.class, () -> ConfigurationFiles
				.readYaml(yaml("service.pid: org.evdevia.bad\nx:\n  service.type: secret\n  scheme: env\n"), "bad.yaml"));
		assertTrue(ConfigurationFiles.readYaml(yaml("service.pid: org.evdevia1\n"), "pid.yaml").isEmpty());
	}
}
