// Stand-in for the platform's editor annotation (com.garnolor.dqc.commons.annotations.Expanded).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The property is shown expanded in the plan editor.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Expanded {
}
