/*
 * Parses a raw HTTP response held in a byte buffer, such as a UDP datagram received by HttpUdp.
 * The constructor checks that the buffer starts with "HTTP/", splits the header lines on CRLF up
 * to the first blank line, and keeps the rest as the body string. It then checks the
 * Content-Length header against the body's byte count. Header lookup, status extraction and the
 * lazy, content-type-based body conversion through HttpServices.ConvertBody all work on those
 * stored lines.
 */
package meldeto.networking;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpResponse {

    /**
     * The greedy ".+" backtracks to the last whitespace that is followed by digits; for example,
     * "HTTP/1.0 404 Not Found" gives 404.
     */
    private static final Pattern s_extractStatus = Pattern.compile(".+\\s(\\d+).*");

    private static final byte[] responseStart = "HTTP/".getBytes();
    private List<String> headerLines;
    private String bodyAsString;
    private Object body;

    public HttpResponse(byte[] Buffer, int Length) throws HttpCommunicationException {
        for (int Index = 0; Index < responseStart.length; Index++) {
            // A buffer shorter than five bytes is rejected before any byte is compared; the error
            // message shows at most the first 10 bytes.
            if (Length < responseStart.length || Buffer[Index] != responseStart[Index]) {
                throw new HttpCommunicationException("Response is not valid HTTP, or is not supported: " + new String(Buffer, 0, Math.min(10, Length)));
            }
        }

        this.headerLines = Lists.newArrayList();
        int LineStartPos = 0;
        for (int Index = 0; Index < Length; Index++) {
            // A CR immediately followed by LF ends a line.
            if (Buffer[Index] == HttpServices.CRLF[0] && Buffer[Index + 1] == HttpServices.CRLF[1]) {
                int LineLength = Index - LineStartPos;
                // An empty line marks the end of the headers; the body starts after its CRLF.
                if (LineLength == 0) {
                    LineStartPos = Index + 2;
                    break;
                } else {
                    this.headerLines.add(new String(Buffer, LineStartPos, LineLength, HttpServices.Ascii));
                    LineStartPos = Index + 2;
                    // Skips the LF so the next pass starts at the first byte of the next line.
                    Index++;
                }
            }
        }

        // If nothing follows the last CRLF that was consumed, bodyAsString stays null. The body is
        // decoded with the platform default charset.
        if (LineStartPos < Length) {
            this.bodyAsString = new String(Buffer, LineStartPos, Length - LineStartPos);
        }

        String ContentLength = findHeaderValue(HttpServices.Header_ContentLength);
        if (ContentLength != null) {
            int BodyLength = this.bodyAsString != null ? Length - LineStartPos : 0;
            // Compares against the body's byte count in the buffer. A missing body counts as 0.
            // A non-numeric header throws NumberFormatException.
            if (Integer.parseInt(ContentLength) != BodyLength) {
                throw new HttpCommunicationException("Response's Content-Length header doesn't match the length of the actual content. " + ContentLength + " vs " + BodyLength);
            }
        }
    }

    public List<String> getHeaderLines() {
        return this.headerLines;
    }

    /**
     * Reads the status from the first header line. A response with no header lines makes get(0)
     * throw.
     */
    public int getStatusCode() {
        String FirstLine = this.headerLines.get(0);
        Matcher m = s_extractStatus.matcher(FirstLine);
        if (!m.matches()) {
            throw new RuntimeException("HTTP Status not found: " + FirstLine);
        }
        return Integer.parseInt(m.group(1));
    }

    /**
     * The match is a case-sensitive prefix test on "name:", and the first match wins. For example,
     * the line "Sequence: 3" gives "3" for name "Sequence". Returns null when no line matches.
     */
    public final String findHeaderValue(String name) {
        String rv = null;
        name += ":";
        for (String line : headerLines) {
            if (line.startsWith(name)) {
                rv = line.substring(name.length()).trim();
                break;
            }
        }
        return rv;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    /**
     * The converted body is cached after the first call. Without a Content-Type header, the raw
     * string is returned as it is.
     */
    public Object getBody() throws Exception {
        if (body == null) {
            String ContentType = findHeaderValue(HttpServices.Header_ContentType);
            if(ContentType==null) {
                body = bodyAsString;
            } else {
                body = HttpServices.ConvertBody(ContentType, bodyAsString);
            }
        }
        return body;
    }
}
