// Stand-in for the platform's editor annotation (com.garnolor.dqc.commons.annotations.MultiLine).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The property holds multi-line text; wrap asks the editor to wrap long lines.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiLine {
	boolean wrap() default false;
}
