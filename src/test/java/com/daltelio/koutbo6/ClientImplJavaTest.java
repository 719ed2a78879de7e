/*
 * Tests ClientImplJava against an EchoServer that writes back every chunk it reads, so whatever
 * the client sends comes back as incoming data. The shadow's static queues record each receive and
 * disconnected callback for the assertions. Most tests start through connected(), which opens a
 * fresh server and waits for the echoed login; close() shuts that server after each test. Because
 * the queues are static, clear() empties them before each test. Tests send whole, joined or
 * deliberately split frames to check how the client cuts the stream into packets.
 */
package com.daltelio.koutbo6;

import static com.daltelio.koutbo6.ShadowClientImplJava.reasons;
import static com.daltelio.koutbo6.ShadowClientImplJava.received;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientImplJavaTest {
	private EchoServer server;

	static byte[] frame(String payload) {
		byte[] bytes = payload.getBytes(UTF_8);
		// A 4-byte big-endian length, ByteBuffer's default order, then the UTF-8 payload; "bc"
		// becomes {0,0,0,2,'b','c'}.
		return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
	}

	private static String next() throws InterruptedException {
		// Waits at most five seconds and returns null on timeout, so a missing packet fails an
		// assertion instead of hanging the test.
		byte[] data = received.poll(5, SECONDS);
		return data == null ? null : new String(data, UTF_8);
	}

	private ClientImplJava connected() throws Exception {
		return connected((ClientImplJava) ClientImplJava.create());
	}

	private ClientImplJava connected(ClientImplJava client) throws Exception {
		server = new EchoServer();
		// The echoed login frame arriving as "login" shows the connection is open and reading.
		client.connect("localhost", server.port(), frame("login"));
		assertEquals("login", next());
		return client;
	}

	@Before
	public void clear() {
		received.clear();
		reasons.clear();
	}

	@After
	public void close() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void createReturnsNewClientNotConnected() {
		ClientImplJava client = (ClientImplJava) ClientImplJava.create();
		assertNotSame(client, ClientImplJava.create());
		assertFalse(client.connected);
	}

	@Test
	public void connectSendsLoginAndIsConnected() throws Exception {
		ClientImplJava client = connected();
		assertTrue(client.connected);
		// A packet cut short by a drop is not finished by the next connection's bytes.
		client.send(new byte[] { 0, 0, 0, 9, 'x' });
		// Gives the echoed partial packet time to reach the client before it disconnects.
		Thread.sleep(300);
		client.disconnect();
		assertEquals("", reasons.poll(5, SECONDS));
		server.close();
		// Reconnecting the same client must yield "login" by itself, not the leftover 'x' plus new
		// bytes.
		connected(client);
	}

	@Test
	public void refusedConnectReportsReasonAndStaysDisconnected() throws Exception {
		int port;
		// Binding port 0 and closing it yields a port with nothing listening, so the connect is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		ClientImplJava client = (ClientImplJava) ClientImplJava.create();
		client.connect("localhost", port, frame("login"));
		assertNotNull(reasons.poll(5, SECONDS));
		assertFalse(client.connected);
	}

	@Test
	public void receivesSeveralPacketsOfOneReadInOrder() throws Exception {
		ClientImplJava client = connected();
		byte[] a = frame("a"), bc = frame("bc");
		// Both frames go out in one write, so they are likely echoed back within a single read.
		byte[] both = Arrays.copyOf(a, a.length + bc.length);
		System.arraycopy(bc, 0, both, a.length, bc.length);
		client.send(both);
		assertEquals("a", next());
		assertEquals("bc", next());
	}

	@Test
	public void receivesPacketLargerThanOneReadWhole() throws Exception {
		ClientImplJava client = connected();
		// At 100000 bytes the packet is larger than the server's 8192-byte chunk, so it arrives
		// over several reads.
		byte[] big = new byte[100000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		client.send(ByteBuffer.allocate(4 + big.length).putInt(big.length).put(big).array());
		assertArrayEquals(big, received.poll(5, SECONDS));
	}

	@Test
	public void lengthEndingAReadWaitsForThePayload() throws Exception {
		ClientImplJava client = connected();
		client.send(new byte[] { 0, 0, 0, 2 });
		// The pause keeps the length in a read of its own, apart from the payload.
		Thread.sleep(300);
		client.send("xy".getBytes(UTF_8));
		assertEquals("xy", next());
		assertTrue(client.connected);
	}

	@Test
	public void lengthSplitAcrossReadsWaitsForTheRest() throws Exception {
		ClientImplJava client = connected();
		client.send(new byte[] { 0, 0 });
		Thread.sleep(300);
		client.send(new byte[] { 0, 2, 'x', 'y' });
		assertEquals("xy", next());
		assertTrue(client.connected);
	}

	@Test
	public void zeroLengthDropsTheConnection() throws Exception {
		ClientImplJava client = connected();
		// Four zero bytes encode a length of 0.
		client.send(new byte[4]);
		assertEquals("", reasons.poll(5, SECONDS));
		assertFalse(client.connected);
	}

	@Test
	public void sendWritesOnlyWhileConnected() throws Exception {
		ClientImplJava client = connected();
		client.send(frame("one"));
		// Setting the field directly shows that send checks connected before writing, so "two" is
		// never echoed.
		client.connected = false;
		client.send(frame("two"));
		client.connected = true;
		client.send(frame("three"));
		assertEquals("one", next());
		assertEquals("three", next());
	}

	@Test
	public void disconnectClosesAndReportsEmptyReason() throws Exception {
		((ClientImplJava) ClientImplJava.create()).disconnect();
		ClientImplJava client = connected();
		client.disconnect();
		assertEquals("", reasons.poll(5, SECONDS));
		assertFalse(client.connected);
		assertTrue(reasons.isEmpty());
	}
}
