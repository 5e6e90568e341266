/*
 * Carries getAirspaceAt's answer: outside flag, or the hit airspace's details.
 */
package airspace;

public class PointInfo {
    public int altitude;
    public String name;
    public boolean outside;
    public boolean agl;
    public int floor;
}
