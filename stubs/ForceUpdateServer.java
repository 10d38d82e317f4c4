/*
 * Stand-in for the update server's check.php, which can't be had here. The SDK reaches it as its
 * https proxy: it answers the client's CONNECT, speaks TLS with the certificate of the key store
 * given by javax.net.ssl.keyStore (stubs/forceupdate.p12), reads the GET inside and answers from
 * stubs/apps.txt. Start: java stubs/ForceUpdateServer.java [port] [apps file]
 */
package stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ForceUpdateServer {

    /** How long, in seconds, the SDK may reuse an answer. */
    static final long CACHE_SECONDS = 3600;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/apps.txt")).join();
    }

    /** Binds the port on loopback at once, then answers each connection on a thread of its own. */
    public static Thread start(int port, Path apps) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> answer(client, apps)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return acceptor;
    }

    static void answer(Socket client, Path apps) {
        try (client) {
            // "CONNECT host:443 HTTP/1.1"
            String host = readHead(client.getInputStream()).split(" ")[1].split(":")[0];
            OutputStream out = client.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();

            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(client, host, 443, true);
            tls.setUseClientMode(false);
            try (tls) {
                // "GET /accessblocking/check.php?id=...&version=...&os=android HTTP/1.1"
                String target = readHead(tls.getInputStream()).split(" ")[1];
                byte[] body = check(query(target), apps).getBytes(StandardCharsets.UTF_8);
                OutputStream secure = tls.getOutputStream();
                secure.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                secure.write(body);
                secure.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads a request head up to its blank line, byte by byte so as not to read past it, and returns its first line. */
    static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c == -1) {
                throw new EOFException("request head cut short");
            }
            head.append((char) c);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    static Map<String, String> query(String target) {
        Map<String, String> params = new HashMap<>();
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** The answer for the asked id and version, from the apps file's line for that id. */
    static String check(Map<String, String> params, Path apps) throws IOException {
        String id = params.getOrDefault("id", "");
        String version = params.getOrDefault("version", "");
        for (String line : Files.readAllLines(apps, StandardCharsets.UTF_8)) {
            // id|latest version|lowest version still allowed|what's new|date published
            String[] app = line.split("\\|");
            if (!line.startsWith("#") && app.length == 5 && app[0].equals(id)) {
                String forceUpdate = compare(version, app[2]) < 0 ? "yes" : compare(version, app[1]) < 0 ? "optional" : "no";
                return "{\"statusCode\":200,\"softwareVersion\":" + quote(app[1])
                        + ",\"recentChange\":" + quote(app[3]) + ",\"datePublished\":" + quote(app[4])
                        + ",\"forceUpdate\":\"" + forceUpdate + "\""
                        + ",\"timestamp\":" + (System.currentTimeMillis() / 1000 + CACHE_SECONDS) + "}";
            }
        }
        return "{\"statusCode\":404,\"statusDescription\":" + quote("Unknown application: " + id) + "}";
    }

    /** Compares dotted version numbers part by part, a missing part counting as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
