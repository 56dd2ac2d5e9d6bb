package com.garnolor.server.component.dqit;

import com.garnolor.dqc.server.DqcServerHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * Starts the DQC server stand-in on a copy of the shipped config/ of the project (the components
 * write beside their config files) with a free port.
 */
public final class ShippedConfigServer {

	private ShippedConfigServer() {
	}

	/** serverXml is the shipped server configuration to run, e.g. "server.xml". */
	public static DqcServerHost start(TemporaryFolder tmp, String serverXml) throws Exception {
		File dir = tmp.newFolder("config");
		for (File f : new File("../config").listFiles(File::isFile)) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		DqcServerHost host = new DqcServerHost(new File(dir, serverXml), 0);
		host.start();
		return host;
	}
}
