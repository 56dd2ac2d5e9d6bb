// Stand-in for the platform's editor ordering annotation (com.garnolor.dqc.commons.annotations.DisplayPriority).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Order of a step property in the plan editor; lower values come first.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayPriority {
	int priority();
}
