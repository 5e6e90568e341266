package btdevice;

/** Receives the state changes and the data of an external device (see DeviceEventBridge). */
public interface DeviceListener {
    void onStateChanged(int state);

    void onConnectionResult(int deviceType, String address);

    void onLinkLost(int deviceType);

    void onAltitude(float altitude, float pressure, long time);

    void onFix(float latitude, float longitude, short altitude, long time, int satellites);

    void onDisconnected();
}
