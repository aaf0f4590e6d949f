/*
 * Tests the HTTP request node against a local echo server. The server is started once before all
 * tests and stopped after them, and base holds its URL. It replies with the method, raw query,
 * X-User header, Content-Type and body it received, so each answer shows exactly what the node
 * sent. graph() wires start → http-request → answer, and the answer prints the status code, the
 * body and the server's X-Server response header.
 */
package kd.ai.chatbi.flowengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.flowengine.event.FlowEndEvent;

class HttpRequestNodeTest {
    static HttpServer server;
    static String base;

    /**
     * Answers with what it received: method, query, X-User, content type and body; /missing with 404.
     */
    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 makes the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Reads until read returns no more bytes, collecting the whole request body.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // A header the request lacks prints as "null".
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-User") + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Server", "test");
            // /missing gets status 404 but still the same echo body, and the content length is set
            // to the reply's byte count.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static String graph(String method, String url, String body) {
        // params and headers are 'key: value' text with templates filled from the pool. The body
        // object is spliced in as given.
        return "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'http', 'data': {'type': 'http-request', 'method': '" + method + "', 'url': '" + url + "',"
                + "  'params': 'q: {{#start.q#}}', 'headers': 'X-User: {{#start.name#}}', 'body': " + body + "}},"
                + "{'id': 'ans', 'data': {'type': 'answer', 'answer': '{{#http.status_code#}} {{#http.body#}} {{#http.headers.x-server#}}'}}],"
                + "'edges': [{'source': 'start', 'target': 'http'}, {'source': 'http', 'target': 'ans'}]}";
    }

    @Test
    void aRequestBuiltFromThePoolHandsBackStatusBodyAndHeaders() {
        String inputs = "{'q': 'a b&c', 'name': 'Ada'}";
        // 'a b&c' is encoded as a+b%26c, with the space as + and & as %26. A GET has no content
        // type, which prints "null", and its empty body leaves two spaces before "test".
        assertEquals("200 GET q=a+b%26c Ada null  test",
                Workflows.run(graph("get", base + "/echo", "{'type': 'none'}"), inputs).messages().get(0));
        // The JSON body template is filled from the pool and sent with application/json.
        assertEquals("200 POST q=a+b%26c Ada application/json {\"name\": \"Ada\"} test", Workflows.run(graph("post", base + "/echo",
                "{'type': 'json', 'data': '{\"name\": \"{{#start.name#}}\"}'}"), inputs).messages().get(0));
        // Form lines 'name: Ada' and 'x: 1 2' are encoded as name=Ada&x=1+2.
        assertEquals("200 PATCH q=a+b%26c Ada application/x-www-form-urlencoded name=Ada&x=1+2 test", Workflows.run(graph("patch",
                base + "/echo", "{'type': 'x-www-form-urlencoded', 'data': 'name: {{#start.name#}}\\nx: 1 2'}"), inputs).messages().get(0));
        Workflows.Run missing = Workflows.run(graph("get", base + "/missing", "{'type': 'none'}"), inputs);
        // A 404 reply does not fail the node; the status is passed on to the answer.
        assertTrue(missing.end().isSuccess());
        assertTrue(missing.messages().get(0).startsWith("404 "));
    }

    @Test
    void anUnreachableOrInvalidUrlFailsTheRun() {
        // The test expects nothing to listen on loopback port 1, so the connection is refused and
        // the node fails with ConnectException.
        FlowEndEvent unreachable = Workflows.run(graph("get", "http://127.0.0.1:1/echo", "{'type': 'none'}"), "{}").end();
        assertFalse(unreachable.isSuccess());
        assertTrue(unreachable.getError().startsWith("node http failed: HTTP request failed: java.net.ConnectException"));
        // Text that is not a URL fails the node with an IllegalArgumentException.
        FlowEndEvent invalid = Workflows.run(graph("get", "not a url", "{'type': 'none'}"), "{}").end();
        assertTrue(invalid.getError().startsWith("node http failed: HTTP request failed: java.lang.IllegalArgumentException"));
    }
}
