/*
 * A helper for HTTP requests built on Apache Commons HttpClient 3. One shared client uses a
 * multithreaded connection manager, never retries, ignores cookies and has a 3000 ms default
 * socket timeout. A request is sent as a POST with a string body when both a content type and a
 * body are given, and as a GET otherwise; the response goes to an HttpResponseListener. The
 * default listener converts the body by its Content-Type and raises an error for any status other
 * than 200. Instance methods target the host and port given to the constructor, static overloads
 * take them per call, and HttpResponse and HttpUdp reuse ConvertBody, ThrowNotOk and the CRLF and
 * Ascii constants.
 */
package meldeto.networking;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.EventListener;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONObject;

public class HttpServices {

    static final char[] CRLF = {'\r', '\n'};
    static Charset Ascii = Charset.forName("US-ASCII");
    public static final String Header_ContentLength = "Content-Length";
    public static final String Header_ContentType = "Content-Type";
    public static final String ContentType_Json = "application/json";
    private static final int DEFAULT_REQUEST_TIMEOUT_MS = 3000;
    /**
     * The target host for the instance Request methods; it is fixed by the constructor.
     */
    private HostConfiguration _Server = new HostConfiguration();
    private static HttpClient s_Client;
    private static MultiThreadedHttpConnectionManager s_ConnectionManager;

    public HttpServices(String Host, int Port) {
        this._Server.setHost(Host, Port);
    }

