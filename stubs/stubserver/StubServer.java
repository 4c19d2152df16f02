package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the servers the app talks to and that are not rebuilt (profile server, HTTP billing, online services):
 * a small HTTP/1.1 server on 127.0.0.1 that answers each request whose path it was given with that file's content,
 * every other request with 404 (a route may name query parameters too: it then serves only a query holding them, as
 * a profile server answers for the country and operator it is asked). It is also the JVM's HTTP/HTTPS proxy for the
 * app (http.proxyHost / https.proxyHost set to it), so every address the code names reaches this server and no other
 * host: absolute request URLs are served by their path, and a CONNECT tunnel (https) is answered with TLS from a
 * self-signed certificate.
 *
 * Usage: StubServer [--port N] [--port-file FILE] [--tls KEYSTORE=NAME,NAME...] PATH[?NAME=VALUE&...]=FILE...
 *   --port       port to listen on (default: any free one)
 *   --port-file  the port is written there once the server listens
 *   --tls        PKCS12 key store (password "stubpass") for the tunnels; made with the JDK's keytool, for the names
 *                given, when it does not exist. A client trusts it with -Djavax.net.ssl.trustStore=KEYSTORE
 *                -Djavax.net.ssl.trustStorePassword=stubpass.
 *   PATH=FILE    requests for PATH (the query aside; any host, any method) get FILE's content, read at each request;
 *                with ?NAME=VALUE&... only those whose query holds each of these parameters (e.g. a profile server's
 *                document for one country and operator: PATH?mcc=234&mnc=15=FILE). Of the routes that match a request
 *                the last given serves it (FILE is after the last '=').
 */
public final class StubServer {
    public static final String STORE_PASSWORD = "stubpass";

    /** The requests served, in order: "METHOD URL" plus " BODY" when there is one. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, File> routes = new LinkedHashMap<String, File>();
    private final ServerSocket socket;
    private SSLContext tls;

    private StubServer(String[] args) throws Exception {
        int port = 0;
        String portFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--port-file")) portFile = args[++i];
            else if (args[i].equals("--tls")) tls = tls(args[++i]);
            else {
                int eq = args[i].lastIndexOf('=');
                if (eq <= 0) throw new IllegalArgumentException("not PATH=FILE: " + args[i]);
                routes.remove(args[i].substring(0, eq));
                routes.put(args[i].substring(0, eq), new File(args[i].substring(eq + 1)));
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        if (portFile != null) Files.write(new File(portFile).toPath(), String.valueOf(port()).getBytes());
        Thread accept = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "stub server");
        accept.setDaemon(true);
        accept.start();
    }

    public static StubServer start(String... args) throws Exception {
        return new StubServer(args);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args);
        System.out.println("[stub server] listening on 127.0.0.1:" + server.port() + ", serving " + server.routes.keySet());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private static SSLContext tls(String arg) throws Exception {
        int eq = arg.indexOf('=');
        File store = new File(eq < 0 ? arg : arg.substring(0, eq));
        if (!store.exists()) {
            StringBuilder san = new StringBuilder();
            for (String name : arg.substring(eq + 1).split(","))
                san.append(san.length() > 0 ? "," : "").append("dns:").append(name);
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub server",
                    "-ext", "san=" + san, "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + store);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void accept() {
        while (!socket.isClosed()) {
            final Socket s;
            try {
                s = socket.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        serve(s, null);
                    } catch (Exception e) {
                        System.out.println("[stub server] " + e);
                    } finally {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "stub server connection");
            t.setDaemon(true);
            t.start();
        }
    }

    /** One request on the connection; tunnel is the host:port a CONNECT opened it for. */
    private void serve(Socket s, String tunnel) throws Exception {
        InputStream in = s.getInputStream();
        String[] request = line(in).split(" ");
        int length = 0;
        for (String h; !(h = line(in)).isEmpty(); )
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) break;
            n += r;
        }
        OutputStream out = s.getOutputStream();
        if (request[0].equals("CONNECT")) {
            if (tls == null) {
                answer(out, 502, "no TLS for tunnels (--tls)".getBytes());
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String[] hp = request[1].split(":");
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, hp[0], Integer.parseInt(hp[1]), false);
            ssl.setUseClientMode(false);
            serve(ssl, request[1]);
            ssl.close();
            return;
        }
        String url = tunnel != null ? "https://" + tunnel + request[1] : request[1];
        String path = url.replaceFirst("^[a-z]+://[^/]*", "");
        String query = path.indexOf('?') >= 0 ? "&" + path.substring(path.indexOf('?') + 1) + "&" : "&";
        if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
        String said = request[0] + " " + url + (length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : "");
        requests.add(said);
        File file = null;
        for (Map.Entry<String, File> route : routes.entrySet()) {
            String[] r = route.getKey().split("\\?", 2);
            boolean match = r[0].equals(path);
            for (String param : r.length > 1 ? r[1].split("&") : new String[0])
                match &= query.contains("&" + param + "&");
            if (match) file = route.getValue();
        }
        if (file != null && file.isFile()) {
            System.out.println("[stub server] " + said + " -> 200 " + file);
            answer(out, 200, Files.readAllBytes(file.toPath()));
        } else {
            System.out.println("[stub server] " + said + " -> 404");
            answer(out, 404, new byte[0]);
        }
    }

    private static void answer(OutputStream out, int code, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Bad Gateway")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            if (c != '\r') b.write(c);
        return b.toString("ISO-8859-1");
    }
}
