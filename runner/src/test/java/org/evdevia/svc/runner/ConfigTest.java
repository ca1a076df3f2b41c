/*
 * Checks the settings read by Config: merged values, substitution between properties, typed
 * getters with defaults, layer configurations, and security providers named in the settings.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigTest {
	/** Named in the test settings' svc.runner.securityProviders. */
	public static class TestProvider extends Provider {
		public TestProvider() {
			super("SvcRunnerTest", "1", "Provider registered from the test settings");
		}
	}

	@Test
	void settingsMergeSortedWithSubstitution() {
		assertEquals("more", Config.getProperty("test.value"));
		// The settings are expected to set this one as a system property too.
		assertEquals("hello", System.getProperty("test.greeting"));
		// A value built from two other properties joined by a hyphen.
		assertEquals("hello-more", Config.getProperty("test.joined"));
		assertEquals("target/etc", Config.getProperty(Config.ETC_PATH_PROPERTY));
		assertEquals(42, Config.getIntProperty("test.number", 0));
		assertTrue(Config.getBooleanProperty("svc.runner.watchConfigFolder", false));
	}

	@Test
	void substitutionAndDefaultRules() {
		assertEquals("more", Config.getProperty("test.nested"));
		assertEquals("[]", Config.getProperty("test.unknown"));
		// Defaults apply only when the property is absent; the int and boolean getters take theirs
		// the same way.
		assertEquals("fallback", Config.getProperty("test.absent", "fallback"));
		assertEquals(7, Config.getIntProperty("test.absent", 7));
		assertTrue(Config.getBooleanProperty("test.absent", true));
	}

	@Test
	void layersFromSettingsParentsFirst() {
		// Sorted keys are dotted parent paths, so app comes before its child app.sub; the unsorted
		// map is keyed by label alone.
		assertEquals(List.of("app", "app.sub"), List.copyOf(Config.getSortedLayerConfigs().keySet()));
		assertEquals(Set.of("app", "sub"), Config.getLayerConfigs().keySet());
		LayerConfig orphan = new LayerConfig("orphan", Path.of("lib"), "missing");
		// A parent label that is missing from the given layers makes resolve throw.
		assertThrows(IllegalArgumentException.class, () -> orphan.resolve(Map.of()));
	}

	@Test
	void securityProvidersFromSettings() throws Exception {
		Config.registerSecurityProviders();
		assertNotNull(Security.getProvider("SvcRunnerTest"));
	}
}
