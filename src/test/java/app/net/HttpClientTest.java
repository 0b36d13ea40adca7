/*
 * Runs HttpClient against a JDK HttpServer bound to a free loopback port. Its one handler records
 * method, Content-Type and body per request path and answers by path: /start sets a cookie and
 * redirects with 302 to /dest, /missing gives 404, /dest returns dest and any other path two
 * CRLF-separated lines. The cookie test uses a raw socket server instead, so it can send a
 * lower-case set-cookie header and read the Cookie lines the client returns. Each test gets a new
 * server, stopped afterwards.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread; keys are the path plus
     * method, type or body.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is read back once the server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                seen.put(path + " method", ex.getRequestMethod());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                // A missing header is stored as an empty string, so the map never receives null.
                seen.put(path + " type", type == null ? "" : type);
                // The request body is read in full before any response is sent.
                seen.put(path + " body", new String(readAll(ex.getRequestBody()), "UTF-8"));
                int code = 200;
                if (path.equals("/start")) {
                    ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                    // Location is built from base when a request arrives, after setUp has set it.
                    ex.getResponseHeaders().add("Location", base + "/dest");
                    code = 302;
                } else if (path.equals("/missing")) {
                    code = 404;
                }
                byte[] body = (path.equals("/dest") ? "dest" : "line1\r\nline2").getBytes("UTF-8");
                // The length is sent up front, so exactly that many bytes must follow.
                ex.sendResponseHeaders(code, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void getJoinsLinesWithNewline() {
        // The CRLF between lines is dropped and each line, the last one included, ends in a single
        // \n.
        assertEquals("line1\nline2\n", new HttpClient().get(base + "/text"));
        assertEquals("GET", seen.get("/text method"));
    }

    @Test
    public void redirectIsFollowed() {
        // With preset 2 the client follows the 302, and responseCode holds the final 200 rather
        // than the redirect status.
        HttpClient client = HttpClient.forPreset(2);
        assertEquals("dest\n", client.get(base + "/start"));
        assertEquals(200, client.responseCode);
    }

    // a server that names its cookie header in lower case, as the client looks it up
    @Test
    public void cookiesAreSentBackOnTheNextRequest() throws Exception {
        // A backlog of 2 and a loop of two accepts match the two requests.
        final ServerSocket socket = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        final List<String> cookieHeaders = new ArrayList<String>();
        Thread raw = new Thread() {
            public void run() {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Headers are read up to the blank line; any request body is ignored.
                        for (String line; (line = in.readLine()) != null && line.length() > 0; ) {
                            if (line.startsWith("Cookie:")) {
                                cookieHeaders.add(line);
                            }
                        }
                        // Content-Length 2 with Connection: close lets the client read ok and
                        // finish on each connection.
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nset-cookie: sid=abc; Path=/\r\n"
                                + "Content-Length: 2\r\nConnection: close\r\n\r\nok").getBytes());
                    } catch (IOException e) {
                    }
                }
            }
        };
        raw.start();
        HttpClient client = HttpClient.forPreset(2);
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        client.get(url);
        // The stored cookie drops the Path attribute.
        assertEquals("sid=abc", client.getCookieHeader());
        client.get(url);
        // join caps the wait for the server thread at five seconds.
        raw.join(5000);
        socket.close();
        // Exactly one Cookie line: the first request carried none and the second sent sid=abc.
        assertEquals(Arrays.asList("Cookie: sid=abc"), cookieHeaders);
    }

    @Test
    public void errorStatusThrowsHttpResponseException() {
        try {
            new HttpClient().get(base + "/missing");
            fail("no exception");
        } catch (Exception e) {
            assertTrue(e instanceof HttpResponseException);
            assertEquals(404, ((HttpResponseException) e).statusCode);
        }
    }

    @Test
    public void postSendsFormBody() {
        // The body is sent as given, so text that is already percent-encoded is not encoded again.
        new HttpClient().post(base + "/form", "a=1&b=%C3%A9");
        assertEquals("POST", seen.get("/form method"));
        assertEquals("application/x-www-form-urlencoded", seen.get("/form type"));
        assertEquals("a=1&b=%C3%A9", seen.get("/form body"));
    }
}
