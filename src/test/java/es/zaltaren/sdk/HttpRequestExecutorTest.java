/*
 * Drives the SDK's HttpRequestExecutor directly against the dashboard. The Sdk rule signs a new
 * SDK in with "key-one", and setUp takes the executor from that SDK's internal config. send()
 * wraps a request around a DataSide.Result, executes it, and reads the returned stream as UTF-8
 * text. The second test lists requests that execute() or validate() refuse with
 * IllegalArgumentException.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.zaltaren.sdk.communication.HttpRequest;
import es.zaltaren.sdk.communication.HttpRequestExecutor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Custom HTTP requests through HttpRequestExecutor. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestExecutorTest {
    @Rule public final DataSide.Sdk sdk = new DataSide.Sdk("key-one");
    private HttpRequestExecutor executor;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Read after the rule's before(), so this is the executor of this test's SDK.
        executor = ZaltarenSdk.configuration().internalConfig.httpExecutor;
    }

    private String send(String method, String url, String body, File outputFile) throws Exception {
        DataSide.Result<InputStream> result = new DataSide.Result<>();
        executor.execute(context, new HttpRequest(method, url, null, null, body, null, outputFile, result));
        return new String(result.value().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void getPostAndPutReachTheDashboard() throws Exception {
        File output = new File(context.getCacheDir(), "buildings.json");
        // A URL may be relative, with or without a leading slash, or absolute; the three forms
        // below all reach the dashboard.
        String buildings = send("GET", "api/v1/buildings", null, output);
        assertTrue(buildings.contains("Demo Hospital"));
        // The output file may still be filling when the stream is handed over. The test therefore
        // waits until the file's length equals the response's byte count.
        DataSide.waitFor(() -> output.length() == buildings.getBytes(StandardCharsets.UTF_8).length);
        assertEquals(buildings, DataSide.read(output));

        assertEquals("{\"rail_width\":2.5}", send("PUT", "/api/v1/buildings/b1/rail_width", "{\"rail_width\":2.5}", null));
        // The dashboard's record of the PUT body shows that the body arrived unchanged.
        assertEquals("{\"rail_width\":2.5}", sdk.dashboard.written("/api/v1/buildings/b1/rail_width"));

        send("POST", sdk.dashboard.url() + "/api/v1/realtime/locations", "[{\"device_id\":7}]", null);
        // The POSTed location comes back in a later GET of the same resource.
        assertTrue(send("GET", "api/v1/realtime/locations", null, null).contains("\"device_id\":7"));
    }

    @Test
    public void validateRejectsMalformedRequests() {
        File missing = new File(context.getCacheDir(), "missing.bin");
        Map<String, Object> fileParam = Collections.singletonMap("file", missing);
        Map<String, Object> filesParam = Collections.singletonMap("files", new File[]{context.getCacheDir(), missing});
        Map<String, Object> param = Collections.singletonMap("q", "1");
        Map<String, String> header = Collections.singletonMap("X-Test", "1");
        // Each entry breaks one rule: a null request, an empty URL, the DELETE method, a missing
        // file parameter on GET, a file array holding a folder and a missing file, parameters
        // together with a body on POST and on PUT, and parameters together with headers on PUT.
        HttpRequest[] bad = {null, request("GET", "", null, null, null), request("DELETE", "b", null, null, null),
                request("GET", "b", fileParam, null, null), request("GET", "b", filesParam, null, null),
                request("POST", "b", param, null, "{}"), request("PUT", "b", param, null, "{}"),
                request("PUT", "b", param, header, null)};
        for (HttpRequest request : bad) {
            assertThrows(IllegalArgumentException.class, () -> executor.execute(context, request));
        }
        assertThrows(IllegalArgumentException.class, () -> executor.execute(null, bad[2]));
        // Parameters alone on PUT pass, and so do headers with a body on POST.
        executor.validate(request("PUT", "b", param, null, null));
        executor.validate(request("POST", "b", null, header, "{}"));
    }

    private static HttpRequest request(String method, String url, Map<String, Object> params, Map<String, String> headers, String body) {
        // These requests have no output file and no handler; they are only for validation.
        return new HttpRequest(method, url, params, headers, body, null, null, null);
    }
}
