// Stand-in for the game's C++ library, which implements ClientImplJava's native methods on a
// device: a Robolectric shadow that records each received packet and each reason, in order.
package com.daltelio.koutbo6;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ClientImplJava.class)
public class ShadowClientImplJava {
	public static final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	public static final BlockingQueue<String> reasons = new LinkedBlockingQueue<String>();

	@Implementation
	protected static void receive(byte[] data) {
		received.add(data);
	}

	@Implementation
	protected static void disconnected(String reason) {
		reasons.add(reason);
	}
}
