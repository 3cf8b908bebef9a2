/*
 * Hosts the app's single WebView page and bridges it to native features such as image picking,
 * cropping, scanning, ads, payment results and self-update. onCreate configures the WebView and
 * then, once storage access is granted, initCreate loads the start page and checks for an update.
 * Native results come back by three paths: mHandler messages keyed on msg.arg1, onActivityResult
 * request codes, and values left in PropertiesUtil that onResume reads and clears. Each path ends
 * by calling a page function through webview.loadUrl("javascript:..."), with each string argument
 * passed through escapeJsString. The JsObject registered as "xiao" both triggers native actions
 * and holds named properties (setProp/getProp) that choose callback names and carry ad state
 * between calls.
 */
package cn.renvivan.yiwang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.renvivan.util.AlertDialog;
import cn.renvivan.util.ApplicationUtil;
import cn.renvivan.util.Constant;
import cn.renvivan.util.DownloadTask;
import cn.renvivan.util.FileUtil;
import cn.renvivan.util.HttpCallBack;
import cn.renvivan.util.HttpSyncClient;
import cn.renvivan.util.Log;
import cn.renvivan.util.NetUtil;
import cn.renvivan.util.StringUtil;
import cn.renvivan.util.ToastUtil;

import com.alipay.sdk.pay.demo.PayResult;
import com.mob.adsdk.AdSdk;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.HashMap;

