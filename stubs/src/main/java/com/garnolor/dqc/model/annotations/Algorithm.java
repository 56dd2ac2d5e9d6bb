// Stand-in for the plan engine's step annotation (com.garnolor.dqc.model.annotations.Algorithm).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a step configuration class as a step of plans, with its icon and the category it is listed
 * under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Algorithm {
	String largeIcon() default "";

	AlgorithmCategory category();
}
