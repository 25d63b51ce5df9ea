/*
 * Mutable holder for a list of Observation objects that starts empty.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;

public class ObservationHolder {
    public ArrayList<Observation> observations = new ArrayList();
}
