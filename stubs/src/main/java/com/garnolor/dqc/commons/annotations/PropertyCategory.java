// Stand-in for the platform's editor annotation (com.garnolor.dqc.commons.annotations.PropertyCategory).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Category (a message key) the property is grouped under in the plan editor.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyCategory {
	String value();

	int priority() default 0;
}
