// Stand-in for the plan engine's launch restriction annotation (com.garnolor.dqc.model.annotations.UnsupportedStep).
package com.garnolor.dqc.model.annotations;

import com.garnolor.dqc.commons.launch.LaunchType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The launch types under which a plan may not contain the step.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UnsupportedStep {
	LaunchType[] value();
}
