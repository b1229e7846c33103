/*
 * A stand-in for a Shoutcast server, for trying the app's live stream jobs on this machine; not
 * part of the app (JDK only). Run: java stubs/ShoutcastServer.java <port> <audio file> [title] [bitrate]
 * "/" streams the file in a loop, paced at the bitrate (kbit/s), to each listener; "/7.html"
 * answers the Shoutcast status line "current,1,peak,max,unique,bitrate,title" from the server's
 * own state: connected listeners, their peak, the listener limit and distinct client addresses.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class ShoutcastServer {

    static final int MAX_LISTENERS = 32;

    static int current, peak, bitrate;
    static final Set<String> unique = new HashSet<>();
    static byte[] audio;
    static String title, type;

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args[1]);
        audio = Files.readAllBytes(file);
        type = Files.probeContentType(file);
        title = args.length > 2 ? args[2] : file.getFileName().toString();
        bitrate = args.length > 3 ? Integer.parseInt(args[3]) : 128;

        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", ShoutcastServer::status);
        server.createContext("/", ShoutcastServer::stream);
        server.start();
        System.out.println("Shoutcast stand-in on http://127.0.0.1:" + args[0] + "/ (status: /7.html)");
    }

    static void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (ShoutcastServer.class) {
            // The second field is always 1 here, while a Shoutcast server reports 0 there while no
            // source is connected.
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + bitrate + "," + title;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the file over and over until the listener goes away. */
    static void stream(HttpExchange exchange) throws IOException {
        synchronized (ShoutcastServer.class) {
            if (current >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            peak = Math.max(peak, ++current);
            // Addresses are never removed, so the unique count covers every client seen since
            // start, whereas a Shoutcast server counts distinct addresses among current listeners.
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", title);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        int chunk = Math.max(1, bitrate * 1000 / 8 / 4); // a quarter second of audio
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; ; i = (i + chunk) % audio.length) {
                out.write(audio, i, Math.min(chunk, audio.length - i));
                out.flush();
                Thread.sleep(250);
            }
        }
        catch (IOException | InterruptedException e) {
            // the listener went away
        }
        finally {
            synchronized (ShoutcastServer.class) {
                current--;
            }
            exchange.close();
        }
    }
}
