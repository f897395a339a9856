/*
 * Keeps the running Application in a static field so other code can reach it through getInstance.
 */
package com.syvirex.games.interactive;

import android.app.Application;

public class public_name_App extends Application {

    private static public_name_App instance;

    public static public_name_App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
