/*
 * Fetches text over HTTP or HTTPS with HttpURLConnection, keeping cookies per instance and also
 * copying them into the WebView cookie store. get and post run send, which opens the connection,
 * applies headers, writes any form body, waits for a status and follows redirects. post then reads
 * the whole body through openReader and always disconnects. The connection, the response metadata
 * and the cookie map live on the instance, so calls on one instance share them. Failures, checked
 * ones included, leave through sneakyThrow undeclared.
 */
package app.net;

import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTP client using java.net.HttpURLConnection.
 *
 */
public class HttpClient {
    public static int maxRetries = 10;
    public static int readTimeout = 1000;
    public static int bufferSize = 8192;
    private static int maxBodyBytes = 1310720;
    public static int writeTimeout = 1000;
    public static int batchSize = 200;
    public static String defaultUserAgent = null;

    private static Proxy proxy = null;

    public int connectAttempts = 1;
    public int responseCode;
    private String contentEncoding;
    private long contentLength, startOffset, totalBytes;

    private HttpURLConnection connection;
    private URL url;
    private Properties requestProperties;
    private ProgressListener progressListener;

    /**
     * Cookie names mapped to values gathered from this instance's responses and sent back as the
     * Cookie header.
     */
    HashMap<String, String> cookies = new HashMap<String, String>();

    private static String cookieHeader = null;
    private static String authHeader = null;

    public HttpClient() {
        this.requestProperties = null;
        this.progressListener = null;
    }

    public HttpClient(Properties requestProperties) {
        this.requestProperties = requestProperties;
        this.progressListener = null;
    }