    /**
     * Builds the shared client on first use; every later call returns the same instance and
     * connection manager.
     */
    private static HttpClient getClient() {
        if (s_Client == null) {
            synchronized (HttpServices.class) {
                s_ConnectionManager = new MultiThreadedHttpConnectionManager();
                s_Client = new HttpClient(s_ConnectionManager);
                s_Client.getParams().setParameter(
                        HttpMethodParams.RETRY_HANDLER,
                        new HttpMethodRetryHandler() {

                            // Returning false means a request that fails with an IOException is
                            // never resent.
                            public boolean retryMethod(
                                    final HttpMethod method,
                                    final IOException exception,
                                    final int executionCount) {
                                return false;
                            }
                        });
                s_Client.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
                // The default read timeout; a non-null RequestTimeoutMS overrides it for one
                // request.
                s_Client.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, DEFAULT_REQUEST_TIMEOUT_MS);
            }
        }
        return s_Client;
    }

    public Object Request(String Url, JSONObject Parameters, boolean JSONResponseRequired) throws Exception {
        return Request(Url, Parameters, JSONResponseRequired, (Integer) null);
    }

    /**
     * A non-null Parameters is sent as a POST with JSON pretty-printed at indent 2; null sends a
     * GET. When JSONResponseRequired is true, a null result or any result that is not a
     * JSONObject, such as a text body, throws.
     */
    public Object Request(String Url, JSONObject Parameters, boolean JSONResponseRequired, Integer RequestTimeoutMS) throws Exception {
        DefaultResponseParser Parser = new DefaultResponseParser();
        if (Parameters != null) {
            Request(_Server,
                    Url,
                    HttpServices.ContentType_Json,
                    Parameters.toString(2),
                    RequestTimeoutMS,
                    Parser);
        } else {
            Request(_Server,
                    Url,
                    null,
                    null,
                    RequestTimeoutMS,
                    Parser);
        }

        Object rv = Parser.GetResponseData();
        // For example, a text/plain reply "OK" to "/x" with a required JSON response throws
        // "...Url: /x" followed by "\n\nResponse: OK".
        if (JSONResponseRequired && (rv == null || !(rv instanceof JSONObject))) {
            String Message = "Response required, but was not found (or wasn't JSON). Url: " + Url;
            if (rv != null) {
                Message += "\n\nResponse: " + rv.toString();
            }
            throw new Exception(Message);
        }

        return rv;
    }

    /**
     * Uses a new host configuration for each call and returns the converted body of a 200
     * response.
     */
    public static Object Request(String Host, int Port, String Url, String ContentType, String RequestContents, Integer RequestTimeoutMS) throws Exception {
        DefaultResponseParser Parser = new DefaultResponseParser();
        Request(Host, Port, Url, ContentType, RequestContents, RequestTimeoutMS, Parser);
        return Parser.GetResponseData();
    }

    public static void Request(String Host, int Port, String Url, Integer RequestTimeoutMS, HttpResponseListener Callback) throws Exception {
        Request(Host, Port, Url, null, null, RequestTimeoutMS, Callback);
    }

    public static void Request(String Host, int Port, String Url, String ContentType, String RequestContents, Integer RequestTimeoutMS, HttpResponseListener Callback) throws Exception {
        HostConfiguration Server = new HostConfiguration();
        Server.setHost(Host, Port);
        Request(Server, Url, ContentType, RequestContents, RequestTimeoutMS, Callback);
    }

    /**
     * Runs the request and hands the status and method to the callback. A socket timeout becomes a
     * RequestTimedOutException that carries the URL and body. The finally block releases the
     * connection back to the shared manager on every path, including callback errors.
     */
    private static void Request(HostConfiguration Server, String Url, String ContentType, String RequestContents, Integer RequestTimeoutMS, HttpResponseListener Callback) throws Exception {
        HttpMethod Method;
        if (ContentType != null && RequestContents != null) {
            PostMethod Post = new PostMethod(Url);
            Method = Post;
            // The body is encoded as UTF-8, whatever the content type says.
            Post.setRequestEntity(new StringRequestEntity(RequestContents, ContentType, "UTF-8"));
        } else {
            Method = new GetMethod(Url);
        }
        if (RequestTimeoutMS != null) {
            Method.getParams().setSoTimeout(RequestTimeoutMS);
        }
        try {
            int statusCode = getClient().executeMethod(Server, Method);
            // Errors are thrown by the callback.
            Callback.OnResponse(statusCode, Method);
        } catch (SocketTimeoutException ste) {
            throw new RequestTimedOutException(Url, RequestContents);
        } finally {
            Method.releaseConnection();
        }
    }

    /**
     * A null or empty body is returned unchanged. Otherwise the parameters after ';' are dropped
     * before a case-insensitive comparison, so "text/plain; charset=us-ascii" gives the string
     * back and "application/json" gives a parsed JSONObject. Any other type throws.
     */
    static Object ConvertBody(String ContentType, String Body) throws Exception {
        // Content-Type: application/json
        // Content-Type: text/plain; charset=us-ascii
        Object rv;
        if (Body == null || Body.length() == 0) {
            rv = Body;
        } else {
            if (ContentType.contains(";")) {
                ContentType = ContentType.substring(0, ContentType.indexOf(';'));
            }
            if (ContentType.equalsIgnoreCase("text/plain") || ContentType.equalsIgnoreCase("text/html")) {
                rv = Body;
            } else if (ContentType.equalsIgnoreCase(ContentType_Json)) {
                rv = new JSONObject(Body);
            } else {
                throw new Exception("Unsupported Content-Type:" + ContentType);
            }
        }
        return rv;
    }

    /**
     * Only 200 counts as success. A String body is used as the message as it is. For a JSON body,
     * its "Message" is used, or else its "error" object as JSON text, or else the status text. For
     * example, 404 with no body gives "Not Found (404)", while 500 gets no code suffix. A JSON
     * body is attached through HttpJsonException.
     */
    static void ThrowNotOk(int StatusCode, Object ResponseData) throws HttpJsonException, HttpException {
        if (StatusCode != HttpStatus.SC_OK) {
            String Message = null;
            if (ResponseData != null) {
                if (ResponseData instanceof String) {
                    Message = (String) ResponseData;
                } else if (ResponseData instanceof JSONObject) {
                    JSONObject J = (JSONObject) ResponseData;
                    if (J.has("Message")) {
                        Message = J.optString("Message", null);
                    } else if (J.has("error")) {
                        JSONObject Error = J.optJSONObject("error");
                        if (Error != null) {
                            Message = Error.toString();
                        }
                    }
                }
            }
            if (Message == null) {
                Message = HttpStatus.getStatusText(StatusCode);
            }
            if (StatusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                Message += " (" + StatusCode + ")";
            }
            if (ResponseData instanceof JSONObject) {
                throw new HttpJsonException(Message, (JSONObject) ResponseData);
            } else {
                throw new HttpException(Message);
            }
        }
    }

    /**
     * Stores the converted body only when the response has a Content-Type header, so the data is
     * kept even when ThrowNotOk then throws. Without that header the stored data stays null.
     */
    private static class DefaultResponseParser implements HttpResponseListener {

        private Object _ResponseData;

        public DefaultResponseParser() {
        }

        public Object GetResponseData() {
            return this._ResponseData;
        }

        public void OnResponse(int StatusCode, HttpMethod Response) throws Exception, IOException, HttpException {
            Header ContentTypeHeader = Response.getResponseHeader(HttpServices.Header_ContentType);
            if (ContentTypeHeader != null) {
                _ResponseData = HttpServices.ConvertBody(
                        ContentTypeHeader.getValue(),
                        Response.getResponseBodyAsString());
            }
            HttpServices.ThrowNotOk(StatusCode, _ResponseData);
        }
    };

    /**
     * An implementation fails the request by throwing from OnResponse; Request lets that exception
     * propagate after releasing the connection.
     */
    public interface HttpResponseListener extends EventListener {

        void OnResponse(int StatusCode, HttpMethod Response) throws Exception;
    }
}
