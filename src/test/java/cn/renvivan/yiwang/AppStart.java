package cn.renvivan.yiwang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts a screen the way this host runs the app (README): the server stand-in is up, the user taps
 * Allow, and what the screen shows is printed. Not part of the test suite; run it with -Dtest=AppStart#main
 * or -Dtest=AppStart#map (-Dkey=a member's key signs in first, as the login page does).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void main() throws Exception {
        StubServer.start();
        MainActivity activity = Run.main(new Intent(), true).get();
        settle();
        System.out.println("MainActivity page: " + shadowOf(activity.webview).getLastLoadedUrl());
        System.out.println("bridge xiao: " + (shadowOf(activity.webview).getJavascriptInterface("xiao") != null ? "registered" : "missing"));
        toasts();
    }

    @Test
    public void map() throws Exception {
        StubServer.start();
        String key = System.getProperty("key");
        if (key != null) {
            MainActivity login = Run.main(new Intent().putExtra("url", "http://admin.bikeshare.example/appui/#/login"), true).get();
            ((JsObject) shadowOf(login.webview).getJavascriptInterface("xiao")).setProp("bike_key", key);
            Run.nextStarted();
        }
        Run.devicePosition(30.2742, 120.1552);
        MainMapActivity map = Robolectric.buildActivity(MainMapActivity.class).setup().get();
        settle();
        if (map.aMap != null) {
            System.out.println("MainMapActivity position: " + map.aMap.getCameraPosition().target.latitude + ","
                    + map.aMap.getCameraPosition().target.longitude);
        }
        System.out.println("announcement: " + map.msg_title.getText());
        for (int i = 0; i < map.mMapView.getChildCount(); i++) {
            System.out.println("marker: " + ((Marker) map.mMapView.getChildAt(i).getTag()).getObject());
        }
        for (Intent opened = Run.nextStarted(); opened != null; opened = Run.nextStarted()) {
            System.out.println("opened: " + opened.getComponent().getShortClassName() + " " + opened.getStringExtra("url"));
        }
        toasts();
    }

    /** Two seconds pass, the looper's clock with them, so delayed toasts show too. */
    private static void settle() {
        long end = System.currentTimeMillis() + 2000;
        Run.until(() -> System.currentTimeMillis() > end);
    }

    private static void toasts() {
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
