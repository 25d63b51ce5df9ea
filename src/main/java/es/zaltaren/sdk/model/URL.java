/*
 * Wraps a dashboard address string and stores null as empty.
 */
package es.zaltaren.sdk.model;

import es.zaltaren.sdk.internal.DashboardUrlHolder;

/** A resource address from the dashboard; a relative one is resolved against the dashboard URL. */
public class URL {
    public final String value;

    public URL(String value) {
        this.value = value == null ? "" : value;
    }

    public String asStringURL() {
        // Each % is doubled before fromPath receives the value with an empty argument array; for
        // example, "a%20b" is passed as "a%%20b".
        return DashboardUrlHolder.fromPath(value.replace("%", "%%"), new String[0]);
    }

    /** The last path segment, e.g. "f1.png" for "/uploads/floors/f1.png". */
    public String getLastTerm() {
        // Any query is dropped first, so "/f1.png?v=2" gives "f1.png". A value with no slash is
        // returned whole.
        String path = value.split("\\?")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return value;
    }
}
