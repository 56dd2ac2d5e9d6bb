// Stand-in for the platform's command-line switch annotation (com.garnolor.dqc.commons.getopt.OptionName).
package com.garnolor.dqc.commons.getopt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on the getter of an arguments bean: the switch name that sets the property ({@link Getopt}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OptionName {
	String value();
}
