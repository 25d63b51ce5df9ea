/*
 * Describes one custom request for HttpRequestExecutor: method, url, query parameters, headers, a
 * body with its content type, an optional output file, and a callback that receives the response
 * stream. The constructor replaces null maps and a null content type with defaults, so these final
 * fields are never null afterwards. The url may be relative, and getAbsoluteUrl turns it into a
 * full dashboard address.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.internal.DashboardUrlHolder;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** A custom request for {@link HttpRequestExecutor}; a relative url is taken under the dashboard URL. */
public class HttpRequest {
    public final String method;
    public final String url;
    public final Map<String, Object> requestParams;
    public final Map<String, String> customHeaders;
    public final String body;
    public final String contentType;
    public final File outputFile;
    public final Handler<InputStream> callback;

    public HttpRequest(String method, String url, Map<String, Object> requestParams, Map<String, String> customHeaders,
                       String body, String contentType, File outputFile, Handler<InputStream> callback) {
        this.method = method;
        this.url = url;
        // The caller's map is stored by reference and not copied, so the caller's later changes to
        // it show up in the request.
        this.requestParams = requestParams == null ? new HashMap<>() : requestParams;
        this.customHeaders = customHeaders == null ? new HashMap<>() : customHeaders;
        this.body = body;
        // Without a content type, the request defaults to UTF-8 JSON.
        this.contentType = contentType == null ? "application/json; charset=utf-8" : contentType;
        this.outputFile = outputFile;
        this.callback = callback;
    }

    public String getAbsoluteUrl() {
        // The url is used as the template for DashboardUrlHolder.fromPath, with an empty argument
        // array. Doubling each '%' keeps a literal percent sign from being read as a placeholder
        // like the %s marks in ApiUrls; for example, "a%20b" is passed as "a%%20b".
        return DashboardUrlHolder.fromPath(url.replace("%", "%%"), new String[0]);
    }
}
