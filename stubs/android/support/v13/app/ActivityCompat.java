package android.support.v13.app;

/**
 * Stand-in for support-v13's android.support.v13.app.ActivityCompat (support-v13 is not served):
 * the served android.support.v4.app.ActivityCompat, which it extends, does the work.
 */
public class ActivityCompat extends android.support.v4.app.ActivityCompat {
}
