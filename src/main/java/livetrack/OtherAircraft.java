package livetrack;

import types.PoiPoint;

/** Another pilot seen through live tracking (type 'l'). */
public class OtherAircraft extends PoiPoint {
    /** Short name shown next to the pilot and used as the buddy target name. */
    public String callsign;

    public OtherAircraft() {
        type = 'l';
    }
}
