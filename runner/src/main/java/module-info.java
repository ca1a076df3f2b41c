/**
 * The svc-runner provides the implementation of the {@link CoreService} to run
 * components on a server.
 *
 */
module org.evdevia.svc.runner.core {
    requires transitive org.evdevia.svc.api;
    requires org.slf4j;
    requires jul.to.slf4j;
    requires com.fasterxml.jackson.dataformat.javaprop;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.dataformat.yaml;

	exports org.evdevia.svc.runner;
	

	// Components are found through ServiceLoader, both in the boot layer and in layers defined at
	// runtime.
	uses org.evdevia.svc.api.Component;
	
	provides org.evdevia.svc.api.CoreService with org.evdevia.svc.runner.CoreServiceImpl;
}
