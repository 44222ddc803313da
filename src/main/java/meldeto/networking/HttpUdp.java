/*
 * Sends HTTP/1.0-formatted requests to one host and port, each as a single UDP datagram, and
 * parses the reply datagram as an HttpResponse. Each request gets the next Sequence number. A
 * reply must echo that number and the URL; otherwise it is logged and skipped until the deadline
 * passes. The socket is created on first use, connected to the target and given a receive timeout.
 * close drops it, and the next request opens a new one. The receive buffer and the sequence
 * counter belong to the instance and are used without synchronization.
 */
package meldeto.networking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import meldeto.application.ExceptionHandling;

import org.json.JSONObject;

public class HttpUdp {

    /**
     * 64 KiB is enough for the largest possible UDP datagram.
     */
    private static final int MaxResponseSize = 64 * 1024;
    private static final int Default_Timeout_MS = 5000;
    private byte[] responseBuffer = new byte[MaxResponseSize];
    /**
     * Starts at 0, so the first request sends Sequence 1.
     */
    private int lastSequenceNumber = 0;
    private final String host;
    private final int port;
    private DatagramSocket socket;
    private final int _timeoutMS;

    public HttpUdp(String Host, int Port) {
        this(Host, Port, Default_Timeout_MS);
    }

    public HttpUdp(String Host, int Port, int timeoutMS) {
        this.host = Host;
        this.port = Port;
        _timeoutMS = timeoutMS;
    }

    public void close() {
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    private void EnsureSocket() throws SocketException {
        if (this.socket == null) {
            this.socket = new DatagramSocket();
            this.socket.setSoTimeout(_timeoutMS);
            // Connecting lets send omit the address and makes receive accept datagrams only from
            // this host and port.
            this.socket.connect(new InetSocketAddress(this.host, this.port));
        }
    }

    /**
     * Sends the JSON body as a POST request and waits for the matching response.
     */
    public HttpResponse MakeRequest(String Url, JSONObject Body) throws Exception {
        return MakeRequest(Url, HttpServices.ContentType_Json, Body.toString());
    }

    public HttpResponse MakeRequest(String Url, String ContentType, String Body) throws Exception {
        // A new number for every request, so late replies to earlier requests fail the sequence
        // check.
        int ThisSequence = ++this.lastSequenceNumber;
        String SequenceID = Integer.toString(ThisSequence);
        String[] ExtraHeaders = { "Sequence: " + SequenceID };
        byte[] Message;
        // A non-null body makes the request a POST, and a null body a GET.
        Message = FormatMessage(Body != null ? "POST" : "GET", Url, ExtraHeaders, ContentType, Body);
        EnsureSocket();
        this.socket.send(new DatagramPacket(Message, Message.length));
        // The deadline counts from the send. Each receive also waits up to the socket timeout, so
        // the total wait can go beyond _timeoutMS.
        long maxEndTime = System.currentTimeMillis() + this._timeoutMS;
        HttpCommunicationException lastCommunicationException = null;
        while (true) {
            try {
                HttpResponse Response = WaitForResponse(SequenceID, Url);
                // Non-200 replies throw HttpException or HttpJsonException. Neither is an
                // HttpCommunicationException, so they leave the loop at once.
                HttpServices.ThrowNotOk(Response.getStatusCode(), Response.getBody());
                return Response;
            } catch (RequestTimedOutException rte) {
                // On timeout, report the earlier communication error if there was one.
                if (lastCommunicationException != null) {
                    // RequestTimedOutException extends HttpCommunicationException, so this catch
                    // must come first, or a timeout would be treated as a mismatched reply.
                    throw lastCommunicationException;
                } else {
                    throw rte;
                }
            } catch (HttpCommunicationException hce) {
                // Log the bad response and keep waiting for a valid one until the deadline.
                hce.setUrl(Url);
                hce.setRequestContent(Body);
                // For example, with 5000 ms, a mismatched reply at 4000 ms is logged and another
                // receive starts. If that receive times out, the logged mismatch is thrown instead
                // of the timeout.
                if (System.currentTimeMillis() < maxEndTime) {
                    ExceptionHandling.Log(hce);
                    lastCommunicationException = hce;
                } else {
                    throw hce;
                }
            }
        }
    }

    /**
     * Each receive reuses the single buffer; HttpResponse parses the datagram before the next
     * receive can overwrite it. A timeout here produces a RequestTimedOutException with no URL.
     */
    private HttpResponse WaitForResponse() throws HttpCommunicationException, RequestTimedOutException {
        DatagramPacket packet = new DatagramPacket(this.responseBuffer, this.responseBuffer.length);
        try {
            this.socket.receive(packet);
        } catch (SocketTimeoutException ste) {
            throw new RequestTimedOutException();
        } catch (IOException ex) {
            throw new HttpCommunicationException("IOException waiting for UDP response:\n" + ex.getMessage());
        }
        return new HttpResponse(packet.getData(), packet.getLength());
    }

    private HttpResponse WaitForResponse(String SequenceID, String Url) throws HttpCommunicationException {
        HttpResponse Response = WaitForResponse();

        // Header names are matched case-sensitively as "Sequence:" and "URL:".
        String responseSequence = Response.findHeaderValue("Sequence");
        String responseUrl = Response.findHeaderValue("URL");
        if (responseSequence == null) {
            throw new HttpCommunicationException("HTTP/UDP response is missing required Sequence header.");
        } else if (responseUrl == null) {
            throw new HttpCommunicationException("HTTP/UDP response is missing required URL header.");
        } else if (!SequenceID.equals(responseSequence)) {
            throw new HttpCommunicationException("Incorrect sequence value in HTTP/UDP response. Got: (" + responseSequence + ") Expected: (" + SequenceID + ")");
        } else if (!Url.equals(responseUrl)) {
            throw new HttpCommunicationException("Incorrect Url value in HTTP/UDP response. Got: (" + responseUrl + ") Expected: (" + Url + ")");
        }
        return Response;
    }

    /**
     * "GET /x HTTP/1.0\r\nSequence: 3\r\n\r\n" is the form with no body. Content-Length counts
     * the bytes of the UTF-8 encoded body.
     */
    private static byte[] FormatMessage(String Method, String Url, String[] ExtraHeaders, String ContentType, String Body) {
        StringBuilder message = new StringBuilder(1024);
        //POST xyz HTTP/1.0
        //Sequence: ...
        //Content-Length: ...
        //Content-Type: ...
        message.append(Method)
                .append(' ')
                .append(Url)
                .append(" HTTP/1.0")
                .append(HttpServices.CRLF);
        if (ExtraHeaders != null) {
            for (String Header : ExtraHeaders) {
                message.append(Header).append(HttpServices.CRLF);
            }
        }
        // For example, the body "é" is 2 bytes in UTF-8, so Content-Length is 2 while the string
        // length is 1.
        int ContentLength = (Body != null ? Body.getBytes(StandardCharsets.UTF_8).length : 0);
        if (ContentLength == 0) {
            message.append(HttpServices.CRLF);
        } else {
            message.append(HttpServices.Header_ContentLength)
                    .append(": ")
                    .append(ContentLength)
                    .append(HttpServices.CRLF);
            message.append(HttpServices.Header_ContentType)
                    .append(": ")
                    .append(ContentType)
                    .append(HttpServices.CRLF);
            message.append(HttpServices.CRLF);
            message.append(Body);
        }
        // The whole message is encoded as UTF-8, the same encoding used to count Content-Length.
        return message.toString().getBytes(StandardCharsets.UTF_8);
    }
}
