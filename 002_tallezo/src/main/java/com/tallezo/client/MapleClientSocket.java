package com.tallezo.client;

import com.tallezo.client.kernelresult.KernelResultsDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;

/**
 * Runs on its own thread: it connects, registers, then sends queued commands one at a time. It
 * sends a new command only after the kernel has finished answering the previous one.
 */
public class MapleClientSocket implements Runnable {

	// Time interval in milliseconds for the busy wait loop.
	private static final int BUSY_WAIT = 20;

	private static boolean kernelDebugDisplay = false;

	/**
	 * Error message if Maple Engine closed unexpectedly.
	 */
	private static final String CONNECT_ERROR = "Connection to Kernel lost";

	/**
	 * The Port for communications between the MapleKernelClient and the Maple
	 * Kernel.
	 */
	protected int kernelPort;

	/**
	 * The socket for communications between the MapleKernelClient and the
	 * Kernel.
	 */
	protected volatile Socket clientSocket;

	/**
	 * The input stream on which data from the kernel is retrieved.
	 */
	protected InputStream clientSocketInputStream;

	/**
	 * The output stream on which data is sent to the kernel.
	 */
	protected OutputStream clientSocketOutputStream;

	protected ClientReady clientReady;

	protected KernelProxy kernelProxy;

	protected KernelConnection connection;

	protected String commandstr;

	protected boolean kernelBusy;

	/**
	 * The transaction being evaluated. It is null between commands, and createResults and
	 * endComputationResult dereference it.
	 */
	protected KernelProxy.KernelTransaction t;

	/**
	 * A shutdown flag, raised when the kernel has been instructed to cease
	 * operation.
	 */
	protected boolean shutdown;

	protected KernelEvent event;

	private boolean interruptedStatus = false;

	public MapleClientSocket(int port, ClientReady ready) {
		kernelPort = port;
		clientReady = ready;
		shutdown = false;
		kernelBusy = false;
	}

	public void setKernelConnection(KernelConnection connection) {
		this.connection = connection;
	}

	public void setKernelProxy(KernelProxy kernel) {
		kernelProxy = kernel;
	}

	/**
	 * The authentication code to allow this client to talk to the kernel. This
	 * may be null.
	 * 
	 * @return the authenication code, or null if none is required.
	 */
	public String getAuthenticationCode() {
		// A null code makes registerCallback write a single 0 int in place of the flag, length and
		// text.
		return null;
	}

	public String getCallbackString() {
		// registerCallback sends this 10-character string with a length prefix of 11.
		return "1000000000";
	}
	public boolean useEvaluateDAG() {
        return true;
    }
	/**
	 * Send the callback information to the kernel.
	 * 
	 * @return the PID of the kernel process we just successfully registered
	 *         with, or -1 on failure.
	 */
	public int registerCallback() {
		// Stays -1 if an IOException occurs before the pid is read.
		int pid = -1;
		String buf = getCallbackString();
		try {

			String authCode = getAuthenticationCode();
			if (authCode != null) {
				KernelUtil.writeInt(clientSocketOutputStream, 1);
				KernelUtil.writeInt(clientSocketOutputStream,
						authCode.length() + 1);
				KernelUtil.writeText(clientSocketOutputStream, authCode);
			} else {
				KernelUtil.writeInt(clientSocketOutputStream, 0);
			}

			// Receive the authentication return value.
			KernelUtil.readInt(clientSocketInputStream);

			// Receive the authentication pid return dword.
			pid = KernelUtil.readInt(clientSocketInputStream);

			// Register the callback string with the kernel.
			KernelUtil.writeByte(clientSocketOutputStream, MapleNumbers.MRF_RegisterCallbacks);
			// Length prefixes count one more than the string length, e.g. 10 characters are sent
			// as 11.
			KernelUtil.writeInt(clientSocketOutputStream, buf.length() + 1);
			KernelUtil.writeText(clientSocketOutputStream, buf);
			// Waits for a one-byte acknowledgment before the connection is flagged ready.
			KernelUtil.readByte(clientSocketInputStream);
		} catch (IOException e) {
			// failed is set before notify so a thread woken on clientReady sees it.
			clientReady.failed = true;
			synchronized (clientReady) {
				clientReady.notify();
			}
		}
		return pid;
	}

