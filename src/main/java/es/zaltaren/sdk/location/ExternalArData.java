/*
 * Keeps the app's AR message unparsed. The string is stored exactly as given, including null, and
 * is handed back by its getter.
 */
package es.zaltaren.sdk.location;

/**
 * AR tracking data handed in by the app, as the JSON message its AR session produced
 * ({"message":{"position":{x,y,z},"eulerRotation":{y},"timestamp"}}).
 */
public class ExternalArData {
    private final String rawJsonString;

    public ExternalArData(String rawJsonString) {
        this.rawJsonString = rawJsonString;
    }

    public String getRawJsonString() {
        return rawJsonString;
    }
}
