package com.tallezo.client;

import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.commandlineoptions.AbstractOptionHandler;
import com.tallezo.util.commandlineoptions.CommandOptionException;
import com.tallezo.util.commandlineoptions.CommandOptionParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

/**
 * Runnable that binds a local server socket and launches the kernel server with -kport pointing at
 * that socket. It then reads the kernel port, which the server sends back as text ending in a zero
 * character. kernelPortReady is flagged with error if binding or launching fails or the server does
 * not connect back within STARTUP_ERROR_TIMEOUT, and with ready once the read ends.
 */
public class MapleServerSocket implements Runnable {

	// Socket Connection Types
	public final static int SOCKET_DEFAULT_CONNECTION = 0;
	public final static int SOCKET_LOCALHOST_CONNECTION = 1;
	public final static int SOCKET_IP_ADDRESS_CONNECTION = 2;

	/**
	 * Must equal the number of SOCKET_*_CONNECTION values, because getNextConnectionType wraps
	 * modulo this count.
	 */
	public final static int NUM_SOCKET_CONNECTION_TYPES = 3;

	// Maple inifile
	public final static String WINDOWS_STARTUP_FILE = "maple" + ".ini";
	public final static String NON_WINDOWS_STARTUP_FILE = "." + "maple" + "init";

	// Environment variables
	public final static String MAPLE_ROOT = "MAPLE_ROOT";
	public final static String MAPLE_LICENSE_ROOT = "MAPLE_LICENSE_ROOT";

	// don't wait more than 15 seconds
	private final static int STARTUP_ERROR_TIMEOUT = 1000 * 15;

	// Port range searched for the server socket
	private final static int BASE_PORT = 50577;
	private final static int MAX_PORT = 65535;

	/**
	 * Shared by all instances and accessed only through the synchronized static accessors.
	 */
	private static int connectionType = SOCKET_DEFAULT_CONNECTION;

	// Socket members
	private int serverPort;
	private ServerSocket serverSocket;
	private volatile Socket clientSocket;	//accessed by other threads

	// Termination flag
	private boolean shutdown;

	// socket data
	private int kernelPort;
	private String kernelPortStr;

	// The maple server
	private Process mapleServerProc;

	private BufferedReader in;

	// Monitor and Flag
	private KernelPortReady kernelPortReady;

	/**
	 * Collects the characters sent by the server up to the zero terminator. The result becomes
	 * kernelPortStr.
	 */
	private StringBuffer mServerstr = new StringBuffer(256);
	/**
	 * Set from the server's stderr text by WatchForErrors. Used as the message when accepting the
	 * connection fails with a non-IO error.
	 */
	private String errorMsg;

	// Kernel files
	private String language = "C";

	private static CommandOptionParser optionParser;
	/**
	 * Filled by the option handlers in the order the options appear. Appended after the fixed
	 * kernel arguments.
	 */
	private static ArrayList argsToPassToKernel = new ArrayList();
	private static boolean libPathSet = false;
	private static boolean argumentsSetOnce = false;

	public MapleServerSocket(KernelPortReady kernelPortReady) {
		this.kernelPortReady = kernelPortReady;

		shutdown = false;
		serverSocket = null;
		clientSocket = null;
	}

	/**
	 * Accepts only 0 to 2; anything else throws.
	 */
	public static synchronized void setConnectionType(int connType) {
		if ((connType< SOCKET_DEFAULT_CONNECTION) ||
			(connType> SOCKET_IP_ADDRESS_CONNECTION)) {
			throw new IllegalArgumentException("illegal connection type"+
											   ":"+connType);
		}
		connectionType = connType;
	}

	/**
	 * Cycles 0 -> 1 -> 2 -> 0. currType is not validated.
	 */
	public static int getNextConnectionType(int currType){
		return (currType + 1) % NUM_SOCKET_CONNECTION_TYPES;
	}

	public static synchronized int getConnectionType() {
		return connectionType;

	}

