/*
 * A recorder at priority 50 that records its start and stop like the others, then throws from
 * both.
 */
package org.evdevia.svc.testlayer;

import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;

@ServicePriority(50)
public class Broken extends Recorder {
	@Override
	public void start(ServiceContext svcCtxt) {
		// The event is added before the throw, so the list shows the call even though it fails.
		super.start(svcCtxt);
		throw new IllegalStateException("Broken start");
	}

	@Override
	public void stop(ServiceContext svcCtxt) {
		super.stop(svcCtxt);
		throw new IllegalStateException("Broken stop");
	}
}
