/*
 * Runs the main screen of a bike-sharing client: a map showing the user's position and nearby
 * bikes, with buttons that open web pages in MainActivity and a QR scan that leads to unlocking a
 * bike. Network callbacks and location results do not touch the views directly; they post a
 * Message whose arg1 picks a branch in msgHandler, which updates views, adds markers or starts
 * activities. Shared state lives in PropertiesUtil: "bike_key" gates every bike request,
 * "lng"/"lat" hold the last handler-reported position used when unlocking, and "isUpdate" stops
 * checkUpdate from re-requesting while a download is running. init runs on every onResume, so
 * returning from login, the scanner or a web page repeats the update check, login check, map
 * setup, article fetch and location restart.
 */
package cn.renvivan.yiwang;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvivan.util.AlertDialog;
import cn.renvivan.util.ApplicationUtil;
import cn.renvivan.util.BitmapUtil;
import cn.renvivan.util.DownloadTask;
import cn.renvivan.util.FileUtil;
import cn.renvivan.util.HttpCallBack;
import cn.renvivan.util.HttpSyncClient;
import cn.renvivan.util.Log;
import cn.renvivan.util.NetUtil;
import cn.renvivan.util.StringUtil;
import cn.renvivan.util.ToastUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.HashMap;

/**
 * Serves as its own location listener (onLocationChanged) and as the map's location source
 * (activate/deactivate), so both callbacks land here.
 */