	public void setLanguage(String language) {
		this.language = language;
	}

	private ServerSocket createServerSocketByName(String name, int currPort)
		throws IOException {

		// "localhost" is resolved here, so the socket binds only to that address. A backlog of 0
		// makes ServerSocket use its default backlog.
		InetAddress address = InetAddress.getByName(name);
		ServerSocketFactory ssf = ServerSocketFactory.getDefault();
		return ssf.createServerSocket(currPort,0, address);

	}
	/**
	 * Tries ports from currPort upward until one binds, and records the bound port in serverPort.
	 * If every port up to MAX_PORT fails, serverPort becomes -1 and null is returned. Example: if
	 * 50577 and 50578 are taken, the socket binds 50579.
	 */
	public ServerSocket createServerSocket(int currPort) {
		boolean isDone = false;
		ServerSocket retSock = null;
		while (!isDone) {
			try {
				// The connection type is re-read on every attempt, so a change takes effect on the
				// next port tried.
				switch(getConnectionType()) {
				case SOCKET_DEFAULT_CONNECTION:
					retSock = new ServerSocket(currPort);
					break;
				case SOCKET_LOCALHOST_CONNECTION:
					retSock = createServerSocketByName("localhost", currPort);
					break;
				case SOCKET_IP_ADDRESS_CONNECTION:
					retSock = createServerSocketByName("127.0.0.1", currPort);
					break;
				}
				serverPort = currPort;
				isDone = true;
			} catch (IOException e) {
				// Any IOException, not only a port in use, moves on to the next port.
				if (++currPort > MAX_PORT) {
					serverPort = -1;
					break;	// too many retries
				}
			}
		}
		return retSock;
	}


	/**
	 * Return the command line option parser used to parse kernel options.
	 * The parser is created on first use and shared afterwards.
	 */
	public static CommandOptionParser getCommandOptionParser() throws CommandOptionException {
		
		// Built once and reused. Zero-argument handlers are flags; one-argument handlers consume a
		// value. -p and -ktp set the KernelConnection server port instead of being passed to the
		// kernel.
		if(optionParser == null){
			optionParser = new CommandOptionParser();
			optionParser.addHandler(new KernelPortOption("p"));
			optionParser.addHandler(new KernelPortOption("ktp"));
			optionParser.addHandler(new LibraryOption("b"));
			optionParser.addHandler(new PassToKernelOption("a", 0));
			optionParser.addHandler(new PassToKernelOption("m", 0));
			optionParser.addHandler(new PassToKernelOption("q", 0));
			optionParser.addHandler(new PassToKernelOption("r", 0));
			optionParser.addHandler(new PassToKernelOption("s", 0));
			optionParser.addHandler(new PassToKernelOption("t", 0));
			optionParser.addHandler(new PassToKernelOption("z", 0));
			optionParser.addHandler(new PassToKernelOption("B", 0));
			optionParser.addHandler(new PassToKernelOption("F", 0));
			optionParser.addHandler(new PassToKernelOption("N", 0));
			optionParser.addHandler(new PassToKernelOption("P", 0));
			optionParser.addHandler(new PassToKernelOption("c", 1));
			optionParser.addHandler(new PassToKernelOption("e", 1));
			optionParser.addHandler(new PassToKernelOption("f", 1));
			optionParser.addHandler(new PassToKernelOption("g", 1));
			optionParser.addHandler(new PassToKernelOption("h", 1));
			optionParser.addHandler(new PassToKernelOption("i", 1));
			optionParser.addHandler(new PassToKernelOption("l", 1));
			optionParser.addHandler(new PassToKernelOption("w", 1));
			optionParser.addHandler(new PassToKernelOption("A", 1));
			optionParser.addHandler(new PassToKernelOption("D", 1));
			optionParser.addHandler(new PassToKernelOption("I", 1));
			optionParser.addHandler(new PassToKernelOption("L", 1));
			optionParser.addHandler(new PassToKernelOption("U", 1));
			optionParser.addHandler(new PassToKernelOption("T", 1));
			optionParser.addHandler(new PassToKernelOption("V", 1));
		}
		
		return optionParser;
	}