	/**
	 * This is the main thread run by this client. It connects to the kernel,
	 * registers the callback and then sends the queued commands to the kernel
	 * one at a time until shut down.
	 */
	public void run() {
		// Connect to the kernel
		clientSocket = null;
		try {

			// Maybe we can connect right up to it?
			clientSocket = new Socket("localhost", kernelPort);
			clientSocket.setTcpNoDelay(true);
		} catch (IOException e) {
			try {
				clientSocket = new Socket("127.0.0.1", kernelPort);

			} catch (IOException e2) {
				// Ok, we failed completely. Skip this one entirely then.
				clientReady.failed = true;
				synchronized (clientReady) {
					clientReady.notify();
				}
				return;
			}
		}

		try {
			// Get the input and output streams
			clientSocketInputStream = clientSocket.getInputStream();
			clientSocketOutputStream = clientSocket.getOutputStream();
		} catch (IOException e) {
			try {
				clientSocket.close();
			} catch (IOException e3) {
			}
			clientReady.failed = true;
			synchronized (clientReady) {
				clientReady.notify();
			}
			return;
		}

		registerCallback();
		if (clientReady.failed) {
			// registerCallback has already flagged the failure and notified clientReady.
			try {
				clientSocket.close();
			} catch (IOException e4) {
			}
			return;
		}

		// Flag that the connection to the kernel is ready
		synchronized (clientReady) {
			clientReady.ready = true;
			clientReady.notify();
		}

		shutdown = false;
		CommandQueue commandQueue = connection.getQueue();
		// An empty queue parks the thread until the queue is notified. A non-empty queue with a
		// busy kernel polls every BUSY_WAIT ms.
		while (!isShutdown()) {
			// command on stack ready to go?
			if (!commandQueue.isEmpty() && !kernelBusy) {

				t = (KernelProxy.KernelTransaction) commandQueue.pop();

				// Raise the event that we are about to do an evaluation.
				KernelEvent e = new KernelEvent(MapleNumbers.MCB_STREAM, "", true, t.kernelListener);
				e.setStreamName("EVALSTART");

				interruptedStatus = false;

				boolean raiseEvent = false;
				KernelListener k = t.kernelListener;
				// Walks from the transaction's listener up through its parents and stops at the
				// first one that returns true.
				while (k != null) {
					raiseEvent = k.processComputationStateChange(e);
					if (raiseEvent) {
						break;
					}
					k = k.getParentListener();
				}
				// Set before sending so the loop cannot pop a second command. createResults clears
				// it when the results end.
				kernelBusy = true;
				commandstr = t.command;
				// send the command with its options to the kernel
				try {
				    int how = t.mrfHow;
				    int options = 0;
                    KernelUtil.writeByte(clientSocketOutputStream, how);
                    // For how values 42 and 45, options stays 0, so no options byte is written.
                    // Otherwise both flags give options 3.
                    if (how != MapleNumbers.MRF_MapleParseText2Dotm && how != MapleNumbers.MRF_MapleParseText2DotmTypeset) {
                        if (useEvaluateDAG()) {
                            options |= 1;
                        }
                        if (t.noDitto) {
                            options |= MapleNumbers.MEVAL_NODITTO;
                        }
                    }
                    if (options != 0) {
                        KernelUtil.writeByte(clientSocketOutputStream, options);
                    }
                    KernelUtil.writeInt(clientSocketOutputStream, commandstr.length()+1);
				    KernelUtil.writeText(clientSocketOutputStream, commandstr);
				} catch (IOException ex) {
                 // Nothing to do, error handling is done in createResults.
				}
				// Blocks until the kernel sends a type byte of 0 or less. A failed write above
				// shows up here as a read failure.
				createResults();

				// when the kernel is done the next command can be sent to it
				t = null;
			} else {
				try {
					boolean sleep = false;
					synchronized (commandQueue) {
						if (commandQueue.isEmpty()) {
							// wait releases the queue's monitor. Whoever adds a command must
							// notify commandQueue or this thread stays parked. An interrupt only
							// leads to a recheck of isShutdown.
							commandQueue.wait();
						} else {
							sleep = true;
						}
					}
					if (sleep) {
						Thread.sleep(BUSY_WAIT);
					}
				} catch (InterruptedException intEx2) {
					// Do nothing
				}
			}
		}
	}

	int getPort() {
		return kernelPort;
	}

	boolean isKernelBusy() {
		return kernelBusy;
	}

