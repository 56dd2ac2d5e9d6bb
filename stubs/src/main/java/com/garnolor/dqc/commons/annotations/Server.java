// Stand-in for the platform's editor annotation (com.garnolor.dqc.commons.annotations.Server).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The property holds the name of a configured server (URL resource).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Server {
}
