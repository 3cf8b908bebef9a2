/*
 * Robolectric tests that drive MainMapActivity against the JSON data StubServer serves. Each test
 * clears the stored properties, starts the server and fixes the device at one GPS position, then
 * starts the screen with or without a stored "bike_key". The tests check markers, panels, toasts,
 * dialogs and the "url" extras of the MainActivity pages the screen opens. The helpers below all
 * consume recorded intents or dialogs, so every opened() call pairs with the one action before it.
 * Run.until waits for the background requests.
 */
package cn.renvivan.yiwang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest {
    /**
     * Prefix of every "url" extra that opened() returns; each page name, such as "login" or
     * "stroke/detail/501", is appended to it.
     */
    static final String APPUI = "http://admin.bikeshare.example/appui/#/";
    /**
     * Data returned by StubServer.start. Tests edit it before start() to change what the server
     * answers, as with "version", and read it afterwards to see what requests changed, as with
     * "trips" and "bikes".
     */
    JSONObject data;
    ActivityController<MainMapActivity> controller;
    MainMapActivity map;

    @Before
    public void setUp() throws Exception {
        data = StubServer.start();
        // Clearing the properties keeps the bike_key and isUpdate values of one test from reaching
        // the next.
        PropertiesUtil.getProperties().clear();
        // The device position is set before any activity starts, so the screen finds a last known
        // fix at 30.2742, 120.1552.
        Run.devicePosition(30.2742, 120.1552);
    }

    /** Starts the map with the key the login page stores through xiao.setProp (none when null). */
    private void start(String key) {
        // With a null key the properties stay empty, which is the case withoutKeyOpensLogin
        // checks.
        if (key != null) {
            PropertiesUtil.setProperties("bike_key", key);
        }
        // setup() runs create, start and resume, so the screen's requests begin here.
        controller = Robolectric.buildActivity(MainMapActivity.class).setup();
        map = controller.get();
    }

    private void startWithBikes(String key) {
        start(key);
        // Waits for three marker views in the map view, one for each of bikes 1001 to 1003 that
        // the later tests look up.
        Run.until(() -> map.mMapView.getChildCount() == 3);
    }

    private ImageView marker(String bikeId) {
        for (int i = 0; i < map.mMapView.getChildCount(); i++) {
            View view = map.mMapView.getChildAt(i);
            // Each marker view carries its Marker as tag. The marker's object is parsed from its
            // string form, so a bike map or JSON text both work.
            Object bike = ((Marker) view.getTag()).getObject();
            if (JSONObject.parseObject(bike.toString()).getString("bike_id").equals(bikeId)) {
                return (ImageView) view;
            }
        }
        // Throwing here makes a missing marker fail the test with the bike id, not with a
        // NullPointerException later.
        throw new AssertionError("no marker for bike " + bikeId);
    }

    private String opened() {
        // Waits for the next started activity and consumes it, so two consecutive calls return two
        // distinct pages.
        Intent intent = Run.until(Run::nextStarted);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private Intent scanned(String bikeId) throws Exception {
        map.begin.performClick();
        // Clicking "begin" starts CaptureActivity for a result. The next line drops the same
        // intent from the plain started list, so a later opened() does not return the scanner.
        Intent capture = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        shadowOf(map).getNextStartedActivity();
        // -1 is Activity.RESULT_OK. The result intent comes from Run.scan, which decodes a real QR
        // code holding the bike id.
        shadowOf(map).receiveResult(capture, -1, Run.scan(bikeId));
        return capture;
    }

    private AlertDialog asked(String message) {
        return Run.until(() -> {
            // Only the latest dialog is inspected. A test that answers two dialogs with the same
            // message resets ShadowAlertDialog in between, so the first one is not matched again.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && message.equals(shadowOf(dialog).getMessage()) ? dialog : null;
        });
    }

    @Test
    public void withoutKeyOpensLogin() {
        start(null);
        assertEquals(APPUI + "login", opened());
    }

    @Test
    public void signedInShowsPositionAnnouncementAndNearBikes() {
        startWithBikes("key-zhang");
        // The position is stored as text, and the camera centres on it at zoom 18.
        assertEquals("30.2742", PropertiesUtil.getProperties().getProperty("lat"));
        assertEquals("120.1552", PropertiesUtil.getProperties().getProperty("lng"));
        assertEquals(30.2742, map.aMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18f, map.aMap.getCameraPosition().zoom, 0);
        Run.until(() -> map.msgRelativeLayout.getVisibility() == View.VISIBLE);
        assertEquals("新车投放：文三路一带新增 50 辆", map.msg_title.getText().toString());
        // With a key, no trip in progress and no newer version, the screen starts no other
        // activity.
        assertNull(Run.nextStarted());
    }

    @Test
    public void bikesShowAsMarkersAndATripInProgressOpensItsDetail() {
        startWithBikes("key-li");
        // key-li has trip 501 in progress, so its detail page opens without any tap.
        assertEquals(APPUI + "stroke/detail/501", opened());
        assertEquals(80, ((BitmapDrawable) marker("1001").getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.icon_car, shadowOf(marker("1002").getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappedBikeShowsItsRiderOrTheRenameButton() {
        startWithBikes("key-zhang");
        marker("1001").performClick();
        assertEquals("西湖区文三路 1 号", map.show_location_title.getText().toString());
        // The rider's name and picture arrive after a further request, so the test polls instead
        // of asserting at once.
        Run.until(() -> "李四".equals(map.show_btn_title.getText().toString()) && map.show_btn_img.getDrawable() != null);
        assertEquals(View.VISIBLE, map.showRelativeLayout.getVisibility());
        assertEquals(View.GONE, map.show_clickbtnRelativeLayout.getVisibility());

        marker("1002").performClick();
        // Bike 1002 has no rider: the rider button is hidden and the rename button opens
        // "bike/rename".
        assertEquals(View.GONE, map.show_btnRelativeLayout.getVisibility());
        map.show_clickbtnRelativeLayout.performClick();
        assertEquals(APPUI + "bike/rename", opened());

        // A tap on the map itself hides the bike panel again.
        map.mMapView.performClick();
        assertEquals(View.GONE, map.showRelativeLayout.getVisibility());
    }

    @Test
    public void scannedBikeUnlocksAndBecomesTheTrip() throws Exception {
        startWithBikes("key-zhang");
        scanned("1002");
        assertEquals(APPUI + "stroke/password/502/1002/3308", opened());
        // Pausing and resuming makes the screen ask for the current trip again. It now finds trip
        // 502 and opens its detail page.
        controller.pause().resume();
        assertEquals(APPUI + "stroke/detail/502", opened());
        // The second trip's start_lat equals the device latitude, so the unlock request carried
        // the current position.
        assertEquals("30.2742", data.getJSONArray("trips").getJSONObject(1).getString("start_lat"));
    }

    @Test
    public void oftenRepairedBikeAsksFirst() throws Exception {
        startWithBikes("key-zhang");
        scanned("1003");
        // The negative button declines the repaired bike. After idling, the third bike's member_id
        // is 0, so no rider was set.
        asked("确认是否故障车...").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Run.idle();
        assertEquals(0, data.getJSONArray("bikes").getJSONObject(2).getIntValue("member_id"));

        // Resets the dialog record so asked() waits for the new prompt, not the one just answered.
        ShadowAlertDialog.reset();
        scanned("1003");
        asked("确认是否故障车...").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(APPUI + "stroke/password/502/1003/9156", opened());
    }

    @Test
    public void scanErrorsToastTheServersWord() throws Exception {
        startWithBikes("key-zhang");
        // Bike 9999 is unknown and 1001 already has a rider. Each toast shows the text the server
        // returned.
        scanned("9999");
        Run.until(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
        scanned("1001");
        Run.until(() -> "该车正在使用中".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void buttonsOpenTheirPagesAndLocateFollowsThePosition() {
        startWithBikes("key-zhang");
        map.fankui2.performClick();
        assertEquals(APPUI + "feedback", opened());
        map.fankui.performClick();
        assertEquals(APPUI + "message", opened());
        map.msgRelativeLayout.performClick();
        assertEquals(APPUI + "message", opened());
        map.location.performClick();
        assertEquals(APPUI + "user", opened());

        // After dingwei1 is tapped, a new device fix moves both the my-location dot and the camera
        // to 120.1603.
        map.dingwei1.performClick();
        Run.devicePosition(30.2801, 120.1603);
        Run.idle();
        assertEquals(30.2801, map.aMap.getMyLocation().getLatitude(), 1e-9);
        assertEquals(120.1603, map.aMap.getCameraPosition().target.longitude, 1e-9);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, "begin" only shows a toast and opens neither the scanner nor any
        // page.
        shadowOf(cm).setActiveNetworkInfo(null);
        map.begin.performClick();
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
        assertNull(Run.nextStarted());

        controller.pause().stop().destroy();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // After destroy, no GPS listener is left registered, so the location client was stopped.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void newerStoreVersionDownloadsAndOpensTheInstaller() throws Exception {
        // Version code 2, named 1.1, makes the check at start see a newer build and download it.
        data.getJSONObject("version").put("code", 2);
        data.getJSONObject("version").put("name", "1.1");
        start("key-zhang");
        Intent install = Run.until(() -> {
            Intent next = Run.nextStarted();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
        });
        // A progress dialog stays up while the file is fetched; isUpdate is left empty once the
        // installer is opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("", PropertiesUtil.getProperties().getProperty("isUpdate"));
        File apk = new File(install.getData().getPath());
        // The ACTION_VIEW data points at the downloaded file, which must match the served apk byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(StubServer.DIR.resolve("apk/yiwang-1.1.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void noSecondCheckWhileUpdating() throws Exception {
        start(null);
        // Waits for the first check's log, so that request is finished before isUpdate is set.
        Run.until(() -> !ShadowLog.getLogsForTag("----version-----------").isEmpty());
        PropertiesUtil.setProperties("isUpdate", "true");
        ShadowLog.reset();
        map.checkUpdate();
        // The sleep gives a background check time to log if one were started; none must appear.
        Thread.sleep(500);
        Run.idle();
        assertTrue(ShadowLog.getLogsForTag("----version-----------").isEmpty());
    }

    @Test
    public void failedDownloadToastsWithoutHoldingTheScreen() {
        start(null);
        // msgHandler is private, so it is read by reflection. arg1 of -1 with an "info" text is
        // the failed-download message.
        Handler handler = ReflectionHelpers.getField(map, "msgHandler");
        Message failed = handler.obtainMessage();
        failed.arg1 = -1;
        failed.getData().putString("info", "下载失败，请检查网络后重试");
        long begin = System.currentTimeMillis();
        handler.dispatchMessage(failed);
        // The handler runs on the test thread here, so returning within a second shows it does not
        // block the main thread.
        assertTrue(System.currentTimeMillis() - begin < 1000);
        // Advancing the clock by two seconds lets posted or delayed work run before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrors() {
        start("key-nobody");
        // The server refuses "key-nobody" with "please log in". Once the server is stopped, the
        // next resume fails to connect and shows the request-error toast.
        Run.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.stop();
        controller.pause().resume();
        Run.until(() -> "请求服务器错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backAsksBeforeExit() {
        start(null);
        // Other keys neither exit nor toast. The first back press only toasts, and a second back
        // press exits.
        assertTrue(!Run.exits(() -> map.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null)));
        assertTrue(!Run.exits(() -> map.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertTrue(Run.exits(() -> map.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
    }
}