	/**
	 * A method used by executed commands that creates what we send back to the
	 * kernel when a command that has been executed in a thread has come back to
	 * us as some sort of event.
	 * <p>
	 * That is, when the event is a prompt, we need to change it into prompt
	 * response of some kind.
	 */
	public void createResults() {
		int type = 0;
		try {
			// Loop while things are properly saying what type of data is to
			// be received
			while (clientSocket != null
					&& (type = KernelUtil
							.readByte(clientSocketInputStream)) > 0) {
				if (connection.getRedirectedListener() != null) {
					RedirectedKernelListener redirect = null;
					redirect = connection.getRedirectedListener();
					redirect.setParentListener(t.kernelListener);
					event = KernelResultsDescriptor.createKernelEvent(
							connection, type, redirect);
					KernelResultsDescriptor.processEvent(type, redirect,
							event);
				} else {
					// Create the event that will dispatched by the
					// Dispatcher to all listeners
					event = KernelResultsDescriptor.createKernelEvent(
							connection, type, t.kernelListener);
					// Process the data received from the kernel based on
					// its type
					KernelResultsDescriptor
							.processEvent(type, t.kernelListener, event);
				}

				// Send responses back to the kernel when required (e.g. for
				// prompt)
				String response = event.getResponseForKernel();
				if (response != null && clientSocket != null) {
					try {
                        // The reply's leading byte depends on the same setting that sets bit 1 of
                        // the command options.
                        if (useEvaluateDAG()) {
                            KernelUtil.writeByte(clientSocketOutputStream, 0);
                        } else {
                            KernelUtil.writeByte(clientSocketOutputStream, MapleNumbers.MRF_Reply);
                        }
						KernelUtil.writeInt(clientSocketOutputStream,
								response.length() + 1);
						KernelUtil.writeText(clientSocketOutputStream, response);
					} catch (SocketException se) {
						connection.clearQueue();
						endComputationResult(t, MapleNumbers.MCB_GUI_INTERNAL_KERNEL_DEAD);
						break;
					} catch (Exception e) {
						connection.clearQueue();
						endComputationResult(t, MapleNumbers.MCB_GUI_INTERNAL_KERNEL_DEAD);
						break;
					}
				} else if (clientSocket == null) {
					// The socket is gone: an interrupt or a maplet "stop" status counts as a
					// normal end (EVALEND), and anything else counts as KERNELFAIL.
					if (interruptedStatus) {
						endComputationResult(t, MapleNumbers.MCB_END);
						interruptedStatus = false;
					} else {
						if (event.getStreamName().equals("MAPLET_STATUS")
								&& event.getText().equals("\"stop\"")) {
							endComputationResult(t, MapleNumbers.MCB_END);
						} else {
							endComputationResult(t, MapleNumbers.MCB_GUI_INTERNAL_KERNEL_DEAD);
						}
					}
				}

				// Cleared after every message, so an interrupt only affects the message that
				// follows it.
				interruptedStatus = false;
			}
			// The final type is 0 for a normal end, or 0 or less when the loop ended on a read.
			endComputationResult(t, type);

		} catch (SocketException se) {
			connection.clearQueue();
			endComputationResult(t, MapleNumbers.MCB_GUI_INTERNAL_KERNEL_DEAD);
		} catch (Exception e) {
			// If something goes wrong, empty the command stack and
			// reset the state to not busy we can not guarantee that
			// anything else will work properly
			connection.clearQueue();
			endComputationResult(t, MapleNumbers.MCB_GUI_INTERNAL_KERNEL_DEAD);
		}

		kernelBusy = false;
	}

	public void endComputationResult(KernelProxy.KernelTransaction t, int type) {
		// Only 0 and -1 raise an event. Other values leave kernelBusy untouched here.
		if (type == MapleNumbers.MCB_END || type == MapleNumbers.MCB_GUI_INTERNAL_KERNEL_DEAD) {
			KernelEvent e = new KernelEvent(MapleNumbers.MCB_STREAM, "", true, t.kernelListener);

			if (type == MapleNumbers.MCB_END) {
				e.setStreamName("EVALEND");
			} else {
				e.setStreamName("KERNELFAIL");
			}

			KernelListener k = t.kernelListener;
			while (k != null) {
				if (k.processComputationStateChange(e)) {
					break;
				}
				k = k.getParentListener();
			}
			kernelBusy = false;
		}
	}

	/**
	 * Shut down the kernel connection; same as {@link #shutdown()}.
	 */
	public synchronized void Shutdown(boolean wait) {
		shutdown();
	}

	/**
	 * Shut down the kernel: sends the shutdown request and closes the socket.
	 */
	public synchronized void shutdown() {
		// Lock out new activity...
		shutdown = true;
		// The shutdown flag is raised first so the run loop stops popping commands. The fields are
		// nulled so createResults sees the socket as gone.
		try {
			if (clientSocketOutputStream != null) {
				KernelUtil
						.writeByte(clientSocketOutputStream, MapleNumbers.MRF_MapleQuit);
			}
		} catch (IOException e) {
			// The kernel may already be gone; the socket is still closed below.
		}
		try {
			if (clientSocket != null) {
				clientSocket.close();
			}

			clientSocket = null;
			clientSocketInputStream = null;
			clientSocketOutputStream = null;
		} catch (IOException e) {

		}

	}

