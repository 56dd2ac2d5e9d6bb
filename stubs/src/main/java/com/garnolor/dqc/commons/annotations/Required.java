// Stand-in for the platform's configuration annotation (com.garnolor.dqc.commons.annotations.Required).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The property must be set; the host validates this before it runs the configured element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}
