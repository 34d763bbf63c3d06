package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.ClusterMethodHandler;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** talbevo_location (ClusterMethodHandler mode 2) bound as MainActivity binds it. */
@RunWith(RobolectricTestRunner.class)
public class LocationChannelTest {

    static MethodChannel.Result into(List<Object> replies) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add(code);
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        };
    }

    @Test
    public void enabledPermissionAndRequestCode5204() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinaryMessenger messenger = new BinaryMessenger();
        LocationBridge locationBridge = new LocationBridge(activity.getApplicationContext(), activity);
        new MethodChannel(messenger, "talbevo_location").setMethodCallHandler(new ClusterMethodHandler(activity, 2, locationBridge));
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("gps", false);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("network", false);

        List<Object> replies = new ArrayList<>();
        for (String method : new String[] {"isLocationEnabled", "hasLocationPermission",
                "requestLocationPermission", "requestLocationPermission", "nope"}) {
            messenger.call("talbevo_location", method, null, into(replies));
        }
        // The first request waits for onRequestPermissionsResult 5204; the second is refused.
        assertEquals(List.of(false, false, "busy", "notImplemented"), replies);
        assertEquals(5204, shadowOf(activity).getLastRequestedPermission().requestCode);
        LocationBridge.pendingPermissionResult = null;
    }
}