	/**
	 * May run only once per JVM; a second call throws. The pass-through list is reset before
	 * parsing, so only these args reach the kernel.
	 */
	public static synchronized void setStartupArguments(String[] args) throws CommandOptionException{
		if (argumentsSetOnce)
			throw new CommandOptionException("setStartupArguments may only be called once.");

		argumentsSetOnce = true;
		boolean libPathSet = false;
		argsToPassToKernel = new ArrayList();

		optionParser = getCommandOptionParser();
		optionParser.process(args);
	}

	public void run() {
		serverSocket = createServerSocket(BASE_PORT);

		// The server socket wasn't actually create, so signal an error
		// and return.
		if(serverSocket == null){
			synchronized (kernelPortReady) {
				kernelPortReady.error = true;
				kernelPortReady.notify();
			}
			return;
		}

		WatchForErrors e = null;
		Thread t = null;
		try{
			mapleServerProc = startMapleServer();
			InputStream errorStream = mapleServerProc.getErrorStream();
			// Watches the server's stderr during startup. Its text becomes errorMsg.
			e = new WatchForErrors(Thread.currentThread(),errorStream);
			t = new Thread(e);
			t.start();
		}catch(Throwable tt){
			synchronized (kernelPortReady) {
				kernelPortReady.error = true;
				kernelPortReady.notify();
			}
			throw new KernelCommunicationError("Unable to start maple server.", tt);
		}
		try{
			// Blocks until the launched server connects back on serverPort, at most
			// STARTUP_ERROR_TIMEOUT: a server that exits or hangs at start is an error.
			serverSocket.setSoTimeout(STARTUP_ERROR_TIMEOUT);
			clientSocket = serverSocket.accept();
			in = new BufferedReader(
					new InputStreamReader(clientSocket.getInputStream()));
		} catch (IOException e1) {
			try {
				serverSocket.close();
			} catch (IOException e3) {
			}
			mapleServerProc.destroy();
			synchronized (kernelPortReady) {
				kernelPortReady.error = true;
				kernelPortReady.notify();
			}
			throw new KernelCommunicationError("serverSocket failed in timeout "
					+ serverPort, e1);
		} catch (Throwable tt){
			throw new KernelCommunicationError(errorMsg);
		}

		int ch;
		try{
			while ((ch = in.read()) > 0) {
				mServerstr.append((char) ch);
			}
			if (ch == 0) {
				kernelPortStr = mServerstr.toString();
			}

			// ready is set on the failure path too, so the waiting thread is released either way.
			// getKernelPort returns -1 if no port text was stored.
			synchronized (kernelPortReady) {
				kernelPortReady.ready = true;
				kernelPortReady.notify();
			}
		} catch(Exception e2){
			synchronized (kernelPortReady) {
				kernelPortReady.ready = true;
				kernelPortReady.notify();
			}
		}

		// Stops the watcher once the port has been read, so later stderr output is not treated as
		// a startup error.
		if(e != null)
			e.stopRunning();
	}

	/**
	 * Polls the error stream about once a millisecond for up to STARTUP_ERROR_TIMEOUT (15000 ms).
	 * The first output it collects ends the watch and is passed to signalError.
	 */
	class WatchForErrors implements Runnable{
		InputStream errors;
		Thread parent;
		volatile boolean running;

