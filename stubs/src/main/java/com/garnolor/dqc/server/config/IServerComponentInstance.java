// Stand-in for the DQC server's running component (com.garnolor.dqc.server.config.IServerComponentInstance).
package com.garnolor.dqc.server.config;

/**
 * A component as the server runs it: started once all the capabilities it requires run, stopped
 * in reverse order when the server stops.
 */
public interface IServerComponentInstance {
	void start();

	void stop();
}
