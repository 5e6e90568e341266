package app.map;

/**
 * Carries the data attached as a tag to map markers, which the info-window adapter and the click
 * handler read back: name, formatted altitude text, numeric id and a one-character type. The type
 * is fixed at construction; the other fields are set afterwards.
 */
public class MarkerInfo {
    private String name;
    private String altitude;
    private int id;
    private char type;

    public MarkerInfo(char type) {
        this.type=type;
    }

    public String getAltitude() {
        return altitude;
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id){
        this.id=id;
    }
}
