package e1;

/**
 * Holder of the map overlays; FlyMeApplication.initApp creates one per start.
 */
public class OverlayManager {
}
