package livetrack;

import geo.GeoPoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live-tracking client: sends the own fixes and keeps the other pilots by id. */
public abstract class PilotRegistry {
    /** The other pilots by pilot id; read on the UI thread while updates arrive. */
    public final Map<Integer, OtherAircraft> aircraft = new ConcurrentHashMap<>();

    public abstract void start();

    public abstract void onFix(GeoPoint fix);

    public abstract boolean isActive();

    public abstract boolean isLoaded();
}
