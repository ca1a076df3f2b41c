/*
 * Pairs a service key with its interface; getKey returns the key.
 */
package org.evdevia.svc.api;

public record ServiceKey<T>(String key, Class<T> iface) {
	public String getKey() {
		return key;
	}
}
