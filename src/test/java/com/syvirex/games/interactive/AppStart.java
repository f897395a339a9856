package com.syvirex.games.interactive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.syvirex.games.naticode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part as Android would (launcher intent, ANDROID_ID, window focus, the
 * connectivity broadcast of a connected network, the WebView finishing its page) and prints what a
 * person would see. It asserts nothing and is not one of the tests: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e7a41d3e8");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, public_name_AppActivity.class.getName());
        ActivityController<public_name_AppActivity> controller =
                Robolectric.buildActivity(public_name_AppActivity.class, launcher).setup();
        public_name_AppActivity activity = controller.get();
        View splash = activity.findViewById(R.id.rl_view);
        System.out.println("splash shows: " + (splash.getVisibility() == View.VISIBLE));

        controller.windowFocusChanged(true);
        network(app, true);
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        String page = web.getLastLoadedUrl();
        System.out.println("network connected, WebView loads: " + page);
        System.out.println("splash shows: " + (splash.getVisibility() == View.VISIBLE));

        web.getWebViewClient().onPageFinished(webView, page);
        System.out.println("page finished, WebView is given: " + web.getLastLoadedUrl());
    }

    /** The system's connectivity broadcast, with the active network named as a phone names it. */
    static void network(Context app, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
