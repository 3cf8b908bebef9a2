/*
 * Drives MainActivity under Robolectric against a local stub server. Each test checks what the
 * WebView is loaded with, which toasts appear, which Intents start and which permissions are
 * requested. setUp starts the server, keeps its JSON data so tests can edit it, and empties the
 * shared properties so values from another test do not carry over. Most tests call start() first,
 * then act through the xiao bridge, the WebViewClient or mHandler messages, and read the result
 * back with page(). Run.idle() or Run.until(...) follows each action so that posted work has run
 * before the assertions.
 */
package cn.renvivan.yiwang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page a start without a url extra must load, compared as an exact string, so the query
     * order and the fragment both matter.
     */
    static final String SIGN_IN = "https://shop.example/app/index.php?i=2&c=entry&m=weliam_merchant&p=member&ac=user&do=signin#wechat_redirect";
    /**
     * The JSON returned by StubServer.start(); tests change fields such as version.name before
     * start() so the activity sees the new values.
     */
    JSONObject data;
    /**
     * Kept so that a test can pause and resume the same activity instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The object registered under the JavaScript name xiao; tests call it as the page would, but
     * from the test thread.
     */
    JsObject xiao;

    @Before
    public void setUp() throws Exception {
        data = StubServer.start();
        // clear() empties only the in-memory Properties; the file on storage is rewritten on the
        // next setProperties call.
        PropertiesUtil.getProperties().clear();
    }

    /**
     * Starts with an empty Intent and true, then looks up the bridge from the shadow WebView.
     */
    private void start() {
        controller = Run.main(new Intent(), true);
        activity = controller.get();
        xiao = (JsObject) shadowOf(activity.webview).getJavascriptInterface("xiao");
    }

    private String page() {
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    /**
     * Delivers a message the way the app's workers do, with the code in arg1 and the payload in
     * obj, then idles so the handler has run before the caller asserts.
     */
    private void send(int arg1, Object obj) {
        Message msg = activity.mHandler.obtainMessage();
        msg.arg1 = arg1;
        msg.obj = obj;
        activity.mHandler.sendMessage(msg);
        Run.idle();
    }

    /** The answer to a permission request that the page made. */
    private void answer(int request, String permission, boolean allow) {
        // Grants only when allowed, so a later checkSelfPermission agrees with the result passed
        // in; the callback is then invoked directly, as if the system dialog had answered.
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request, new String[]{permission}, new int[]{result});
        Run.idle();
    }

    @Test
    public void startAskedForStorageThenLoadsSignInWithTheBridge() {
        start();
        // getLastRequestedPermission returns only the latest request, so code 2 must also be the
        // last one asked for during start-up.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(SIGN_IN, page());
        assertTrue(xiao != null);
        assertTrue(activity.webview.getSettings().getUserAgentString().endsWith(";yiwangAndroid"));
    }

    @Test
    public void startLoadsTheUrlACallerGave() {
        // A url extra replaces the default sign-in page.
        String url = "http://admin.bikeshare.example/appui/#/login";
        activity = Run.main(new Intent().putExtra("url", url), true).get();
        assertEquals(url, shadowOf(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void storageRefusedClosesTheScreen() {
        // Passing false in place of true is expected to show the 已禁止 toast and leave the activity
        // finishing.
        activity = Run.main(new Intent(), false).get();
        assertEquals("已禁止", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsTheOfflinePage() {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetUtil.checkNet returns false, because it needs a non-null,
        // connected NetworkInfo.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals("未连接网络", ShadowToast.getTextOfLatestToast());
        // The offline URL is compared as written, with file: followed directly by android_asset
        // and no slashes.
        assertEquals("file:android_asset/nonet.html", page());

        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        // While offline, navigation is still intercepted, but a different toast appears and the
        // offline page stays loaded.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://shop.example/next"));
        assertEquals("网络不好或未连接", ShadowToast.getTextOfLatestToast());
        assertEquals("file:android_asset/nonet.html", page());
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowser() {
        start();
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        // A link on the same host loads in the WebView. A link to another host also returns true
        // but loads nothing; an ACTION_VIEW Intent for it starts instead, so page() still shows
        // the earlier URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://shop.example/next"));
        assertEquals("https://shop.example/next", page());
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://elsewhere.example/"));
        assertEquals("https://shop.example/next", page());
        Intent browser = Run.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/", browser.getDataString());
    }

    @Test
    public void pageErrors() {
        start();
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        // Error code -1 only shows a toast, while -2 switches to activity.noNetUrl, which is
        // checked only after Run.idle().
        client.onReceivedError(activity.webview, -1, "net::ERR_FAILED", SIGN_IN);
        assertEquals("页面未找到", ShadowToast.getTextOfLatestToast());
        client.onReceivedError(activity.webview, -2, "net::ERR_INTERNET_DISCONNECTED", SIGN_IN);
        Run.idle();
        assertEquals(activity.noNetUrl, page());
    }

    @Test
    public void newerShopVersionDownloadsAndOpensTheInstaller() throws Exception {
        // Raising the server's version name to 1.1 is expected to start a download. Run.until
        // polls nextStarted until the installer Intent appears, and a ProgressDialog must be the
        // latest dialog by then.
        data.getJSONObject("version").put("name", "1.1");
        start();
        Intent install = Run.until(Run::nextStarted);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The apk must land in FileUtil.getFiledir under the URL's last path segment and match the
        // served bytes exactly.
        assertEquals(new File(cn.renvivan.util.FileUtil.getFiledir(null), "yiwang-1.1.apk"), apk);
        assertArrayEquals(Files.readAllBytes(StubServer.DIR.resolve("apk/yiwang-1.1.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameShopVersionDownloadsNothing() {
        start();
        // Nothing is started when the versions match, so the test waits for a log entry under the
        // ----version----------- tag before checking that no Intent started and no download
        // directory was created.
        Run.until(() -> !ShadowLog.getLogsForTag("----version-----------").isEmpty());
        Run.idle();
        assertNull(Run.nextStarted());
        assertFalse(new File(cn.renvivan.util.FileUtil.getFiledir(null)).exists());
    }

    @Test
    public void apkTheServerLacksEndsInAToast() {
        data.getJSONObject("version").put("name", "1.1");
        // The expected toast is the info text DownloadTask puts in its failure message, so an apk
        // the server lacks must reach that failure path, and no installer may start.
        data.getJSONObject("version").put("apk", "missing.apk");
        start();
        Run.until(() -> "下载失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Run.nextStarted());
    }

    @Test
    public void backGoesThroughHistoryThenAsksBeforeExit() {
        start();
        // With history, the back key calls goBack once and is consumed. Without history, the first
        // press only shows 再按一次退出 and the second press exits, as Run.exits reports.
        shadowOf(activity.webview).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
        shadowOf(activity.webview).setCanGoBack(false);
        assertFalse(Run.exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertTrue(Run.exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
    }

    @Test
    public void bridgeKeepsPropsAndToasts() throws Exception {
        start();
        // setProp writes through to yiwang/yiwang.properties at once, which the file contents
        // confirm; the map screen built afterwards must have its aMap set.
        xiao.setProp("bike_key", "key-zhang");
        assertEquals("key-zhang", xiao.getProp("bike_key"));
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "yiwang/yiwang.properties");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("bike_key=key-zhang"));
        assertTrue(Robolectric.buildActivity(MainMapActivity.class).setup().get().aMap != null);
        // toast and goBack are posted to the handler, so each needs Run.idle() before its effect
        // is visible.
        xiao.toast("你好");
        Run.idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.webview).setCanGoBack(true);
        xiao.goBack();
        Run.idle();
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
    }

    @Test
    public void callPhoneAsksThenDials() {
        start();
        xiao.setProp("phone", "4008001234");
        // The first call lacks permission, so it only requests code 3. A refusal then shows
        // 已禁止拨打电话, and after a grant the call ends in an ACTION_CALL to the number stored under
        // phone.
        xiao.callPhone();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        Run.answer(activity, false);
        assertEquals("已禁止拨打电话", ShadowToast.getTextOfLatestToast());
        xiao.callPhone();
        Run.answer(activity, true);
        Intent call = Run.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
    }

    @Test
    public void pickedPicturesReachThePageAsBase64() throws Exception {
        Robolectric.setupContentProvider(Run.MediaScanner.class, "media");
        start();
        xiao.setProp("picSelectTitle", "上传头像");
        // Granting request 4 for the camera opens the choice dialog, whose message comes from the
        // picSelectTitle property set just before.
        answer(4, Manifest.permission.CAMERA, true);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上传头像", shadowOf(choice).getMessage());

        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        byte[] photo = {1, 2, 3, 4};
        // The test acts as the camera app: it writes the bytes to the EXTRA_OUTPUT file that
        // PicSelect chose, then returns RESULT_OK (-1) with no data.
        Files.write(new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).toPath(), photo);
        shadowOf(activity).receiveResult(camera, -1, null);
        Run.idle();
        // With no selectPicCallBackName set, the function is selectPicBack and the argument is the
        // file's Base64 without line breaks; {1, 2, 3, 4} encodes to AQIDBA==.
        assertEquals("javascript:selectPicBack('" + Base64.encodeToString(photo, Base64.NO_WRAP) + "')", page());

        // Setting selectPicCallBackName changes the function name. The gallery result gives a file
        // Uri whose bytes {9, 8} arrive as CQg=.
        xiao.setProp("selectPicCallBackName", "onPicked");
        // Called directly, so no camera permission answer comes first.
        activity.picSelect.showPickDialog(0, "上传头像");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Run.idle();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picture = new File(activity.getCacheDir(), "p.png");
        Files.write(picture.toPath(), new byte[]{9, 8});
        shadowOf(activity).receiveResult(gallery, -1, new Intent().setData(Uri.fromFile(picture)));
        Run.idle();
        assertEquals("javascript:onPicked('CQg=')", page());
    }

    @Test
    public void cameraRefusedForPictures() {
        start();
        // Refusing code 4 gives the same camera toast as refusing code 1 in the scan test.
        answer(4, Manifest.permission.CAMERA, false);
        assertEquals("已禁止使用摄像头", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void croppedPictureReachesThePageAsDataUrl() throws Exception {
        start();
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1});
        // Result 1 with a picture Uri starts the crop activity on that same Uri. The test then
        // acts as the cropper, writing {7, 7, 7} to the EXTRA_OUTPUT file. The picture reaches
        // setPic as a JPEG data URL, BwcH being the Base64 of those three bytes.
        shadowOf(activity).callOnActivityResult(1, -1, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        Files.write(new File(crop.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).toPath(), new byte[]{7, 7, 7});
        shadowOf(activity).receiveResult(crop, -1, null);
        Run.idle();
        assertEquals("javascript:setPic('data:image/jpeg;base64,BwcH')", page());

        // Result 2 carries no data, so the picture comes from PicCut's fixed camera_temp.jpg,
        // which must exist; that file's Uri is what gets cropped.
        File taken = new File(cn.renvivan.util.Constant.FILE_CUT_PATH, "camera_temp.jpg");
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), new byte[]{2});
        shadowOf(activity).callOnActivityResult(2, -1, null);
        assertEquals(Uri.fromFile(taken), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void scannedCodeReachesThePageEscaped() throws Exception {
        start();
        // Request 1 is the scan permission: a refusal shows a toast, and a grant starts
        // CaptureActivity for a result.
        answer(1, Manifest.permission.CAMERA, false);
        assertEquals("已禁止使用摄像头", ShadowToast.getTextOfLatestToast());
        answer(1, Manifest.permission.CAMERA, true);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        shadowOf(activity).receiveResult(capture, -1, Run.scan("it's\nbike%207"));
        Run.idle();
        // The scanned text is escaped for a single-quoted JavaScript string: ' becomes \', a
        // newline becomes \n, and % becomes \x25, so bike%207 reads bike\x25207.
        assertEquals("javascript:showCode('it\\'s\\nbike\\x25207')", page());
    }

    @Test
    public void weChatRepliesReachThePageOnResume() {
        start();
        // Each row holds the type, the error code, the data, the expected page URL and the
        // expected toast. Type 1 calls wxLoginBack with code and data, and type 2 calls
        // wxShareBack. Type 5 calls wxPayBack, with a toast chosen by code 0, -1 or -2.
        String[][] cases = {
                {"1", "0", "code\"1", "javascript:wxLoginBack('0','code\\\"1')", null},
                {"2", "-2", "", "javascript:wxShareBack('-2')", null},
                {"5", "0", "", "javascript:wxPayBack('0')", "支付成功"},
                {"5", "-1", "", "javascript:wxPayBack('-1')", "支付失败"},
                {"5", "-2", "", "javascript:wxPayBack('-2')", "取消支付"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            // The reply is handed over through the properties, and pause then resume makes the
            // activity read it.
            PropertiesUtil.setProperties("WXRESPTYPE", c[0]);
            PropertiesUtil.setProperties("WXRESPERRCODE", c[1]);
            PropertiesUtil.setProperties("WXRESPDATA", c[2]);
            controller.pause().resume();
            Run.idle();
            assertEquals(c[3], page());
            // A null c[4] means no toast at all for that row, since ShadowToast.reset() ran at the
            // start of the row.
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // Afterwards WXRESPTYPE must hold an empty string rather than be removed.
            assertEquals("", PropertiesUtil.getProperties().getProperty("WXRESPTYPE"));
        }
    }

    @Test
    public void locationReachesThePage() {
        start();
        // Run.devicePosition sets the position that activity.location() reports. The JSON from
        // Location.send reaches showLocation with every quote escaped as \", which the expected
        // text spells out.
        Run.devicePosition(30.2741, 120.1551);
        activity.location();
        Run.idle();
        assertTrue(page().startsWith("javascript:showLocation('{"));
        assertTrue(page().contains("\\\"lat\\\":30.2741") && page().contains("\\\"lon\\\":120.1551"));
    }

    @Test
    public void rewardedVideoCallsBackWithThePlacement() {
        start();
        // Message code 10002 stores the placement id rv1 under showAdSuccssId and calls
        // showAdSuccss. Once showAdSuccssCallBack is set, loadRewardVideoAd calls that function
        // instead, with the same id.
        send(10002, null);
        assertEquals("rv1", xiao.getProp("showAdSuccssId"));
        assertEquals("javascript:showAdSuccss('rv1')", page());
        xiao.setProp("showAdSuccssCallBack", "adDone");
        activity.loadRewardVideoAd();
        Run.idle();
        assertEquals("javascript:adDone('rv1')", page());
    }

    @Test
    public void aliPayResultStatusReachesThePage() {
        start();
        // Code 1001 carries the raw payment string, and only resultStatus reaches aliyPayBack.
        send(1001, "resultStatus={6001};result={};memo={用户取消}");
        assertEquals("javascript:aliyPayBack('6001')", page());
        // The result value holds a ;, which PayResult keeps because it splits only on }; and so
        // still finds resultStatus 9000.
        send(1001, "resultStatus={9000};result={\"out_trade_no\":\"a;b\"};memo={}");
        assertEquals("javascript:aliyPayBack('9000')", page());
    }

    @Test
    public void pageStatusMessages() {
        start();
        // Message codes: 3 shows the 上传中... dialog and 7 hides it, 5 shows a network-error toast,
        // and 6 shows a success toast and goes back once.
        send(3, null);
        Dialog uploading = ShadowDialog.getLatestDialog();
        assertEquals("上传中...", shadowOf((AlertDialog) uploading).getMessage());
        send(7, null);
        assertFalse(uploading.isShowing());
        send(5, null);
        assertEquals("网络异常，请重试", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.webview).setCanGoBack(true);
        send(6, null);
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
        // Code 8 passes obj to setUserPic, and code 9 passes it to setUserPicInfo with the quote
        // escaped as \'.
        send(8, "http://shop.example/u/1.png");
        assertEquals("javascript:setUserPic('http://shop.example/u/1.png')", page());
        send(9, "名字'1");
        assertEquals("javascript:setUserPicInfo('名字\\'1')", page());
    }

    @Test
    public void statusBar() {
        start();
        // setStatusBarColor takes a color resource id, not a color, so the expected value is
        // resolved through getColor.
        MainActivity.setStatusBarColor(activity, android.R.color.holo_red_dark);
        assertEquals(activity.getColor(android.R.color.holo_red_dark), activity.getWindow().getStatusBarColor());
        MainActivity.transparencyBar(activity);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        // The translucent flag is added first so that setTranslucentStatus(…, true) can be seen
        // clearing it; the navigation bar must also become transparent.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.setTranslucentStatus(activity, true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
    }
}
