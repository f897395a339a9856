/*
 * Robolectric tests that drive public_name_AppActivity as Android would and check what it does.
 * They cover the portal URL built from ANDROID_ID, the splash hiding on a connected network or a
 * tap, and the init message on the first finished page. They also cover the JavaScript bridge, the
 * notification permission flow, notification and install intents, outside links, the game page
 * loader and container helpers. Each test starts through launch. Results are read from the WebView
 * shadow's last loaded URL and from the activity shadow's started intents.
 */
package com.syvirex.games.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.SPUtils;
import com.syvirex.games.naticode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import h.KeyValueStore;
import h.NetworkChangeReceiver;

@RunWith(RobolectricTestRunner.class)
public class public_name_AppActivityTest {

    /**
     * Fixed ANDROID_ID; the expected portal URL carries it as both device_id and install_id.
     */
    private static final String DEVICE = "5f2b9c0e7a41d3e8";
    /**
     * Base portal address; expected loaded URLs are this string with query parameters appended,
     * and tests also load it directly as a second page.
     */
    private static final String PORTAL = "https://portal.example?sid=1000_0&uid=demo&hideTopDownload=true";
    /**
     * Prefix of the script that passes a message into the page, so a last loaded URL starting with
     * it means a message was sent.
     */
    private static final String MESSAGE = "javascript:sendMessageToWeb(";

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<public_name_AppActivity> controller;
    private public_name_AppActivity activity;
    private ShadowWebView web;

    /**
     * Sets ANDROID_ID before setup so the activity sees the fixed value. It then asserts that the
     * AndroidApp interface is still absent after setup and gives window focus; the launch test
     * finds the interface registered after that.
     */
    private void launch(Intent intent) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        controller = Robolectric.buildActivity(public_name_AppActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf(activity.webview);
        assertNull(web.getJavascriptInterface("AndroidApp"));
        controller.windowFocusChanged(true);
    }

    /**
     * Plays the client's page-finished callback for the current page and returns what the activity
     * then loaded, or the same URL if it loaded nothing.
     */
    private String pageFinished() {
        web.getWebViewClient().onPageFinished(activity.webview, web.getLastLoadedUrl());
        return web.getLastLoadedUrl();
    }

    /**
     * Takes the next intent the activity started, or null when none is left, so each call consumes
     * one.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchLoadsPortalWithDeviceOnConnectedNetwork() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, activity.rlView.getVisibility());
        assertSame(activity, web.getJavascriptInterface("AndroidApp"));
        assertTrue(shadowOf((Application) app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkChangeReceiver));
        AppStart.network(app, true);
        assertEquals(PORTAL + "&device_id=" + DEVICE + "&install_id=" + DEVICE + "&ft=android&open_notice=false",
                web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.rlView.getVisibility());
    }

    @Test
    public void noNetworkLoadsNothingUntilSplashIsTapped() {
        launch(new Intent(Intent.ACTION_MAIN));
        AppStart.network(app, false);
        assertNull(web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.rlView.getVisibility());
        activity.rlView.performClick();
        assertTrue(web.getLastLoadedUrl().startsWith(PORTAL + "&device_id=" + DEVICE));
        assertEquals(View.GONE, activity.rlView.getVisibility());
    }

    @Test
    public void firstPageFinishedSendsInitMessageOnce() {
        SPUtils.getInstance().put("fcm_register_token", "token-7");
        launch(new Intent(Intent.ACTION_MAIN));
        AppStart.network(app, true);
        String script = pageFinished();
        assertTrue(script, script.startsWith(MESSAGE));
        // Escaped quotes show the JSON travels as a quoted string inside the script call.
        for (String part : new String[]{"\\\"ft\\\":\\\"android\\\"", "token-7", "example-project", "000000000000"}) {
            assertTrue(part, script.contains(part));
        }
        // Finishing a second page leaves the last URL unchanged, so the init message goes out only
        // on the first finish.
        activity.webview.loadUrl(PORTAL);
        assertEquals(PORTAL, pageFinished());
    }

    @Test
    public void adjustDataKeptOnLaunchAndNewIntent() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?adjust_t=a1")));
        assertEquals("https://app.example/open?adjust_t=a1", SPUtils.getInstance().getString("adjust_data"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?adjust_t=b2")));
        assertEquals("https://app.example/open?adjust_t=b2", SPUtils.getInstance().getString("adjust_data"));
    }

    @Test
    public void backGoesBackInWebViewAndKeepsTheApp() {
        launch(new Intent(Intent.ACTION_MAIN));
        activity.onBackPressed();
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void bridgeMessages() {
        launch(new Intent(Intent.ACTION_MAIN));
        web.setCanGoBack(true);
        activity.sendMessageToCocos("h5_closeWeb");
        assertEquals(1, web.getGoBackInvocations());
        activity.sendMessageToCocos("");
        activity.sendMessageToCocos("{\"key\":\"adjust\",\"value\":\"x\"}");
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.sendMessageToCocos("notie_permission");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.sendMessageToCocos("notie_permission");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void permissionRefusedForGoodShowsSheetThatOpensSettings() {
        launch(new Intent(Intent.ACTION_MAIN));
        activity.sendMessageToCocos("notie_permission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The rationale flag is set after the request but before the result, so the activity sees
        // it when handling the denial.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());

        activity.sendMessageToCocos("notie_permission");
        request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.btn_open_settings).performClick();
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void notificationOpened() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("msg_sid", "m42"));
        AppStart.network(app, true);
        assertTrue(web.getLastLoadedUrl().endsWith("&open_notice=false&msg_sid=m42&notice_launch=android"));

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("msg_sid", "m43"));
        String script = web.getLastLoadedUrl();
        assertTrue(script.startsWith(MESSAGE) && script.contains("\"key\":\"native_notice\"") && script.contains("m43"));
        activity.webview.loadUrl(PORTAL);
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(PORTAL, web.getLastLoadedUrl());

        // isStrongMatch survives a notification intent and a plain https link, and is cleared by
        // the install link that carries a payload.
        activity.isStrongMatch = true;
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("msg_sid", "m44"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open")));
        assertTrue(activity.isStrongMatch);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("://install?payload=appSid%3D9")));
        assertFalse(activity.isStrongMatch);
    }

    /**
     * Minimal main-frame GET request with a gesture, enough to call shouldOverrideUrlLoading with
     * a chosen URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Asserts that the client intercepts url and started a VIEW intent, and returns that intent's
     * data URI.
     */
    private Uri goesOut(String url) {
        assertTrue(url, web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, request(url)));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void linksThePageOpens() {
        launch(new Intent(Intent.ACTION_MAIN));
        for (String url : new String[]{"https://line.me/R/ti/p/x", "https://twitter.com/x", "https://www.instagram.com/x", "market://details?id=x"}) {
            assertEquals(url, goesOut(url).toString());
        }
        assertEquals("https://www.facebook.com/login/", goesOut("https://m.facebook.com/page").toString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals("https://m.facebook.com/page", goesOut("https://m.facebook.com/page").toString());

        // Other https links stay in the WebView and start nothing.
        WebViewClient client = web.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webview, request("https://game.example/next")));
        assertNull(started());

