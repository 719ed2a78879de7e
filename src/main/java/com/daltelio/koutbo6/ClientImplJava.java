/*
 * Keeps a TCP connection through AsyncServer and sends a login buffer as soon as the connection
 * opens. Incoming bytes are split into packets, each a length followed by its payload, and every
 * packet is handed to native receive on the Cocos2dx GL thread. A failed connect or a closed
 * socket is reported through native disconnected, also on that thread. The fields bytesLeft,
 * payload and header keep a packet that is only partly read between data callbacks, and connected
 * gates send.
 */
package com.daltelio.koutbo6;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.nio.ByteBuffer;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ClientImplJava {
	/**
	 * It is written in the connect callback and on the GL thread and read by send, so it is
	 * volatile.
	 */
	public volatile boolean connected = false;
	private AsyncSocket socket; 
	private ByteBuffer payload;
	/**
	 * This is the number of payload bytes still owed by the current packet, and zero means the
	 * next bytes are a length.
	 */
	private int bytesLeft = 0; 
	/**
	 * This holds the first one to three bytes of a length that was split across reads.
	 */
	private final ByteBufferList header = new ByteBufferList();
	
	static int HEADER_SIZE = 4;

	public static Object create() {
		return new ClientImplJava();
	}

	
	public void disconnect(){
		if (socket != null) {
			socket.close();
		}
	}
	
	/**
	 * When not connected the data is dropped silently, and the write's outcome is ignored either
	 * way.
	 */
	public void send(final byte[] data) {
		Log.i("send", "Sending " + data); 
		if (connected) {
			Util.writeAll(socket, data, new CompletedCallback() {

				@Override
				public void onCompleted(Exception ex) {
				}

			});
		}
	}

	public void connect(final String host, final int port,byte[] login) {
		
		// The copy means that changes the caller makes after this call do not alter the login,
		// which is written later when the connection completes.
		final byte[] loginCopy = login.clone();
		Log.i("connect", "loginCopy is " + loginCopy);
		AsyncServer.getDefault().connectSocket(host, port,
				new ConnectCallback() {
					@Override
					public void onConnectCompleted(final Exception ex, final AsyncSocket connectedSocket) {
						// Stored even on failure, when it is null, so disconnect then closes nothing.
						socket = connectedSocket;

						if (ex != null) {
							Cocos2dxHelper.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									disconnected(ex.getLocalizedMessage());
								}
							});
							Log.i("connect", "not connected :(");
							connected = false;
						} else {
							Log.i("connect", "Connected to " + host + ":"
									+ port);
							connected = true;
							// A new stream starts with a new packet.
							bytesLeft = 0;
							header.recycle();
							// Each packet is a 4-byte length followed by that many payload bytes.
							socket.setDataCallback(new DataCallback() {
								@Override
								public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
									// The bytes of a length that ended the last read come first.
									byteBufferList.addFirst(header.getAll());
									System.out.println("I got some bytes! size: "+byteBufferList.remaining());

									while(byteBufferList.remaining() > 0){
										if(bytesLeft == 0){
											// The 4-byte length is read big-endian; its bytes
											// wait in header until all of them have arrived.
											if (byteBufferList.remaining() < HEADER_SIZE) {
												byteBufferList.get(header);
												break;
											}
											bytesLeft = byteBufferList.getInt();
											System.out.println("packet size is: "+bytesLeft);
											// A zero or negative length closes the socket and
											// drops the rest of this read.
											if (bytesLeft <= 0) {
												Log.i("receive", "Invalid packet size: " + bytesLeft);
												bytesLeft = 0;
												payload = null;
												socket.close();
												break;
											}
											// The buffer starts at the smaller of the packet
											// length and the bytes at hand, so a length of 1000
											// with 200 available allocates 200 and grows later.
											payload = ByteBuffer.allocate(Math.min(bytesLeft, byteBufferList.remaining()));
											// A read may end right after the length.
											continue;
										}

										// The buffer grows only when it is full.
										if (!payload.hasRemaining()) {
											payload = grow(payload, bytesLeft, byteBufferList.remaining());
										}
										payload.put(byteBufferList.get());
										bytesLeft--;

										if(bytesLeft == 0){
											// The capacity never exceeds the packet length, so
											// after rewind the remaining bytes are exactly the
											// whole payload.
											payload.rewind(); 
											final byte[] msg = new byte[payload.remaining()];
											payload.get(msg);
											Log.i("about to receive", "About to invoke receive ");
											Cocos2dxHelper.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													receive(msg);
												}
											});

										}

									}
									// Every byte has been consumed or moved to header by this
									// point.
									byteBufferList.recycle();
								}
							});
							socket.setClosedCallback(new CompletedCallback() {
								@Override
								public void onCompleted(final Exception ex) {
									Cocos2dxHelper.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											connected = false;
											if (ex != null) {
												disconnected(ex.getLocalizedMessage());
												Log.i("disconnected",
														"Disconnected reason: "
																+ ex.getLocalizedMessage());
											} else {
												// A clean close still notifies the native side, with
												// an empty reason.
												disconnected("");
												Log.i("disconnected",
														"no reason...");
											}
										}
									});
								}
							});

							Log.i("connect", "loginCopy is " + loginCopy);
							Log.i("send", "Sending " + loginCopy.length + " bytes");
							Util.writeAll(socket, loginCopy,new CompletedCallback() {
								@Override
								public void onCompleted(Exception ex) {
								}

							});
						}

					}

				});

	}

	private static ByteBuffer grow(ByteBuffer buffer, int needed, int available) {
		// A full buffer grows by at least one byte and at most by the bytes still needed. Example:
		// position 200, needed 800, available 50 gives extra 200 and a new capacity of 400.
		int extra = Math.min(needed, Math.max(Math.max(buffer.position(), available), 1));
		ByteBuffer larger = ByteBuffer.allocate(buffer.position() + extra);
		// The flip limits the copy to the filled bytes and leaves larger positioned just after
		// them for further puts.
		buffer.flip();
		larger.put(buffer);
		return larger;
	}

	public static native void receive(byte[] data);

	public static native void disconnected(String reason);
}
