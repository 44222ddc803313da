/*
 * Turns resource names into classpath URLs and streams: a name without a leading slash is prefixed
 * with BASE_URL, the result is looked up through this class, and getStream opens the URL that
 * lookup returns.
 */
package meldeto.application;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourceManager {
    static final String BASE_URL = "/meldeto/resources/";
    public static URL getResource(String name) {
        return ResourceManager.class.getResource(resolveUrl(name));
    }
    public static InputStream getStream(String Name)throws IOException{
    
        return ResourceManager.getResource(Name).openStream();
    }
    /**
     * Names starting with "/" pass through unchanged, so "images/a.png" becomes
     * "/meldeto/resources/images/a.png".
     */
    public static String resolveUrl(String relativeUrl) {
        if(!relativeUrl.startsWith("/"))
            relativeUrl = BASE_URL + relativeUrl;
        return relativeUrl;
    }
}
