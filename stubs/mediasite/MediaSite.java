/*
 * Stand-in for the media site, which these machines can't reach: POST /upload keeps the multipart
 * part "fileInput" under a new slug and answers {"file_slug":...}; GET /<slug> answers its bytes.
 */
package mediasite;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class MediaSite {

    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(KeyStore.getInstance(new File("target/media.p12"), password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", MediaSite::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String slug = exchange.getRequestURI().getPath().substring(1);
        byte[] answer = files.get(slug);
        if (slug.equals("upload") && exchange.getRequestMethod().equals("POST")) {
            // Read as ISO-8859-1, each byte stays one char; the file part ends at the next boundary.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            int part = body.indexOf("; name=\"fileInput\"");
            if (part >= 0) {
                int start = body.indexOf("\r\n\r\n", part) + 4;
                slug = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
                files.put(slug, body.substring(start, body.indexOf(boundary, start)).getBytes(ISO_8859_1));
                answer = ("{\"file_slug\":\"" + slug + "\"}").getBytes(ISO_8859_1);
            }
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }
}
