/*
 * Describes a component layer by its label, path and parent layer's label.
 */
package org.evdevia.svc.api;

public record ComponentLayerInfo(String label, String path, String parentLabel) {
}
