/*
 * An HttpException that also holds the request URL and body, so a failure can be reported together
 * with what was sent. The URL is added to the message only when it is given to the constructor;
 * one set later through setUrl is stored but does not change the message. toString appends the
 * request body.
 */
package meldeto.networking;

import org.apache.commons.httpclient.HttpException;

public class HttpCommunicationException extends HttpException {
    private String url;
    private String requestContent;
    
    public HttpCommunicationException(String Message) {
        this(Message, null, null);
    }

    public HttpCommunicationException(String Message, String Url, String RequestContent) {
        // For example, Message "Bad reply" with Url "/x" gives "Bad reply\nUrl: /x"; a null Url
        // adds nothing.
        super(Message + (Url != null ? "\nUrl: " + Url : ""));
        this.url = Url;
        this.requestContent = RequestContent;
    }

    /**
     * @return the requestContent
     */
    public String getRequestContent() {
        return requestContent;
    }

    /**
     * @param requestContent the requestContent to set
     */
    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    @Override
    public String toString() {
        String rv = super.toString();
        // A null body prints as an empty section, so the "Request Contents:" heading always
        // appears.
        rv += "\nRequest Contents:\n\n" + (this.requestContent != null ? this.requestContent : "") + "\n";
        return rv;
    }
}
