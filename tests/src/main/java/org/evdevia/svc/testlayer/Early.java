/*
 * A plain Recorder carrying priority 10, below Broken's 50.
 */
package org.evdevia.svc.testlayer;

import org.evdevia.svc.api.ServicePriority;

@ServicePriority(10)
public class Early extends Recorder {
}
