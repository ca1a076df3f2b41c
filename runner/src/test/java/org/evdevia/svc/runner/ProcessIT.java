/*
 * Launches the runner in a separate JVM, sends its merged output to a log file in a temporary
 * folder, and waits for known lines showing that the example started and stopped. An exit code of
 * 0 after the stop request shows that shutdown went through normally.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the runner as the README does, from the module path the build made, with the example
 * settings, each in a JVM of its own.
 */
class ProcessIT {
	private static final String GREETING = "greeting is [Hello from adm.d]";

	@TempDir
	Path dir;

	private Process launch(String... args) throws Exception {
		// Uses the same Java installation as the test, with module path target/lib and the example
		// settings folder on every launch.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-p", "target/lib", "-Dsvc.runner.etcPath=../example/etc"));
		command.addAll(List.of(args));
		// Standard error is merged into the same log, so failures appear in awaitLog's message.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
	}

	private void awaitLog(String text) throws Exception {
		// Up to 300 checks 100 ms apart, about 30 seconds, rereading the whole log each time.
		for (int i = 0; i < 300; i++) {
			if (Files.readString(dir.resolve("log")).contains(text)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("No [" + text + "] in the log:\n" + Files.readString(dir.resolve("log")));
	}

	@Test
	void mainRunsTheExampleUntilSigterm() throws Exception {
		Process process = launch("-m", "org.evdevia.svc.runner.core/org.evdevia.svc.runner.Main");
		awaitLog(GREETING);
		// destroy asks for normal termination; the runner is expected to stop its components and
		// exit with 0.
		process.destroy();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		awaitLog("Stopped listening for PID [org.evdevia.example].");
	}

	@Test
	void bootstrapRunsUntilStopThroughTheServiceHost() throws Exception {
		// Runs the ProcrunHost source file directly, adding the core module so the stub can reach
		// the runner.
		Process process = launch("--add-modules", "org.evdevia.svc.runner.core", "../stubs/ProcrunHost.java");
		awaitLog(GREETING);
		// Closing the child's standard input is what tells the host stub to stop.
		process.getOutputStream().close();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		awaitLog("Stopped listening for PID [org.evdevia.example].");
		awaitLog("Leaving svc-runner Windows Service.");
	}

	@Test
	void bootstrapRefusesOtherArguments() {
		// Runs in this JVM; an argument it does not know is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Bootstrap.main(new String[] { "restart" }));
	}
}
