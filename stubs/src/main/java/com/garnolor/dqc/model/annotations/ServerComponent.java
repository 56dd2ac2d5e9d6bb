// Stand-in for the DQC server's component annotation (com.garnolor.dqc.model.annotations.ServerComponent).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a server component with its category and its place among the components.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerComponent {
	ServerComponentCategory category();

	int order() default 0;
}
