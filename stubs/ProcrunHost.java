/*
 * Stand-in for the Windows service host (procrun in JVM mode), which is not available here. As the
 * host does, it calls Bootstrap.main with "start" on a thread of its own, then with "stop" from
 * another thread when a line arrives on standard input or input ends, and waits for the start
 * thread. It runs with java's source launcher on the module path that the build made (README).
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.evdevia.svc.runner.Bootstrap;

public class ProcrunHost {
	public static void main(String[] args) throws Exception {
		Thread start = new Thread(() -> bootstrap("start"), "procrun-start");
		start.start();
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		bootstrap("stop");
		start.join();
	}

	private static void bootstrap(String mode) {
		try {
			Bootstrap.main(new String[] { mode });
		} catch (Exception e) {
			throw new IllegalStateException("Bootstrap " + mode + " failed", e);
		}
	}
}
