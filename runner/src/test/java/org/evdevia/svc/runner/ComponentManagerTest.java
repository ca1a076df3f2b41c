/*
 * Exercises the component manager through the shared started context: listing layers, modules and
 * components, parsing and matching filters, stopping and starting by filter, and reloading a
 * layer. One test builds its own ServiceContextImpl and registers an events list, to watch the
 * order in which the test layer's components start and stop. Tests that stop components start them
 * again before ending, because the other tests read the same shared state.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.ServiceRegistry;
import org.junit.jupiter.api.Test;

class ComponentManagerTest {
	private static final String TEST_MODULE = "org.evdevia.svc.testlayer";
	private static final String EARLY = TEST_MODULE + ".Early";
	private static final String BROKEN = TEST_MODULE + ".Broken";
	private static final String LATE = TEST_MODULE + ".Late";
	private static final String EXAMPLE = "org.evdevia.svc.example.ExampleComponent";

	/**
	 * Cast to the implementation, because fetchLayer and BOOT_LABEL are not part of the API
	 * interface.
	 */
	private final ComponentManagerImpl manager = (ComponentManagerImpl) Started.get(ComponentManager.class);

	private static List<String> classNames(List<ComponentInfo> components) {
		return components.stream().map(ComponentInfo::className).toList();
	}

	/**
	 * Maps class name to state; Collectors.toMap throws on a duplicate class name, so each filter
	 * used here must select distinct classes.
	 */
	private static Map<String, ComponentState> states(ComponentManager manager, String filter) {
		return manager.listComponents(filter).stream()
				.collect(Collectors.toMap(ComponentInfo::className, ComponentInfo::state));
	}

	@Test
	void componentsStartByPriorityAndStopInReverse() throws Exception {
		ServiceContextImpl ctx = new ServiceContextImpl();
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		// Registered before startForTest so the list is there when components start; the expected
		// event order below is read from it.
		ctx.getService(ServiceRegistry.class).orElseThrow().addService("events", List.class, events);
		// Started with an empty stream, so no YAML configuration comes from it.
		ctx.startForTest(InputStream.nullInputStream(), "none");
		// Waits for the scheduled jobs, so the states read below are settled.
		ctx.synchronize(10000);
		ComponentManager componentManager = ctx.getService(ComponentManager.class).orElseThrow();
		// Broken fails to start, yet Early and Late still start: one failure does not hold back
		// the rest.
		assertEquals(Map.of(EARLY, ComponentState.STARTED, BROKEN, ComponentState.START_FAILED, LATE,
				ComponentState.STARTED), states(componentManager, "app:"));
		ctx.stop(10000);
		// Stop runs in reverse start order, and Broken's stop is still called after its failed
		// start; its STOP_FAILED state below shows that stop threw as well.
		assertEquals(List.of("Early.start", "Broken.start", "Late.start", "Late.stop", "Broken.stop", "Early.stop"),
				events);
		assertEquals(Map.of(EARLY, ComponentState.STOPPED, BROKEN, ComponentState.STOP_FAILED, LATE,
				ComponentState.STOPPED), states(componentManager, "app:"));
	}

	@Test
	void listLayers() {
		// Each label is followed by its parent's label: $boot is the root with a null parent, app
		// sits on $boot, and sub sits on app.
		assertEquals(List.of("$boot<null", "app<$boot", "sub<app"),
				manager.listLayers().stream().map(l -> l.label() + "<" + l.parentLabel()).toList());
		// Index 1 is app in this parents-first order, and its path is reported as the relative
		// string given.
		assertEquals("../tests/target/classes", manager.listLayers().get(1).path());
	}

	@Test
	void listModules() {
		List<ModuleInfo> all = manager.listModules();
		assertTrue(all.stream().anyMatch(m -> m.layer().equals("$boot") && m.name().equals("org.evdevia.svc.runner.core")));
		assertTrue(all.stream().anyMatch(m -> m.layer().equals("app") && m.name().equals(TEST_MODULE)));
		assertEquals(List.of("org.evdevia.svc.example"), manager.listModules("sub").stream().map(ModuleInfo::name).toList());
		// An unknown layer label gives an empty list, not an exception.
		assertEquals(List.of(), manager.listModules("nope"));
	}

	@Test
	void listComponents() {
		// Natural ComponentInfo order puts module first, and module order is layer then name. So
		// app's module comes before sub's example, and within it the classes sort as Broken,
		// Early, Late; priority plays no part.
		assertEquals(List.of(BROKEN, EARLY, LATE, EXAMPLE), classNames(manager.listComponents()));
		// Only the class part is given, so every layer and module is searched.
		assertEquals(List.of(LATE), classNames(manager.listComponents("/" + LATE)));
		assertEquals(List.of(EXAMPLE), classNames(manager.listComponents("sub:")));
		// An unknown layer gives an empty list.
		assertEquals(List.of(), classNames(manager.listComponents("nope:")));
	}

	@Test
	void stopAndStartByFilter() throws Exception {
		// Names the layer, module and class, so exactly one component matches.
		String early = "app:" + TEST_MODULE + "/" + EARLY;
		manager.stopComponent(early);
		Started.CONTEXT.synchronize(10000);
		assertEquals(ComponentState.STOPPED, states(manager, "app:").get(EARLY));
		// Late keeps running, because stopping by filter only touches components that match.
		assertEquals(ComponentState.STARTED, states(manager, "app:").get(LATE));
		manager.startComponent(early);
		Started.CONTEXT.synchronize(10000);
		assertEquals(ComponentState.STARTED, states(manager, "app:").get(EARLY));

		// A null filter covers every component in every layer, including sub's example.
		manager.stopComponent(null);
		Started.CONTEXT.synchronize(10000);
		// Broken was left in START_FAILED, and stopping it again ends in STOP_FAILED.
		assertEquals(Map.of(EARLY, ComponentState.STOPPED, BROKEN, ComponentState.STOP_FAILED, LATE,
				ComponentState.STOPPED, EXAMPLE, ComponentState.STOPPED), states(manager, null));
		// Starts everything again, so the tests that follow find the same states.
		manager.startComponent(null);
		Started.CONTEXT.synchronize(10000);
		assertEquals(Map.of(EARLY, ComponentState.STARTED, BROKEN, ComponentState.START_FAILED, LATE,
				ComponentState.STARTED, EXAMPLE, ComponentState.STARTED), states(manager, null));
	}

	@Test
	void reloadLayer() throws Exception {
		// Keeps the app layer's first component instance, to check later that the reload made new
		// objects.
		Object before = manager.fetchLayer("app").getComponents().get(0).getComponent();
		// Cleared so only this reload's events remain in the shared list.
		Started.EVENTS.clear();
		manager.reloadLayer("app", 10000);
		Started.CONTEXT.synchronize(10000);
		// Reload stops the layer's components in reverse priority order, then starts fresh ones in
		// priority order.
		assertEquals(List.of("Late.stop", "Broken.stop", "Early.stop", "Early.start", "Broken.start", "Late.start"),
				Started.EVENTS);
		assertNotSame(before, manager.fetchLayer("app").getComponents().get(0).getComponent());
		// Both the boot layer and an unknown label are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> manager.reloadLayer(ComponentManagerImpl.BOOT_LABEL, 1000));
		assertThrows(IllegalArgumentException.class, () -> manager.reloadLayer("nope", 1000));
	}

	@Test
	void filterRules() {
		// The app layer's first holder, which the /Early match below shows to be Early.
		ComponentHolder early = manager.fetchLayer("app").getComponents().get(0);
		assertTrue(ComponentFilter.of("app:").matches("app", early));
		assertFalse(ComponentFilter.of("app:").matches("sub", early));
		// There is no layer part, so the sub label passed here makes no difference.
		assertTrue(ComponentFilter.of("/" + EARLY).matches("sub", early));
		assertFalse(ComponentFilter.of("/" + LATE).matches("app", early));
		assertTrue(ComponentFilter.of(TEST_MODULE).matches("app", early));
		assertFalse(ComponentFilter.of("other.module/" + EARLY).matches("app", early));
		// Colon and slash with empty parts on every side leave all three parts null, so this
		// matches anything.
		assertTrue(ComponentFilter.of(":/").matches("app", early));
		// Without a colon, the text before the slash is the module and the layer stays null.
		assertNull(ComponentFilter.of(TEST_MODULE + "/" + EARLY).getLayer());
		// An empty layer before the colon is also turned into null.
		assertNull(ComponentFilter.of(":" + TEST_MODULE).getLayer());
		assertEquals("$boot", ComponentFilter.of("$boot:x/y").getLayer());
		// toString gives back the text exactly as it was passed to of.
		assertEquals("app:x/y", ComponentFilter.of("app:x/y").toString());
	}
}
