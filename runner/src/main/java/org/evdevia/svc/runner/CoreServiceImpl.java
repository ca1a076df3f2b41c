/*
 * Process-wide CoreService singleton that owns two thread pools and an optional encrypted secrets
 * store, sized and configured from Config when the instance is built. Services resolve secret
 * references through getSecret, which dispatches on the schemes produced by ConfigurationFiles.
 * destroy shuts both pools down, drops the store and wakes any thread blocked in waitForDestroy.
 * destroyInstance is the entry point Main uses during exit.
 */
package org.evdevia.svc.runner;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.evdevia.svc.api.CoreService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServiceImpl implements CoreService, Destroyable {
	private static final Logger log = LoggerFactory.getLogger(CoreServiceImpl.class);

	public static final String EXECUTOR_POOL_SIZE_PROPERTY = "svc.runner.executorPoolSize";
	public static final String SCHEDULED_EXECUTOR_POOL_SIZE_PROPERTY = "svc.runner.scheduledExecutorPoolSize";
	public static final String STOP_EXECUTOR_TRIES_PROPERTY = "svc.runner.stopExecutorTries";
	public static final String SECRETS_MASTER_KEY_PROPERTY = "svc.runner.secretsMasterKey";

	/**
	 * Built during class initialization, so Config is read as soon as this class is first used.
	 */
	protected static final CoreServiceImpl INSTANCE = new CoreServiceImpl();

	public static final CoreService provider() {
		return INSTANCE;
	}

	private final int stopExecutorTries;

	protected void init() {
		int executorPoolSize = Config.getIntProperty(EXECUTOR_POOL_SIZE_PROPERTY, 4);
		int scheduledExecutorPoolSize = Config.getIntProperty(SCHEDULED_EXECUTOR_POOL_SIZE_PROPERTY, 4);
		this.executorService = Executors.newFixedThreadPool(executorPoolSize);
		this.scheduledExecutorService = Executors.newScheduledThreadPool(scheduledExecutorPoolSize);

		// The configuration property takes precedence and the environment variable is only its
		// default. When neither is set, no store is created and every prop secret then fails in
		// getSecret.
		String secretsMasterKey = Config.getProperty(SECRETS_MASTER_KEY_PROPERTY, System.getenv("SVCRUNNER_SECRETS_MK"));
		if (secretsMasterKey == null) {
			this.secretsStore = null;
		}
		else {
			Properties props = new Properties();
			Config.loadSecretsProperties(props);
			this.secretsStore = new SecretsStore(props, secretsMasterKey);
			log.info("Successfully initialized secrets store with KVC [{}].", secretsStore.getKvc());
		}
	}

	protected CoreServiceImpl() {
		// Set before init runs. The pools and the store are set in init and are later replaced
		// with null by destroy.
		stopExecutorTries = Config.getIntProperty(STOP_EXECUTOR_TRIES_PROPERTY, 30);
		init();
	}

	public Path getEtcDir() {
		return Config.getEtcDir();
	}

	private ExecutorService executorService;

	public ExecutorService getExecutorService() {
		return executorService;
	}

	private ScheduledExecutorService scheduledExecutorService;

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	private SecretsStore secretsStore;

	@Override
	public String getSecret(String pid, String scheme, String key) {
		log.info("PID [" + pid + "] is requesting secret for key [" + key + "]");
		try {
			if ("prop".equals(scheme)) {
				if (secretsStore == null) {
					throw new UnsupportedOperationException("SVC secrets store is not configured, define SVCRUNNER_SECRETS_MK environment variable or svc.runner.secretsMasterKey config variable.");
				}
				return secretsStore.decrypt(pid, key);
			}
			if ("env".equals(scheme)) {
				return System.getenv(key);
			}
			if ("void".equals(scheme)) {
				return "";
			}
			throw new IllegalArgumentException("Unsupported key scheme [" + scheme + "], must be [prop], [env] or [void].");
		}
		catch (Exception e) {
			throw new RuntimeException("Fetching secret key [" + key + "] for PID [" + pid + "]", e);
		}
	}

	/**
	 * shutdownNow interrupts running tasks and returns the queued ones, which are only logged. The
	 * loop then polls in one-second steps at most stopExecutorTries times, 30 by default and so
	 * about 30 seconds. An interrupt ends the waiting early with a warning.
	 */
	private void shutdownService(ExecutorService service, String label) {
		log.info("Shutting down " + label + "...");
		List<Runnable> runnables = service.shutdownNow();
		if (runnables != null) {
			for (Runnable runnable : runnables) {
				log.warn("Runnable [" + runnable + "] has not been run by " + label + " before shutdown.");
			}
		}
		try {
			int ntries = 0;
			while (ntries < stopExecutorTries && !service.awaitTermination(1, TimeUnit.SECONDS)) {
				ntries++;
				log.info("Waiting for " + label + " to terminate (try " + ntries + ")...");
			}
			if (ntries < stopExecutorTries) {
				log.info(label + " has terminated after [" + ntries + "] tries.");
			}
			else {
				log.warn(label + " did not terminate after [" + ntries + "] tries.");
			}
		}
		catch (InterruptedException e) {
			log.warn("Waiting for " + label + " to terminate has been interrupted.");
		}
	}

	private boolean destroyed;

	@Override
	public void destroy() throws DestroyFailedException {
		if (scheduledExecutorService != null) {
			shutdownService(scheduledExecutorService, "ScheduledExecutorService");
			scheduledExecutorService = null;
		}
		if (executorService != null) {
			shutdownService(executorService, "ExecutorService");
			executorService = null;
		}
		secretsStore = null;
		synchronized (this) {
			destroyed = true;
			notifyAll();
		}
	}

	@Override
	public synchronized boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Waits at most once for timeout milliseconds and returns the flag as it then stands, so false
	 * means the timeout passed first. A timeout of 0 waits until notified.
	 */
	public synchronized boolean waitForDestroy(long timeout) throws InterruptedException {
		if (destroyed) {
			return true;
		}
		wait(timeout);
		return destroyed;
	}

	/**
	 * Logs and swallows any Throwable so it can run in Main's finally block without disturbing the
	 * exit sequence.
	 */
	public static void destroyInstance() {
		log.info("Destroying CoreService.");
		try {
			INSTANCE.destroy();
		}
		catch (Throwable e) {
			log.warn("Error destroying CoreService", e);
		}
	}
}
