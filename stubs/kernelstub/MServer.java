package kernelstub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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
 * The answer is computed from the command: ERROR(...) gives an error result
 * (type 1) and WARNING(...) a warning result (type 17) whose message is the
 * argument text, whether ended by ';' or ':'; any other command ending in
 * ':' gives no result;
 * MathML:-ExportPresentation(EXPR) gives a math result (type 4) holding, as a
 * string in DotM form, the presentation MathML of EXPR, translated from the
 * formula's text by {@link Presentation} (a formula it can't read gives an
 * error result); any other command gives a math result holding the command
 * text, without its ending ';', as a string in DotM form. "quit", "done" or
 * "stop", the client's shutdown byte 9 or the end of the stream end the
 * server.
 */
public class MServer {

    private static final int RESULT_END = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_REALMATH = 4;
    private static final int RESULT_WARNING = 17;
    private static final int SHUTDOWN = 9;
    private static final int REGISTER_CALLBACK = 36;
    private static final String EXPORT_PRESENTATION = "MathML:-ExportPresentation(";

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
            if (statement.endsWith(";") || statement.matches("(?s)(ERROR|WARNING)\\(.*\\)\\s*:")) {
                statement = statement.substring(0, statement.length() - 1).trim();
            }
            if (statement.equals("quit") || statement.equals("done") || statement.equals("stop")) {
                out.write(RESULT_END);
                out.flush();
                return;
            }
            if (statement.startsWith(EXPORT_PRESENTATION) && statement.endsWith(")")) {
                String formula = statement.substring(EXPORT_PRESENTATION.length(), statement.length() - 1);
                try {
                    String mathML = new Presentation(formula).math();
                    out.write(RESULT_REALMATH);
                    writeText(out, stringDotm(mathML) + "\0");
                } catch (IllegalArgumentException e) {
                    writeMessage(out, RESULT_ERROR, e.getMessage());
                }
            } else if ((statement.startsWith("ERROR(") || statement.startsWith("WARNING(")) && statement.endsWith(")")) {
                String message = statement.substring(statement.indexOf('(') + 1, statement.length() - 1).trim();
                if (message.length() > 1 && message.startsWith("\"") && message.endsWith("\"")) {
                    message = message.substring(1, message.length() - 1);
                }
                writeMessage(out, statement.startsWith("ERROR(") ? RESULT_ERROR : RESULT_WARNING, message);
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

    /** An error or warning result: its type byte, the count of texts ("1") and the message. */
    private static void writeMessage(OutputStream out, int type, String message) throws IOException {
        out.write(type);
        writeText(out, "1\0");
        writeText(out, message + "\0");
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

    /**
     * The presentation MathML of a formula in the one-line syntax (numbers,
     * names, + - * / ^ !, =, .., function calls, parentheses), as a notation
     * translation of its text: a/b becomes a fraction (a/b/c the fraction of a
     * over b c), x^y a superscript, sqrt(x) a radical, f(x, y) a function
     * applied to its arguments; parentheses the layout already shows (around a
     * numerator, a denominator, an exponent or an argument) are dropped, the
     * others kept. It does no algebra.
     */
    static final class Presentation {

        private static final String TIMES = "<mo>&#x2062;</mo>";
        private static final String DOT = "<mo>&#x22C5;</mo>";

        /** A parsed formula: op is 'n' number, 'i' name, '(' parentheses, 'f' call, 'u' unary minus, or the operator. */
        private static final class Node {
            final char op;
            final String text;
            final Node[] args;

            Node(char op, String text, Node... args) {
                this.op = op;
                this.text = text;
                this.args = args;
            }
        }

        private final String text;
        private int pos;

        Presentation(String text) {
            this.text = text;
        }

        /** The MathML of the whole formula; IllegalArgumentException if it is not in the syntax. */
        String math() {
            Node formula = equation();
            if (peek() != 0) {
                throw error();
            }
            return "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">" + ml(formula) + "</math>";
        }

        private Node equation() {
            Node left = range();
            return accept("=") ? new Node('=', "=", left, range()) : left;
        }

        private Node range() {
            Node left = sum();
            return accept("..") ? new Node('.', "..", left, sum()) : left;
        }

        private Node sum() {
            Node left = accept("-") ? new Node('u', null, product()) : product();
            while (true) {
                if (accept("+")) {
                    left = new Node('+', "+", left, product());
                } else if (accept("-")) {
                    left = new Node('-', "&#x2212;", left, product());
                } else {
                    return left;
                }
            }
        }

        private Node product() {
            Node left = power();
            while (true) {
                if (accept("*")) {
                    left = new Node('*', null, left, power());
                } else if (accept("/")) {
                    left = new Node('/', null, left, power());
                } else {
                    return left;
                }
            }
        }

        private Node power() {
            Node base = factorial();
            return accept("^") ? new Node('^', null, base, power()) : base;
        }

        private Node factorial() {
            Node operand = primary();
            while (accept("!")) {
                operand = new Node('!', null, operand);
            }
            return operand;
        }

        private Node primary() {
            char ch = peek();
            int start = pos;
            if (accept("(")) {
                Node inner = equation();
                expect(")");
                return new Node('(', null, inner);
            }
            if (Character.isDigit(ch)) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos))
                        || text.charAt(pos) == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                    pos++;
                }
                return new Node('n', text.substring(start, pos));
            }
            if (Character.isLetter(ch) || ch == '_') {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (!accept("(")) {
                    return new Node('i', name);
                }
                List<Node> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(equation());
                    } while (accept(","));
                    expect(")");
                }
                return new Node('f', name, args.toArray(new Node[0]));
            }
            throw error();
        }

        /** The next character that is not a space, 0 at the end. */
        private char peek() {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private boolean accept(String token) {
            peek();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Error, incorrect syntax in " + text + " at character " + (pos + 1));
        }

        private static String ml(Node n) {
            switch (n.op) {
            case 'n':
                return "<mn>" + n.text + "</mn>";
            case 'i':
                return "<mi>" + n.text + "</mi>";
            case '(':
                return "<mrow><mo>(</mo>" + ml(n.args[0]) + "<mo>)</mo></mrow>";
            case 'u':
                return "<mrow><mo>&#x2212;</mo>" + ml(n.args[0]) + "</mrow>";
            case '!':
                return "<mrow>" + ml(n.args[0]) + "<mo>!</mo></mrow>";
            case '^':
                return "<msup>" + ml(n.args[0]) + bare(n.args[1]) + "</msup>";
            case '*':
                return "<mrow>" + ml(n.args[0]) + times(n.args[1]) + ml(n.args[1]) + "</mrow>";
            case '/':
                // a/b/c is a over b c; a lone denominator loses its parentheses
                LinkedList<Node> below = new LinkedList<>();
                Node above = n;
                for (; above.op == '/'; above = above.args[0]) {
                    below.addFirst(above.args[1]);
                }
                if (below.size() == 1) {
                    return "<mfrac>" + bare(above) + bare(below.get(0)) + "</mfrac>";
                }
                StringBuilder denominator = new StringBuilder(ml(below.get(0)));
                for (int i = 1; i < below.size(); i++) {
                    denominator.append(times(below.get(i))).append(ml(below.get(i)));
                }
                return "<mfrac>" + bare(above) + "<mrow>" + denominator + "</mrow></mfrac>";
            case 'f':
                if (n.text.equals("sqrt") && n.args.length == 1) {
                    return "<msqrt>" + bare(n.args[0]) + "</msqrt>";
                }
                StringBuilder call = new StringBuilder("<mrow><mi>" + n.text + "</mi><mo>&#x2061;</mo><mrow><mo>(</mo>");
                for (int i = 0; i < n.args.length; i++) {
                    call.append(i > 0 ? "<mo>,</mo>" : "").append(bare(n.args[i]));
                }
                return call.append("<mo>)</mo></mrow></mrow>").toString();
            default:
                return "<mrow>" + ml(n.args[0]) + "<mo>" + n.text + "</mo>" + ml(n.args[1]) + "</mrow>";
            }
        }

        /** The MathML of a node without its own parentheses, where the layout groups it. */
        private static String bare(Node n) {
            return ml(n.op == '(' ? n.args[0] : n);
        }

        /** The product sign before a factor: a dot before a number, else invisible times. */
        private static String times(Node factor) {
            while (factor.op == '*' || factor.op == '^' || factor.op == '!') {
                factor = factor.args[0];
            }
            return factor.op == 'n' ? DOT : TIMES;
        }
    }
}