		WatchForErrors(Thread parent,InputStream errors){
			this.running = true;
			this.errors = errors;
			this.parent = parent;
		}
		public void run(){
			try{
				byte[] buf = new byte[1024];
				StringBuffer	s = new StringBuffer();
				long startTime = System.currentTimeMillis();
				while(true == running){
					Thread.yield();
					Thread.sleep(1);
					long now = System.currentTimeMillis();
					if((now - startTime) > STARTUP_ERROR_TIMEOUT){
						break;
					}
					if(errors.available()>0){
						int index = 0;
						// Reads until end of stream, so this blocks until the server closes
						// stderr. Each byte becomes one char, so only single-byte text is
						// reproduced exactly.
						while((index=errors.read(buf,0,buf.length-1))>-1){
							for(int i=0;i<index;i++){
								s.append((char)buf[i]);
							}
						}
					}
					if(s.length()>0){
						running = false;
						signalError(s.toString());
					}
				}
			}catch(Exception e2){
				//We bail on errors. This only collects startup errors.
			}
		}

		public void stopRunning(){
			this.running = false;
		}

		public void signalError(String msg){
			errorMsg = msg;
			stopRunning();
		}
	}

	/**
	 * Runs binPath/mserver -kport <serverPort> -O <language>, followed by the pass-through args,
	 * with binPath as the working directory. Example: port 50577 and language "C" give "-kport
	 * 50577 -O C". Throws if maple.bin.path is unset or no port was bound.
	 */
	private Process startMapleServer() {
		String binPath = System.getProperty("maple.bin.path");
		if (binPath == null) {
			throw new IllegalArgumentException(
					"Error starting maple server, system property \"maple.bin.path\" not set.");
		}
		if (serverPort < 0) {
			throw new IllegalArgumentException("server port < 0");
		}

		// word of note: We just care about kernel options;
		// this class is only concerned with launching the kernel.
		// We simply add to the argument list before launching it.
		String cmd[] = new String[5 + argsToPassToKernel.size()];

		String mserver = null;

		// On macOS the ulimit variant of the server is launched.
		if (RuntimePlatform.isMac()) {
			mserver = "mserver_ulimit";
		} else {
			mserver = "mserver";
		}

		// server
		if (binPath != null) {
			cmd[0] = binPath + "/" + mserver;
		} else {
			cmd[0] = mserver;
		}

		// port
		cmd[1] = "-kport";
		cmd[2] = Integer.toString(serverPort);

		// lang
		cmd[3] = "-O";
		cmd[4] = language;

		for(int i=0;i<argsToPassToKernel.size(); i++)
			cmd[i + 5] = (String) argsToPassToKernel.get(i);
			
		Process proc = null;
		try {
			Runtime rt = Runtime.getRuntime();
			File binDir = new File(binPath);
			String[] envp = getEnvironmentVariables(binPath);

			proc = rt.exec(cmd, envp, binDir);

			// Pause briefly after launching the process.
			Thread.sleep(4);

		} catch (KernelCommunicationError kCE) {
			// Passed through unchanged. Any other failure is wrapped with only its message.
			throw kCE;
		} catch (Throwable t) {
			throw new KernelCommunicationError(t.getMessage());
		}

		return proc;
	}

	/**
	 * Builds the environment for launching the kernel. Only set on the Mac.
	 * @param binPath the directory holding the kernel binaries
	 * @return the environment entries, or null to inherit the current environment
	 */
	private String[] getEnvironmentVariables(String binPath) {
		List envpList = null;

		if (RuntimePlatform.isMac()) {
			envpList = new ArrayList();

			// For the Mac we have to pass many environment variables in the argument
			// that says what environment to execute the kernel in.
			String envMapleRoot = System.getProperty(MAPLE_ROOT);
			if (envMapleRoot != null) {
				envpList.add(MAPLE_ROOT + "=" + envMapleRoot);
			}
			String envMapleLicenseRoot = System.getProperty(MAPLE_LICENSE_ROOT);
			if (envMapleLicenseRoot != null) {
				envpList.add(MAPLE_LICENSE_ROOT + "=" + envMapleLicenseRoot);
			}

			String homeDir = System.getProperty("user.home");
			if (homeDir != null) {
				envpList.add("HOME=" + homeDir);
			}

			if (binPath != null) {
				envpList.add("PATH=" + binPath);
			}

			String dyldPath = System.getProperty("maple.dylib.path");
			if (dyldPath != null && dyldPath.length() > 0) {
				// binPath is searched before maple.dylib.path; for example "/m/bin" and "/x/lib"
				// give "/m/bin:/x/lib".
				dyldPath = binPath + ":" + dyldPath;
			} else {
				dyldPath = binPath;
			}
			if (dyldPath != null) {
				envpList.add("DYLD_LIBRARY_PATH=" + dyldPath);
			}

			String matlabDir = System.getProperty("matlab.basedir");
			if (matlabDir != null) {
				envpList.add("MATLAB_BASEDIR=" + matlabDir);
			}
		}

		return envpList != null ? (String[]) envpList.toArray(new String[envpList.size()]) :  null;
	}