public class MainMapActivity extends Activity implements AMapLocationListener, LocationSource {
    MapView mMapView = null;
    AMap aMap = null;
    AMapLocationClient mlocationClient;
    /**
     * Set to this in onCreate; used as the Context for intents, toasts, dialogs and HTTP calls, so
     * none of those may run before onCreate.
     */
    MainMapActivity context = null;
    ImageView begin;//顶部扫码按钮
    TextView fankui;//消息
    TextView location;//设置
    ImageView fankui2;//反馈
    ImageView dingwei1;//定位
    TextView msg_title;//消息标题
    RelativeLayout msgRelativeLayout = null;
    TextView searchTop;//顶部搜索
    // 自定义系统定位蓝点
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Bottom panel shown when a bike marker is tapped; onMapClick hides it again.
     */
    RelativeLayout showRelativeLayout = null;//选中车显示
    RelativeLayout show_btnRelativeLayout = null;//显示骑车人信息
    ImageView show_btn_img;//显示用户头像
    TextView show_btn_title;//显示名称
    RelativeLayout show_clickbtnRelativeLayout = null;//显示点击按钮
    TextView show_click_btn_title = null;//显示点击按钮标题
    TextView show_location_title;//显示当前车的地址
    TextView show_money_per;//显示价格
    TextView show_jl_per;//显示公里
    TextView show_time_per;//显示时间
    /**
     * Holds only the most recently shown request dialog, so dimissDialog closes that one and any
     * earlier one still open stays up.
     */
    AlertDialog dialog;
    /**
     * Single ProgressDialog reused for the update download; created lazily by showProgreessDialog.
     */
    private ProgressDialog mDialog;
    /**
     * Created in a field initializer, so it binds to the thread that constructs the activity, the
     * main thread; every branch below may therefore touch views. arg1 selects the branch and obj
     * or getData carries the payload.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            switch (msg.arg1) {
                // The toast waits 2000 ms and then also closes the progress dialog, so a failure
                // during a download leaves the bar visible for two more seconds.
                case -1://请求失败提示，2 秒后显示
                    final String info = msg.getData().getString("info");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            ToastUtil.toast(context, info);
                        }
                    }, 2000);
                    break;
                case 2001://公告消息
                    // obj is the first element of the article array sent by getArticle; its title
                    // fills the message bar, whose non-empty text onMapClick later uses to decide
                    // whether to show the bar again.
                    jsonObject = (JSONObject) msg.obj;
                    String article_title = jsonObject.getString("article_title");
                    msgRelativeLayout.setVisibility(View.VISIBLE);
                    msg_title.setText(article_title);
                    break;
                case 10001://定位结果
                    // obj is turned into text and parsed again, so any object whose toString
                    // yields JSON with "lat" and "lon" works here.
                    JSONObject position = JSONObject.parseObject(msg.obj.toString());
                    double longitude = position.getDoubleValue("lon");
                    double latitude = position.getDoubleValue("lat");
                    LatLng latlng = new LatLng(latitude, longitude);
                    // These two properties are what the scan flow later sends to scanSecond, so
                    // the unlock request uses the last position reported through this branch, not
                    // the latest onLocationChanged fix.
                    PropertiesUtil.setProperties("lng", longitude + "");
                    PropertiesUtil.setProperties("lat", latitude + "");
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng)); // 移动地图
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
                    // Parameter order is lat then lng; loadData turns both into request fields.
                    loadData(position.getDoubleValue("lat") + "", position.getDoubleValue("lon") + "");
                    break;
                case 3001://车辆列表
                    JSONArray array = (JSONArray) msg.obj;
                    // Adds one marker per bike; earlier markers are not cleared here, so each new
                    // 10001 position adds its bikes on top of any already on the map.
                    for (Object o : array) {
                        JSONObject bike = (JSONObject) o;
                        double bike_lng = bike.getDouble("bike_lng");
                        double bike_lat = bike.getDouble("bike_lat");
                        String member_avatar = bike.getString("member_avatar");
                        addMarkersToMap(bike_lat, bike_lng, bike.toJSONString(), member_avatar);
                    }
                    break;
                case 3002://进行中的行程
                    // Sent by loadData when "bike_travel" is present, meaning a trip is already
                    // under way; tr_id is appended to the trip detail page path.
                    jsonObject = (JSONObject) msg.obj;
                    String bike_key = jsonObject.getString("tr_id");
                    Intent detailIntent = new Intent(context, MainActivity.class);
                    detailIntent.putExtra("url", "http://admin.bikeshare.example/appui/#/stroke/detail/" + bike_key);
                    startActivity(detailIntent);
                    break;
                case 5002://开锁密码
                    // Reply from scanSecond; trip id, bike id and lock code go into the path of
                    // the password page in that order, e.g. tr_id 7, bike_id 12, bike_pass 3456
                    // gives ".../password/7/12/3456".
                    jsonObject = (JSONObject) msg.obj;
                    String bike_pass = jsonObject.getString("bike_pass");
                    String bikeId = jsonObject.getString("bike_id");
                    String tr_id = jsonObject.getString("tr_id");
                    Intent passwordIntent = new Intent(context, MainActivity.class);
                    passwordIntent.putExtra("url", "http://admin.bikeshare.example/appui/#/stroke/password/" + tr_id + "/" + bikeId + "/" + bike_pass);
                    startActivity(passwordIntent);
                    break;
                case 4001://骑车人信息
                    jsonObject = (JSONObject) msg.obj;
                    // Captured by the anonymous Runnable below, which is allowed because the local
                    // is never reassigned (effectively final).
                    String member_avatar = jsonObject.getString("member_avatar");
                    String name_content = jsonObject.getString("name_content");
                    // The avatar download runs on a plain thread because it is a network call; the
                    // bitmap is set through show_btn_img.post so the view is touched only on the
                    // UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 从网络上获取图片
                            final Bitmap bm = BitmapUtil.returnBitMap(member_avatar);
                            show_btn_img.post(new Runnable() {
                                @Override
                                public void run() {
                                    show_btn_img.setImageBitmap(bm);
                                }
                            });
                        }
                    }).start();
                    show_btn_title.setText(name_content);
                    showRelativeLayout.setVisibility(View.VISIBLE);
                    // A click listener makes the panel clickable, so taps on it are consumed
                    // instead of reaching the map underneath and closing it via onMapClick.
                    showRelativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            return;
                        }
                    });
                    // Rider mode: shows the avatar and name row and hides the rename button row
                    // used by showCarInfoWithBtn.
                    show_btnRelativeLayout.setVisibility(View.VISIBLE);
                    show_clickbtnRelativeLayout.setVisibility(View.GONE);
                    break;
                case 6001://有新版本，开始下载
                    // Posted by checkUpdate when the server reports a version other than "0"; the
                    // description is read but not shown.
                    jsonObject = (JSONObject) msg.obj;
                    String url = jsonObject.getString("url");
                    jsonObject.getString("description");
                    String filedir = FileUtil.getFiledir(url);
                    // DownloadTask gets msgHandler, so its progress reports arrive back in this
                    // switch; the handler's case 1 reads "size", "fileSize" and "fileUrl" from the
                    // message bundle.
                    new DownloadTask(msgHandler, url, 1, filedir).start();
                    break;
                case 1://下载进度
                    int progress = msg.getData().getInt("size");
                    int total = msg.getData().getInt("fileSize");
                    // Computed in float to avoid integer division: 512 of 2048 bytes gives 512 /
                    // 2048 * 100 = 25, which fits the 0–100 range set in showProgreessDialog.
                    int percent = (int) ((float) progress / total * 100);
                    setProgreessDialogProgress(percent);
                    Log.error(total + "下载进度:" + progress + "----" + percent);
                    String filePath = msg.getData().getString("fileUrl");
                    // Completion is exact equality of the reported sizes; when it holds, the flag
                    // is cleared so checkUpdate can run again, the bar closes and the file at
                    // fileUrl is handed to the installer.
                    if (total == progress) {
                        PropertiesUtil.setProperties("isUpdate", "");
                        dismissProgressDialog();
                        Log.error("下载完成" + progress);
                        ApplicationUtil.install(context, filePath);
                    }
                    break;
                case 5001://扫码车辆信息
                    jsonObject = (JSONObject) msg.obj;
                    // Reply from scanFisrt. More than 5 repair reports asks the user to confirm
                    // before unlocking: 6 shows the dialog, 5 goes straight to scanSecond.
                    int repairs_count = jsonObject.getInteger("repairs_count");
                    final String bike_id = jsonObject.getString("bike_id");
                    if (repairs_count > 5) {
                        final AlertDialog alertDialog = new AlertDialog(context);
                        alertDialog.builder().setMsg("确认是否故障车...").setPositiveButton("继续用", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                // Reads the position stored by the 10001 branch; if none was
                                // stored yet, both values are null when passed to scanSecond.
                                String curLng = PropertiesUtil.getProperties().getProperty("lng");
                                String curLat = PropertiesUtil.getProperties().getProperty("lat");
                                scanSecond(bike_id, curLng, curLat);
                            }
                        }).setNegativeButton("不可用", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        }).show();
                    } else {
                        String curLng = PropertiesUtil.getProperties().getProperty("lng");
                        String curLat = PropertiesUtil.getProperties().getProperty("lat");
                        scanSecond(bike_id, curLng, curLat);
                    }
                    break;
                case 2://开始更新
                    // Not cancelable, so Back alone cannot close it except through the key
                    // listener set in showProgreessDialog. Setting "isUpdate" to "true" makes
                    // checkUpdate return early on later resumes until the download finishes or the
                    // activity is destroyed.
                    showProgreessDialog("软件更新中...", false);
                    PropertiesUtil.setProperties("isUpdate", "true");
                    break;
            }
        }
    };
    Uri uri = null;
    /**
     * Shared by every top-bar button and the message bar; each click first checks the network and
     * stops with a toast when offline, including the locate button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (!NetUtil.checkNet(context)) {
                ToastUtil.toast(context, "无网络连接");
                return;
            }
            Intent intent;
            switch (view.getId()) {
                case R.id.begin://顶部扫码按钮
                    //ZXING扫描
                    intent = new Intent(context, CaptureActivity.class);
                    // Request code 4 is what onActivityResult matches to read the scanned value.
                    startActivityForResult(intent, 4);
                    break;
                case R.id.fankui2://反馈
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("url", "http://admin.bikeshare.example/appui/#/feedback");
                    startActivity(intent);
                    break;
                case R.id.fankui://消息菜单
                // The message menu and the announcement bar fall through to the same message page.
                case R.id.msgRelativeLayout://点击新闻消息模块
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("url", "http://admin.bikeshare.example/appui/#/message");
                    startActivity(intent);
                    break;
                case R.id.location:
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("url", "http://admin.bikeshare.example/appui/#/user");
                    startActivity(intent);
                    break;
                case R.id.dingwei1:
                    // Restarts location from scratch; see location().
                    location();
                    break;
            }
        }
    };
    /**
     * Counts Back presses for the whole life of the activity and is never reset, so any second
     * press exits, however long after the first.
     */
    int num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map);
        mMapView = findViewById(R.id.map);
        // The map view must receive each lifecycle call from the activity; this one is paired with
        // onResume, onPause, onSaveInstanceState and onDestroy below.
        mMapView.onCreate(savedInstanceState);
        context = this;
        // Clears a leftover "true" from a previous run so the first checkUpdate is not skipped.
        PropertiesUtil.setProperties("isUpdate", "");
        begin = findViewById(R.id.begin);//顶部扫码按钮
        begin.setOnClickListener(onClickListener);//顶部扫码按钮
        fankui = findViewById(R.id.fankui);//消息
        fankui.setOnClickListener(onClickListener);//消息
        location = findViewById(R.id.location);//设置
        location.setOnClickListener(onClickListener);//设置
        fankui2 = findViewById(R.id.fankui2);//反馈
        fankui2.setOnClickListener(onClickListener);//反馈
        dingwei1 = findViewById(R.id.dingwei1);//定位
        dingwei1.setOnClickListener(onClickListener);//定位
        msg_title = findViewById(R.id.msg_title);//消息标题
        msgRelativeLayout = findViewById(R.id.msgRelativeLayout);//点击新闻消息模块
        msgRelativeLayout.setOnClickListener(onClickListener);//点击新闻消息模块
        showRelativeLayout = findViewById(R.id.showRelativeLayout);//选中车显示
        show_btnRelativeLayout = findViewById(R.id.show_btnRelativeLayout);//显示骑车人信息
        show_btn_img = findViewById(R.id.show_btn_img);//显示用户头像
        show_btn_title = findViewById(R.id.show_btn_title);//显示名称
        show_clickbtnRelativeLayout = findViewById(R.id.show_clickbtnRelativeLayout);//显示点击按钮
        show_click_btn_title = findViewById(R.id.show_click_btn_title);//显示点击按钮标题
        show_location_title = findViewById(R.id.show_location_title);//显示当前车的地址
        show_money_per = findViewById(R.id.show_money_per);//显示价格
        show_jl_per = findViewById(R.id.show_jl_per);//显示公里
        show_time_per = findViewById(R.id.show_time_per);//显示时间
    }

    /**
     * 初始化
     */
    private void init() {
        //检测是否更新最新版本
        checkUpdate();
        //检测是否登录
        if (!checkIsLogin()) {
            // Stops before any map setup; because init runs again in onResume, the map is set up
            // once the user comes back from the login page with a key stored.
            return;
        }
        if (aMap == null) {
            // Fetched once and reused; all later map calls depend on this being non-null, so code
            // paths that run before init gets past login would find aMap null.
            aMap = mMapView.getMap();
        }
        Location loction = new Location();
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        //定位蓝点样式
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        aMap.setMyLocationStyle(myLocationStyle);

        // Registers this activity as the location source; with setMyLocationEnabled(true) the map
        // then calls activate, which stores mListener.
        aMap.setLocationSource(this);// 设置定位监听
        UiSettings settings = aMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomPosition(1);//缩放按钮位置
        aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
        // A fresh Location helper is created and given msgHandler on every resume; the handler's
        // 10001 branch expects its position messages with "lat" and "lon".
        loction.init(this, msgHandler);
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map closes the bike panel and brings back the announcement bar,
                // but only if an article title was loaded.
                if (showRelativeLayout != null) {
                    showRelativeLayout.setVisibility(View.GONE);
                    if (msg_title.getText().length() > 0) {
                        msgRelativeLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        getArticle();
        //打开定位状态
        location();

    }

    /**
     * Skips the request while a download is in progress ("isUpdate" is "true"); otherwise posts
     * the installed version code as "v" and routes any newer version to the handler's 6001 branch,
     * which starts the download.
     */
    public void checkUpdate() {
        if ("true".equals(PropertiesUtil.getProperties().getProperty("isUpdate"))) {
            return;
        }
        int version = ApplicationUtil.getSoftwareVersion(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("v", version + "");
        HttpSyncClient.getInstance().post(this, "https://store.bikeshare.example/app/index.php?i=2&c=entry&m=weliam_merchant&p=appstore&ac=appstore&do=update", params, new HttpCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                android.util.Log.e("----version-----------", jsonObject.toJSONString());
                if ("200".equals(jsonObject.getString("code"))) {
                    JSONObject datas = jsonObject.getJSONObject("datas");
                    // A version of "0" means nothing to install; a missing "version" key would
                    // throw here on equals.
                    if (!datas.getString("version").equals("0")) {
                        Message msg = msgHandler.obtainMessage();
                        msg.arg1 = 6001;
                        msg.obj = datas;
                        msgHandler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                android.util.Log.e("...aliPay..err....", e.getMessage());
            }

            @Override
            public void onStartRequest() {
            }
        }, JSONObject.class);
    }

    /**
     * 显示车
     *
     * @param result
     */
    private void showCarInfo(String result) {
        // The string is the bike JSON stored on the marker by addMarkersToMap. A member_id that is
        // non-empty and not "0" means someone holds the bike, so the rider is fetched; otherwise
        // the rename button panel is shown. Either way the announcement bar is hidden so it does
        // not overlap the panel.
        JSONObject jsonObject = JSONObject.parseObject(result);
        String member_id = jsonObject.getString("member_id");
        String bike_id = jsonObject.getString("bike_id");
        String bike_address = jsonObject.getString("bike_address");
        show_location_title.setText(bike_address);
        if (StringUtil.isNotEmpty(member_id) && !"0".equals(member_id))
            showName(bike_id);
        else {
            showCarInfoWithBtn();
        }
        msgRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * 显示无点击扫码
     */
    private void showCarInfoWithBtn() {
        // Same click-consuming listener as in the 4001 branch, so taps on the panel do not reach
        // the map.
        showRelativeLayout.setVisibility(View.VISIBLE);
        showRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        show_btnRelativeLayout.setVisibility(View.GONE);
        show_clickbtnRelativeLayout.setVisibility(View.VISIBLE);
        show_clickbtnRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("url", "http://admin.bikeshare.example/appui/#/bike/rename");
                startActivity(intent);
            }
        });
    }

    /**
     * 定位
     */
    public void location() {
        // Always destroys any existing client and nulls the field first, so a new
        // AMapLocationClient is built on each call with high-accuracy mode and a 20000 ms
        // interval, and this activity receives its fixes.
        stopLoaction();
        if (mlocationClient == null) {
            //初始化定位
            mlocationClient = new AMapLocationClient(this);
            //初始化定位参数
            AMapLocationClientOption option = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置定位模式为高精度模式
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setInterval(20000);
            //设置定位参数
            mlocationClient.setLocationOption(option);
            //启动定位
            mlocationClient.startLocation();
        } else {
            mlocationClient.startLocation();
        }
    }

    public void stopLoaction() {
        // Stops and destroys the client before dropping the reference; also called from onDestroy
        // so location updates end with the activity.
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 往地图上添加marker
     */
    private void addMarkersToMap(double lat, double lng, final String result, final String memberAvatar) {
        // The default car icon is set first so the marker still has an icon if the avatar download
        // fails.
        final MarkerOptions markerOption = new MarkerOptions();
        markerOption.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.icon_car))
                .position(new LatLng(lat, lng))
                .draggable(false);
        // With an avatar, the image is fetched at 80 by 80 on a background thread and the marker
        // is added on the UI thread afterward, so avatar markers can appear after plain ones from
        // the same list.
        if (StringUtil.isNotEmpty(memberAvatar)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 从网络上获取图片
                    try {
                        Bitmap bm = HttpSyncClient.getInstance().requestImage(context, memberAvatar, 80, 80);
                        markerOption.icon(BitmapDescriptorFactory.fromBitmap(bm));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 在主线程添加 marker
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Marker marker = aMap.addMarker(markerOption);
                            // The bike JSON travels with the marker so onMarkerClick can rebuild
                            // the panel without another request.
                            marker.setObject(result);
                        }
                    });
                }
            }).start();
        } else {
            Marker marker = aMap.addMarker(markerOption);
            marker.setObject(result);
        }
        // These listeners are map-wide; each call replaces the previous one with an identical
        // instance, so the last set is the one in effect.
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                marker.setTitle("infowindow clicked");
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            // marker 对象被点击时回调的接口 返回 true 则表示接口已响应事件，否则返回false
            @Override
            public boolean onMarkerClick(Marker marker) {

                android.util.Log.e("ssd", marker.getPosition().longitude + ":" + marker.getPosition().latitude);
                // Markers without an attached object, such as any added elsewhere, are ignored;
                // returning false leaves the map's default marker click handling in place.
                if (null != marker.getObject()) {
                    showCarInfo(marker.getObject().toString());
                }

                return false;
            }

        });
    }

    /**
     * 跳转登录
     */
    private boolean checkIsLogin() {
        // The presence of "bike_key" is the only login test; an empty key opens the login page and
        // returns false.
        if (StringUtil.isEmpty(PropertiesUtil.getProperties().getProperty("bike_key"))) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("url", "http://admin.bikeshare.example/appui/#/login");
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * 加载车辆数据
     *
     * @param lat 纬度
     * @param lng 经度
     */
    private void loadData(String lat, String lng) {
        HashMap<String, String> params = new HashMap<>();
        // Without a key no request is sent, so no bikes are shown until login.
        if (StringUtil.isEmpty(PropertiesUtil.getProperties().getProperty("bike_key"))) {
            return;
        }
        params.put("key", PropertiesUtil.getProperties().getProperty("bike_key"));
        params.put("lat", lat);
        params.put("lng", lng);
        HttpSyncClient.getInstance().post(context, "http://admin.bikeshare.example/api/index.php?act=bike&op=index", params, new HttpCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // datas is read before the code check because the error text for a non-200 reply
                // is also inside it.
                JSONObject datas = jsonObject.getJSONObject("datas");
                if ("200".equals(jsonObject.getString("code"))) {
                    JSONArray listData = datas.getJSONArray("bike_list");
                    Message msg = msgHandler.obtainMessage();
                    msg.arg1 = 3001;
                    msg.obj = listData;
                    msgHandler.sendMessage(msg);
                    // A non-empty "bike_travel" string is itself JSON; parsing it and posting 3002
                    // opens the trip page on top of the map.
                    String bike_travel = datas.getString("bike_travel");
                    if (StringUtil.isNotEmpty(bike_travel)) {
                        Message msg1 = msgHandler.obtainMessage();
                        msg1.arg1 = 3002;
                        msg1.obj = JSONObject.parseObject(bike_travel);
                        msgHandler.sendMessage(msg1);
                    }
                } else {
                    ToastUtil.toast(context, datas.getString("error"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                ToastUtil.toast(context, "请求服务器错误");
                android.util.Log.e("...aliPay..err....", e.getMessage());
            }

            @Override
            public void onStartRequest() {
            }
        }, JSONObject.class);
    }


    /**
     * 显示骑车人
     *
     * @param bike_id
     */
    private void showName(String bike_id) {
        // Fetches the current rider of a bike and hands "name_info" to the handler's 4001 branch;
        // the request dialog opens in onStartRequest and closes in both outcomes.
        HashMap<String, String> params = new HashMap<>();
        params.put("key", PropertiesUtil.getProperties().getProperty("bike_key"));
        params.put("bike_id", bike_id);
        HttpSyncClient.getInstance().post(context, "http://admin.bikeshare.example/api/index.php?act=bike&op=show_name", params, new HttpCallBack<JSONObject>() {
            @Override
            public void onStartRequest() {
                showDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                dimissDialog();
                JSONObject datas = jsonObject.getJSONObject("datas");
                if ("200".equals(jsonObject.getString("code"))) {
                    Message msg = msgHandler.obtainMessage();
                    msg.arg1 = 4001;
                    msg.obj = datas.getJSONObject("name_info");
                    msgHandler.sendMessage(msg);
                } else {
                    ToastUtil.toast(context, datas.getString("error"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                dimissDialog();
                ToastUtil.toast(context, "请求服务器错误");
                android.util.Log.e("...aliPay..err....", e.getMessage());
            }
        }, JSONObject.class);
    }


    /**
     * 首次扫描车辆二维码
     *
     * @param bike_id
     */
    private void scanFisrt(String bike_id) {
        // First step of the scan flow: looks up the scanned bike and sends its details to the 5001
        // branch, which may ask for confirmation before calling scanSecond.
        HashMap<String, String> params = new HashMap<>();
        params.put("key", PropertiesUtil.getProperties().getProperty("bike_key"));
        params.put("bike_id", bike_id);
        HttpSyncClient.getInstance().post(context, "http://admin.bikeshare.example/api/index.php?act=bike&op=info", params, new HttpCallBack<JSONObject>() {
            @Override
            public void onStartRequest() {
                showDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                dimissDialog();
                JSONObject datas = jsonObject.getJSONObject("datas");
                if ("200".equals(jsonObject.getString("code"))) {
                    Message msg = msgHandler.obtainMessage();
                    msg.arg1 = 5001;
                    msg.obj = datas;
                    msgHandler.sendMessage(msg);
                } else {
                    ToastUtil.toast(context, datas.getString("error"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                dimissDialog();
                ToastUtil.toast(context, "请求服务器错误");
                android.util.Log.e("...aliPay..err....", e.getMessage());
            }
        }, JSONObject.class);
    }

    /**
     * 使用车
     *
     * @param bike_id
     */
    private void scanSecond(String bike_id, String lng, String lat) {
        // Second step: sends bike id and the stored position, and the 5002 reply opens the
        // password page with the lock code.
        HashMap<String, String> params = new HashMap<>();
        params.put("key", PropertiesUtil.getProperties().getProperty("bike_key"));
        params.put("bike_id", bike_id);
        params.put("lng", lng);
        params.put("lat", lat);
        HttpSyncClient.getInstance().post(context, "http://admin.bikeshare.example/api/index.php?act=bike&op=pass", params, new HttpCallBack<JSONObject>() {
            @Override
            public void onStartRequest() {
                showDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                dimissDialog();
                JSONObject datas = jsonObject.getJSONObject("datas");
                if ("200".equals(jsonObject.getString("code"))) {
                    Message msg = msgHandler.obtainMessage();
                    msg.arg1 = 5002;
                    msg.obj = datas;
                    msgHandler.sendMessage(msg);
                } else {
                    ToastUtil.toast(context, datas.getString("error"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                dimissDialog();
                ToastUtil.toast(context, "请求服务器错误");
                android.util.Log.e("...aliPay..err....", e.getMessage());
            }
        }, JSONObject.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the map, location client and any download dialog, and clears "isUpdate" so a later
        // launch is not blocked from checking for updates.
        mMapView.onDestroy();
        stopLoaction();
        PropertiesUtil.setProperties("isUpdate", "");
        dismissProgressDialog();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the scanner launch (request code 4) with a non-null "result" extra
        // proceed; the extra is used as the bike id.
        if (requestCode == 4 && data != null) {
            String result = data.getStringExtra("result");
            if (result != null) {
                scanFisrt(result);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init runs on every resume, not just the first, so its network calls and location restart
        // repeat each time the screen returns to the front.
        init();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Ignores fixes until the map has activated the source. A fix with error code 0 updates
        // the dot and recenters at zoom 18; this path does not load bikes, which only the
        // handler's 10001 branch does.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                double lat = amapLocation.getLatitude();
                double lng = amapLocation.getLongitude();
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                LatLng latlng = new LatLng(lat, lng);
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng)); // 移动地图
                aMap.moveCamera(CameraUpdateFactory.zoomTo(18));

            } else {
                android.util.Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys are not handled here. For Back, the first press shows a hint and any later
        // press ends the process.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        num++;
        if (num == 2) {//如果第二次按键就退出
            System.exit(1);
        } else {//如果第一次按返回键就提示再按一次退出程序
            Toast.makeText(this, "再按一次退出", 1000).show();
        }
        return false;
    }

    public void getArticle() {
        HashMap<String, String> params = new HashMap<>();
        // Sends no parameters; only the first article of a non-empty list is posted to the 2001
        // branch, and failures are only logged.
        HttpSyncClient.getInstance().post(context, "http://admin.bikeshare.example/api/index.php?act=bike_article&op=article", params, new HttpCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject datas = jsonObject.getJSONObject("datas");
                if ("200".equals(jsonObject.getString("code"))) {
                    JSONArray article = datas.getJSONArray("article");
                    if (article != null && article.size() > 0) {
                        Message msg = msgHandler.obtainMessage();
                        msg.arg1 = 2001;
                        msg.obj = article.get(0);
                        msgHandler.sendMessage(msg);

                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                android.util.Log.e("...aliPay..err....", e.getMessage());
            }

            @Override
            public void onStartRequest() {
            }
        }, JSONObject.class);
    }

    public void showDialog(String msg) {
        showDialog(msg, false);
    }

    /**
     * Default request dialog; unlike the one-argument overload, it can be cancelled.
     */
    public void showDialog() {
        showDialog("正在请求信息，请稍后...", true);
    }

    public void showDialog(String msg, boolean cancelable) {
        // Each call builds a new dialog and overwrites the field.
        dialog = new AlertDialog(context);
        dialog.builder().setMsg(msg).setCancelable(cancelable).show();
    }

    public void dimissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * The dialog is reused; progress is reset to 0 and max to 100 on each call so the handler's
     * percentages map directly onto it.
     */
    public void showProgreessDialog(String msg, boolean cancelable) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(msg);
        }
        mDialog.setMessage(msg);
        mDialog.setCancelable(cancelable);// 设置是否可以通过点击Back键取消
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        //设置进度条风格，风格为长形，有刻度的
        mDialog.setProgress(0);
        mDialog.setMax(100);
        // Back dismisses the dialog even when it is not cancelable; returning false still lets the
        // dialog process the key.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

    /**
     * Called from the handler's case 1 for each progress report; re-shows the dialog if it was
     * closed, for example by Back.
     */
    public void setProgreessDialogProgress(int progress) {

        if (mDialog != null) {
            mDialog.setProgress(progress);
        }
        if (!mDialog.isShowing())
            mDialog.show();
    }

    public void setProgreessDialogTitle(String msg) {
        if (mDialog != null) {
            // Dismissed and shown again around the title change.
            mDialog.dismiss();
            mDialog.setTitle(msg);
            mDialog.show();
        }
    }


    public void showProgreessDialog() {
        showProgreessDialog("正在请求信息，请稍后...", true);
    }

    public void showProgreessDialog(boolean cancelable) {
        showProgreessDialog("正在请求信息，请稍后...", cancelable);
    }

    public void dismissProgressDialog() {
        // Safe to call before any progress dialog exists, as onDestroy and the failure branch do.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }


}
