/*
 * Marks an HTTP or HTTP/UDP request that got no reply in time; it can carry the URL and request
 * body.
 */
package meldeto.networking;

public class RequestTimedOutException extends HttpCommunicationException {

    public RequestTimedOutException() {
        super("Request timed out.");
    }

    public RequestTimedOutException(String Url, String RequestContent) {
        super("Request timed out.", Url, RequestContent);
    }
}
