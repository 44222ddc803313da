/*
 * An HttpException that keeps the parsed JSON body of a non-OK response, so callers can read its
 * fields through getDetails.
 */
package meldeto.networking;

import org.apache.commons.httpclient.HttpException;
import org.json.JSONObject;

public class HttpJsonException extends HttpException {
    private final JSONObject details;

    public HttpJsonException(String message, JSONObject details) {
        super(message);
        this.details = details;
    }

    public JSONObject getDetails() {
        return details;
    }
}