	/**
	 * Parses the stored text on every call and returns -1 until the port has been read. Text that
	 * is not a decimal integer throws NumberFormatException.
	 */
	public synchronized int getKernelPort() {
		kernelPort = -1;
		if (kernelPortStr != null) {
			kernelPort = Integer.valueOf(kernelPortStr).intValue();
		}

		return kernelPort;
	}

	/**
	 * Expects run to have bound, accepted and launched, since the sockets and process are used
	 * without checks. All steps share one try, so an IOException from one close skips the later
	 * steps.
	 */
	public synchronized void Shutdown(boolean value) {
		shutdown = value;

		try {
			if (in != null) {
				in.close();
			}
			serverSocket.close();
			clientSocket.close();
			serverSocket = null;
			clientSocket = null;
			mapleServerProc.destroy();

		} catch (IOException e) {
		}
	}

	public synchronized boolean isShutdown() {
		return shutdown;
	}

	/**
	 * args[0] is the option name and args[1] its value. The value must parse as an int; a missing
	 * or bad value throws CommandOptionException.
	 */
	private static class KernelPortOption extends AbstractOptionHandler {
		public KernelPortOption(String name){
			addOptionNames(new String[] {name});
		}

		public int numArgs() {
			return 1;
		}

		public void handle(CommandOptionParser parser, String[] args) throws CommandOptionException {
			String startupPortString = args[1];
			boolean success = false;
			if (startupPortString != null) {
				try{
					int portNumber = Integer.parseInt(startupPortString);
					KernelConnection.setServerPort(portNumber);
					success = true;
				}catch(Exception e){
					// Failure is reported below.
					success = false;
				}
			}
			if(!success){
				throw new CommandOptionException("Port Option Argument - " + args[1] + " was malformed");
			}
		}
	}

	/**
	 * Passes the option and its one value to the kernel, and also records that a library path was
	 * given.
	 */
	private static class LibraryOption extends PassToKernelOption {
		public LibraryOption(String optionName) {
			super(optionName, 1);
		}

		/**
		 * Handle the option by passing it along and marking the lib path as "set".
		 */
		public void handle(CommandOptionParser parser, String[] args) throws CommandOptionException {
			super.handle(parser, args);
			libPathSet = true;
		}
	}

	private static class PassToKernelOption extends AbstractOptionHandler {
		int numArgs = 0;
		public PassToKernelOption(String optionName, int numArgs){
			this.numArgs = numArgs;
			String[] names = new String[1];
			names[0] = optionName;
			addOptionNames(names);
		}

		public int numArgs() {
			return numArgs;
		}
		
		/**
		 * Only the option name gets the dash; for example option "c" with value "x" appends "-c",
		 * "x".
		 */
		public void handle(CommandOptionParser parser, String[] args) throws CommandOptionException {
			// only need to prepend a dash for the command itself.
			for(int i=0; i < args.length ;i++){
				String arg = i == 0 ? "-" + args[i] : args[i];
				
				argsToPassToKernel.add(arg);
			}
		}
	}
}
