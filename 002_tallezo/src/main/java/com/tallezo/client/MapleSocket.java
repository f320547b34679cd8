/*
 * Wraps a native socket library behind the java.net.Socket interface. A static block tries once to
 * load the MapleSocket library and records whether it loaded. The constructor connects through
 * native code and builds streams that move one byte per native call. Interrupt and debug requests
 * go out as out-of-band bytes 0 and 1.
 */
package com.tallezo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class MapleSocket extends Socket {

	private InputStream in;
	private OutputStream out;
	private static boolean libraryAvailable;

	static {

		// Starts as true and is cleared only if loadLibrary throws. Callers check
		// isLibraryAvailable first, since without the library every native call here throws
		// UnsatisfiedLinkError.
		libraryAvailable = true;

		try {
			System.loadLibrary("MapleSocket");
		} catch (UnsatisfiedLinkError e) {
			libraryAvailable = false;
		}

	}

	private native void nativeConnect(String hostname, int port)
			throws IOException;

	private native void nativeDisconnect() throws IOException;

	private native void nativeWrite(int b) throws IOException;

	private native int nativeRead() throws IOException;

	private native void nativeSendOOBData(int b) throws IOException;

	int socket;

	public MapleSocket(String hostname, int port) throws UnknownHostException,
			IOException {
		nativeConnect(hostname, port);
		// The streams are created only after nativeConnect returns, so a failed connect throws
		// before either stream exists.
		this.in = new SocketInputStream();
		this.out = new SocketOutputStream();
	}

	public void close() throws IOException {
		nativeDisconnect();
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public OutputStream getOutputStream() {
		return this.out;
	}

	public static boolean isLibraryAvailable() {
		return libraryAvailable;
	}

	public void sendInterrupt() throws IOException {
		nativeSendOOBData(0);
	}

	public void sendDebugMode() throws IOException {
		nativeSendOOBData(1);
	}

	private class SocketInputStream extends InputStream {

		public SocketInputStream() {
		}

		public int read() throws IOException {
			return nativeRead();
		}
	}

	private class SocketOutputStream extends OutputStream {

		public SocketOutputStream() {
		}

		public void write(int b) throws IOException {
			nativeWrite(b);
		}
	}
}
