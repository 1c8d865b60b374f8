/*
 * A stand-in for the registration server (licensing.example), which can't be had: it is not that
 * server and issues no key. It takes the POST to /servlet/registration?AC=D, decodes the request
 * with the project's own Packet (chunks: Integer 7, Long version, Byte 1, Envelope(id, Vector[phone
 * code, version, signature, address, email, purchase reference, history])), logs the email, purchase
 * reference and phone code it was sent, checks the Envelope and always refuses: it answers an
 * Envelope with the same id holding Vector[null key, a refusal message, Integer 0 licence flags].
 *
 * Start (after mvn compile), port 8765 if none is given:
 *     java -cp target/classes stubs/registration/RegistrationServer.java 8765
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Envelope;
import unnamed.Packet;

public class RegistrationServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/servlet/registration", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        System.out.println("Registration stand-in listening on 127.0.0.1:" + port);
    }

    @SuppressWarnings("unchecked")
    static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !"AC=D".equals(exchange.getRequestURI().getRawQuery())) {
                throw new IOException("not a registration POST: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            Vector chunks = (Vector) new Packet().decode(readAll(exchange.getRequestBody()));
            if (chunks.size() != 4 || !Integer.valueOf(7).equals(chunks.elementAt(0)) || !(chunks.elementAt(1) instanceof Long)
                    || !Byte.valueOf((byte) 1).equals(chunks.elementAt(2)) || !(chunks.elementAt(3) instanceof Envelope)) {
                throw new IOException("unexpected chunks " + chunks);
            }
            Envelope request = (Envelope) chunks.elementAt(3);
            Vector fields = (Vector) request.getContent();
            if (fields.size() != 7) {
                throw new IOException("unexpected request " + fields);
            }
            String phoneCode = (String) fields.elementAt(0);
            String email = (String) fields.elementAt(4);
            String reference = (String) fields.elementAt(5);
            System.out.println("Registration request: email=" + email + " reference=" + reference + " phone code=" + phoneCode);

            Vector reply = new Vector();
            reply.addElement(null);
            reply.addElement("No licence key was issued for purchase reference " + reference + " and email " + email
                + ": this registration server is a stand-in and refuses every request.");
            reply.addElement(Integer.valueOf(0));
            body = new Packet().encode(new Envelope(request.getId(), reply));
        } catch (Exception e) {
            System.out.println("Bad request: " + e);
            status = 400;
            body = ("Bad request: " + e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[512];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