public class MainActivity extends Activity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together in onCreate with request code 2; onRequestPermissionsResult looks only at
     * grantResults[0], the result for the first entry here.
     */
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
    /**
     * Set in onCreate before setWebViewSetting reads it; every javascript callback in this class
     * targets this view.
     */
    public WebView webview = null;
    /**
     * Created in setWebViewSetting; handler cases, onResume and the permission results call it, so
     * they rely on setWebViewSetting having run.
     */
    public JsObject jsObject = null;
    Context context;
    /**
     * Holds only the most recent AlertDialog from showDialog, so dimissDialog closes that one and
     * no earlier one.
     */
    AlertDialog dialog;
    Location lo = null;
    /**
     * Stays null until initCreate runs; its host decides in MyWebViewClient which links stay
     * inside the WebView.
     */
    public String indexUrl = null;
    /**
     * Local page shown when initCreate finds no network or the WebView reports
     * ERR_INTERNET_DISCONNECTED.
     */
    public String noNetUrl = "file:android_asset/nonet.html";
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. It is
     * handed to PicSelect, PicCut, JsObject, DownloadTask and lo.init, and each case is keyed by
     * msg.arg1 rather than msg.what, so senders must set arg1; unknown values are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 3:
                    // Shows a non-cancelable AlertDialog; cases 5 to 9 close it again through
                    // dimissDialog.
                    showDialog("上传中...");
                    break;
                case 5:
                    dimissDialog();
                    // 重试操作
                    ToastUtil.toast(context, "网络异常，请重试");
                    break;
                case 6:
                    dimissDialog();
                    ToastUtil.toast(context, "更新成功");
                    // After the success toast the page is sent back one step through
                    // jsObject.goBack.
                    jsObject.goBack();
                    break;
                case 7:
                    dimissDialog();
                    break;
                case 8:
                    dimissDialog();
                    // Cases 8 and 9 expect msg.obj to be a String; any other type throws
                    // ClassCastException at this cast.
                    final String userPicUrl = (String) msg.obj;
                    // Posting defers the JavaScript call to a later turn of the UI loop instead of
                    // running it inside this message dispatch.
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:setUserPic('" + escapeJsString(userPicUrl) + "')");
                        }
                    });
                    break;
                case 9:
                    dimissDialog();
                    final String userPicInfo = (String) msg.obj;
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:setUserPicInfo('" + escapeJsString(userPicInfo) + "')");
                        }
                    });
                    break;
                case 10001://showLocation
                    // toString() accepts any object here, but a null msg.obj throws
                    // NullPointerException.
                    final String locationInfo = msg.obj.toString();
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:showLocation('" + escapeJsString(locationInfo) + "')");
                        }
                    });
                    break;
                case 10002://激励视频广告播放
                    // Starts the reward-video flow; its outcome reaches the page from the ad
                    // listener's onAdClose, not from here.
                    loadRewardVideoAd();

                    break;
                case -1://2 秒后显示失败提示
                    // The failure text comes from the "info" bundle entry; closing the progress
                    // dialog and the toast both wait 2000 ms on this handler.
                    final String info = msg.getData().getString("info");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            ToastUtil.toast(context, info);
                        }
                    }, 2000);
                    break;
                case 2:
                    // Opens the horizontal progress dialog that case 1 later fills; it cannot be
                    // cancelled by touch.
                    showProgreessDialog("软件更新中...", false);
                    break;
                case 6001:
                    String fileUrl = (String) msg.obj;
                    // obj carries the download URL sent by checkUpdate; the task reports progress
                    // back through mHandler, which the download case turns into dialog progress
                    // and installation.
                    String filedir = FileUtil.getFiledir(fileUrl);
                    new DownloadTask(mHandler, fileUrl, 1, filedir).start();
                    break;
                case 1://下载文件
                    int size = msg.getData().getInt("size");
                    int fileSize = msg.getData().getInt("fileSize");
                    // The float cast keeps the division from truncating: size 512 of fileSize 2048
                    // gives 0.25 * 100 = 25. With fileSize 0 and size 0 the float result is NaN,
                    // which the int cast turns into 0.
                    int percent = (int) ((float) size / fileSize * 100);
                    setProgreessDialogProgress(percent);
                    Log.error(fileSize + "下载进度:" + size + "----" + percent);
                    String filePath = msg.getData().getString("fileUrl");
                    // Completion is detected only when size equals fileSize exactly; then the
                    // "isUpdate" property is cleared, the dialog closed and the file at fileUrl
                    // handed to ApplicationUtil.install.
                    if (fileSize == size) {
                        PropertiesUtil.setProperties("isUpdate", "");
                        dismissProgressDialog();
                        Log.error("下载完成" + size);
                        ApplicationUtil.install(context, filePath);
                    }
                    break;
                case 1001:
                    // obj is the raw payment result string parsed by PayResult; only its status
                    // reaches the page via aliyPayBack, while resultInfo is just printed.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    System.out.println(resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:aliyPayBack('" + escapeJsString(resultStatus) + "')");
                        }
                    });
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setWebViewSetting runs before the permission check so jsObject exists even while
        // initCreate waits, because a denial in onRequestPermissionsResult calls jsObject.toast.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        webview = findViewById(R.id.webview);
        context = this;
        setWebViewSetting();
        // Both read and write access must already be granted to start at once; otherwise all three
        // PERMISSIONS_STORAGE entries are requested with code 2 and initCreate runs only from
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initCreate();
        }else {
            ActivityCompat.requestPermissions(MainActivity.this,PERMISSIONS_STORAGE,2);
        }


    }

    /**
     * 设置状态栏的颜色
     *
     * @param statusColor 颜色的id
     */
    @TargetApi(19)
    public static void setStatusBarColor(Activity activity, int statusColor) {
        // statusColor is a color resource id. On API 21 and up it is resolved and set on the
        // window after clearing translucency; on 19 and 20 the bar is made translucent and
        // SystemBarTintManager paints the colour behind it; below 19 nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            //取消状态栏透明
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //添加Flag把状态栏设为可绘制模式
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(activity.getResources().getColor(statusColor));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            transparencyBar(activity);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            //激活管理器
            tintManager.setStatusBarTintEnabled(true);
            //设置状态栏颜色
            tintManager.setStatusBarTintResource(statusColor);
        }
    }

    @TargetApi(21)
    public static void transparencyBar(Activity activity) {
        // On API 21 and up the bar becomes transparent and LAYOUT_FULLSCREEN with LAYOUT_STABLE
        // lets content draw beneath it; on 19 and 20 FLAG_TRANSLUCENT_STATUS gives a similar
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置状态栏沉浸，内容顶到状态栏
     */
    public void setTranslucentStatus(Activity activity, boolean on) {
        // On API 21 and up `on` is ignored and both status and navigation bars always become
        // transparent with content laid out behind them; `on` only matters on API 19 and 20.
        Window win = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Color.TRANSPARENT);
            win.setNavigationBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // In the API 19–20 range the bit is set or cleared in the layout params, and
            // setAttributes is needed for the window to apply the changed flags.
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        }
    }


    /**
     * 开启或关闭透明状态栏
     */
    private void setTranslucentStatus(boolean on) {

        // Toggles FLAG_TRANSLUCENT_STATUS on this activity's own window with no API-level check.
        Window win = getWindow();

        WindowManager.LayoutParams winParams = win.getAttributes();

        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        if (on) {

            winParams.flags |= bits;

        } else {

            winParams.flags &= ~bits;

        }
        win.setAttributes(winParams);

    }




    /**
     * Runs from onCreate or after storage access is granted. Each later assignment to indexUrl
     * replaces the earlier one, so the page starts at the fixed remote address unless the
     * launching Intent carries a non-empty "url" extra.
     */
    public void initCreate(){
        indexUrl = FileUtil.getHtmlUrl(this, "start.html");
        indexUrl = "file:android_asset/start.html";
        picSelect = new PicSelect(this, mHandler);
        indexUrl = "https://shop.example/app/index.php?i=2&c=entry&m=weliam_merchant&p=member&ac=user&do=signin#wechat_redirect";
        if (StringUtil.isNotEmpty(getIntent().getStringExtra("url"))) {
            indexUrl = getIntent().getStringExtra("url");
        }
        // The page load starts before the network check; picCut and lo are created before the
        // early return, so they exist whether or not the device is online.
        webview.loadUrl(indexUrl);
        picCut = new PicCut(this, mHandler);
        lo = new Location();
        // When offline the no-network page replaces the start page and checkUpdate is skipped.
        if (!NetUtil.checkNet(this)) {
            ToastUtil.toast(this, "未连接网络");
            webview.loadUrl(noNetUrl);
            return;
        }
        checkUpdate();
    }

    public void location() {
        // lo is created only in initCreate, so calling this earlier throws NullPointerException.
        lo.init(this, mHandler);
    }

    @SuppressLint("JavascriptInterface")
    @TargetApi(3)
    public void setWebViewSetting() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);//如果访问的页面中有Javascript，则webview必须设置支持Javascript
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持内容重新布局
        webSettings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes each load fetch from the network rather than reuse cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //关闭webview中缓存
        // Appends a suffix that page scripts can read from navigator.userAgent to tell they run
        // inside this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + ";yiwangAndroid");
        // The cast assumes the WebView sits in a RelativeLayout; its height is fixed to the full
        // display height in pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webview.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        layoutParams.height = metrics.heightPixels;
        android.util.Log.e("sssssssssss", metrics.widthPixels + "=" + layoutParams.height);
        webview.setLayoutParams(layoutParams);
        //其他细节操作
        webSettings.setDomStorageEnabled(true);  //启用DOM存储
        webSettings.setDatabaseEnabled(true);   //启用数据库存储
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {  //旧版本需指定数据库路径
            // Below API 19 the WebView database path is set explicitly under the app's data
            // directory.
            webSettings.setDatabasePath("/data/data/" + webview.getContext().getPackageName() + "/databases/");
        }
        // 隐藏滚动条
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        MyWebChromeClient webChromeClient = new MyWebChromeClient(this);
        webview.setWebChromeClient(webChromeClient);

        MyWebViewClient viewClient = new MyWebViewClient();
        webview.setWebViewClient(viewClient);
        // Registered under the name "xiao", so page scripts reach its exposed methods as
        // window.xiao.
        jsObject = new JsObject(this, webview, mHandler);
        // Starts the "mainDefaultAjaxUrl" property as an empty string.
        jsObject.setProp("mainDefaultAjaxUrl", "");
        webview.addJavascriptInterface(jsObject, "xiao");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        //屏蔽长按
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

    }


    /**
     * picCut and picSelect are created in initCreate; onActivityResult codes 1–3 and 6 and
     * permission code 4 use them.
     */
    PicCut picCut;
    PicSelect picSelect;

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (1 == requestCode) {
            // When granted, code 1 opens CaptureActivity with "showBtn" set; its scan result
            // returns through onActivityResult code 4.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("showBtn", true);
                startActivityForResult(intent, 4);
            } else {
                jsObject.toast("已禁止使用摄像头");
            }
        } else if (2 == requestCode) {
            // For code 2, granting starts the page through initCreate; denying closes the
            // activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCreate();
            }else {
                jsObject.toast("已禁止");
                finish();
            }
        } else if (3 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                jsObject.callPhone();
            }else{
                jsObject.toast("已禁止拨打电话");
            }

        } else if (4 == requestCode ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Code 4 opens the pick dialog with the title the page stored under
                // "picSelectTitle".
                String picSelectTitle = jsObject.getProp("picSelectTitle");
                picSelect.showPickDialog(0, picSelectTitle);
            }else{
                jsObject.toast("已禁止使用摄像头");
            }
        }

    }

    // 作为JS字符串字面量传入的内容需转义
    private static String escapeJsString(String value) {
        // String.valueOf turns null into the text null instead of throwing. Backslashes are
        // doubled first so the backslashes added by later replacements are not doubled again: a'b
        // becomes a\'b. % becomes \x25 so the text cannot form a percent escape inside the
        // javascript: URL, and 50% reads back in JavaScript as 50%. Newlines and U+2028/U+2029 are
        // escaped because they would end a string literal.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\"", "\\\"").replace("%", "\\x25")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    //重新启动自己
    private void restartApplication() {
        // Starts this package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, clearing activities
        // above it if it is already in the task.
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void showDialog(String msg) {
        showDialog(msg, false);
    }

    public void showDialog(String msg, boolean isCancel) {
        // A new AlertDialog is built on every call without dismissing the previous one, and only
        // the newest stays reachable through the dialog field.
        dialog = new AlertDialog(context);
        dialog.builder().setMsg(msg).setCancelable(isCancel).show();
    }

    public void dimissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }


    //dialog
    private ProgressDialog mDialog;

    // 显示进度条
    public void showProgreessDialog(String msg, boolean isCancel) {
        // 显示dialog
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(msg);
        }
        // Message, cancelability, style and a 0-of-100 range are reset on every call, so progress
        // from an earlier download does not carry over.
        mDialog.setMessage(msg);
        mDialog.setCancelable(isCancel);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.setMax(100);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key closes the dialog; returning false leaves the event unconsumed for
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
                return false;
            }
        });
        mDialog.show();
    }

    //修改进度条进度
    public void setProgreessDialogProgress(int progress) {
        // Does nothing before the first showProgreessDialog; values are on the 0–100 scale set
        // there.
        if (mDialog != null) {
            mDialog.setProgress(progress);
        }
    }

    //修改进度条标题
    public void setProgreessDialogTitle(String msg) {
        if (mDialog != null) {
            // Dismissing and showing again makes the new title appear on the already visible
            // dialog.
            mDialog.dismiss();
            mDialog.setTitle(msg);
            mDialog.show();
        }
    }

    public void showProgreessDialog() {
        showProgreessDialog("正在请求信息，请稍后...", true);
    }

    public void showProgreessDialog(boolean isCancel) {
        showProgreessDialog("正在请求信息，请稍后...", isCancel);
    }

    // 关闭进度条
    public void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the progress dialog so it is not left attached to a destroyed activity window.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * 加载激励视频广告
     */
    public void loadRewardVideoAd() {
        // Clears "play_ad_over_id" before loading placement "rv1". Of the listener callbacks only
        // onReward and onAdClose change state; the others just log.
        jsObject.setProp("play_ad_over_id", "");
        AdSdk.getInstance().loadRewardVideoAd(this, "rv1",false, new AdSdk.RewardVideoAdListener() {
            @Override
            public void onAdLoad(String placementID) {
                //广告加载成功
                android.util.Log.d("激励视频广告", "RewardVideoAd onAdLoad");
            }

            @Override
            public void onVideoCached(String placementID) {
                //视频广告准备，可以播放
                android.util.Log.d("激励视频广告", "RewardVideoAd onVideoCached");
            }

            @Override
            public void onAdShow(String placementID) {
                //广告展示
                android.util.Log.d("激励视频广告", "RewardVideoAd onAdShow");
            }

            @Override
            public void onReward(String placementID) {
                //视频播放结束，可以给用户奖励
                android.util.Log.d("激励视频广告", "RewardVideoAd onReward");
                // Stores the rewarded placement id; onAdClose later passes whatever this property
                // holds to the page.
                jsObject.setProp("showAdSuccssId", placementID);
            }

            @Override
            public void onAdClick(String placementID) {
                //广告被点击
                android.util.Log.d("激励视频广告", "RewardVideoAd onAdClick");
            }

            @Override
            public void onVideoComplete(String placementID) {
                //视频播放完成
                android.util.Log.d("激励视频广告", "RewardVideoAd onVideoComplete");
            }

            @Override
            public void onAdClose(String placementID) {
                //广告关闭
                android.util.Log.d("激励视频广告", "RewardVideoAd onAdClose");
                // Runs on every close, rewarded or not. The callback name comes from
                // "showAdSuccssCallBack", defaulting to showAdSuccss when empty; only the id
                // argument is escaped, so the name must be a valid JavaScript function reference.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String showAdSuccssId = jsObject.getProp("showAdSuccssId");
                            String showAdCallBack = jsObject.getProp("showAdSuccssCallBack");
                            if (!StringUtil.isNotEmpty(showAdCallBack)) {
                                showAdCallBack = "showAdSuccss";
                            }
                            String callBackPrize = "javascript:" + showAdCallBack + "('" + escapeJsString(showAdSuccssId) + "')";
                            webview.loadUrl(callBackPrize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(String placementID, int code, String message) {
                //广告出错
                android.util.Log.d("激励视频广告", "RewardVideoAd onError: code=" + code + ", message=" + message);
            }
        });
    }

    /**
     * Kept across activity results: codes 1 and 2 set it, and code 3 reads the crop output only
     * when it is non-null.
     */
    Uri uri = null;
    /**
     * Counts back presses when the WebView has no history; a WebView back step resets it to 0.
     */
    int num = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentObj) {
        // Dispatch is by requestCode, and only code 3 checks resultCode. Results either feed the
        // crop step (1, 2) or end as a page callback carrying base64 or scanned text (3 to 6).
        switch (requestCode) {
            case 5:
                if (null != intentObj) {
                    uri = intentObj.getData();
                    android.util.Log.e("uri", uri + "");
                    // The content Uri is resolved to a file path now; the file is read and
                    // base64-encoded later inside the posted task, on the UI thread.
                    String realUrl = FileUtil.getRealFilePath(context, uri);
                    try {
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String name = FileUtil.encodeBase64File(realUrl);
                                    String selectPicCallBackName = jsObject.getProp("selectPicCallBackName");
                                    // When the page set no "selectPicCallBackName", codes 5 and 6
                                    // fall back to selectPicBack and code 3 to setPic.
                                    if (!StringUtil.isNotEmpty(selectPicCallBackName)) {
                                        selectPicCallBackName = "selectPicBack";
                                    }
                                    String callBackPrize = "javascript:" + selectPicCallBackName + "('" + escapeJsString(name) + "')";
                                    webview.loadUrl(callBackPrize);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                if (null != intentObj) {
                    uri = intentObj.getData();
                    // A picked image goes straight into the crop screen; the crop result returns
                    // as code 3.
                    picCut.startPhotoZoom(uri);
                }
                break;
            case 2:
                // A camera shot is read from PicCut's temp file, sent to cropping, and its Uri
                // kept for the code 3 check.
                File file = picCut.getFileTemp();
                if (file != null) {
                    picCut.startPhotoZoom(Uri.fromFile(file));
                    uri = Uri.fromFile(file);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    if (uri != null) {
                        // The cropped file lives under Constant.FILE_CUT_PATH with PicCut's
                        // temporary name, which is also recorded as its current file name.
                        final String url = Constant.FILE_CUT_PATH + picCut.getFileNameTemp();
                        picCut.setFileName(picCut.getFileNameTemp());
                        String isUpload = jsObject.getProp("isUpload");
                        boolean isUploadFlag = true;
                        if (!StringUtil.isEmpty(isUpload)) {
                            isUploadFlag = "true".equals(isUpload);
                        }
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String fileContenxt = FileUtil.encodeBase64File(url);
                                    // The page receives a data URL of the form
                                    // data:image/<type>;base64,<content>, where <type> comes from
                                    // FileUtil.urlToType for the file path.
                                    String imgDataContent = "data:image/"+FileUtil.urlToType(url)+";base64,"+fileContenxt;
                                    String selectPicCallBackName = jsObject.getProp("selectPicCallBackName");
                                    if (!StringUtil.isNotEmpty(selectPicCallBackName)) {
                                        selectPicCallBackName = "setPic";
                                    }
                                    String callBackPrize = "javascript:" + selectPicCallBackName + "('" + escapeJsString(imgDataContent) + "')";
                                    webview.loadUrl(callBackPrize);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                break;
            case 4:
                if (intentObj != null) {
                    final String result = intentObj.getStringExtra("result");
                    if (result != null) {
                        // 扫码内容作为JS字符串字面量传入，需转义
                        final String escapedResult = escapeJsString(result);
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                webview.loadUrl("javascript:showCode('" + escapedResult + "')");
                            }
                        });
                    }
                }
                break;
            case 6:
                final File fileTemp = picSelect.getFileTemp();
                if (fileTemp != null) {
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String name = FileUtil.encodeBase64File(fileTemp.getAbsolutePath());
                                String selectPicCallBackName = jsObject.getProp("selectPicCallBackName");
                                if (!StringUtil.isNotEmpty(selectPicCallBackName)) {
                                    selectPicCallBackName = "selectPicBack";
                                }
                                String callBackPrize = "javascript:" + selectPicCallBackName + "('" + escapeJsString(name) + "')";
                                webview.loadUrl(callBackPrize);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
        }
        // super runs after the switch for every request code, including unmatched ones.
        super.onActivityResult(requestCode, resultCode, intentObj);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //捕捉返回键
        // While the page has history, back steps the WebView back and restarts the exit count.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) { //监听按键，若为返回键，且如果webview的浏览器能返回
            num = 0;
            webview.goBack();
            return true;
        }
        // Non-back keys return false without calling super.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // With no history left, the first back press shows a hint and the second ends the process
        // with System.exit(1). num only resets on a WebView back step, so the two presses need not
        // be close in time.
        num++;
        if (num == 2) {
            System.exit(1);
            finish();
        } else {
            Toast.makeText(this, "再按一次退出", 1000).show();
        }
        return false;
    }

    @Override
    protected void onResume() {

        // Reads results that other components leave in PropertiesUtil under the WXRESPTYPE,
        // WXRESPERRCODE and WXRESPDATA keys.
        final String wxRespType = PropertiesUtil.getProperties().getProperty("WXRESPTYPE");
        final String wxRespErrCode = PropertiesUtil.getProperties().getProperty("WXRESPERRCODE");
        final String wxRespData = PropertiesUtil.getProperties().getProperty("WXRESPDATA");
        // Acts only when both type and error code are non-empty. A non-numeric type makes
        // Integer.valueOf throw NumberFormatException. All three keys are cleared before dispatch
        // so each result is handled once.
        if (StringUtil.isNotEmpty(wxRespType) && StringUtil.isNotEmpty(wxRespErrCode)) {
            int wxType = Integer.valueOf(wxRespType);
            dimissDialog();
            PropertiesUtil.setProperties("WXRESPTYPE","");
            PropertiesUtil.setProperties("WXRESPERRCODE","");
            PropertiesUtil.setProperties("WXRESPDATA","");
            // Type 1 passes error code and data to wxLoginBack; type 2 passes the code to
            // wxShareBack; other types only close the dialog and clear the keys.
            if (wxType == 1) {
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl("javascript:wxLoginBack('" + escapeJsString(wxRespErrCode) + "','"+escapeJsString(wxRespData)+"')");
                    }
                });
            }
            if (wxType == 2) {
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl("javascript:wxShareBack('" + escapeJsString(wxRespErrCode) + "')");
                    }
                });
            }
            if (wxType == 5) {
                // For type 5, codes "0", "-1" and "-2" each show a toast, any other code shows
                // none, and wxPayBack always receives the code.
                if("0".equals(wxRespErrCode)){
                    jsObject.toast("支付成功");
                }else if("-1".equals(wxRespErrCode)){
                    jsObject.toast("支付失败");
                }else if("-2".equals(wxRespErrCode)){
                    jsObject.toast("取消支付");
                }
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl("javascript:wxPayBack('" + escapeJsString(wxRespErrCode) + "')");
                    }
                });
            }
        }

        super.onResume();
    }


    // 检查更新
    public void checkUpdate() {
        final String version = ApplicationUtil.getSoftwareVersionName(this);
        // The update request is posted with an empty parameter map.
        HashMap<String, String> param = new HashMap<String, String>();
        HttpSyncClient.getInstance().post(this, "https://shop.example/app/index.php?i=2&c=entry&m=weliam_merchant&p=appstore&ac=appstore&do=update", param, new HttpCallBack<com.alibaba.fastjson.JSONObject>() {

            @Override
            public void onStartRequest() {

            }

            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject msg) {

                android.util.Log.e("----version-----------", msg.toJSONString());
                int status = msg.getIntValue("errno");
                // errno 1 means update data is present; the versions are compared as plain
                // strings, so any difference, including a lower server version, starts a download.
                if (1 == status) {
                    com.alibaba.fastjson.JSONObject data = msg.getJSONObject("data");
                    // 更新提示
                    String newVersion = data.getString("android_version");
                    if (!newVersion.equals(version)) {
                        // Sending to mHandler moves the download start onto the handler's thread,
                        // whichever thread delivers this callback.
                        Message mes = mHandler.obtainMessage();
                        mes.arg1 = 6001;
                        mes.obj = data.getString("android_url");
                        mHandler.sendMessage(mes);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed update check is only logged and does not affect the page.
                android.util.Log.e("...aliPay..err....", e.getMessage());
            }
        }, com.alibaba.fastjson.JSONObject.class);
    }

    /**
     * Keeps navigation to the start page's host inside the WebView, hands other URLs to the
     * system, and falls back to the no-network page on connection loss.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            android.util.Log.e("MyWebViewClient----", url);
            // When offline, the navigation is cancelled and only a toast is shown.
            if (!NetUtil.checkNet(context)) {
                ToastUtil.toast(context, "网络不好或未连接");
                return true;
            }
            // Hosts are compared with the host of indexUrl: a link to another host, or one with no
            // host such as a tel: URL whose getHost() is null, is opened through an ACTION_VIEW
            // Intent.
            if (!Uri.parse(indexUrl).getHost().equals(Uri.parse(url).getHost())) {//其他网站交给浏览器，不在带 xiao 的页面里打开
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            // Same-host URLs are loaded explicitly into this view, and true tells the WebView not
            // to navigate on its own as well.
            view.loadUrl(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Defers to the default, so no request is altered or blocked.
            return super.shouldInterceptRequest(view, request);
        }

        // 页面加载结束时调用
        public void onPageFinished(WebView view, String url) {
            // Switches automatic image loading back on if something turned it off before the page
            // finished.
            if (!webview.getSettings().getLoadsImagesAutomatically()) {
                webview.getSettings().setLoadsImagesAutomatically(true);
            }
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.error(failingUrl + ":" + errorCode + ":" + description);
            // ERROR_UNKNOWN shows a not-found toast; any other error shows its description, and
            // only the disconnected description switches to the no-network page.
            if (errorCode == ERROR_UNKNOWN) {
                ToastUtil.toast(context, "页面未找到");
            } else {
                ToastUtil.toast(context, description);
                if ("net::ERR_INTERNET_DISCONNECTED".equals(description)) {
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl(noNetUrl);
                        }
                    });
                }
            }
        }

        @TargetApi(21)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // super forwards main-frame errors to the four-argument onReceivedError above, which
            // shows the toast. This variant itself only swaps in the no-network page when the
            // description is net::ERR_INTERNET_DISCONNECTED.
            super.onReceivedError(view, request, error);
            if ("net::ERR_INTERNET_DISCONNECTED".equals(error.getDescription())) {
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl(noNetUrl);
                    }
                });
            }
            request.isForMainFrame();
        }
    }
}
