package com.rentatec;

import geo.GeoPoint;

public class FlightSample extends GeoPoint {
    public float pressure;
    public float temperature;
    public float groundSpeed;
    public int satellites;
    public float accuracy;
    public int heading;
    public boolean valid = false;
    public float altitudeRate;
    public int turnRate;
}
