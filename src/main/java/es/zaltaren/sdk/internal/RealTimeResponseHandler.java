/*
 * Turns a real-time HTTP response into RealTimeData for the request's building and passes it to
 * listener.onUserLocations. Parse errors and transport errors both reach listener.onError.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.realtime.RealTimeData;
import es.zaltaren.sdk.realtime.RealTimeListener;
import es.zaltaren.sdk.realtime.RealTimeRequest;
import es.zaltaren.sdk.utils.Handler;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeResponseHandler implements Handler<InputStream> {
    public final RealTimeRequest request;
    public final RealTimeService realTimeService;
    public final RealTimeListener listener;

    public RealTimeResponseHandler(RealTimeService realTimeService, RealTimeRequest realTimeRequest, RealTimeListener realTimeListener) {
        this.realTimeService = realTimeService;
        this.request = realTimeRequest;
        this.listener = realTimeListener;
    }

    @Override // es.zaltaren.sdk.utils.Handler
    public void onSuccess(InputStream inputStream) {
        try {
            // Reads the whole stream to a string, parses it as a JSON object, wraps it in
            // RealTimeResponse and converts it with the request's building; a body that is not a
            // JSON object throws JSONException.
            RealTimeData data = NotificationFactory.toRealTimeData(this.request.getBuilding(), new RealTimeResponse(new JSONObject(this.realTimeService.streamReader.readString(inputStream))));
            this.listener.onUserLocations(data);
        } catch (JSONException e) {
            // Only JSONException is caught; other exceptions from reading or converting propagate
            // to the caller.
            ErrorInfo error = ApiErrors.parseError(e);
            this.listener.onError(error);
        }
    }

    @Override // es.zaltaren.sdk.utils.Handler
    public void onFailure(Error error) {
        this.listener.onError(error);
    }
}
