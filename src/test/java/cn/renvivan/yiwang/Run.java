/*
 * Helpers that act as the user and the device do in Robolectric tests: running the main looper,
 * polling for results, answering permission prompts, feeding GPS fixes, scanning QR codes and
 * catching System.exit. until keeps real time and the looper clock in step, so background threads
 * and delayed main-thread messages both progress while a test waits. Several helpers consume the
 * recorded started intents, so a later nextStarted() call sees only intents started after them.
 * MediaScanner is a content provider whose call() maps a path to a file Uri.
 */
package cn.renvivan.yiwang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

/** Drives the app as a user and the device do: starts screens, answers prompts, waits for work. */
final class Run {
    /**
     * Runs only tasks due now on the main looper, without moving its clock, so delayed posts still
     * wait.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock keeping pace, until value gives something other than null or false; work on other threads goes on. */
    static <T> T until(Supplier<T> value) {
        // Fifteen seconds of real time, polled every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        for (T result = value.get(); ; result = value.get()) {
            // Both null and Boolean.FALSE mean "not yet", so a supplier may return a condition or
            // the value itself.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each loop sleeps 20 ms and advances the looper's clock by the same 20 ms, so a
            // message delayed by one second runs after about 50 loops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Starts MainActivity; the user then answers its storage request. */
    static ActivityController<MainActivity> main(Intent intent, boolean allow) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() must leave a permission request pending. Otherwise
        // getNextStartedActivityForResult gives null and answer fails.
        answer(controller.get(), allow);
        return controller;
    }

    /** The user taps Allow (or Deny) on the screen's pending permission request. */
    static void answer(Activity activity, boolean allow) {
        // Robolectric records a permission request as an activity started for result. The plain
        // started list also holds it, so the second call removes it from there.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Permissions are granted only on Allow, so later permission checks agree with the
            // answer.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Sends the same extras the system dialog returns, so the activity's permission callback
        // gets one result per name. idle() then runs what the callback posts.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    static void devicePosition(double lat, double lng) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries the current time. It is stored as the last known location for code
        // reading it at start, and it is also delivered to listeners already registered.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs CaptureActivity on a preview frame holding a QR code of text (none when null); returns its result. */
    static Intent scan(String text) throws Exception {
        // Registers camera 0 so CaptureActivity can open a camera under Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = controller.get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric creates no real surface, so surfaceCreated is called by hand to let the
        // activity start its preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera.Size size = capture.camera.getParameters().getPreviewSize();
        // Width times height times 3/2 is the size of a YUV 4:2:0 preview frame. The first width
        // times height bytes are luminance, here all white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // The 300 by 300 code goes into the luminance plane at row 90, column 170. For
                    // example, module (0,0) lands at index 90 times width plus 170, so the preview
                    // must be at least 470 by 390.
                    frame[(y + 90) * size.width + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        shadowOf(capture.camera).invokePreviewCallback(frame);
        // A successful decode finishes the activity with a result; otherwise this returns null.
        return capture.isFinishing() ? shadowOf(capture).getResultIntent() : null;
    }

    static Intent nextStarted() {
        // Each call removes and returns one recorded intent from the application's started list,
        // or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the key press with System.exit turned into a SecurityException; tells whether it exited. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable press) {
        // SecurityManager is deprecated for removal, and on JDK 18 and later installing one needs
        // java.security.manager=allow.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Removing the manager in every case keeps later tests free to exit or change it.
            System.setSecurityManager(null);
        }
    }

    /** The device's media scanner, which Android asks when a file:// picture output is handed to the camera. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Answers any method with the path as a file Uri under EXTRA_STREAM; the other
            // operations return null or 0.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
