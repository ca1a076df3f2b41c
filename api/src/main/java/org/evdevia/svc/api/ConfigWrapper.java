/*
 * Pairs a PID with its entries; getContent returns the held map itself.
 */
package org.evdevia.svc.api;

import java.util.Map;

public record ConfigWrapper(String pid, Map<String, Object> content) {
	public Map<String, Object> getContent() {
		return content;
	}
}
