/*
 * Tests secret handling. Secret references in configurations resolve through their scheme when
 * read. SecretsStore encrypts and decrypts by PID and key with the master key from the settings.
 * An unknown scheme, a missing key, malformed stored values, a different PID and a short master
 * key each fail.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.crypto.AEADBadTagException;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.junit.jupiter.api.Test;

class SecretsTest {
	/**
	 * Master key read from the settings and shared by every store built here.
	 */
	private static final String MASTER_KEY = Config.getProperty(CoreServiceImpl.SECRETS_MASTER_KEY_PROPERTY);

	@Test
	void configurationSecretsGiveTheirValues() throws Exception {
		ConfigurationEngine engine = Started.get(ConfigurationEngine.class);
		BlockingQueue<ConfigWrapper> delivered = new LinkedBlockingQueue<>();
		try (AutoCloseable listener = engine.listen("org.evdevia.alpha", delivered::add)) {
			Map<String, Object> alpha = delivered.poll(10, TimeUnit.SECONDS).getContent();
			// The password entry is a Supplier, and its value appears only when get is called.
			assertEquals("s3cret", ((Supplier<?>) alpha.get("password")).get());
		}
		Map<String, Object> beta = engine.getPid("org.evdevia.beta").orElseThrow().getContent();
		// The env scheme resolves through the environment, so the value must equal this JVM's
		// PATH.
		assertEquals(System.getenv("PATH"), ((Supplier<?>) beta.get("token")).get());
		assertEquals("", ((Supplier<?>) beta.get("none")).get());
	}

	@Test
	void encryptedValueDecrypts() throws Exception {
		// An empty Properties: encrypt must store the value before decrypt can find it.
		SecretsStore store = new SecretsStore(new Properties(), MASTER_KEY);
		store.encrypt("org.evdevia.alpha", "api.key", "value");
		assertEquals("value", store.decrypt("org.evdevia.alpha", "api.key"));
	}

	@Test
	void secretErrors() {
		CoreServiceImpl core = CoreServiceImpl.INSTANCE;
		// An unknown scheme and a missing key under a known scheme both throw at lookup.
		assertThrows(RuntimeException.class, () -> core.getSecret("org.evdevia.alpha", "ldap", "db.password"));
		assertThrows(RuntimeException.class, () -> core.getSecret("org.evdevia.alpha", "prop", "no.such.key"));
		Properties props = new Properties();
		props.setProperty("plain", "s3cret");
		props.setProperty("des", "{DES,AAAA}AAAA");
		props.setProperty("bare", "{AES-GCM}AAAA");
		SecretsStore store = new SecretsStore(props, MASTER_KEY);
		// decrypt refuses a plain value, and also two tagged values in forms the store does not
		// accept.
		assertThrows(IllegalArgumentException.class, () -> store.decrypt("org.evdevia.alpha", "plain"));
		assertThrows(IllegalArgumentException.class, () -> store.decrypt("org.evdevia.alpha", "des"));
		assertThrows(IllegalArgumentException.class, () -> store.decrypt("org.evdevia.alpha", "bare"));
		Properties secrets = new Properties();
		Config.loadSecretsProperties(secrets);
		SecretsStore stored = new SecretsStore(secrets, MASTER_KEY);
		// The stored db.password read under a different PID fails the GCM tag check, so the PID
		// takes part in that check.
		assertThrows(AEADBadTagException.class, () -> stored.decrypt("org.evdevia.other", "db.password"));
		String shortKey = Base64.getEncoder().encodeToString(new byte[16]);
		// A master key that decodes to 16 bytes is refused when the store is built.
		assertThrows(IllegalArgumentException.class, () -> new SecretsStore(props, shortKey));
	}
}
