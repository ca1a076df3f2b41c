/**
 * The API through which components reach the svc-runner and its core services.
 */
module org.evdevia.svc.api {
	// The one package this module exports to components.
	exports org.evdevia.svc.api;
}
