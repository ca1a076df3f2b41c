/**
 * Offers Early, Late and Broken to service loading as Component providers.
 */
module org.evdevia.svc.testlayer {
	requires org.evdevia.svc.api;

	provides org.evdevia.svc.api.Component with org.evdevia.svc.testlayer.Early, org.evdevia.svc.testlayer.Late,
			org.evdevia.svc.testlayer.Broken;
}
