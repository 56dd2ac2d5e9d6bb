// Stand-in for the platform's editor annotation (com.garnolor.dqc.commons.annotations.PropertyTab).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tab (a message key) the property is shown on in the plan editor.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyTab {
	String value();

	int priority() default 0;
}
