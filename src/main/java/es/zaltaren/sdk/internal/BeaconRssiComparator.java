package es.zaltaren.sdk.internal;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

/** Orders beacons from the strongest to the weakest signal. */
public class BeaconRssiComparator implements Comparator<Beacon> {
    @Override
    public int compare(Beacon beacon1, Beacon beacon2) {
        // Arguments are swapped so the higher RSSI sorts first, e.g. -60 before -80.
        return Integer.valueOf(beacon2.getRssi()).compareTo(Integer.valueOf(beacon1.getRssi()));
    }
}
