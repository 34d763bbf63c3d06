package app.cluster;

import com.aldalin.talbevo.TalbevoClusterMapActivity;

/**
 * The last nav state published for the cluster map and the map activity that draws it. The
 * activity is set only once its style is ready, so a publish before then is replayed by setupStyle.
 */
public final class MapStateHolder {
    public static volatile Object styleConfig;
    public static volatile TalbevoClusterMapActivity activityRef;

    private MapStateHolder() {
    }
}
