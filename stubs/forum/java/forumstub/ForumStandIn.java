// Stand-in for the forum's server (its XML-RPC endpoint), which can't be had here. It serves the
// forum data of a seed file on a loopback port with org.apache.xmlrpc's WebServer; ForumData does
// the work of each method.
package forumstub;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.util.ThreadPool;
import org.apache.xmlrpc.webserver.Connection;
import org.apache.xmlrpc.webserver.RequestData;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;

/**
 * Start: mvn -q -o test-compile exec:java -Dexec.mainClass=forumstub.ForumStandIn
 * -Dexec.classpathScope=test [-Dexec.args="PORT SEED"] (defaults 8090, stubs/forum/seed.json).
 */
public class ForumStandIn {
    public final ForumData data;
    private final WebServer server;

    public ForumStandIn(int port, String seedFile) throws Exception {
        data = ForumData.load(seedFile);
        server = new WebServer(port, InetAddress.getByName("127.0.0.1")) {
            @Override
            protected ThreadPool.Task newTask(WebServer ws, XmlRpcStreamServer s, Socket socket) throws IOException {
                return new SessionConnection(ws, s, new SniffingSocket(socket));
            }
        };
        ((XmlRpcServerConfigImpl) server.getXmlRpcServer().getConfig()).setKeepAliveEnabled(false);
        server.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
            @Override
            public XmlRpcHandler getHandler(final String method) {
                return new XmlRpcHandler() {
                    @Override
                    public Object execute(XmlRpcRequest request) throws XmlRpcException {
                        SessionConnection c = (SessionConnection) ((RequestData) request.getConfig()).getConnection();
                        Object[] params = new Object[request.getParameterCount()];
                        for (int i = 0; i < params.length; i++) {
                            params[i] = request.getParameter(i);
                        }
                        ForumData.Call call = new ForumData.Call(c.in.cookie());
                        Object answer = data.execute(method, params, call);
                        if (call.setCookie != null) {
                            c.setResponseHeader("Set-Cookie", call.setCookie + "; Path=/");
                        }
                        return answer;
                    }
                };
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String seed = args.length > 1 ? args[1] : "stubs/forum/seed.json";
        ForumStandIn standIn = new ForumStandIn(port, seed);
        System.out.println("Forum stand-in: http://127.0.0.1:" + standIn.getPort() + "/xmlrpc (seed " + seed + ")");
        Thread.currentThread().join();
    }

    /** A connection that can tell the handler the request's Cookie header. */
    static class SessionConnection extends Connection {
        final HeaderSniffer in;

        SessionConnection(WebServer ws, XmlRpcStreamServer s, SniffingSocket socket) throws IOException {
            super(ws, s, socket);
            in = socket.in;
            // xmlrpc-server 3.1.3 never creates the map setResponseHeader fills: create it here.
            try {
                Field headers = Connection.class.getDeclaredField("headers");
                headers.setAccessible(true);
                headers.set(this, new HashMap<String, String>());
            } catch (ReflectiveOperationException ex) {
                throw new IOException(ex);
            }
        }
    }

    /** The accepted socket, its input passed through a HeaderSniffer. */
    static class SniffingSocket extends Socket {
        final Socket socket;
        final HeaderSniffer in;

        SniffingSocket(Socket socket) throws IOException {
            this.socket = socket;
            in = new HeaderSniffer(socket.getInputStream());
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public synchronized void close() throws IOException {
            socket.close();
        }
    }

    /** Keeps the request's header block as it is read, to find its Cookie header. */
    static class HeaderSniffer extends FilterInputStream {
        private final ByteArrayOutputStream head = new ByteArrayOutputStream();
        private boolean done;

        HeaderSniffer(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                keep(new byte[] { (byte) b }, 0, 1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                keep(b, off, n);
            }
            return n;
        }

        private void keep(byte[] b, int off, int n) {
            if (!done) {
                head.write(b, off, n);
                byte[] all = head.toByteArray();
                done = new String(all, 0, Math.min(all.length, 64 * 1024)).contains("\r\n\r\n");
            }
        }

        /** The session id the request's Cookie header holds, or null. */
        String cookie() {
            for (String line : head.toString().split("\r\n")) {
                if (line.isEmpty()) {
                    break;
                }
                if (line.toLowerCase().startsWith("cookie:")) {
                    for (String c : line.substring(7).split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals("fsid")) {
                            return kv[1];
                        }
                    }
                }
            }
            return null;
        }
    }
}
