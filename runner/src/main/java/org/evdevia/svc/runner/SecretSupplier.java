/*
 * Record equality covers PID, scheme and key, so parsed configurations compare by reference, not
 * by value. get goes through the CoreServiceImpl singleton on every call.
 */
package org.evdevia.svc.runner;

import java.util.function.Supplier;

/**
 * A secret reference in a configuration. get() asks the core service for the secret each time,
 * so the configuration never holds the secret itself.
 */
public record SecretSupplier(String pid, String scheme, String key) implements Supplier<String> {
	public String getScheme() {
		return scheme;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String get() {
		return CoreServiceImpl.INSTANCE.getSecret(pid, scheme, key);
	}
}
