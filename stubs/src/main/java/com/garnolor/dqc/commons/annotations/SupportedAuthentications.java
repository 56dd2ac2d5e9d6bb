// Stand-in for the platform's editor annotation (com.garnolor.dqc.commons.annotations.SupportedAuthentications).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Authentication kinds (e.g. "none", "basic") the referenced server may use.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedAuthentications {
	String[] value();
}
