package com.daltelio.koutbo6;

import static com.daltelio.koutbo6.ClientImplJavaTest.frame;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the native game's part against the server stand-in, under Robolectric, and
 * prints what the game received. An example, not a test: {@code mvn -q test -Dtest=ClientExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {
	@Test
	public void run() throws Exception {
		try (EchoServer server = new EchoServer()) {
			ClientImplJava client = (ClientImplJava) ClientImplJava.create();
			// The login frame is echoed back, so the first packet the game receives is
			// "login:player1".
			client.connect("localhost", server.port(), frame("login:player1"));
			print();
			client.send(frame("hello"));
			client.send(frame("world"));
			// Both frames may come back in one read, yet each is handed over as its own packet.
			print();
			print();
			client.disconnect();
			System.out.println("game got disconnected(\"" + ShadowClientImplJava.reasons.poll(5, SECONDS) + "\")");
		}
	}

	private static void print() throws InterruptedException {
		// If nothing arrives within 5 seconds, poll returns null and the String constructor throws
		// NullPointerException.
		System.out.println("game got receive(\"" + new String(ShadowClientImplJava.received.poll(5, SECONDS), UTF_8) + "\")");
	}
}