        // A new-window request is accepted, and the transport receives a WebView for it.
        WebView.WebViewTransport transport = activity.webview.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web.getWebChromeClient().onCreateWindow(activity.webview, false, true, message));
        assertNotNull(transport.getWebView());

        // A download is handed to an outside VIEW intent for its URL.
        web.getDownloadListener().onDownloadStart("https://dl.example/a.zip", "ua", "", "application/zip", 10);
        assertEquals(Uri.parse("https://dl.example/a.zip"), started().getData());
    }

    @Test
    public void openWebGameHomePage() {
        launch(new Intent(Intent.ACTION_MAIN));
        String game = "https://game.example/play?device_id=d9&invite_code=inv77";
        String encoded = Base64.encodeToString(game.getBytes(), Base64.NO_WRAP);
        activity.public_name_openWebGameHomePage(encoded, 0);
        assertEquals(game, web.getLastLoadedUrl());
        assertEquals(encoded, KeyValueStore.get("URL"));
        assertEquals(game, KeyValueStore.get("B_URL"));
        // The message sent when the game page finishes carries inv77, the invite_code of the
        // loaded game URL.
        assertTrue(pageFinished().contains("inv77"));

        activity.public_name_openWebGameHomePage("https://game.example/plain", 1);
        assertEquals("https://game.example/plain", web.getLastLoadedUrl());
        activity.public_name_openWebGameHomePage("", 1);
        assertEquals("https://game.example/plain", KeyValueStore.get("B_URL"));
    }

    @Test
    public void containerCalls() {
        launch(new Intent(Intent.ACTION_MAIN));
        int[][] orientations = {{0, ActivityInfo.SCREEN_ORIENTATION_SENSOR}, {1, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {2, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT}, {9, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE}};
        for (int[] o : orientations) {
            activity.setOrientation(o[0]);
            assertEquals(o[1], activity.getRequestedOrientation());
        }
        // visibleSystemUi leaves the fullscreen flag set on the decor view.
        activity.visibleSystemUi();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // getClipboardText gives empty text for an empty clipboard and for a clip holding a URI
        // instead of text.
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("", activity.getClipboardText());
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "appSid=5"));
        assertEquals("appSid=5", activity.getClipboardText());
        clipboard.setPrimaryClip(ClipData.newRawUri("u", Uri.parse("https://x.example")));
        assertEquals("", activity.getClipboardText());

        // openUrlWithAppLinkFallback starts a VIEW intent for the link and records
        // first_open_handled in the deferred preferences.
        activity.openUrlWithAppLinkFallback("https://link.example/a");
        assertEquals(Uri.parse("https://link.example/a"), started().getData());
        assertTrue(app.getSharedPreferences("deferred", Context.MODE_PRIVATE).getBoolean("first_open_handled", false));
        // An https URI whose host is install does not count as an install link, and BaseToString
        // turns empty input into empty output.
        assertFalse(activity.isOurInstallLink(Uri.parse("https://install")));
        assertEquals("", activity.BaseToString(""));
    }
}
