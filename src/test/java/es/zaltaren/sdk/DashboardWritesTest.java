/*
 * Checks the dashboard write calls and PendingUploadSender's queue against the dashboard started
 * by the DataSide.Sdk rule. Each write is read back through the API or through what the dashboard
 * recorded. The queue test records callback events in order and inspects upload counts and the
 * files left on disk to see what was sent, deleted or kept.
 */
package es.zaltaren.sdk;

import static es.zaltaren.sdk.DataSide.api;
import static es.zaltaren.sdk.DataSide.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.internal.PendingUpload;
import es.zaltaren.sdk.internal.PendingUploadSender;
import es.zaltaren.sdk.internal.UploadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Dashboard writes and the pending-upload queue. */
@RunWith(RobolectricTestRunner.class)
public class DashboardWritesTest {
    @Rule public final DataSide.Sdk sdk = new DataSide.Sdk("key-one");

    /**
     * Writes the content to a file in the app's cache folder and returns that file for use as an
     * upload source.
     */
    private static File file(String name, String content) {
        return DataSide.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), content);
    }

    @Test
    public void writesReachTheDashboardAndReadBack() throws Exception {
        value((DataSide.Result<Object> h) -> api().updateRailWidth("b1", 1.5f, h));
        assertEquals(1.5f, value((DataSide.Result<Float> h) -> api().fetchRailWidth("b1", h)), 0f);
        value((DataSide.Result<Object> h) -> api().updateMarkedVersion("b1", 3, Arrays.asList("e1", "e2"), h));
        // The dashboard records the last body written to each path; the marked list keeps the
        // order it was given, so index 1 is e2.
        JSONObject body = new JSONObject(sdk.dashboard.written("/api/v1/buildings/b1/marked_elements"));
        assertEquals(3, body.getLong("version"));
        assertEquals("e2", body.getJSONArray("marked").getString(1));

        byte[] answer = value((DataSide.Result<byte[]> h) -> api().uploadSimFile("b1", file("walk.sim", "t=0 x=5 y=5"), h));
        // uploadSimFile returns the raw response bytes; the first upload is given id 1, and
        // upload(0) returns the content it received.
        assertEquals(1, new JSONObject(new String(answer)).getInt("id"));
        assertEquals("t=0 x=5 y=5", sdk.dashboard.upload(0));
    }

    /** Sent files are deleted; a rejected one (422) is dropped and the queue goes on; another error stops it. */
    @Test
    public void pendingUploadQueue() throws Exception {
        List<String> events = new ArrayList<>();
        UploadCallback callback = new UploadCallback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onBuildingUploaded(long id, String building) { events.add("uploaded " + id); }
            @Override public void onError(String message) { events.add(message); }
        };
        File a = file("a.sim", "A"), empty = file("empty.sim", ""), b = file("b.sim", "B");
        new PendingUploadSender(api(), callback).start(Arrays.asList(
                new PendingUpload(1, "b1", a), new PendingUpload(2, "b1", empty), new PendingUpload(3, "b1", b)));
        // One start event followed by one uploaded event for each id, including the empty file.
        DataSide.waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("start", "uploaded 1", "uploaded 2", "uploaded 3"), events);
        // The dashboard received only A and B, so the empty file was reported as uploaded without
        // being sent.
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(sdk.dashboard.upload(0), sdk.dashboard.upload(1)));

        File unknown = file("unknown.sim", "U"), c = file("c.sim", "C");
        new PendingUploadSender(api(), callback).start(Arrays.asList(
                new PendingUpload(4, "nope", unknown), new PendingUpload(5, "b1", c)));
        // The test waits until four upload requests have been counted, then 300 ms more, to check
        // that the count stops at four.
        DataSide.waitFor(() -> sdk.dashboard.uploadRequests() == 4);
        long end = System.currentTimeMillis() + 300;
        DataSide.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(4, sdk.dashboard.uploadRequests());
        // Both files of the second run stay on disk, while all three files of the first run were
        // deleted.
        assertTrue(unknown.exists() && c.exists());
        assertFalse(a.exists() || empty.exists() || b.exists());
    }
}