	/**
	 * Answers whether this thread has been asked to shut down.
	 * 
	 * @return true if shutdown has been requested.
	 */
	public synchronized boolean isShutdown() {
		return shutdown;
	}

	/**
	 * Send an interrupt to the client socket.
	 * 
	 * @return true if the urgent data was sent or sending it failed without
	 *         being reported, and false if the system is not currently busy or
	 *         the socket is a MapleSocket.
	 * 
	 * @throws KernelCommunicationError
	 *             if the interrupt could not be sent and failures are reported.
	 */
    public boolean interrupt() throws KernelCommunicationError {
        return interrupt(true);
    }

	public boolean interrupt(boolean reportFail) throws KernelCommunicationError {
		// An idle kernel is never interrupted. A MapleSocket reports false even when sendInterrupt
		// succeeded.
		if (!isKernelBusy()) {
			return false;
		} else if (clientSocket instanceof MapleSocket) {
			try {
				((MapleSocket) clientSocket).sendInterrupt();
			} catch (IOException e) {
			    if (reportFail) {
			        throw new KernelCommunicationError(e.toString());
			    }
			}
			return false;
		} else {
			try {
				// The urgent byte 0 is sent through reflection, so a socket class without
				// sendUrgentData(int) fails with NoSuchMethodException.
				Integer nullCharArgument = new Integer(0);
				Class[] paramSpecification = new Class[1];
				Object[] finalArguments = new Object[1];

				// Access the method dynamically
				Class socketClass = clientSocket.getClass();
				Method socketSendUrgentDataFromOnePointFour = null;
				paramSpecification[0] = Integer.TYPE;
				socketSendUrgentDataFromOnePointFour = socketClass.getMethod(
						"sendUrgentData", paramSpecification);
				finalArguments[0] = nullCharArgument;
				socketSendUrgentDataFromOnePointFour.invoke(clientSocket,
						finalArguments);
				// Lets createResults report EVALEND rather than KERNELFAIL if the socket
				// disappears after this interrupt.
				interruptedStatus = true;
				return true;
			} catch (NoSuchMethodException nsme) {
				if (reportFail) {
					throw new KernelCommunicationError(
							"Interrupt not supported on all platforms.");
				}
			} catch (Exception e1) {
			    if (reportFail) {
			        throw new KernelCommunicationError(e1.toString());
			    }
			}
		}
		// Also reached when sending failed and reportFail is false.
		return true;
	}

	/**
	 * Put the Kernel into debug mode.
	 */
	void toDebugMode() throws KernelCommunicationError {
		if (clientSocket instanceof MapleSocket) {
			try {
				((MapleSocket) clientSocket).sendDebugMode();
			} catch (IOException e) {
				System.out.println("error");
				throw new KernelCommunicationError(e.toString());
			}
		}

		try {
			// The same reflective path as interrupt, but with urgent byte 1. A MapleSocket also
			// gets this byte after sendDebugMode.
			Integer nullCharArgument = new Integer(1);
			Class[] paramSpecification = new Class[1];
			Object[] finalArguments = new Object[1];

			// Access the method dynamically
			Class socketClass = clientSocket.getClass();
			Method socketSendUrgentDataFromOnePointFour = null;
			paramSpecification[0] = Integer.TYPE;
			socketSendUrgentDataFromOnePointFour = socketClass.getMethod(
					"sendUrgentData", paramSpecification);
			finalArguments[0] = nullCharArgument;
			socketSendUrgentDataFromOnePointFour.invoke(clientSocket,
					finalArguments);
			return;
		} catch (NoSuchMethodException nsme) {
			throw new KernelCommunicationError(
					"Interrupt not supported on all platforms.");
		} catch (Exception e1) {
			throw new KernelCommunicationError(e1.toString());
		}
	}

	/**
	 * Retrieve the InputStream associated with the socket between the Client
	 * and Kernel.
	 * 
	 * @return the InputStream for this socket connection (may be null).
	 */
	public InputStream getSocketInputStream() {
		return clientSocketInputStream;
	}

	/**
	 * Retrieve the OutputStream associated with the socket between the Client
	 * and the Kernel.
	 * 
	 * @return the OutputStream for this socket connection (may be null).
	 */
	public OutputStream getSocketOutputStream() {
		return clientSocketOutputStream;
	}

	/**
	 * Return the generic error state of the Client/Kernel connection.
	 * 
	 * @return a String detailing the error state of the Client/Kernel
	 *         connection.
	 */
	public String errorState() {
		return CONNECT_ERROR;
	}

}
