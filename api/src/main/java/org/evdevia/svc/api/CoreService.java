/*
 * Runner core service: resolves a secret by PID, scheme and key, and reports whether it is
 * destroyed.
 */
package org.evdevia.svc.api;

public interface CoreService {
	String getSecret(String pid, String scheme, String key);

	boolean isDestroyed();
}
