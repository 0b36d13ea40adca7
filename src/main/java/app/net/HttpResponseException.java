/*
 * Checked exception carrying the HTTP status that ended a request; retryable starts false.
 */
package app.net;

public class HttpResponseException extends Exception {
    public int statusCode;
    public boolean retryable = false;

    public HttpResponseException(int statusCode) {
        super("HTTP Response Error: " + statusCode);
        this.statusCode = statusCode;
    }
}
