/*
 * A plain Recorder with no ServicePriority, unlike Early and Broken.
 */
package org.evdevia.svc.testlayer;

public class Late extends Recorder {
}
