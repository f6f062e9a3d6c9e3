package org.welvavio.mobile.location;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a task that needs the user's position shown while it runs; LocationServiceImpl keeps a
 * ShowLocationTask going for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ShowLocationDependentTask {
}
