// Stand-in for the plan engine's step category annotation (com.garnolor.dqc.model.annotations.AlgorithmCategory).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The category (a message key) a step is listed under, with the category's icon.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AlgorithmCategory {
	String value();

	String smallIcon() default "";
}
