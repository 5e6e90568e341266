package types;

/** A point on the local flat plane: x east, y north, in km. */
public class Coord {
    public float x;
    public float y;

    public Coord() {
    }

    public Coord(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Coord(Coord c) {
        set(c);
    }

    public void set(Coord c) {
        x = c.x;
        y = c.y;
    }
}
