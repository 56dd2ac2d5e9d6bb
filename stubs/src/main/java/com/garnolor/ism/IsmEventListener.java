// Stand-in for the ISM server's listener of issue events that NotifyIsmPostAction writes to.
package com.garnolor.ism;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Listens on a TCP port of this machine for issue events, each a 4-byte big-endian length and then
 * that many bytes of UTF-8 XML ({@code <issueEvent>}); a connection may carry several. Each event
 * is logged as its XML text.
 * <p>
 * Usage: {@code IsmEventListener port}
 */
public class IsmEventListener {

	private final ServerSocket socket;
	private final Consumer<String> log;

	/** Starts listening on the port (0: any free port), logging to log. */
	public IsmEventListener(int port, Consumer<String> log) throws IOException {
		this.socket = new ServerSocket(port);
		this.log = log;
		new Thread(this::listen, "ism-listener").start();
	}

	public static void main(String[] args) throws IOException {
		IsmEventListener listener = new IsmEventListener(Integer.parseInt(args[0]), System.out::println);
		System.out.println("ISM listener on localhost:" + listener.getPort());
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void listen() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
				while (true) {
					int length;
					try {
						length = in.readInt();
					} catch (EOFException end) {
						break;
					}
					byte[] data = new byte[length];
					in.readFully(data);
					log.accept("issue event: " + new String(data, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				if (!socket.isClosed()) {
					log.accept("failed to read an issue event: " + e);
				}
			}
		}
	}
}
