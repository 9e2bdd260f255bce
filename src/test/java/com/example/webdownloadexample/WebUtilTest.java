/*
 * Tests WebUtil against a local HttpServer. /echo answers with the method, Content-Type and body
 * it received, and /slow waits one second before an empty 200. Request subclasses WebUtil to
 * record what deal() receives and to choose its return value. Each test then reads the static
 * checkIsSuccess() after its calls.
 */
package com.example.webdownloadexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.webdownloadlibrary.WebUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Sends requests through WebUtil as an app in its own package does. */
public class WebUtilTest {

    /**
     * serve() creates these once for all tests and shutDown() stops the server.
     */
    private static HttpServer server;
    private static String base;

    /** Keeps what deal() got, and answers with the given result. */
    static class Request extends WebUtil {
        String dealt = null;
        boolean answer = true;

        Request(Type type) {
            super(type);
        }

        @Override
        public boolean deal(String data) {
            dealt = data;
            return answer;
        }
    }

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // getFirst gives null when no Content-Type was sent, so a bodiless GET echoes "GET
            // null ".
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void shutDown() {
        server.stop(0);
    }

    @Test
    public void getHandsOnTheBodyAndFailureDoesNotStick() throws InterruptedException {
        Request request = new Request(WebUtil.Type.GET);
        request.dealData(base + "/echo", null);
        assertEquals("GET null ", request.dealt);
        assertTrue(WebUtil.checkIsSuccess());

        // A 404 never reaches deal() and leaves the status false. The test expects a success on
        // another thread not to change this thread's status, and a later success here to restore
        // it.
        Request missing = new Request(WebUtil.Type.GET);
        missing.dealData(base + "/missing", null);
        assertNull(missing.dealt);
        assertFalse(WebUtil.checkIsSuccess());
        Thread other = new Thread(() -> request.dealData(base + "/echo", null));
        other.start();
        other.join();
        assertFalse(WebUtil.checkIsSuccess());

        request.dealData(base + "/echo", null);
        assertTrue(WebUtil.checkIsSuccess());
    }

    @Test
    public void postSendsDataWithItsContentType() {
        Request request = new Request(WebUtil.Type.POST);
        request.setContentType("application/json");
        request.dealData(base + "/echo", "{\"a\":1}");
        assertEquals("POST application/json {\"a\":1}", request.dealt);
        assertTrue(WebUtil.checkIsSuccess());
        // With null data the POST still sends the content type set earlier, with an empty body.
        request.dealData(base + "/echo", null);
        assertEquals("POST application/json ", request.dealt);

        // deal() returning false makes the call count as failed even though the server answered
        // 200.
        request.answer = false;
        request.dealData(base + "/echo", "x");
        assertFalse(WebUtil.checkIsSuccess());
    }

    @Test
    public void readTimeoutEndsASlowRequest() {
        Request request = new Request(WebUtil.Type.GET);
        // The 200 ms read timeout ends before /slow answers at 1000 ms, so deal() is never called.
        request.setReadTimeout(200);
        request.dealData(base + "/slow", null);
        assertNull(request.dealt);
        assertFalse(WebUtil.checkIsSuccess());
    }
}
