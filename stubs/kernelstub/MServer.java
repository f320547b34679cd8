package kernelstub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the computer-algebra kernel server "mserver" that
 * com.tallezo.client.MapleServerSocket launches (stubs/bin/mserver starts this
 * class). It does no algebra. It does what the client expects of the server:
 * <ul>
 * <li>started as "mserver -kport PORT -O LANG ...", it connects back to PORT
 * on this machine and reports the port it listens on, as decimal text ended by
 * a 0 byte;</li>
 * <li>on that port it takes the client's connection: the authentication flag
 * (answered with a status and its process id) and the callback string
 * (answered with one byte);</li>
 * <li>then it reads commands (how byte, options byte unless how is 42 or 45,
 * length-prefixed text) and answers each with a stream of results ended by a
 * 0 byte.</li>
 * </ul>
 * The answer is computed from the command: a command ending in ':' gives no
 * result; ERROR(...) gives an error result (type 1) whose message is the
 * argument text; any other command gives a math result (type 4) holding the
 * command text, without its ending ';', as a string in DotM form. "quit",
 * "done" or "stop", the client's shutdown byte 9 or the end of the stream end
 * the server.
 */
public class MServer {

    private static final int RESULT_END = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_REALMATH = 4;
    private static final int SHUTDOWN = 9;
    private static final int REGISTER_CALLBACK = 36;

    public static void main(String[] args) throws IOException {
        int clientPort = -1;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-kport")) {
                clientPort = Integer.parseInt(args[i + 1]);
            }
        }
        if (clientPort < 0) {
            System.err.println("mserver: no -kport given");
            System.exit(1);
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        try (ServerSocket kernelSocket = new ServerSocket(0, 1, local);
             Socket portSocket = new Socket(local, clientPort)) {
            // Hand-shake: report the kernel port to MapleServerSocket.
            OutputStream portOut = portSocket.getOutputStream();
            portOut.write((Integer.toString(kernelSocket.getLocalPort())).getBytes("ISO-8859-1"));
            portOut.write(0);
            portOut.flush();
            try (Socket client = kernelSocket.accept()) {
                serve(new DataInputStream(client.getInputStream()), client.getOutputStream());
            }
        }
    }

    private static void serve(DataInputStream in, OutputStream out) throws IOException {
        // Authentication: flag, and with flag 1 a length-prefixed code.
        int authFlag = in.readInt();
        if (authFlag == 1) {
            readText(in);
        }
        writeInt(out, 0);
        writeInt(out, (int) ProcessHandle.current().pid());
        out.flush();
        // Callback registration.
        int code = in.read();
        if (code != REGISTER_CALLBACK) {
            throw new IOException("expected callback registration, got " + code);
        }
        readText(in);
        out.write(1);
        out.flush();

        while (true) {
            int how = in.read();
            if (how < 0 || how == SHUTDOWN) {
                return;
            }
            if (how != 42 && how != 45) {
                in.read(); // options
            }
            String command;
            try {
                command = readText(in).trim();
            } catch (EOFException e) {
                return;
            }
            String statement = command;
            if (statement.endsWith(";")) {
                statement = statement.substring(0, statement.length() - 1).trim();
            }
            if (statement.equals("quit") || statement.equals("done") || statement.equals("stop")) {
                out.write(RESULT_END);
                out.flush();
                return;
            }
            if (statement.startsWith("ERROR(") && statement.endsWith(")")) {
                String message = statement.substring(6, statement.length() - 1).trim();
                if (message.length() > 1 && message.startsWith("\"") && message.endsWith("\"")) {
                    message = message.substring(1, message.length() - 1);
                }
                out.write(RESULT_ERROR);
                writeText(out, "1\0");
                writeText(out, message + "\0");
            } else if (!statement.endsWith(":")) {
                out.write(RESULT_REALMATH);
                writeText(out, stringDotm(statement) + "\0");
            }
            out.write(RESULT_END);
            out.flush();
        }
    }

    /** Reads a text: a 4-byte big-endian length, then that many bytes, the last a 0. */
    private static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, "ISO-8859-1");
    }

    private static void writeText(OutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes("ISO-8859-1");
        writeInt(out, bytes.length);
        out.write(bytes);
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /**
     * The DotM form of a string: 'Q', the length as a short integer, the
     * characters ('!'..'z' as they are, space as '~', others as '|' and their
     * code as a short integer), then the empty attribute sequence "6\"".
     */
    private static String stringDotm(String s) {
        StringBuilder sb = new StringBuilder("Q");
        shortInteger(sb, s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch > ' ' && ch < '{') {
                sb.append(ch);
            } else if (ch == ' ') {
                sb.append('~');
            } else {
                sb.append('|');
                shortInteger(sb, ch);
            }
        }
        return sb.append("6\"").toString();
    }

    /** 0..57 as one character from '!'; larger values in hex digits, low first, the last from 'k', the others from '['. */
    private static void shortInteger(StringBuilder sb, int n) {
        if (n < 58) {
            sb.append((char) ('!' + n));
            return;
        }
        while (n != 0) {
            int d = n & 0x0F;
            n >>= 4;
            sb.append((char) ((n == 0 ? 'k' : '[') + d));
        }
    }
}
