package c1;

/** The current online-contest score shown by ScorePanel. */
public class RouteTracker {
    /** 1 = free distance, 2 = flat triangle, 3 = FAI triangle, 0 = none yet */
    public int type = 0;
    /** scored distance in km */
    public float distance = 0;

    public void apply(RouteCheck.Result result) {
        if (result == null)
            return;
        type = result.type;
        distance = result.distance;
    }
}
