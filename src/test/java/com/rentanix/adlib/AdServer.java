/*
 * Runs a JDK HttpServer on a free loopback port with one handler for every path, so the ad library
 * tests can script the server's answers in replies and inspect what was sent in requests
 * afterwards. The static reply helper and dynamicAd build the JSON those replies carry, with
 * dynamicAd pointing the ad's image, impression and click URLs back at base.
 */
package com.rentanix.adlib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The ad server's stand-in on loopback: answers each path with the reply set for it (404 without one),
 * serves /ad.png as a plain image and records each request as "path?body".
 */
public class AdServer {
    /**
     * Keyed by path alone, since getPath leaves out the query; concurrent because tests write it
     * while the server thread reads.
     */
    public final Map<String, String> replies = new ConcurrentHashMap<String, String>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final String base;
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                // Reads the whole body so POSTed parameters are recorded; a request without a body
                // is recorded as the path and a bare ?, e.g. /missing.png?.
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
                requests.add(path + "?" + body.toString("UTF-8"));
                byte[] reply = null;
                if (path.equals("/ad.png")) {
                    // 320 by 50, the banner size the loaders in these tests ask for.
                    BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    g.setColor(new Color(0x2E7D32));
                    g.fillRect(0, 0, 320, 50);
                    g.setColor(new Color(0xFFEB3B));
                    g.fillRect(100, 10, 120, 30);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    reply = png.toByteArray();
                } else if (replies.containsKey(path)) {
                    reply = replies.get(path).getBytes("UTF-8");
                }
                // -1 tells HttpServer that a 404 has no body; a 200 sends the exact length of the
                // reply.
                ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
                OutputStream out = ex.getResponseBody();
                if (reply != null) {
                    out.write(reply);
                }
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A reply of the ad server: result 0 with data holding the interval, the count and the ad. */
    public static String reply(int interval, int count, String ad) {
        // result is a string; with a null ad the key is left out, so reply(0, 0, null) gives
        // {"result":"0","data":{"interval":0,"count":0}}.
        return "{\"result\":\"0\",\"data\":{\"interval\":" + interval + ",\"count\":" + count
                + (ad == null ? "" : ",\"ad\":" + ad) + "}}";
    }

    /** A dynamic ad whose image, impression and click lie on this server. */
    public String dynamicAd(String image) {
        // The image path is appended to base; /imp and /click have no replies, so hits on them get
        // 404 but are still recorded.
        return "{\"img\":\"" + base + image + "\",\"imp\":\"" + base + "/imp\",\"clk\":\"" + base
                + "/click\",\"bgcolor\":\"#FFFFFF\"}";
    }

    public void stop() {
        server.stop(0);
    }
}
