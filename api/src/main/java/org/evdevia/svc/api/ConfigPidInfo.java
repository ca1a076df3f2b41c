package org.evdevia.svc.api;

/**
 * The size of a PID's configuration and its number of listeners are null where it has none.
 */
public record ConfigPidInfo(String pid, Integer configSize, Integer listenerCount, String location) {
}
