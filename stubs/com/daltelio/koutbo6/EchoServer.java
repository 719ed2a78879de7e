// Stand-in for the game's server: accepts one client on a free loopback port and writes back
// each chunk it reads, as it reads it.
package com.daltelio.koutbo6;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer implements Closeable {
	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

	public EchoServer() throws IOException {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try (Socket client = server.accept()) {
					InputStream in = client.getInputStream();
					byte[] chunk = new byte[8192];
					for (int read; (read = in.read(chunk)) > 0;) {
						client.getOutputStream().write(chunk, 0, read);
					}
				} catch (IOException e) {
					// The client or the server closed.
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
