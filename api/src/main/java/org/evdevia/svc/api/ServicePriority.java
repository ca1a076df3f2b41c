/*
 * Priority annotation for component classes, retained at runtime so it can be read by reflection
 * from the loaded class.
 */
package org.evdevia.svc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Components start in ascending priority and stop in descending priority.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServicePriority {
	int value();
}
