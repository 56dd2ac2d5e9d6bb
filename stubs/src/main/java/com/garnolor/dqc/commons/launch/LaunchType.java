// Stand-in for the platform's plan launch kinds (com.garnolor.dqc.commons.launch.LaunchType).
package com.garnolor.dqc.commons.launch;

/**
 * Distributed ways of launching a plan (steps may declare that they do not support them).
 */
public enum LaunchType {
	MAP_REDUCE, SPARK
}
