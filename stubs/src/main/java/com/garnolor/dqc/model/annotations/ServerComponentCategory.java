// Stand-in for the DQC server's component category annotation (com.garnolor.dqc.model.annotations.ServerComponentCategory).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The category (a message key) a server component is listed under.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerComponentCategory {
	String value();
}
