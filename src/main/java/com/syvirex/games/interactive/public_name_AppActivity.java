/*
 * Hosts a full-screen WebView that shows a fixed portal page with device and notification
 * parameters appended, and passes messages both ways between that page and native code. Startup
 * runs in two phases: onCreate reads the Android ID, the launch Uri and notification extras, and
 * the first window focus then either sets up the WebView and a connectivity receiver, or first
 * opens a custom tab and waits for an install deep link to come back through onNewIntent. The page
 * is loaded through openBUrl and handleUrl whenever the receiver reports a network or the cover
 * view is tapped. Once the first page finishes, addParameter pushes an init message into it, and
 * later notification intents push a notice message. Page scripts call back through the AndroidApp
 * interface.
 */
package com.syvirex.games.interactive;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import b.WebMessage;

import c.ApiClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvirex.games.firebase.FirebaseManager;
import com.syvirex.games.model.BaseModel;
import com.syvirex.games.model.HorseClipBagInfoBean;
import com.syvirex.games.naticode.R;
import com.syvirex.games.netUtils.nethelper.ResponseCallback;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import d.StatusApi;

import h.KeyValueStore;
import h.LogUtil;
import h.NetworkChangeReceiver;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class public_name_AppActivity extends AppCompatActivity {

    /**
     * Created from the layout in onCreate but only configured on the first window focus or on an
     * accepted deep link, so page loads before that run with default settings.
     */
    WebView webview;

    RelativeLayout rlView;

    ImageView ivLogo;

    TextView tvReload;
    /**
     * Settings.Secure ANDROID_ID, read in onCreate. handleUrl sends it as both device_id and
     * install_id, and addParameter uses it as the fallback device id.
     */
    String deviceID = "";

    boolean isNet = false;

    /**
     * Guards getStatus against overlapping requests. Both the success and failure callbacks clear
     * it, so a new request can start only after the previous one returns.
     */
    boolean isBusy = false;

    /**
     * onPageFinished fires for every load, and this flag limits addParameter to the first finished
     * page of this activity.
     */
    boolean pageFinished = false;

    /**
     * 外部传来的 device_id
     */
    String device_id = "";

    /**
     * 外部传来的 application_id
     */
    String application_id = "";

    /**
     * 外部传来的 channel_id
     */
    String channel_id = "";
    /**
     * 外部传来的上报数据
     */
    String afId = "";

    /**
     * 邀请码，可选项
     */
    String invite_code = "";

    /**
     * Set only by public_name_openWebGameHomePage from the query parameter of the same name.
     */
    String firebase_instantiate_id = "";


    /**
     * Set only by public_name_openWebGameHomePage from the query parameter of the same name.
     */
    String advertstring_id = "";


    /**
     * Makes onWindowFocusChanged run its setup once. Later focus changes, such as returning from a
     * custom tab, skip it.
     */
    Boolean isInitWebFinish = false;

    /**
     * 通知消息id
     */
    String firebaseCustomMsg_sid = "";

    /**
     * Holds the payload query parameter of an accepted install deep link. handleUrl uses it as the
     * appSid source when the clipboard text has none.
     */
    String webCookiesToken = "";

    /**
     * Set by strongMatch once the user has been sent out to the browser. handleDeepLink accepts a
     * link only while it is true and then clears it, so one returning link is used per round.
     */
    Boolean isStrongMatch = false;

    /**
     * The Activity Result API requires this registration before the activity is started, which is
     * why onCreate calls initPermissionRequest.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Registers the notification permission request. On denial, it decides whether to show the
     * settings dialog from the system's rationale flag.
     */
    private void initPermissionRequest() {
        // 权限请求结果回调处理
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        // A false rationale flag after a denial means the system will not show the
                        // prompt again, so the only route left is the settings dialog.
                        if (isGranted) {
                            // 用户允许了权限
                            LogUtil.debug("api---", "initPermissionRequest  已经授权");
                        } else {
                            // 再次检测是否需要显示理由说明 (true是被拒绝了但没选不再询问，false是被拒绝了且选了不再询问)
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(public_name_AppActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                                // 此时用户选中了“不再询问
                                //权限没开
                                showNotificationPermissionDialog();
                                LogUtil.debug("api---", "initPermissionRequest  绝了权限请求 且 没有勾选‘不再询问");
                            } else {
                                // 用户没选中不再询问
                                LogUtil.debug("api---", "initPermissionRequest  绝了权限请求 且 勾选‘不再询问");
                            }
                        }
                    }
                });
    }

    /**
     * Launches the system prompt only while the permission is missing. It is reached only from
     * requestNotificationPermissionIfNeeded on Android 13 and later, where POST_NOTIFICATIONS
     * exists as a runtime permission.
     */
    private void askNotificationPermission() {
        // 判断权限是否已经授权
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // 权限未授权，动态申请权限
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Configures the WebView and its clients. It can run twice, from onWindowFocusChanged and from
     * handleDeepLink, and each call replaces the clients and the AndroidApp binding.
     */
    private void initWebview() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSaveFormData(true);
        WebView.setWebContentsDebuggingEnabled(true);
        // Exposes the methods of this activity that carry @JavascriptInterface (here only
        // sendMessageToCocos) to page scripts as window.AndroidApp.
        webview.addJavascriptInterface(this, "AndroidApp");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webview != null) {
                    webSettings.setBlockNetworkImage(false);
                }
                // Set before addParameter runs, so the init message is pushed once even when later
                // navigations finish.
                if (!pageFinished) {
                    pageFinished = true;
                    addParameter();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null) {
                    // Web links are split by prefix. Any other scheme, such as intent: or tel:,
                    // goes to the default branch and is handed to the system.
                    switch (request.getUrl().getScheme()) {

                        case "http":
                        case "https":
                            // These social hosts open in an external app or browser instead of the
                            // WebView. Returning true below stops the WebView from loading them
                            // itself.
                            if (request.getUrl().toString().startsWith("https://line.me") || request.getUrl().toString().startsWith("https://twitter.com") || request.getUrl().toString().startsWith("https://www.instagram.com")) {
                                JumpToExternalLink(request.getUrl());
                            } else if (request.getUrl().toString().startsWith("https://m.facebook.com")) {
                                LogUtil.debug("api---", "isFacebookAppInstalled()===============" + isFacebookAppInstalled());
                                // Profile links go to the installed app. Without it, the user is
                                // sent to the web login page instead of the mobile link.
                                if (isFacebookAppInstalled()) {
                                    JumpToExternalLink(request.getUrl());
                                } else {
                                    JumpToExternalLink(Uri.parse("https://www.facebook.com/login/"));
                                }
                            } else {
                                // All other http and https URLs return the default false, so the
                                // WebView loads them in place.
                                return super.shouldOverrideUrlLoading(view, request);
                            }
                            break;
                        default:
                            JumpToExternalLink(request.getUrl());
                            break;
                    }
                }
                // True means the WebView does not load the URL, since every branch that reaches
                // here has handed it to another app.
                return true;
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(public_name_AppActivity.this); // 创建新的WebView
                newWebView.getSettings().setJavaScriptEnabled(true); // 启用JavaScript支持
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView); // 将新的WebView设置到WebViewTransport对象中
                resultMsg.sendToTarget(); // 将消息发送给目标对象，以便在主线程中处理
                // 新的WebView不添加到布局中，这里仅返回true
                return true;
            }
        });
        // 设置下载链接的监听器
        webview.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Download links are passed to an app that can view the URL, such as a browser,
            // instead of being downloaded in the WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);
        });
    }

    /**
     * Builds the portal URL. It optionally appends an appSid token, then always appends device_id,
     * install_id, ft and open_notice, and adds msg_sid with notice_launch when a notification
     * supplied one. For example, with deviceID abc, notifications off and no token, the result is
     * the start URL plus &device_id=abc&install_id=abc&ft=android&open_notice=false.
     */
    private String handleUrl(String url, String token) {
        String outPutUrl;

        // 添加恢复参数
        if (needPromotionParams) {
            String appsid = "";
            // Clipboard text wins over the deep link payload, and either is used only if it
            // contains appSid.
            if (!token.isEmpty() && token.contains("appSid")) {
                LogUtil.debug("api---", "粘贴板:" + token);
                appsid = token;
            } else if (!webCookiesToken.isEmpty() && webCookiesToken.contains("appSid")) {
                appsid = webCookiesToken;
                LogUtil.debug("api---", "web回传:" + webCookiesToken);
            }

            if (!appsid.isEmpty()) {
                try {
                    // Percent or plus signs are taken as URL-encoding and decoded first. The token
                    // goes in as a bare name with no value, so appSid=xyz is appended unchanged as
                    // &appSid=xyz. If decoding throws, the raw token is appended instead.
                    if (appsid.contains("%") || appsid.contains("+")) {
                        String decodeString = URLDecoder.decode(appsid, "UTF-8");
                        url = addUrlParams(url, decodeString, null);
                    } else {
                        url = addUrlParams(url, appsid, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    url = addUrlParams(url, appsid, null);
                }
            }
        }

        outPutUrl = addUrlParams(url, "device_id", deviceID);
        outPutUrl = addUrlParams(outPutUrl, "install_id", deviceID);
        outPutUrl = addUrlParams(outPutUrl, "ft", "android");

        String noticePermission = isNotificationPermissionEnabled() ? "true" : "false";
        outPutUrl = addUrlParams(outPutUrl, "open_notice", noticePermission);
        // intentExtrasMap keeps extras from every notification intent seen so far, so a msg_sid
        // from an earlier launch is still sent here.
        if (intentExtrasMap.get("msg_sid")!=null) {
            String msgSid = intentExtrasMap.get("msg_sid").toString();
            if (msgSid != null && !msgSid.isEmpty()){
                outPutUrl = addUrlParams(outPutUrl, "msg_sid", msgSid);
                outPutUrl = addUrlParams(outPutUrl, "notice_launch", "android");
            }
        }
        return outPutUrl;

    }

    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Replaces any existing connectivity receiver so two registrations never stack when setup runs
     * again. The page is not loaded here but in the listener, whenever a state other than the
     * receiver's no-connection text is reported.
     */
    private void initWebState() {
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
        networkChangeReceiver.setListener(new NetworkChangeReceiver.StateListener() {
            @Override
            public void callBack(String state) {
                LogUtil.debug("api---", "网络状态==========:" + state);
                if (state != null) {
                    // This exact string must match what NetworkChangeReceiver reports for no
                    // connection. Every other state, including repeats, reloads the portal.
                    if (!state.equals("当前无网络连接")) {
                        openBUrl();
                    }
                }

            }
        });

    }

    /**
     * Accepts an install deep link only while a strong-match round is pending. It stores the
     * link's payload for handleUrl, then runs the same setup that onWindowFocusChanged skipped. It
     * returns true only when the link was accepted.
     */
    private boolean handleDeepLink(final Intent intent) {
        if (!isStrongMatch) {
            return false;
        }
        Uri uri = intent.getData();
        String token = "";
        Log.d("api---", "handleDeepLink: " + uri);
        // isOurInstallLink must be given a non-null Uri, so the null check comes first.
        if (uri == null || !isOurInstallLink(uri)) {
            Log.d("api---", "not an expected installation link, ignoring");
            return false;
        }

        String dptoken = uri.getQueryParameter("payload");
        if (dptoken != null && !dptoken.isEmpty()) {
            token = dptoken;
            webCookiesToken = token;
        }
        initWebview();
        initWebState();
        isStrongMatch = false;
        return true;
    }

    /**
     * Firebase自定义消息
     */
    private void handleNotificationIntent(Intent intent) {
        // Cleared first so that an intent without msg_sid leaves no stale id for
        // sendFirebaseCustomMsg to send.
        firebaseCustomMsg_sid = "";
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Every extra is copied into intentExtrasMap, overwriting same-named keys. Keys are
            // never removed, and the map is what handleUrl reads for msg_sid.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);

                //通知消息id存一份到map
                intentExtrasMap.put(key,value);

                //通知消息id
                if (key!=null&& key.equals("msg_sid")){
                    firebaseCustomMsg_sid = value.toString();
                }

                LogUtil.debug("api---", "handleNotificationIntent key: " + key + ", value: " + value);
            }
        } else {
            LogUtil.debug("api---", "Intent extras is null");
        }
    }

    /**
     * Set in onCreate from checkNeedPromotionPams. It decides whether clipboard tokens, deep links
     * and the strong-match round are used at all.
     */
    private boolean needPromotionParams = false;
    private Map<String, Object> intentExtrasMap = new HashMap<>();


    /**
     * Returns true only if the start URL carries a promotion query parameter. With the URL shown,
     * whose query has only sid, uid and hideTopDownload, getQueryParameter returns null, so the
     * result is false.
     */
    private boolean checkNeedPromotionPams() {
        String startUrl = "https://portal.example?sid=1000_0&uid=demo&hideTopDownload=true";
        if (TextUtils.isEmpty(startUrl)) return false;
        try {
            Uri uri = Uri.parse(startUrl);
            String paramsValue = uri.getQueryParameter("promotion");
            return paramsValue != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 保存 intent 带的 adjust 参数
     */
    private void getAdjustData(@NonNull Intent intent) {
        // Stores the full launch Uri under adjust_data, overwriting any earlier value. It is
        // called from both onCreate and onNewIntent.
        Uri data = intent.getData();
        if (data != null && !TextUtils.isEmpty(data.toString())) {
            Log.i("adjust_data", data.toString());
            SPUtils.getInstance().put("adjust_data", data.toString());
        }
    }

    /**
     * Requests a status from the server with a signed parameter map. On success it loads the
     * stored B_URL or the portal, may open a game URL, and fades out the cover view. On failure it
     * shows the cover and reload text.
     */
    private void getStatus() {
        if (isBusy) {
            return;
        }
        isBusy = true;
        StatusApi api = new StatusApi(ApiClient.getClient());
        Map<String, Object> params = new HashMap<>();
        params.put("androidId", deviceID);
        params.put("packName", "");
        params.put("isNatural", true);
        params.put("sign", "");
        params.put("ts", Integer.parseInt(String.valueOf(System.currentTimeMillis() / 1000)));
        LogUtil.debug("api---", "params:" + params);
        // gaid is never put into params, so it appears as gaid=null in the signed string. For
        // example: androidId=abc&packName=&gaid=null&isNatural=true&ts=100.
        String signDest = "androidId=" + params.get("androidId") +
                "&packName=" + params.get("packName") +
                "&gaid=" + params.get("gaid") +
                "&isNatural=" + params.get("isNatural") +
                "&ts=" + params.get("ts");
        String sign = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // On versions below API 26 the digest is skipped, and an empty sign is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                md5.update(signDest.getBytes());
                byte[] digest = md5.digest();
                // BigInteger drops leading zero bytes, so the hex sign can be shorter than 32
                // characters before it is upper-cased.
                sign = new BigInteger(1, digest).toString(16);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        LogUtil.debug("api---", "sign:" + sign.toUpperCase());
        params.put("sign", sign.toUpperCase());
        api.fetchStatus(params, new ResponseCallback<BaseModel<HorseClipBagInfoBean>>() {
            @Override
            protected void OnFail(String data, int code) {
                LogUtil.debug("api---", "fail:" + data);
                rlView.setVisibility(View.VISIBLE);
                tvReload.setVisibility(View.VISIBLE);
                isBusy = false;
            }

            @Override
            protected void OnSuccess(BaseModel<HorseClipBagInfoBean> data) {
                isBusy = false;
                // B_URL is written by public_name_openWebGameHomePage, so a game URL opened once
                // is preferred over the portal on later successes.
                if (!KeyValueStore.get("B_URL").isEmpty()) {
                    webview.loadUrl(KeyValueStore.get("B_URL"));
                } else {
                    webview.loadUrl("https://portal.example?sid=1000_0&uid=demo&hideTopDownload=true" + "?device_id=" + deviceID);
                }

                if (data.getData() != null) {
                    HorseClipBagInfoBean bean = data.getData();
                    // The game URL is opened only when status is 1 and jClient is 2. d is 0, so
                    // the URL is Base64-decoded first.
                    if (bean.getStatus() != null && bean.getStatus() == 1) {
                        if (bean.getjClient() != null && bean.getjClient() == 2) {
                            public_name_openWebGameHomePage(bean.getUrl(), 0);
                        }
                    }
                }

                rlView.setVisibility(View.GONE);
                Animation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(500);
                rlView.startAnimation(alphaAnimation);

            }
        });
    }


    /**
     * 粘贴板内容
     */
    public String getClipboardText() {
        //获取剪切板管理器
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return "";

        // Returns empty for a missing manager, an empty or absent clip, or a clip whose
        // description lacks plain text. On Android 10 and later, only the focused app can read the
        // clipboard, and the first caller runs after focus is gained.
        if (!clipboard.hasPrimaryClip()) {
            Log.d("Clipboard", "No primary clip");
            return "";
        }

        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }

        ClipDescription description = clip.getDescription();
        if (description != null && !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            Log.d("Clipboard", "Clipboard contains non-text data");
            return "";
        }

        // Only the first item is read. coerceToText turns it into text even when the item holds a
        // Uri or an intent.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text != null ? text.toString() : "";
    }


    public boolean isOurInstallLink(Uri uri) {
        // True only when the scheme equals the literal compared here and the host is install.
        return "".equals(uri.getScheme()) && "install".equals(uri.getHost());
    }

    /**
     * 打开外部链接
     *
     * @param url_uri 需要打开的链接
     */
    private void JumpToExternalLink(Uri url_uri) {
        // Any failure, such as no app handling the Uri, is swallowed, so the tap does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(url_uri);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            //此处不做任何操作
        }
    }

    private boolean isFacebookAppInstalled() {
        try {
            PackageManager pm = getPackageManager();
            // Throws NameNotFoundException when the package is not found, which maps to false.
            pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            // 如果能够到达这里，表示Facebook应用已经安装
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // 如果出现异常，表示Facebook应用未安装
            return false;
        }
    }

    /**
     * Builds the native_init message. The inner object holds the ids parsed from the game URL, or
     * fixed fallbacks when they were not set, plus optional afId and invite code, ft and the FCM
     * registration token and project data. The outer object carries that inner object as a JSON
     * string, not as a nested object. The page must define sendMessageToWeb for the javascript:
     * load to have any effect.
     */
    private void addParameter() {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();

        if (device_id.isEmpty()) {
            data.put(BaseToString(""), deviceID);
        } else {
            data.put(BaseToString(""), device_id);
        }
        if (application_id.isEmpty()) {
            // The fallback application id is put as a number, while one parsed from the URL is a
            // string, so the page can receive either JSON type.
            data.put(BaseToString(""), 2791);
        } else {
            data.put(BaseToString(""), application_id);
        }

        if (channel_id.isEmpty()) {
            data.put(BaseToString(""), "279112001");
        } else {
            data.put(BaseToString(""), channel_id);
        }
        //上报数据
        if (!afId.isEmpty()) {
            data.put(BaseToString(""), afId);
        }
        data.put("ft", "android");
        //邀请码
        if (!invite_code.isEmpty()) {
            data.put(BaseToString(""), invite_code);
        }

        data.put("fcm_register_token", FirebaseManager.INSTANCE.getFcm_register_token());
        data.put("fcm_project_id", FirebaseManager.INSTANCE.getFcmProjectId()); // Firebase项目ID
        data.put("fcm_project_number", FirebaseManager.INSTANCE.getFcmProjectNumber()); // Firebase项目的发送者ID


        jsonObject.put(BaseToString(""), "native_init");
        jsonObject.put(BaseToString(""), JSON.toJSONString(data));

        String script = "javascript:sendMessageToWeb(" + jsonObject.toJSONString() + ");";
        webview.loadUrl(script);
    }

    /**
     * Decodes Base64 input as UTF-8 text. An UnsupportedEncodingException yields an empty string,
     * but invalid Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
     * here.
     */
    public String BaseToString(String c1) {
        String parameter = "";
        try {
            byte[] decodedBytes = Base64.decode(c1, Base64.DEFAULT);
            parameter = new String(decodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return parameter;
    }

    @JavascriptInterface
    public void sendMessageToCocos(String message) {

        // Called on the WebView's bridge thread, so the WebView work below is posted with
        // runOnUiThread. Two plain-text commands are matched before any JSON parsing.
        if (TextUtils.isEmpty(message)) return;
        if (message.equals("h5_closeWeb") && webview != null) {
            runOnUiThread(() -> {
                if (webview.canGoBack()) {
                    webview.goBack();
                }
            });
            return;
        }
        if (message.equals("notie_permission") && webview != null) {
            runOnUiThread(() -> {
                requestNotificationPermissionIfNeeded();
            });
            return;
        }

        // Any other message is parsed as WebMessage JSON. Messages that parse to null or have no
        // key are dropped.
        WebMessage res = JSON.parseObject(message, WebMessage.class);
        if (res == null) return;
        if (res.getKey() == null) return;

        if (res.getKey().equals("adjust")) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound and KeyValueStore initialised before any callback uses them.
        // deviceID is read before the deep link path can reach handleUrl. WebView setup is
        // deferred to the first window focus.
        super.onCreate(savedInstanceState);
        LogUtil.debug("api---", "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_app);
        webview = findViewById(R.id.web_view);
        rlView = findViewById(R.id.rl_view);
        ivLogo = findViewById(R.id.iv_logo);
        tvReload = findViewById(R.id.tv_reload);
        KeyValueStore.init(this);
        initPermissionRequest();

        deviceID = Settings.Secure.getString(public_name_App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        needPromotionParams = checkNeedPromotionPams();
        //adjust 参数获取
        getAdjustData(getIntent());
        //Firebase自定义消息
        handleNotificationIntent(this.getIntent());
        if (needPromotionParams) {
            handleDeepLink(this.getIntent());
        }


        // Tapping the cover view reloads the portal. After a failed status request, the cover is
        // the only retry path.
        rlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBUrl();
            }
        });
    }


    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // The new intent is read directly and not stored with setIntent, so getIntent still
        // returns the launch intent. The notice is sent to the page already loaded, and a deep
        // link is handled only while a strong-match round is pending.
        super.onNewIntent(intent);
        LogUtil.debug("api---", "onNewIntent");
        getAdjustData(intent);

        //Firebase自定义消息
        handleNotificationIntent(intent);
        //发送页面跳转指令
        sendFirebaseCustomMsg();
        if (isStrongMatch) {
            handleDeepLink(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in initWebState. The receiver is null when setup never
        // ran.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus gain. With promotion parameters, setup starts at once only
        // if the clipboard holds an appSid token or an earlier custom tab launch set
        // first_open_handled. Otherwise strongMatch sends the user out first, and setup waits for
        // the returning deep link.
        if (hasFocus && !isInitWebFinish) {
            if (needPromotionParams) {
                SharedPreferences p = getSharedPreferences("deferred", MODE_PRIVATE);
                boolean open = p.getBoolean("first_open_handled", false);

                String token = getClipboardText();
                if ((!token.isEmpty() && token.contains("appSid")) || open) {
                    initWebview();
                    initWebState();
                } else {
                    strongMatch();
                }

            } else {
                initWebview();
                initWebState();
            }
            isInitWebFinish = true;
        }
    }

    /**
     * 跳转外链
     *
     * @param link 需要跳转的链接
     */
    public void openUrlWithAppLinkFallback(String link) {
        Log.d("api---", "openUrlWithAppLinkFallback begin");
        try {
            Log.d("api---", "openUrlWithAppLinkFallback customTabsIntent " + link);
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setShowTitle(false)
                    .build();
            customTabsIntent.launchUrl(this, Uri.parse(link));
        } catch (Exception e) {
            Log.d("api---", "openUrlWithAppLinkFallback Intent.ACTION_VIEW " + link);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            return;
        }
        getSharedPreferences("deferred", MODE_PRIVATE)
                .edit()
                .putBoolean("first_open_handled", true)
                .apply();
    }

    /**
     * cocos传进来，加载游戏链接并读取其中的参数
     *
     * @param url 游戏链接
     * @param d   0=Base64解码 其他=不解码
     */
    public void public_name_openWebGameHomePage(String url, int d) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        KeyValueStore.put("URL", url);
        LogUtil.debug("api---", "cocos传过来的:" + url);
        if (d == 0) {
            byte[] decodedBytes = Base64.decode(url.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            url = new String(decodedBytes, StandardCharsets.UTF_8);
        }

        webview.loadUrl(url);
        KeyValueStore.put("B_URL", url);
        Uri uri = Uri.parse(url);

        if (url.contains("device_id")) {
            device_id = uri.getQueryParameter("device_id");
        }

        if (url.contains("application_id")) {
            application_id = uri.getQueryParameter("application_id");
        }

        if (url.contains("channel_id")) {
            channel_id = uri.getQueryParameter("channel_id");
        }

        if (url.contains("afId")) {
            afId = uri.getQueryParameter("afId");
        }

        if (url.contains("invite_code")) {
            invite_code = uri.getQueryParameter("invite_code");
        }

        if (url.contains("firebase_instantiate_id")) {
            firebase_instantiate_id = uri.getQueryParameter("firebase_instantiate_id");
        }

        if (url.contains("advertstring_id")) {
            advertstring_id = uri.getQueryParameter("advertstring_id");
        }
    }


    private boolean reCharacter(String str) {
        return str.contains("?");
    }

    /**
     * @param url    源链接
     * @param name   属性名称
     * @param values 属性值
     * @return 拼接后的链接
     */
    private String addUrlParams(String url, String name, String values) {
        // 构建新的 URL
        StringBuilder modifiedUrlBuilder = new StringBuilder(url);

        // 检查 URL 是否已有查询参数
        if (url.contains("?")) {
            if (values != null && !values.isEmpty())
                modifiedUrlBuilder.append("&").append(name).append("=").append(values);
            else
                modifiedUrlBuilder.append("&").append(name);
        } else {
            if (values != null && !values.isEmpty())
                modifiedUrlBuilder.append("?").append(name).append("=").append(values);
            else
                modifiedUrlBuilder.append("?").append(name);
        }

        return modifiedUrlBuilder.toString();
    }


    /**
     * 设置游戏界面显示方向
     *
     * @param orientation 0=跟随传感器 1=横屏 2=竖屏 其他=横屏
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    /**
     * 隐藏系统顶部栏
     */
    public void visibleSystemUi() {
        // Sets the flags to fullscreen alone, replacing any other system UI flags set earlier.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Loads the portal through handleUrl, reading the clipboard only when promotion parameters are
     * needed. It then removes the cover view with a 500 ms fade.
     */
    private void openBUrl() {
        String token = "";
        if (needPromotionParams) {
            token = getClipboardText();
        }
        String url = "https://portal.example?sid=1000_0&uid=demo&hideTopDownload=true";
        url = handleUrl(url, token);
        Log.d("api---", "url:" + url);
        webview.loadUrl(url);
        rlView.setVisibility(View.GONE);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        rlView.startAnimation(alphaAnimation);
    }

    /**
     * Starts a strong-match round. It marks the round pending for handleDeepLink and opens an
     * outbound URL outside the app, whose query carries appstartup, ft=android and install_id.
     * That whole parameter string is passed to addUrlParams as one name with no value.
     */
    private void strongMatch() {
        Log.d("api---", "not handled to open");
        isStrongMatch = true;
        String startUrl = "";
        String startParams = String.format("appstartup=%s&ft=android&install_id=%s", startUrl, deviceID);
        String outPutUrl = addUrlParams(startUrl, startParams, null);
        openUrlWithAppLinkFallback(outPutUrl);
    }


    /**
     * 把通知消息id发给 webview
     */
    private void sendFirebaseCustomMsg() {

        // Nothing is sent unless the last notification intent carried msg_sid. The message shape
        // is {"key":"native_notice","value":{"msg_sid":"42","notice_launch":"android"}}, with
        // value as a nested object, unlike addParameter.
        if (TextUtils.isEmpty(firebaseCustomMsg_sid)) {
            return;
        }
        JSONObject noticeData = new JSONObject();
        noticeData.put("msg_sid", firebaseCustomMsg_sid);
        noticeData.put("notice_launch", "android");

        JSONObject data = new JSONObject();
        data.put("key", "native_notice");
        data.put("value", noticeData);


        LogUtil.debug("api---", "notice open：" + JSON.toJSONString(data));
        String script = "javascript:sendMessageToWeb(" + data.toJSONString() + ");";
        webview.loadUrl(script);

    }

    private boolean isNotificationPermissionEnabled() {
        // 检查系统通知是否开启 判断通知开关
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The app-wide notification switch is checked first. When it is off, the result is false
        // on every version.
        if (!notificationManager.areNotificationsEnabled()) {
            return false;
        }

        // Android 13+ 需要动态申请权限，Android 13以下判断通知开关就可以
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 检查通知权限是否开启
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断通知权限，没有权限就去申请
     */
    public void requestNotificationPermissionIfNeeded() {
        // On Android 13 and later a missing permission triggers the system prompt. On older
        // versions, where no runtime permission exists, the user is sent to settings through the
        // dialog.
        if (!isNotificationPermissionEnabled()) {
            // Android 13 及以上需要动态申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 请求通知权限
                askNotificationPermission();
            } else {
                // Android 13 以下引导用户去系统设置里开启权限
                showNotificationPermissionDialog();
            }
        }
    }


    /**
     * 引导用户去开启通知的底部弹窗
     */
    private void showNotificationPermissionDialog() {
        // The bottom sheet's button opens the app's notification settings on Android 8 and later,
        // or the app details page on older versions, and then dismisses itself.
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_permission, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        View btnOpen = view.findViewById(R.id.btn_open_settings);
        btnOpen.setOnClickListener(v -> {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
            }
            startActivity(intent);
            dialog.dismiss();
        });
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back only navigates WebView history and never finishes the
        // activity on this path.
        if (webview.canGoBack()) {
            webview.goBack();
        }
    }
}
