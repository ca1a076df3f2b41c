/**
 * An example component, loaded into a layer that the example settings configure.
 */
module org.evdevia.svc.example {
	requires org.evdevia.svc.api;
	requires org.slf4j;

	// Publishes ExampleComponent under the Component interface, where ServiceLoader finds it.
	provides org.evdevia.svc.api.Component with org.evdevia.svc.example.ExampleComponent;
}