    /**
     * Builds a TLS context with the default key and trust managers, which the null arguments
     * select. Its socket factory becomes the process-wide default for later HttpsURLConnections,
     * and any failure leaves the previous default in place.
     */
    public static void installDefaultSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // NO OP
        }
    }

    /**
     * Captured once when the class initializes, so a default verifier installed later does not
     * change what defaultHostnameVerifier checks.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * This verifier delegates every check to the platform default captured at class load.
     */
    static final HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return platformHostnameVerifier.verify(hostname, session);
        }
    };

    private void send(String url, String content) {
        request(url, content, 0);
    }

    /**
     * redirects counts the hops already followed; send starts it at 0, which allows at most five
     * follow-up requests.
     */
    private void request(String url, String content, int redirects) {
        try {
            HttpURLConnection.setFollowRedirects(true);
            this.url = new URL(url);
            if (url.startsWith("https")) {
                HttpsURLConnection conn = null;
                if (proxy != null) {
                    conn = (HttpsURLConnection) this.url.openConnection(proxy);
                } else {
                    conn = (HttpsURLConnection) this.url.openConnection();
                }
                connection = conn;
            } else {
                if (proxy != null) {
                    connection = (HttpURLConnection) this.url.openConnection(proxy);
                } else {
                    connection = (HttpURLConnection) this.url.openConnection();
                }
            }

            if (connection == null) {
                throw new ConnectException(url);
            }

            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setInstanceFollowRedirects(true);

            applyDefaultHeaders(connection);

            // A non-null body turns the request into a form POST encoded as UTF-8; null leaves the
            // default GET.
            if (content != null) {
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(content.getBytes("UTF-8"));
                os.flush();
                os.close();
            }

            waitForResponse(connection);

            responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                // Cookies are saved only on success or on a followed redirect, so the Set-Cookie
                // headers of a failing response are ignored.
                saveCookies();

                contentEncoding = connection.getHeaderField("Content-Encoding");
                contentLength = connection.getContentLength();
                // getContentLength gives -1 when the length is unknown or too large for an int, so
                // the raw header is parsed as a long instead.
                if (contentLength == -1L) {
                    String contentLengthHeader = connection.getHeaderField("Content-Length");
                    if (contentLengthHeader != null) {
                        contentLength = Long.parseLong(contentLengthHeader);
                    }
                }

                // A zero length is treated as unknown
                if (contentLength == 0)
                    contentLength = -1L;

                // startOffset is never assigned in this class, so it stays 0 and the total equals
                // the content length, or -1 when that is unknown.
                totalBytes = startOffset + contentLength;

                if (progressListener != null)
                    progressListener.onContentLength(totalBytes);
            } else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER) &&  redirects < 5) {
                // A 301, 302 or 303 that reaches here is followed by a recursive call with the
                // same body. Its cookies are stored first, so the next request can send them. A
                // sixth consecutive redirect, or one without a Location header, ends in
                // HttpResponseException.
                String newUrl = connection.getHeaderField("Location");
                if (newUrl != null) {
                    saveCookies();
                    connection.disconnect();
                    request(newUrl, content, redirects + 1);
                } else {
                    throw new HttpResponseException(responseCode);
                }
            } else {
                throw new HttpResponseException(responseCode);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void waitForResponse(HttpURLConnection conn) throws IOException {
        // A code of -1 means no valid status line yet. The loop then rechecks four times at
        // 2.5-second intervals, about ten seconds in all, and returns either way.
        if (conn.getResponseCode() == -1) {
            int retries = 4;

            do {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) { }

                if (conn.getResponseCode() != -1)
                    return;
            } while (--retries > 0);
        }
    }

    private void storeCookie(String line) {
        // Splits at the first '=': "sid=a=b" stores key "sid" with value "a=b", and a bare
        // "secure" stores an empty value. A repeated name replaces the earlier value.
        int pos = line.indexOf('=');
        if (pos == -1) {
            cookies.put(line, "");
        } else {
            String key = line.substring(0, pos);
            String value = line.substring(pos + 1, line.length());
            cookies.put(key, value);
        }
    }

    public String getCookieHeader() {
        // Joins the stored cookies as "k1=v1; k2=v2" in HashMap order, which is unspecified; an
        // empty map yields an empty string.
        StringBuffer buf = new StringBuffer();
        int c = cookies.size();
        int last = c-1;
        String keys[] = new String[c];
        cookies.keySet().toArray(keys);
        for (int i = 0; i < c; i++) {
            String key = keys[i];
            buf.append(key).append('=').append(cookies.get(key));
            if (i != last) {
                buf.append("; ");
            }
        }

        return buf.toString();
    }

    private void saveCookies() {
        Map<String, List<String>> headers = connection.getHeaderFields();
        List<String> cookies = headers.get("set-cookie");
        if (cookies != null) {
            for (int i = 0; i < cookies.size(); i++) {
                String cookie = cookies.get(i);
                // The WebView store receives each cookie under scheme and host only, with its
                // attributes intact, while the local map keeps just the name=value part before the
                // first ';'.
                String cookieBase = new StringBuilder(url.getProtocol()).append("://").append(url.getHost()).toString();
                CookieManager.getInstance().setCookie(cookieBase, cookie);
                int pos = cookie.indexOf(';');
                if (pos != -1) {
                    cookie = cookie.substring(0, pos);
                }
                storeCookie(cookie);
            }
        }
    }

    private void applyDefaultHeaders(HttpURLConnection conn) {
        applyRequestHeaders(conn, -1L, -1L);
    }

    private void applyRequestHeaders(HttpURLConnection conn, long startOffset, long endOffset) {
        // Cookies and Range are set inside this block too, so a client built without request
        // properties sends neither.
        if (this.requestProperties != null) {
            Enumeration<?> names = this.requestProperties.propertyNames();
            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                String value = this.requestProperties.getProperty(key);
                // Empty keys or values are skipped. A Range property is copied only when no
                // explicit start offset is given, because an explicit offset writes its own
                // "bytes=start-end" header.
                if (key != null && key.length() != 0 && value != null && value.length() != 0 && (!"Range".equals(key) || startOffset == -1)) {
                    conn.setRequestProperty(key, value);
                }
            }

            if (startOffset != -1) {
                conn.setRequestProperty("Range", "bytes=" + startOffset + "-" + endOffset);
            }

            if (cookies.size() != 0) {
                conn.setRequestProperty("Cookie", getCookieHeader());
            }
        }
    }

    public final void disconnect() {
        // Clearing the field makes a second call do nothing; openReader cannot be used after this.
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ex) { }

            connection = null;
        }
    }

    public String get(String url) {
        return post(url, null);
    }

    public BufferedReader openReader() {
        try {
            // Decompresses only when Content-Encoding is exactly "gzip", and decodes the body as
            // UTF-8 whatever charset the response declares. It needs the connection left open by a
            // successful send.
            return contentEncoding != null && contentEncoding.equals("gzip") ?
                    new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream()), "UTF8")) :
                    new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public String post(String url, String content) {
        StringBuilder buf = new StringBuilder();

        try {
            BufferedReader reader = null;
            try {
                String line;
                send(url, content);
                reader = openReader();

                // Every line in the result ends with '\n', the last one included, so CRLF line
                // endings come back as LF.
                while ((line = reader.readLine()) != null) {
                    buf = buf.append(line).append('\n');
                }

                if (progressListener != null) {
                    // Progress is reported once, after the whole body has been read, as a count of
                    // characters rather than bytes, with no ranges.
                    progressListener.onProgress(buf.length(), null);
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                // Runs even when send throws, so the connection is always released; the close
                // attempt tolerates a reader that was never opened.
                try { reader.close(); } catch (Exception ex) { }
                disconnect();
            }

            return buf.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static HttpClient forPreset(int type) {
        return forPresetWithAgent(type, defaultUserAgent);
    }

    /**
     * Type 1 sets desktop browser headers and type 2 sets mobile ones. Any other type yields an
     * empty property set, which still turns on cookie and Range handling. A null userAgent is
     * replaced by the preset's built-in string.
     */
    public static HttpClient forPresetWithAgent(int type, String userAgent) {
        Properties requestProperties = new Properties();

        switch (type) {
            case 1: // desktop mode
                if (userAgent == null)
                    userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.10 (KHTML, like Gecko) Chrome/8.0.552.224 Safari/534.10";
                requestProperties.setProperty("User-Agent", userAgent);
                requestProperties.setProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                requestProperties.setProperty("Accept-Encoding", "gzip");
                requestProperties.setProperty("Accept-Language", "ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");
                requestProperties.setProperty("Connection", "close");
                break;
            case 2: // mobile mode
                if (userAgent == null)
                    userAgent = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Droid Build/FRG22D) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0";
                requestProperties.setProperty("User-Agent", userAgent);
                requestProperties.setProperty("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
                requestProperties.setProperty("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");
                requestProperties.setProperty("Accept-Encoding", "gzip");
                requestProperties.setProperty("Accept-Language", "en-US");
                requestProperties.setProperty("Cache-Control", "no-cache");
                requestProperties.setProperty("Connection", "close");
                break;
        }

        return new HttpClient(requestProperties);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked exception such as
        // IOException or HttpResponseException passes through without a throws clause. The return
        // type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
