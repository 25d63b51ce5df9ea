/*
 * Sends an HttpRequest through NetworkClient and adapts the client's String response callback to
 * the request's stream-based callback. Before sending, validate rejects a null request, an empty
 * URL, a method outside GET, POST and PUT, missing files among the parameters, and conflicting
 * body or parameter combinations. GET goes through client.get, while POST and PUT share
 * client.sendRequest. In every case the parameters are first reduced to their String values by
 * toStringParams. On success the body may also be copied to request.outputFile after the caller's
 * callback has run.
 */
package es.zaltaren.sdk.communication;

import android.content.Context;

import es.zaltaren.sdk.internal.NetworkClient;
import es.zaltaren.sdk.internal.RequestCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("ALL")
public class HttpRequestExecutor {

    /**
     * The only methods validate accepts and the only ones execute dispatches; matching is
     * case-sensitive.
     */
    public static final Collection<String> allowedMethods = new HashSet<>(Arrays.asList("GET", "POST", "PUT"));
    public final NetworkClient client;

    public HttpRequestExecutor(NetworkClient client) {
        this.client = client;
    }

    public final void execute(final Context context, final HttpRequest request) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (context.getApplicationContext() == null) {
            throw new IllegalArgumentException("context.getApplicationContext was null");
        }
        // Validation throws before any callback is built or any network call is made.
        validate(request);
        final RequestCallback.ResponseCallback<String> callback = new RequestCallback.ResponseCallback<String>() {
            @Override
            public void onSuccess(final String content) {
                // String.getBytes uses the platform default charset, so for non-ASCII content
                // these bytes can differ from those received.
                byte[] body = content.getBytes();
                InputStream inputStream = new ByteArrayInputStream(body);
                // The caller's callback gets its own stream first, so the file is written only
                // after onSuccess returns.
                request.callback.onSuccess(inputStream);
                if(request.outputFile != null){
                    // A fresh stream over the same byte array is used because the callback may
                    // already have consumed the first one.
                    writeFileToDisk(new ByteArrayInputStream(body), request.outputFile);
                }
            }

            private void writeFileToDisk(InputStream inputStream, File file){
                // try-with-resources closes the file; any exception is printed and dropped, so a
                // write failure never reaches the caller's callback.
                try (OutputStream out = new FileOutputStream(file)) {

                    byte buf[] = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the array.
                    while ((len = inputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final es.zaltaren.sdk.error.Error error) {
                // Failures are passed through unchanged and no file is written.
                request.callback.onFailure(error);
            }
        };

        // Validation guarantees that one of these three branches runs.
        if ("GET".equals(request.method)) {
            client.get(request.getAbsoluteUrl(), request.customHeaders, toStringParams(request.requestParams), null, callback);
        } else if ("POST".equals(request.method)) {
            client.sendRequest("POST", request.getAbsoluteUrl(), request.body, request.contentType, request.customHeaders, toStringParams(request.requestParams), callback);
        } else if ("PUT".equals(request.method)) {
            client.sendRequest("PUT", request.getAbsoluteUrl(), request.body, request.contentType, request.customHeaders, toStringParams(request.requestParams), callback);
        }
    }

    /**
     * Keeps only entries whose value is a String; File, File[], null and other values are dropped,
     * so {"a":"1","b":2} becomes {"a":"1"}.
     */
    public final Map<String, String> toStringParams(final Map<String, Object> requestParams) {
        Map<String, String> retval = new HashMap<>();
        for (Map.Entry<String, Object> e : requestParams.entrySet()) {
            if (e.getValue() instanceof String) {
                retval.put(e.getKey(), (String) e.getValue());
            }
        }
        return retval;
    }

    public final void validate(final HttpRequest request) throws IllegalArgumentException {
        if (request == null) {
            throw new IllegalArgumentException("request was null");
        } else if (request.url.isEmpty()) {
            throw new IllegalArgumentException("request.url was empty");
        } else if (!allowedMethods.contains(request.method)) {
            throw new IllegalArgumentException("request.method is not a es.zaltaren.sdk.Repository.HttpMethod valid: " + request.method);
        } else {
            for (Map.Entry<String, Object> param : request.requestParams.entrySet()) {
                Object paramValue = param.getValue();
                // Null values are skipped rather than rejected.
                if (paramValue == null) {
                    continue;
                }
                if (paramValue instanceof File) {
                    File file = (File) paramValue;
                    // Every File value must exist on disk when the request is validated.
                    if (file == null || !file.exists()) {
                        throw new IllegalArgumentException("File in request.requestParams with key " +
                                param.getKey() + " didn't exist.");
                    }
                }
                if (paramValue instanceof File[]) {
                    File[] files = (File[]) paramValue;
                    // Each array element must be non-null and exist; the error message gives the
                    // index of the first one that fails.
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file == null || !file.exists()) {
                            throw new IllegalArgumentException("File at " + i +
                                    " position,  in request.requestParams with key " +
                                    param.getKey() + ", didn't exist.");
                        }
                    }
                }
            }


            if ("POST".equals(request.method)) {
                boolean postStringIsNotNullOrEmpty = request.body != null && !request.body.isEmpty();
                boolean postRequestParamsIsNotNullOrEmpty = request.requestParams != null && !request.requestParams.isEmpty();

                // A POST may carry a body or parameters, not both: body "x" with params {"a":"1"}
                // throws, while either one alone passes.
                if (postStringIsNotNullOrEmpty && postRequestParamsIsNotNullOrEmpty) {
                    throw new IllegalArgumentException(
                            "both request.body and request.requestParams was provided to a " +
                                    "POST request. Provide just one of them.");
                }
            }


            if ("PUT".equals(request.method)) {
                boolean putStringIsNotNullOrEmpty = request.body != null && !request.body.isEmpty();
                boolean putRequestParamsIsNotNullOrEmpty = request.requestParams != null && !request.requestParams.isEmpty();
                boolean customHeadersIsNotNullOrEmpty = request.customHeaders != null && !request.customHeaders.isEmpty();

                // Same body-versus-parameters rule as for POST.
                if (putStringIsNotNullOrEmpty && putRequestParamsIsNotNullOrEmpty) {
                    throw new IllegalArgumentException(
                            "both request.body and request.requestParams was provided to a " +
                                    "PUT request. Provide just one of them");
                }

                // With no body, parameters combined with custom headers are also rejected for PUT,
                // while a PUT with a body and headers is allowed.
                if (!putStringIsNotNullOrEmpty && putRequestParamsIsNotNullOrEmpty &&
                        customHeadersIsNotNullOrEmpty) {
                    throw new IllegalArgumentException(
                            "both request.customHeaders and request.requestParams was provided to a " +
                                    "PUT request. Provide just one of them.");
                }
            }
        }
    }
}
