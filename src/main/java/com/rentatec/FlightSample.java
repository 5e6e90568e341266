/*
 * Plain data holder that extends GeoPoint with motion, altitude and turn fields for one recorded
 * sample.
 */
package com.rentatec;

import geo.GeoPoint;

public class FlightSample extends GeoPoint {
    public float x;
    public float y;
    public float groundSpeed;
    public int trackType;
    public float baroAltitude;
    public int heading;
    public boolean valid = false;
    public float altitudeRate;
    public int turnRate;
}
